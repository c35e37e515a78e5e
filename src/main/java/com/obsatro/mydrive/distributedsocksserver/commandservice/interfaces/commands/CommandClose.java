/*
 * Carries nothing beyond the target and the channel id that say which channel ends.
 */
package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;

/**
 * Closes a channel.
 */
public class CommandClose extends Command {
    public CommandClose(CommandSocksTarget target, long channelId) {
        super(target, channelId);
    }
}
