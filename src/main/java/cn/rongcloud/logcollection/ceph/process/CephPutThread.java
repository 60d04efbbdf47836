/*
 * Uploads one queued log file to the object store and cleans up after it. run reads the path from
 * the Operation and deletes empty files. It hands every other file to upload with a callback that
 * updates the Commons counters and drops the name from Commons.fileMap. upload parses metadata
 * from the file name, tests the gzip content and may switch the key to an error directory. It then
 * puts the file into a bucket named by the prefix plus the current date.
 */
package cn.rongcloud.logcollection.ceph.process;

import cn.rongcloud.logcollection.UploadCallback;
import cn.rongcloud.logcollection.pojos.FileObj;
import cn.rongcloud.logcollection.utils.FileCount;
import cn.rongcloud.logcollection.utils.StringUtils;
import cn.rongcloud.logcollection.utils.TimeUtils;

import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CephPutThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(CephPutThread.class);
    private static final int Default_Size = 1048576;
    private Operation operation;
    private String errorPath;
    private AmazonS3 s3Client;
    private String bucketName;

    private String bucketPrefix;

    /**
     * Counts the task in totalCnt when CephTaskQueue schedules it, before run executes.
     */
    public CephPutThread(Operation operation, String errorPath, AmazonS3 s3Client, String bucketName, String bucketPrefix) {
        this.operation = operation;
        this.errorPath = errorPath;
        this.s3Client = s3Client;
        this.bucketName = bucketName;
        this.bucketPrefix = bucketPrefix;
        Commons.totalCnt.incrementAndGet();
    }

    @Override
    public void run() {
        String fileName = (String) operation.getEntity();
        File file = new File(fileName);
        Commons.uploadAll.incrementAndGet();
        // Paths that are missing or are directories are skipped and keep their fileMap entry.
        if (file.isFile()) {
            if (file.length() == 0) {
                file.delete();
                Commons.fileMap.remove(fileName);
                log.error("file size 0, {}", file);
            } else {
                upload(fileName, file, new UploadCallback() {
                    @Override
                    public void done(FileObj obj) {
                        Commons.successCnt.incrementAndGet();
                        file.delete();
                        Commons.fileMap.remove(fileName);
                    }

                    @Override
                    public void error(Exception e) {
                        Commons.fileMap.remove(fileName);
                    }
                });
            }
        }
    }

    /**
     * Works in three stages. It parses metadata from the name and deletes the file if that fails.
     * It checks the gzip content to choose the normal key or an error-directory key. It then puts
     * the file under that key.
     */
    private void upload(String filePath, File file, UploadCallback callback) {
        FileInputStream fis = null;
        InputStream gis = null;
        FileObj fileObj = null;
        try {
            fileObj = parseFileInfo(file.getName());
        } catch (Exception e) {
            log.error("file info parse exception {} - {}", e.getMessage(), file.getName());
            file.delete();
            callback.error(e);
            return;
        }

        // A file that is gone by now is dropped without any callback, so its fileMap entry stays.
        if (!file.exists()) {
            return;
        }

        // Names for which StringUtils.isCNChar holds are deleted without upload, yet reported as
        // done, so they count as successes.
        if (StringUtils.isCNChar(file.getName())) {
            file.delete();
            callback.done(fileObj);
            return;
        }

        try {
            if (!isMalformedGZIP(filePath)) {
                fis = new FileInputStream(file);
                gis = new GZIPInputStream(fis);

                StringWriter stringWriter = new StringWriter();
                byte[] buffer = new byte[1024];
                int ret;
                while ((ret = gis.read(buffer)) > 0) {
                    stringWriter.append(new String(buffer, 0, ret));
                }
                int size = stringWriter.toString().length();
                // size counts decoded characters, not bytes. An empty result, 4194304 or more
                // characters, or a type of console in any letter case moves the key to the error
                // directory, and the file is still uploaded.
                if (size == 0 || size >= 4194304 || fileObj.getType().equalsIgnoreCase("console")) {
                    log.info("move file to error dir cause of console log or file size over 4M. {} size {}", file, size);
                    // errorPath is joined to the file name with no separator, so it must end in a
                    // slash to act as a folder; with err/ the key is today's start, then /err/ and
                    // the name.
                    String path = TimeUtils.getTodayStart() + "/" + errorPath + file.getName();
                    fileObj.setPath(path);
                }
            } else {
                String path = TimeUtils.getTodayStart() + "/" + errorPath + file.getName();
                fileObj.setPath(path);
            }

        } catch (IOException e) {
            log.error("invalid gzip file: {}, {}", e.getMessage(), file);
            String path = TimeUtils.getTodayStart() + "/" + errorPath + file.getName();
            fileObj.setPath(path);
            callback.error(e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (gis != null) {
                    gis.close();
                }
            } catch (IOException e) {
                callback.error(e);
                log.error("FileInputStream exception: {}, {} ", e.getMessage(), file);
            }
        }

        try {
            long start = System.currentTimeMillis();
            // FileCount counts the app key and version before the put, so failed puts are tallied
            // too.
            FileCount.addOne(fileObj.getAppKey(), fileObj.getVersion());
            String keyName = fileObj.getPath();
            // Each date gets its own bucket from the configured prefix; the key is whatever path
            // fileObj holds, normal or error.
            s3Client.putObject(bucketPrefix + TimeUtils.getCurrentDate(), keyName, file);
            callback.done(fileObj);
            file.delete();
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed > 1000) {
                log.info("ufile upload time:{}ms", elapsed);
            }
        } catch (Exception e) {
            log.error("ceph put file exception: {} - {} - {}", e.getMessage(), filePath, file.getName());
            callback.error(e);
        }

    }

    /**
     * 解析文件名获取文件基本信息
     */
    private FileObj parseFileInfo(String fileName) throws Exception {
        // Expects nine ;;;-separated fields: appKey, uid, arrive time, version, platform, type,
        // start, end, name. Fewer fields or non-numeric times throw, and upload treats that as a
        // parse failure.
        FileObj file = new FileObj();
        String[] items = fileName.split(Commons.SEPARATOR);

        if (org.springframework.util.StringUtils.isEmpty(items[0])) {
            throw new IllegalArgumentException("App key null.");
        }
        file.setAppKey(items[0]);

        if (org.springframework.util.StringUtils.isEmpty(items[1])) {
            throw new IllegalArgumentException("User id null.");
        }
        file.setUid(items[1]);

        if (Long.parseLong(items[2]) <= 0) {
            throw new IllegalArgumentException("Arrive time illegal.");
        }
        file.setArriveTime(Long.parseLong(items[2]));

        if (org.springframework.util.StringUtils.isEmpty(items[3])) {
            throw new IllegalArgumentException("Version is null.");
        }
        file.setVersion(items[3]);

        if (org.springframework.util.StringUtils.isEmpty(items[4])) {
            throw new IllegalArgumentException("Platform is null.");
        }
        file.setPlatform(items[4]);

        file.setType(items[5]);

        // 开始时间无效时使用当前时间
        long startTime = Long.parseLong(items[6]);
        // A start of zero or below Commons.TIMESTAMP is replaced and the end field is ignored;
        // both become now, from two clock reads that may differ by a millisecond.
        if (startTime == 0 || startTime < 13 || startTime < Commons.TIMESTAMP) {
            file.setStartTime(System.currentTimeMillis());
            file.setEndTime(System.currentTimeMillis());
        } else {
            file.setStartTime(startTime);
            file.setEndTime(Long.parseLong(items[7]));
        }

        if (org.springframework.util.StringUtils.isEmpty(items[8])) {
            throw new IllegalArgumentException("File name is null.");
        }
        file.setName(items[8]);

        // The normal key is the day start of the start time, then appKey, uid and
        // platform_version_start_end.gz; for example, k;;;u;;;5;;;2.1;;;iOS;;;log;;;S;;;E;;;a.gz
        // gives dayStart(S)/k/u/iOS_2.1_S_E.gz.
        file.setPath(TimeUtils.getTodayStartByTimestamp(file.getStartTime()) + "/" +
                items[0] + "/" +
                items[1] + "/" +
                items[4] + "_" +
                items[3] + "_" +
                file.getStartTime() + "_" +
                file.getEndTime() + ".gz");

        return file;
    }

    /**
     * 判断是否为损坏的日志文件
     */
    private boolean isMalformedGZIP(String filePath) throws IOException {
        // Runs the external gzip -t and treats any stderr output as corruption, without reading
        // the exit code. If gzip cannot be started, exec throws an IOException, which upload
        // handles as an invalid file.
        String[] cmd = {"gzip", filePath, "-t"};
        Process process = Runtime.getRuntime().exec(cmd);
        StringWriter stringWriter = new StringWriter();
        InputStream is = process.getErrorStream();
        byte[] buffer = new byte[1024];
        int ret;
        while ((ret = is.read(buffer)) > 0) {
            stringWriter.append(new String(buffer, 0, ret));
        }
        is.close();
        String str = stringWriter.toString();

        if (str.length() > 0) {
            log.error("malformed gzip file: {}", str);
            return true;
        }

        return false;
    }

}
