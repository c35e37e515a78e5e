package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;

/**
 * Tells that the link is alive; it asks for nothing.
 */
public class CommandKeepAlive extends Command {
    public CommandKeepAlive(CommandSocksTarget target) {
        super(target, 0);
    }
}
