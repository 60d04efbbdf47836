/*
 * Holds constants shared by the upload code, among them the ;;; separator used to split and build
 * file names. It also holds process-wide mutable state: a concurrent set of file names that the
 * upload code removes once done with a file, and atomic counters updated from the dispatcher and
 * worker threads.
 */
package cn.rongcloud.logcollection.ceph.process;

import io.netty.util.internal.ConcurrentSet;

import java.util.concurrent.atomic.AtomicLong;

public class Commons {

    /**
     * separator
     */
    public static final String SEPARATOR = ";;;";

    public static final String META_APPKEY = "appkey";
    public static final String META_USER_ID = "uid";
    public static final String META_ARRIVE_TIME = "atime";
    public static final String META_VERSION = "version";
    public static final String META_PLATFORM = "platform";
    public static final String META_TYPE = "type";
    public static final String META_START_TIME = "stime";
    public static final String META_END_TIME = "etime";
    public static final String META_FILE_NAME = "name";
    public static final String META_BUCKET = "bucket";

    public static final String META_PATH = "path";

    public static final String Table_Name = "clientlog";
    public static final String Table_Primary_Key = "Key_Uid";
    public static final String Table_Sort_Key = "UpTime";
    public static final String PLATFORM_IOS = "iOS";
    public static final String TYPE_CRASH = "crash";
    public final static String JSON_FIELD_RETCODE = "RetCode";
    public final static String SUCCESS_RETCODE = "0";

    public static final String NODE_NAME = "nodeName_";
    public static final String ERRINDEX_OPEN = "open";

    /**
     * CephPutThread.parseFileInfo treats start times below this value as invalid; the underscore
     * only groups digits.
     */
    public static final Long TIMESTAMP = 1577808000_000L;


    /**
     * A set of names, not a map; concurrent removals from pool workers need no extra locking.
     */
    public static ConcurrentSet<String> fileMap = new ConcurrentSet<>();
    /**
     * CephPutThread and CephTaskQueue raise totalCnt and successCnt; uploadAll counts each run
     * call.
     */
    public static AtomicLong totalCnt = new AtomicLong(0l);
    public static AtomicLong successCnt = new AtomicLong(0l);
    public static AtomicLong totalDynamoCnt = new AtomicLong(0l);
    public static AtomicLong successDynamoCnt = new AtomicLong(0l);
    public static AtomicLong uploadAll = new AtomicLong(0l);
    public static AtomicLong uploadError = new AtomicLong(0l);
}
