package com.obsatro.mydrive.distributedsocksserver.socks;

/**
 * Told when a SOCKS channel has closed.
 */
public interface SocksConnectionClosedListener {
    void closed(long channelId);
}
