package com.obsatro.mydrive.distributedsocksserver.socks;

import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;

import nl.nspyre.commons.service.annotation.Activate;
import nl.nspyre.commons.service.annotation.Component;
import nl.nspyre.commons.service.annotation.Consumes;
import nl.nspyre.commons.service.annotation.Deactivate;
import nl.nspyre.commons.threading.NamedQueue;

/**
 * A SOCKS end of the link, as a component of the chain: it takes the commands for its target from
 * the command service and handles them one by one on its queue. onStart runs as the chain starts;
 * onStop runs when the link closes and when the chain stops.
 */
@Component
public abstract class SocksBase {
    @Consumes
    public CommunicationDevice communicationDevice;

    protected final NamedQueue mQueue;
    protected final EventDrivenCommandService mCommandService;
    protected final TcpServer mTcpServer;
    private final CommandSocksTarget mTarget;

    private final CommunicationDevice.CommunicationSubscription mLinkSubscription = new EmptyCommunicationSubscription() {
        @Override
        public void connectionClosed() {
            mQueue.execute(SocksBase.this::onStop);
        }
    };

    protected SocksBase(NamedQueue queue, EventDrivenCommandService commandService, TcpServer tcpServer,
            CommandSocksTarget target) {
        mQueue = queue;
        mCommandService = commandService;
        mTcpServer = tcpServer;
        mTarget = target;
    }

    @Activate
    public void start() {
        mCommandService.subscribe(mTarget, command -> mQueue.execute(() -> processCommand(command)));
        communicationDevice.subscribe(mLinkSubscription);
        onStart(communicationDevice);
    }

    @Deactivate
    public void stop() {
        mCommandService.unsubscribe(mTarget);
        communicationDevice.unsubscribe(mLinkSubscription);
        mQueue.execute(this::onStop);
    }

    public abstract void onStart(CommunicationDevice communicationDevice);

    public abstract void onStop();

    protected abstract void processCommand(Command command);
}
