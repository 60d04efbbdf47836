/*
 * Starts the Spring Boot application with scheduling enabled and MyBatis mappers scanned from the
 * dao package. Before that, it sets the JVM default time zone to Asia/Shanghai, so any later date
 * handling that relies on the default zone follows it.
 */
package cn.rongcloud.logcollection;

import java.util.TimeZone;

import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@MapperScan("cn.rongcloud.logcollection.dao")
public class LogCollectionApplication {
	private static final Logger log = LoggerFactory.getLogger(LogCollectionApplication.class);

	/**
	 * Assigned once run returns; stays null if startup throws, because that exception is only
	 * printed.
	 */
	public static ApplicationContext applicationContext = null;

	public static void main(String[] args) {
		try {
			//解决时区问题
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
			SpringApplication application = new SpringApplication(LogCollectionApplication.class);
			application.setBannerMode(Banner.Mode.OFF);
			applicationContext = application.run(args);
			log.info("LogCollectionApplication started");
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
