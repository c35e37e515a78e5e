package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;

/**
 * Acknowledges that so many bytes of a channel's data have been written to its other end, so
 * that the sender may send more.
 */
public class CommandDataWritten extends Command {
    private final int mByteCount;

    public CommandDataWritten(CommandSocksTarget target, long channelId, int byteCount) {
        super(target, channelId);
        mByteCount = byteCount;
    }

    public int getByteCount() {
        return mByteCount;
    }
}
