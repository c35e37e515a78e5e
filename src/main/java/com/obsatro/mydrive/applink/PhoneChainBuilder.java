package com.obsatro.mydrive.applink;

import android.content.Context;

import com.obsatro.mydrive.communication.PndConnectionStateProducer;
import com.obsatro.mydrive.distributedsocksserver.commandservice.EventDrivenCommandServiceImpl;
import com.obsatro.mydrive.distributedsocksserver.socks.SocksService;
import com.obsatro.mydrive.distributedsocksserver.tcp.TcpServerImpl;

import nl.nspyre.commons.chain.ChainBuilder;
import nl.nspyre.commons.service.Container;
import nl.nspyre.commons.threading.NamedQueueRegistry;

/**
 * An applink chain over one link to the head unit: the component that makes the link, the command
 * service over it, the TCP side and SocksService, and the producer of PndConnectionState. The
 * chain's queues shut down with it.
 */
abstract class PhoneChainBuilder extends ChainBuilder {
    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    PhoneChainBuilder(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        mContext = context;
        mUncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    /** Puts the chain in the container over the link that the activator makes. */
    protected boolean configure(Container container, Object linkActivator) {
        NamedQueueRegistry queueRegistry = new NamedQueueRegistry();
        container.addService(Context.class, mContext);
        container.addService(Thread.UncaughtExceptionHandler.class, mUncaughtExceptionHandler);
        container.addService(NamedQueueRegistry.class, queueRegistry);
        EventDrivenCommandServiceImpl commandService = new EventDrivenCommandServiceImpl();
        TcpServerImpl tcpServer = new TcpServerImpl();
        container.addComponent(linkActivator);
        container.addComponent(commandService);
        container.addComponent(tcpServer);
        container.addComponent(new SocksService(queueRegistry.obtain(SocksService.class), commandService, tcpServer, mContext));
        container.addComponent(new PndConnectionStateProducer());
        container.addShutdownHook(queueRegistry::shutdownAll);
        return true;
    }
}
