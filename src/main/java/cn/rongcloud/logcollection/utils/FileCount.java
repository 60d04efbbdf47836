/*
 * Counts calls per app key and per SDK version in two static maps that every caller shares. The
 * static block starts a background thread when the class loads, and getVal is its only reader.
 * getVal logs each map and empties it entry by entry, so every report covers only the calls since
 * the previous one.
 */
package cn.rongcloud.logcollection.utils;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCount {
    private final static Logger log = LoggerFactory.getLogger(FileCount.class);
    private static ConcurrentHashMap<String, AtomicLong> app_counts=new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, AtomicLong> sdk_counts=new ConcurrentHashMap<>();

    // Logs and resets the counters once an hour, at minute 59
    static{
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true){
                    int min = Calendar.getInstance().get(Calendar.MINUTE);
                    // Polling every 30 seconds cannot miss minute 59, and the 50-minute sleep
                    // stops a second report in the same minute. For example, a report at 10:59
                    // sleeps until about 11:49, then polling resumes until 11:59.
                    if(min==59){
                        log.info(getVal());
                        try {
                            Thread.sleep(50*60*1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else {
                        try {
                            Thread.sleep(30*1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    public static void addOne(String appKey,String sdkVersion){

        // The stored AtomicLong is never incremented in place: merge swaps in a new one holding
        // the sum. ConcurrentHashMap runs that swap atomically per key, and a null key throws
        // NullPointerException.
        app_counts.merge(appKey,new AtomicLong(1),(count,one)->new AtomicLong(count.get()+one.get()));


        sdk_counts.merge(sdkVersion,new AtomicLong(1),(count,one)->new AtomicLong(count.get()+one.get()));
    }

    private static String getVal(){
        StringBuilder sb=new StringBuilder();

        sb.append("fileCountInfo:\n");
        for(String appkey:app_counts.keySet()){
            // remove both reads the count and resets that key. A call arriving after the removal
            // starts a fresh count of 1 for the next report.
            AtomicLong count=app_counts.remove(appkey);
            // App keys with 1000 or fewer calls are discarded without being logged.
            if (count.longValue()>1000){
                sb.append(appkey).append("\t").append(count.toString()).append("\t").append("uploaded").append("\n");
            }
        }
        sb.append("====================\n");

        for(String sdkVersion:sdk_counts.keySet()){
            // Unlike app keys, every SDK version is reported whatever its count.
            sb.append(sdkVersion).append("\t").append(sdk_counts.remove(sdkVersion).toString()).append("\n");
        }

        return sb.toString();
    }
}
