/*
 * Starts one background thread at startup that endlessly rescans a time-chosen subdirectory of the
 * configured scan path and sends each readable file it has not recorded before to processing. Each
 * new absolute path is added to the shared Commons.fileMap collection, so later passes skip it.
 * Paths containing the token marker go to TokenProcessor, which resolves a user id on its own
 * thread. All other paths are queued on CephTaskQueue as PUT_UFILE operations. Between passes the
 * thread sleeps for the configured delay, stretched sixty-fold when the shared collection has
 * grown too large.
 */
package cn.rongcloud.logcollection.ceph.services;

import cn.rongcloud.logcollection.ceph.process.CephTaskQueue;
import cn.rongcloud.logcollection.ceph.process.Commons;
import cn.rongcloud.logcollection.ceph.process.Operation;
import cn.rongcloud.logcollection.ceph.process.OperationType;
import cn.rongcloud.logcollection.ceph.token.TokenProcessor;

import java.io.File;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ScanService {
    private static final Logger log = LoggerFactory.getLogger(ScanService.class);

    @Value("${custom.scan.path}")
    private String scanPath;

    @Value("${custom.scan.delay}")
    private long delay;

    /**
     * Modulus for picking the subdirectory, so it must be positive; zero makes the modulo throw on
     * every pass, which the catch only logs.
     */
    @Value("${custom.scan.sub-dir}")
    private int subDir;


    @Autowired
    private CephTaskQueue queue;

    /**
     * Created inside the scanning thread before its first pass, so it is ready whenever a visitor
     * meets a token file.
     */
    TokenProcessor tokenProcessor;
    /**
     * Reset to delay at the start of every pass and possibly raised by the visitor, which runs
     * synchronously on the same thread, so the sleep after a pass sees the visitor's choice.
     */
    private long realDelay;

    @PostConstruct
    public void startScan() {
        log.info("init scan service and using file path: {}", scanPath);
        // set timezone
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));

        new Thread(() -> {
            tokenProcessor = new TokenProcessor(queue);

            while (true) {
                realDelay = delay;
                try {
                    long time = System.currentTimeMillis();
                    // Two-digit name from the clock, e.g. time ending in 1234567 ms with subDir 10
                    // gives 7 and so "07"; moduli above 100 can give three digits.
                    String dir = String.format("%02d", time % subDir);
                    String path = scanPath + "/" + dir;
                    File directory = new File(path);
                    log.debug("---scanning directory: {}---", path);
                    Files.walkFileTree(directory.toPath(), new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                            String directoryName = dir.getFileName().toString();
                            // The root subdirectory also passes through here, so a root whose name
                            // began with a dot would be skipped entirely.
                            if (directoryName.startsWith(".")) {
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFile(final Path file, BasicFileAttributes attrs) {
                            File f = file.toFile();
                            if (f.isFile() && f.canRead()) {
                                String key = f.getAbsolutePath();
                                // Checked before the duplicate test, so once the collection holds
                                // more than 50000 paths the whole pass stops; with delay 1000 the
                                // next sleep is 60000 ms.
                                if (Commons.fileMap.size() > 50000) {
                                    realDelay = delay * 60;
                                    log.error("so much files in queue {} and waiting {}", Commons.fileMap.size(), realDelay);
                                    return FileVisitResult.TERMINATE;
                                }
                                // Paths stay recorded after queuing, so a file is handed out once
                                // until some code removes its path.
                                if (!Commons.fileMap.contains(key)) {
                                    Commons.fileMap.add(key);
                                    if (key.contains(";;;token:")) {
                                        // Blocks the walk while the token queue holds its
                                        // 1000-path maximum.
                                        tokenProcessor.parseUserId(key);
                                    } else {
                                        Operation operation = new Operation<String>(OperationType.PUT_UFILE, key);
                                        queue.putMessage(operation);
                                    }
                                }
                            } else {
                                log.error("invalid file {}", file);
                            }
                            return FileVisitResult.CONTINUE;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("scan exception: {}", e.getMessage());
                }

                try {
                    // An interrupt cuts the sleep short, is logged, and the loop continues.
                    Thread.sleep(realDelay);
                } catch (InterruptedException e) {
                    log.error("Interrupt Exception: {}", e.getMessage());
                }
            }
        }).start();
    }
}
