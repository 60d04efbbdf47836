/*
 * Buffers upload operations in a bounded queue and passes them from one dispatcher thread to a
 * fixed thread pool. init runs once after injection: it sizes the pool, builds its own HTTPS S3
 * client from CephConfig and starts the dispatcher. The dispatcher wraps each PUT_UFILE operation
 * in a CephPutThread. The two name-based methods bypass the queue: one renames a file to put a
 * user id in place of its token field, and the other uploads a file straight to the error key.
 */
package cn.rongcloud.logcollection.ceph.process;

import cn.rongcloud.logcollection.ceph.object.CephConfig;
import cn.rongcloud.logcollection.utils.FileUtils;
import cn.rongcloud.logcollection.utils.TimeUtils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CephTaskQueue {
    private static final Logger log = LoggerFactory.getLogger(CephTaskQueue.class);
    @Value("${custom.queue.size}")
    private int size;
    @Value("${custom.queue.process-delay}")
    private int delay;
    @Value("${custom.scan.error}")
    private String errPath;
    @Value("${nthreads}")
    private String nThreads;
    @Autowired
    private CephConfig cephConfig;

    private AmazonS3 s3Client;


    private static final String THREAD_NAME = "CephTaskQueue";

    private BlockingQueue<Operation> queue;
    private ExecutorService pool;

    @PostConstruct
    public void init() {
        log.info("queue size = {}, queue delay = {}, error path = {}, threads = {}", size, delay, errPath, nThreads);
        // The bound applies only before dispatch; the fixed pool's own task queue is unbounded.
        this.queue = new LinkedBlockingQueue<>(size);
        int core = Runtime.getRuntime().availableProcessors();
        int num = Integer.parseInt(nThreads);
        // For example, 8 processors with nthreads=2 give 16 workers; a non-numeric nthreads makes
        // init throw.
        this.pool = Executors.newFixedThreadPool(core * num);
        log.info("init task queue. {}", core * num);

        log.info("Init AmazonS3...");

        log.info("accessKey = {}, address = {}, bucketName = {}",
                cephConfig.getAccessKey(), cephConfig.getAddress(), cephConfig.getBucketName());
        AWSCredentials awsCredentials = new BasicAWSCredentials(cephConfig.getAccessKey(), cephConfig.getSecretKey());
        ClientConfiguration clientConfiguration = new ClientConfiguration();

        clientConfiguration.setProtocol(Protocol.HTTPS);
        s3Client = new AmazonS3Client(awsCredentials, clientConfiguration);
        s3Client.setEndpoint(cephConfig.getAddress());


        new Thread(() -> {
            while (true) {
                try {
                    Operation operation = queue.take();
                    if (operation == null) {
                        continue;
                    }

                    if (operation.getType() == OperationType.PUT_UFILE) {
                        pool.execute(new CephPutThread(operation, errPath, s3Client, cephConfig.getBucketName(), cephConfig.getBucketPrefix()));
                    }
                } catch (InterruptedException e) {
                    log.error("InterruptedException : {}", e.getMessage());
                } catch (Exception e) {
                    log.error("ThirdPush Exception : {}", e.getMessage());
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }, THREAD_NAME).start();


    }

    /**
     * Blocks while size operations are waiting; if interrupted, the operation is dropped after
     * logging.
     */
    public void putMessage(Operation operation) {
        try {
            queue.put(operation);
        } catch (InterruptedException e) {
            log.error("Queue put exception {}, {}", operation, e.getMessage());
        }
    }

    /**
     * The lazy match removes each token field up to its own ;;; and puts the user id plus a
     * separator there; for example, a;;;token:x;;;b with user u becomes a;;;u;;;b. The file is
     * renamed, not queued.
     */
    public void putMessage(String fileName, String userId) {
        // token:****;;;
        String dest = fileName.replaceAll("token:.*?;;;", userId + Commons.SEPARATOR);
        FileUtils.moveFile(fileName, dest);
        Commons.fileMap.remove(fileName);
    }

    public void putNullUserMessage(String appkey, String userid, String fileName) {
        // Counted like a CephPutThread; a failed put keeps the file on disk but still drops its
        // fileMap entry.
        Commons.totalCnt.incrementAndGet();
        File file = new File(fileName);
        // Same error key layout that CephPutThread uses.
        String keyName = TimeUtils.getTodayStart() + "/" + errPath + file.getName();
        try {
            s3Client.putObject(cephConfig.getBucketPrefix() + TimeUtils.getCurrentDate(), keyName, file);
            file.delete();
            Commons.successCnt.incrementAndGet();
        } catch (Exception e) {
            log.error("CephTaskQueue putNullUserMessage error: {}", e.getMessage());
        }

        Commons.fileMap.remove(fileName);
    }
}
