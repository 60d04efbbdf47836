/*
 * Uploads a local file to the configured bucket under a given key through the shared AmazonS3
 * bean, then fetches that object back and closes it at once.
 */
package cn.rongcloud.logcollection.ceph.object;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CephUtils {
    private static final Logger log = LoggerFactory.getLogger(CephUtils.class);

    @Value("${custom.ceph.bucketName}")
    private String bucketName;

    @Autowired
    private AmazonS3 amazonS3;

    // 上传文件
    public void putFile(String key, File file) throws IOException {
        amazonS3.putObject(bucketName, key, file);


        // 获取桶中刚上传的对象后关闭
        S3Object object = amazonS3.getObject(new GetObjectRequest(bucketName, key));
        // getObject above throws if the object cannot be fetched back; closing it releases the
        // connection held by its content stream.
        object.close();

    }

}
