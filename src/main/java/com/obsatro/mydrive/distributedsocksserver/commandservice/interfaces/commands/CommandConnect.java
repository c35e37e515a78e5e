/*
 * Carries the host and port of the TCP connection to open, next to the channel id that the later
 * Data, DataWritten and Close commands of that connection carry.
 */
package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;

/**
 * Opens a channel: a TCP connection to the host and port.
 */
public class CommandConnect extends Command {
    private final String mHost;
    private final int mPort;

    public CommandConnect(CommandSocksTarget target, long channelId, String host, int port) {
        super(target, channelId);
        mHost = host;
        mPort = port;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }
}
