/*
 * A mutable record whose defaults are no path, not downloaded, progress 0 and READY; empty() hands
 * out a new one on each call, so no two callers share it.
 */
package com.welrator.masterankenaringerolpanjangoffline;

/**
 * One entry of an AudioCacheMap: where an uri's file is, whether it is downloaded, and how far
 * its download has come.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean downloaded;
    int progress;
    State state = State.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
