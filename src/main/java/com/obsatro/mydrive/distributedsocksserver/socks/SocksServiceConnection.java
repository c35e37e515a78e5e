package com.obsatro.mydrive.distributedsocksserver.socks;

import android.content.Context;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandClose;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnect;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandData;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandDataWritten;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;
import nl.nspyre.commons.threading.NamedQueue;

/**
 * One SOCKS channel: the TCP connection that the head unit asked for. What the connection reads
 * goes to the head unit as Data, at most WINDOW bytes ahead of the head unit's DataWritten
 * acknowledgements. The head unit's Data is written to the connection (held until it is open) and
 * acknowledged with DataWritten. When the connection ends, the head unit is sent Close, unless it
 * closed the channel itself, and the listener is told.
 */
@Log(tag = "SocksServiceConnection")
public class SocksServiceConnection implements TcpServer.Client {
    private static final int WINDOW = 64 * 1024;

    private final long mChannelId;
    private final EventDrivenCommandService mCommandService;
    private final SocksConnectionClosedListener mListener;
    private final List<byte[]> mPending = new ArrayList<>();
    private Socket mSocket;
    private boolean mTcpClosed;
    private volatile boolean mCommandClosed;
    private int mUnacknowledged;

    public SocksServiceConnection(TcpServer tcpServer, NamedQueue queue, EventDrivenCommandService commandService,
            CommandConnect command, SocksConnectionClosedListener listener, Context context) {
        mChannelId = command.getChannelId();
        mCommandService = commandService;
        mListener = listener;
        tcpServer.connect(command.getHost(), command.getPort(), this);
    }

    @Override
    public synchronized void connected(Socket socket) throws IOException {
        if (mTcpClosed) {
            throw new IOException("Channel " + mChannelId + " closed while connecting");
        }
        mSocket = socket;
        for (byte[] data : mPending) {
            writeToTcp(data);
        }
        mPending.clear();
    }

    @Override
    public void received(byte[] data) {
        mCommandService.write(new CommandData(CommandSocksTarget.PROXY, mChannelId, data));
        synchronized (this) {
            mUnacknowledged += data.length;
            try {
                while (mUnacknowledged >= WINDOW && !mTcpClosed) {
                    wait();
                }
            } catch (InterruptedException e) {
                closeTcpOnly();
            }
        }
    }

    @Override
    public void ended() {
        closeTcpOnly();
        if (!mCommandClosed) {
            mCommandService.write(new CommandClose(CommandSocksTarget.PROXY, mChannelId));
        }
        mListener.closed(mChannelId);
    }

    public synchronized void newData(CommandData command) {
        if (mTcpClosed) {
            return;
        }
        if (mSocket == null) {
            mPending.add(command.getData());
        } else {
            writeToTcp(command.getData());
        }
    }

    public synchronized void dataWritten(CommandDataWritten command) {
        mUnacknowledged -= command.getByteCount();
        notifyAll();
    }

    /** The head unit has closed the channel: only the TCP side is left to close. */
    public void closeTcp() {
        mCommandClosed = true;
        closeTcpOnly();
    }

    /** Closes the TCP side; the head unit is then sent Close. */
    public void closeTcpAndCmd() {
        closeTcpOnly();
    }

    private synchronized void closeTcpOnly() {
        mTcpClosed = true;
        notifyAll();
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Logger.d("Closing channel " + mChannelId + " failed: " + e);
            }
        }
    }

    private void writeToTcp(byte[] data) {
        try {
            mSocket.getOutputStream().write(data);
            mCommandService.write(new CommandDataWritten(CommandSocksTarget.PROXY, mChannelId, data.length));
        } catch (IOException e) {
            Logger.w(e, "Writing to channel " + mChannelId + " failed");
            closeTcpOnly();
        }
    }
}
