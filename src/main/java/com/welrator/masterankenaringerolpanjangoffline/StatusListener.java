/*
 * Callback that receives a cache item's URI together with the state it now has.
 */
package com.welrator.masterankenaringerolpanjangoffline;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.State state);
}
