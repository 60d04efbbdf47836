/*
 * The only operation kind, dispatched by CephTaskQueue to CephPutThread.
 */
package cn.rongcloud.logcollection.ceph.process;

public enum OperationType {
    PUT_UFILE
}
