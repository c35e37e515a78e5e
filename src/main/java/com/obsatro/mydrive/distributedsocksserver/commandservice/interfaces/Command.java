package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;

/**
 * A command on the link: the side it is for, and the channel it belongs to (0 for the link
 * itself). A plain Command is one of a kind that this side does not know.
 */
public class Command {
    private final CommandSocksTarget mTarget;
    private final long mChannelId;

    public Command(CommandSocksTarget target, long channelId) {
        mTarget = target;
        mChannelId = channelId;
    }

    public CommandSocksTarget getTarget() {
        return mTarget;
    }

    public long getChannelId() {
        return mChannelId;
    }
}
