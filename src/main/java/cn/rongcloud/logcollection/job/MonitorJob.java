/*
 * Every five seconds, samples shared upload counters for logging and for MonitorController, and
 * each night creates the bucket for the next date. scheduleUploadJob keeps the running total as is
 * and turns the cumulative success counter into the number of successes since its previous run.
 * The getters return these stored values, so they read zero until the first run, ten seconds after
 * start.
 */
package cn.rongcloud.logcollection.job;

import cn.rongcloud.logcollection.ceph.object.CephConfig;
import cn.rongcloud.logcollection.ceph.process.Commons;
import cn.rongcloud.logcollection.utils.TimeUtils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class MonitorJob {
    private static final Logger log = LoggerFactory.getLogger(MonitorJob.class);

    private long totalCnt;
    private long successCnt;

    /**
     * successCnt holds the previous cumulative value, e.g. 120 then 150 gives a delta of 30; on
     * the first run it is 0, so the delta equals the whole cumulative count.
     */
    private long deltaSuccess = 0, lastCnt = 0;

    @Autowired
    private CephConfig cephConfig;


    /**
     * First run after ten seconds, then every five seconds measured from start to start.
     */
    @Scheduled(initialDelay = 10 * 1000, fixedRate = 5 * 1000)
    public void scheduleUploadJob() {
        totalCnt = Commons.totalCnt.get();
        long success = Commons.successCnt.get();
        long queue = Commons.fileMap.size();

        deltaSuccess = success - successCnt;
        successCnt = success;
        log.info("ceph schedule upload job: total = {}, deltaSuccess = {}, queue = {}",
                totalCnt, deltaSuccess, queue);
    }

    /**
     * Fires at 23:55:00 every day, so the bucket named for the next date exists before midnight.
     */
    @Scheduled(cron = "0 55 23 ? * *")
    public void scheduleCreateBucket() {
        AWSCredentials credentials = new BasicAWSCredentials(cephConfig.getAccessKey(),
                cephConfig.getSecretKey());
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setProtocol(Protocol.HTTPS);
        // A new client is built on every run from the configured credentials and endpoint, over
        // HTTPS.
        AmazonS3 s3Client = new AmazonS3Client(credentials, clientConfig);
        s3Client.setEndpoint(cephConfig.getAddress());

        // Bucket name is the configured prefix followed by the next date; a failed create throws
        // out of this scheduled run.
        s3Client.createBucket(cephConfig.getBucketPrefix() + TimeUtils.getNextDate());
    }

    public long getUploadSuccessCount() {
        return deltaSuccess;
    }

    public long getTotalCount() {
        return totalCnt;
    }
}
