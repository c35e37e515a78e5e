package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;

/**
 * Commands over the link to the head unit: it sends commands, and hands each command it receives
 * to the listener of the command's target.
 */
public interface EventDrivenCommandService {
    void write(Command command);

    /** Makes the listener the one of that target, in place of any other. */
    void subscribe(CommandSocksTarget target, CommandListener listener);

    void unsubscribe(CommandSocksTarget target);

    interface CommandListener {
        void commandReceived(Command command);
    }
}
