/*
 * Moves a file by renaming it, logging an error and returning false when the move does not happen.
 */
package cn.rongcloud.logcollection.utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    private final static Logger log = LoggerFactory.getLogger(FileUtils.class);

    public static boolean moveFile(String fileName, String dest){
        File file=new File(fileName);
        boolean result=false;
        // Directories and missing paths are rejected before any rename.
        if(file.isFile()){
            // renameTo returns false rather than throwing, for example when the destination is on
            // another file system.
            result=file.renameTo(new File(dest));
            if (result){
                file.delete();
            }else{
                log.error("moveFile rename error: {}",fileName);
            }
        }else{
            log.error("moveFile is not a file: {}",fileName);
        }
        return result;
    }
}
