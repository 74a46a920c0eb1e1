/*
 * Parsed server status of a remote file: its hash id, size, status text and a list of ranges, each
 * given by start and size.
 */
package com.alsaro;

import com.alsaro.util.AppUtil;

import java.io.Serializable;

class RemoteFileStatus implements Serializable {
    public String hashid;
    public Range[] transferList;
    public String status;
    public long filesize;

    public boolean isReady(){
        return AppUtil.objectsEqual(status, "ready");
    }

    public static class Range implements Serializable {
        public long start, size;
    }

    /**
     * Returns null instead of throwing when the JSON cannot be parsed, and logs the failing text.
     */
    public static RemoteFileStatus fromJson(String json){
        try{
            return AppUtil.createGson().fromJson(json, RemoteFileStatus.class);
        }catch(Exception ex){
            AppLogger.logError(RemoteFileStatus.class, "Unable to parse RemoteFileStatus json: " + json, ex);
        }
        return null;
    }
}
