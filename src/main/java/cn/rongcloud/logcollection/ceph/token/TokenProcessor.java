/*
 * Resolves user ids for files whose names carry a token and forwards them to CephTaskQueue.
 * parseUserId only places the path on a bounded in-memory queue, and a worker thread started by
 * the constructor takes paths one at a time. For each path it splits the file name into an app key
 * and a token and first tries to decode the token with a secure key cached per app key. On a miss
 * or a failed decode it asks a verification endpoint over HTTP, which also supplies the secure key
 * to cache. The path is then queued with its user id, or as a null-user message.
 */
package cn.rongcloud.logcollection.ceph.token;

import cn.rongcloud.logcollection.ceph.process.CephTaskQueue;
import cn.rongcloud.logcollection.ceph.process.Commons;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.json.JacksonJsonParser;
import org.springframework.boot.json.JsonParser;

public class TokenProcessor {
    private static final Logger log = LoggerFactory.getLogger(TokenProcessor.class);

    /**
     * Capacity 1000, so put blocks the caller when that many paths are waiting.
     */
    private BlockingQueue<String> queue = new LinkedBlockingQueue<>(1000);
    /**
     * App key to secure key, filled from server replies and shared only by this worker; an entry
     * is dropped once it fails to decode a token.
     */
    private ConcurrentHashMap<String, String> secureKeyCache = new ConcurrentHashMap<>();


    public TokenProcessor(CephTaskQueue taskQueue) {
        new Thread(() -> {
            while (true) {
                // Reset on each iteration so the catch below removes only the path taken in this
                // iteration, or the empty string if take itself failed.
                String fileName = "";
                try {
                    // take blocks until a path arrives and never yields null, so the test always
                    // passes.
                    if ((fileName = queue.take()) != null) {
                        File file = new File(fileName);
                        // A name that splits into fewer than two parts throws here, and the catch
                        // then removes the path from Commons.fileMap so the scanner can pick the
                        // file up again.
                        String[] items = file.getName().split(Commons.SEPARATOR);
                        String appKey = items[0], uid = items[1];
                        // Drops the six-character "token:" prefix, e.g. "token:abc" becomes "abc";
                        // a shorter part throws and is handled by the catch.
                        String token = uid.substring("token:".length());
                        String userId = getUserIdFromCache(appKey, token);
                        if (userId == null) {
                            userId = getUserIdFromServer(appKey, token);
                        }

                        if (userId != null) {
                            taskQueue.putMessage(fileName, userId);
                        } else {
                            log.error("get userId error: {}", fileName);
                            taskQueue.putNullUserMessage(appKey, userId, fileName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Commons.fileMap.remove(fileName);
                    log.error("parse token exception: {}", e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Returns null both when no key is cached and when decoding fails; the failure case also
     * evicts the key so the next lookup goes to the server.
     */
    private String getUserIdFromCache(String appKey, String tokenStr) {
        String secureKey = secureKeyCache.get(appKey);
        if (secureKey != null) {
            Token token = Token.fromTokenString(secureKey.getBytes(), tokenStr);
            if (token != null) {
                return token.userId;
            } else {
                secureKeyCache.remove(appKey);
            }
        }
        return null;
    }

    private String getUserIdFromServer(String appKey, String token) {
        URL endpointUrl = null;
        DataOutputStream outputStream = null;
        try {
            // Each of connecting and reading is limited to one second, bounding how long one
            // lookup can stall the worker.
            endpointUrl = new URL("http://token-nav.example/verifytoken.json");
            HttpURLConnection connection = (HttpURLConnection) endpointUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            // The app key travels as a request header, the token as a form field in the body.
            connection.setRequestProperty("appId", appKey);

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();

            outputStream = new DataOutputStream(connection.getOutputStream());
            StringBuilder builder = new StringBuilder();
            // URL-encoding keeps characters such as '+', '/' and '=' in the token intact through
            // form decoding.
            builder.append("token=" + URLEncoder.encode(token, "UTF-8"));

            // writeBytes keeps only the low byte of each char, which is enough here because the
            // encoded body is ASCII.
            outputStream.writeBytes(builder.toString());
            outputStream.flush();

            int httpStatusCode = connection.getResponseCode();
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                String result = new String(readInputStream(inputStream), "UTF-8");
                inputStream.close();
                JsonParser jsonParser = new JacksonJsonParser();
                Map<String, Object> map = jsonParser.parseMap(result);
                // A reply without a numeric "code" throws an unchecked exception that skips the
                // IOException handler and reaches the worker's catch.
                int code = (Integer) map.get("code");
                String userId = null;
                if (code == 200) {
                    userId = (String) map.get("userId");
                    String secureKey = (String) map.get("secureKey");

                    // ConcurrentHashMap rejects null values, so a success reply lacking secureKey
                    // throws here before the user id is returned.
                    secureKeyCache.put(appKey, secureKey);
                } else {
                    log.error("get code error: {}", code);
                }
                return userId;

            } else if (httpStatusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                connection.getInputStream().close();

                log.error("get userId response error: {}", httpStatusCode);
            } else {
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    errorStream.close();
                }

                log.error("get userId response error: {}", httpStatusCode);
            }

        } catch (IOException e) {
            log.error("get userId exception: {}", e.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return null;
    }

    /**
     * Copies the stream to a byte array in 1 KB chunks until end of stream and closes the input
     * stream itself.
     */
    private byte[] readInputStream(InputStream inStream) throws IOException {
        //声明一个ByteArrayOutputStream对象,方法执行之后释放资源
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        //声明一个字节数组
        byte[] buffer = new byte[1024];
        int len = 0;
        //循环读写
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        //返回一个字节数组
        byte[] data = outStream.toByteArray();
        outStream.close();
        inStream.close();
        return data;
    }

    /**
     * Runs on the scanner's thread and only enqueues; the lookup happens later on the worker
     * thread.
     */
    public void parseUserId(String fileName) {
        try {
            queue.put(fileName);
        } catch (InterruptedException e) {
            log.error("put item error: {}", e.getMessage());
        }
    }
}
