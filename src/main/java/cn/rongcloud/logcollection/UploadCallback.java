/*
 * Reports one upload's outcome: parsed file info, or the failure.
 */
package cn.rongcloud.logcollection;

import cn.rongcloud.logcollection.pojos.FileObj;

public interface UploadCallback {
    void done(FileObj obj);

    void error(Exception e);
}
