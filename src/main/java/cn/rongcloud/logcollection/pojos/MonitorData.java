/*
 * Holds three counters (total, success and queue), with Lombok generating the accessors, equals,
 * hashCode and toString.
 */
package cn.rongcloud.logcollection.pojos;

import lombok.Data;

@Data
public class MonitorData {
   long total;
   long success;
   long queue;

    public MonitorData(long total, long success, long queue) {
        this.total = total;
        this.success = success;
        this.queue = queue;
    }
}
