/*
 * Binds the custom.ceph properties onto this bean's fields and exposes one AmazonS3 bean that
 * signs requests with the configured key pair and sends them to the configured address.
 */
package cn.rongcloud.logcollection.ceph.object;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Data
@EnableConfigurationProperties
@Configuration
@ConfigurationProperties(prefix = "custom.ceph")
public class CephConfig {
    private static final Logger log = LoggerFactory.getLogger(CephConfig.class);

    /**
     * 账户
     */
    private String accessKey;
    /**
     * 密码
     */
    private String secretKey;
    /**
     * ceph地址
     */
    private String address;
    /**
     * bucketName
     */
    private String bucketName;

    /**
     * bucket 过期时间
     */
    private Integer bucketExpirDays;

    /**
     * 存储的目录路径 名字
     */
    private String bucketPrefix;

    /**
     * Spring calls this after property binding, so the fields read here already hold the
     * configured values.
     */
    @Bean
    public AmazonS3 amazonS3() {
        log.info("Init AmazonS3...");

        log.info("accessKey = {}, address = {}, bucketName = {}",
                accessKey, address, bucketName);
        AWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
        ClientConfiguration clientConfiguration = new ClientConfiguration();

        // HTTPS applies when the address carries no scheme; setEndpoint then points requests at
        // the configured address rather than the SDK's default endpoint.
        clientConfiguration.setProtocol(Protocol.HTTPS);
        AmazonS3 conn = new AmazonS3Client(awsCredentials, clientConfiguration);
        conn.setEndpoint(address);
        return conn;
    }
}
