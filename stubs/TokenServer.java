// Stand-in for the token server (POST /verifytoken.json), which can't be had here.
// Run: java -cp target/classes stubs/TokenServer.java <port> <appKey>=<secureKey> ...
// It checks the posted token with the service's own Token class against the secure key of the appId header's app.

import cn.rongcloud.logcollection.ceph.token.Token;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TokenServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> secureKeys = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            secureKeys.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/verifytoken.json", exchange -> {
            String appKey = exchange.getRequestHeaders().getFirst("appId");
            String token = "";
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (field.startsWith("token=")) {
                    token = URLDecoder.decode(field.substring("token=".length()), StandardCharsets.UTF_8);
                }
            }
            String secureKey = secureKeys.get(appKey);
            Token verified = secureKey == null ? null : Token.fromTokenString(secureKey.getBytes(), token);
            String answer;
            if (secureKey == null) {
                answer = "{\"code\":404}";
            } else if (verified == null) {
                answer = "{\"code\":401}";
            } else {
                answer = "{\"code\":200,\"userId\":\"" + verified.userId + "\",\"secureKey\":\"" + secureKey + "\"}";
            }
            System.out.println("verifytoken appId=" + appKey + " -> " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("token server on 127.0.0.1:" + args[0] + " for " + secureKeys.keySet());
    }
}
