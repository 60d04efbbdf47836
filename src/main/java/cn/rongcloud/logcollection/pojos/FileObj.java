/*
 * Lombok data holder for one log file's app, user, times, version, platform, type, name and path.
 */
package cn.rongcloud.logcollection.pojos;

import lombok.Data;

@Data
public class FileObj {
    String appKey;
    String uid;
    long arriveTime;
    String version;
    String platform;
    String type;
    long startTime;
    long endTime;
    String name;
    String path;
}
