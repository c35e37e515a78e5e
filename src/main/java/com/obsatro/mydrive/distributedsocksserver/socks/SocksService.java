/*
 * Routes commands from the command service to one SocksServiceConnection per channel id, held in a
 * concurrent map and guarded by a fair read-write lock. processCommand branches on the command's
 * runtime type. A connect command creates and registers a connection, data and data-written
 * commands are forwarded under the read lock, and a close command shuts only the TCP side. An
 * information command publishes sticky device-id or protocol-version events and, for a version,
 * writes two information commands back to the proxy target. Connections deregister themselves
 * through the closed listener, and onStop closes and drops all of them before posting empty sticky
 * events.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import android.content.Context;

import com.google.common.collect.Maps;
import com.obsatro.mydrive.communication.common.events.ApplinkDeviceId;
import com.obsatro.mydrive.communication.common.events.ApplinkVersion;
import com.obsatro.mydrive.communication.helpers.CertificateHelper;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandClose;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnect;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandData;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandDataWritten;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandInformation;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandKeepAlive;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;
import nl.nspyre.commons.threading.NamedQueue;

@Log(tag = "SocksService")
public class SocksService extends SocksBase {

    /**
     * Writers, closed() in the listener among them, take the write lock below, so that the removal
     * and the empty flag cannot interleave with an open.
     */
    private final Map<Long, SocksServiceConnection> mConnections = Maps
            .newConcurrentMap();

    /**
     * Fair mode hands the lock out roughly in arrival order, so an open or close waiting for the
     * write lock is not starved by a steady run of data commands holding the read lock.
     */
    private ReentrantReadWriteLock mConnectionsLock = new ReentrantReadWriteLock(true);
    /**
     * Read without the lock by the two data paths. When it is true they drop the command without
     * touching the lock or the map. It is set to false on each open and back to true when the last
     * entry is removed or on stop.
     */
    private volatile boolean mConnectionListIsEmpty = true;

    private final Context mContext;

    public SocksService(NamedQueue queue, EventDrivenCommandService commandService,
            TcpServer tcpServer, Context context) {
        super(queue, commandService, tcpServer, CommandSocksTarget.SERVICE);
        mContext = context;
    }

    @Override
    public void onStart(CommunicationDevice communicationDevice) {
        // When the device link closes, sticky events made with the no-argument constructors are
        // posted. EventBus keeps only the latest sticky event per type, so these replace any
        // device id or version published earlier.
        communicationDevice.subscribe(new EmptyCommunicationSubscription() {
            @Override
            public void connectionClosed() {
                EventBus.getDefault().postSticky(new ApplinkDeviceId());
                EventBus.getDefault().postSticky(new ApplinkVersion());
            }
        });
    }

    @Override
    public void onStop() {
        mConnectionsLock.writeLock().lock();
        try {
            for (Map.Entry<Long, SocksServiceConnection> entry : mConnections.entrySet()) {
                // If a close reports back through the listener on this same thread, the reentrant
                // write lock lets it in, and the concurrent map tolerates removal during this
                // iteration.
                entry.getValue().closeTcpAndCmd();
            }
            mConnectionListIsEmpty = true;
            mConnections.clear();
        } finally {
            mConnectionsLock.writeLock().unlock();
        }
        // Posted after the lock is released, so subscribers never run while the map is locked.
        EventBus.getDefault().postSticky(new ApplinkDeviceId());
        EventBus.getDefault().postSticky(new ApplinkVersion());
    }

    @Override
    protected void processCommand(Command command) {
        if (command instanceof CommandConnect) {
            processCommandOpen((CommandConnect) command);
        } else if (command instanceof CommandData) {
            processCommandData((CommandData) command);
        } else if (command instanceof CommandDataWritten) {
            processCommandDataWritten((CommandDataWritten) command);
        } else if (command instanceof CommandClose) {
            processCommandClose((CommandClose) command);
        } else if (command instanceof CommandKeepAlive) {
            processCommandKeepAlive((CommandKeepAlive) command);
        } else if (command instanceof CommandInformation) {
            processCommandInformation((CommandInformation) command);
        } else {
            Logger.w("Received unexpected command");
            // An unknown command closes the connection of its channel, if there is one
            mConnectionsLock.writeLock().lock();
            try {
                final SocksServiceConnection connection = mConnections.get(command.getChannelId());
                if (connection != null) {
                    connection.closeTcpAndCmd();
                }
            } finally {
                mConnectionsLock.writeLock().unlock();
            }
        }
    }

    private void processCommandInformation(final CommandInformation command) {
        Logger.d("Processing Information command.");
        CommandInformation.InfoType infoType = command.getInfoType();
        if (infoType == CommandInformation.InfoType.EDeviceID) {
            final String deviceId = command.getDeviceId();
            // A missing id returns without posting, so any device id published earlier stays the
            // sticky value.
            if (null == deviceId)
                return;

            EventBus.getDefault().postSticky(new ApplinkDeviceId(deviceId));
        } else if (infoType == CommandInformation.InfoType.EProtocolVersion) {
            final int major = command.getMajorVersion();
            final int minor = command.getMinorVersion();
            // The ints are narrowed to bytes, so a value above 127 wraps: a major version of 200
            // is posted as -56.
            EventBus.getDefault().postSticky(new ApplinkVersion((byte) major, (byte) minor));
            // The reply goes out only after the received version is published. It is one
            // information command built from the target alone, then one carrying this device's id
            // from CertificateHelper.
            final CommandInformation cmdVersion = new CommandInformation(CommandSocksTarget.PROXY);
            mCommandService.write(cmdVersion);

            final CommandInformation cmdDeviceId = new CommandInformation(CommandSocksTarget.PROXY,
                    CertificateHelper.getDeviceId(mContext));
            mCommandService.write(cmdDeviceId);
        }
    }

    private void processCommandOpen(CommandConnect command) {
        final long channelId = command.getChannelId();
        Logger.d("Received new socks channel with id %d", channelId);

        // Built outside the lock. The connection gets the connect command and the closed listener,
        // so it can deregister itself later.
        final SocksServiceConnection socksConnection = new SocksServiceConnection(mTcpServer,
                mQueue, mCommandService, command, mConnectionClosedListener, mContext);
        mConnectionsLock.writeLock().lock();
        try {
            // A repeated channel id replaces the earlier entry in the map.
            mConnections.put(channelId, socksConnection);
            mConnectionListIsEmpty = false;
        } finally {
            mConnectionsLock.writeLock().unlock();
        }
    }

    private void processCommandClose(CommandClose command) {
        Logger.d("Received close request for channel %d", command.getChannelId());

        mConnectionsLock.writeLock().lock();
        try {
            // Only the TCP side is closed and the entry stays in the map. Entries are removed only
            // by the closed listener or by onStop.
            final SocksServiceConnection socksConnection = mConnections.get(command.getChannelId());
            if (socksConnection != null) {
                socksConnection.closeTcp();
            }
        } finally {
            mConnectionsLock.writeLock().unlock();
        }
    }

    /**
     * Receiving the keep-alive is all that is needed; it changes no state.
     */
    private void processCommandKeepAlive(CommandKeepAlive command) {
        Logger.d("Processing KeepAlive command. Do nothing.");
    }

    private void processCommandData(CommandData command) {
        Logger.d("Sending through data for channel %d", command.getChannelId());
        if (!mConnectionListIsEmpty) {
            final ReentrantReadWriteLock.ReadLock readLock = mConnectionsLock.readLock();
            readLock.lock();
            try {
                final SocksServiceConnection socksConnection = mConnections.get(command
                        .getChannelId());

                // Data for a channel that is unknown or already removed is dropped silently.
                if (socksConnection != null) {
                    socksConnection.newData(command);
                }
            } finally {
                readLock.unlock();
            }
        }
    }

    private void processCommandDataWritten(CommandDataWritten command) {
        if (!mConnectionListIsEmpty) {
            final ReentrantReadWriteLock.ReadLock readLock = mConnectionsLock.readLock();
            readLock.lock();
            try {
                final SocksServiceConnection socksConnection = mConnections.get(command
                        .getChannelId());
                if (socksConnection != null) {
                    socksConnection.dataWritten(command);
                }
            } finally {
                readLock.unlock();
            }
        }
    }

    private final SocksConnectionClosedListener mConnectionClosedListener = new SocksConnectionClosedListener() {

        @Override
        public void closed(long channelId) {
            mConnectionsLock.writeLock().lock();
            try {
                // The flag is cleared only when the map empties. With channels 5 and 7 open,
                // closed(5) leaves it false, and closed(7) sets it to true.
                mConnections.remove(channelId);
                if (mConnections.isEmpty()) {
                    mConnectionListIsEmpty = true;
                }
            } finally {
                mConnectionsLock.writeLock().unlock();
            }
        }

    };

    /**
     * Unlike onStop, the map entries and the empty flag are left as they are; only each TCP side
     * is closed.
     */
    public void reset() {
        // Closes the TCP sockets of all connections.
        mConnectionsLock.writeLock().lock();
        try {
            for (SocksServiceConnection connection : mConnections.values()) {
                connection.closeTcp();
            }
        } finally {
            mConnectionsLock.writeLock().unlock();
        }
    }
}
