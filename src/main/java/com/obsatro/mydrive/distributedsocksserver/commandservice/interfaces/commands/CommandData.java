package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;

/**
 * Data on a channel, to be written to its other end.
 */
public class CommandData extends Command {
    private final byte[] mData;

    public CommandData(CommandSocksTarget target, long channelId, byte[] data) {
        super(target, channelId);
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
