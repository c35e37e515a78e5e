/*
 * Builds the two link devices, Bluetooth SPP and Wi-Fi TCP, both on top of
 * AsyncSingleConnectionDevice. Each device implements waitForPeer, which opens its server sockets,
 * accepts one client and wraps the client's streams in a Link. Each also implements cancelWaiting,
 * which closes those sockets so that a pending accept ends with an IOException. The server sockets
 * sit in volatile fields because cancelWaiting runs on the device's queue while waitForPeer runs
 * on the serving thread.
 */
package com.obsatro.mydrive.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.obsatro.mydrive.bluetooth.R;
import com.obsatro.mydrive.communication.helpers.BluetoothUtils;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import nl.nspyre.commons.threading.NamedQueue;

/**
 * Makes the devices that link the phone to the car's head unit.
 */
public class Communication {
    private final BluetoothUtils mBluetoothUtils = new BluetoothUtils();

    public BluetoothUtils bluetoothUtils() {
        return mBluetoothUtils;
    }

    /**
     * A Bluetooth SPP server that takes one head unit at a time on the server record; the listen
     * record is only advertised, for the head unit's discovery. Both records are withdrawn while
     * the link is open.
     */
    public CommunicationDevice createAsyncBluetoothSingleConnectionSppServer(
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler, String serverName, UUID serverUuid,
            String listenName, UUID listenUuid, NamedQueue queue) {
        return new BluetoothSppServer(queue, uncaughtExceptionHandler, serverName, serverUuid, listenName, listenUuid);
    }

    /** A TCP server for the head unit on the phone's Wi-Fi, on the port that R.integer.applink_wifi_port gives. */
    public CommunicationDevice createAsyncWifiService(NamedQueue queue, Context context,
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        return new WifiService(queue, uncaughtExceptionHandler, context.getResources().getInteger(R.integer.applink_wifi_port));
    }

    private static final class BluetoothSppServer extends AsyncSingleConnectionDevice {
        private final String mServerName;
        private final UUID mServerUuid;
        private final String mListenName;
        private final UUID mListenUuid;
        private volatile BluetoothServerSocket mServerSocket;
        private volatile BluetoothServerSocket mListenSocket;

        BluetoothSppServer(NamedQueue queue, Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                String serverName, UUID serverUuid, String listenName, UUID listenUuid) {
            super(queue, uncaughtExceptionHandler);
            mServerName = serverName;
            mServerUuid = serverUuid;
            mListenName = listenName;
            mListenUuid = listenUuid;
        }

        @Override
        protected Link waitForPeer() throws IOException {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                throw new IOException("This phone has no Bluetooth");
            }
            // The listen socket is opened first and only held, so that its service record is
            // advertised; nothing accepts on it.
            mListenSocket = adapter.listenUsingRfcommWithServiceRecord(mListenName, mListenUuid);
            mServerSocket = adapter.listenUsingRfcommWithServiceRecord(mServerName, mServerUuid);
            try {
                // The sockets are stored before this check. A close() that runs earlier finds
                // nothing to cancel but fails this check; one that runs later has cancelWaiting
                // close the stored sockets. Either way accept cannot block with no one left to end
                // it.
                if (!isWanted()) {
                    throw new IOException("Closed");
                }
                // Blocks until a head unit connects; cancelWaiting closing mServerSocket ends it
                // with an IOException.
                BluetoothSocket socket = mServerSocket.accept();
                return new Link(socket.getInputStream(), socket.getOutputStream(), socket);
            } finally {
                // Closing both server sockets on every outcome withdraws both records while the
                // link is open. Clearing the fields afterwards leaves a later cancelWaiting
                // nothing to close.
                cancelWaiting();
                mServerSocket = null;
                mListenSocket = null;
            }
        }

        @Override
        protected void cancelWaiting() {
            // The array takes each field's value once, so the loop works on a fixed pair even if
            // waitForPeer clears the fields meanwhile.
            for (BluetoothServerSocket serverSocket : new BluetoothServerSocket[]{mServerSocket, mListenSocket}) {
                if (serverSocket != null) {
                    closeQuietly(serverSocket);
                }
            }
        }
    }

    private static final class WifiService extends AsyncSingleConnectionDevice {
        private final int mPort;
        private volatile ServerSocket mServerSocket;

        WifiService(NamedQueue queue, Thread.UncaughtExceptionHandler uncaughtExceptionHandler, int port) {
            super(queue, uncaughtExceptionHandler);
            mPort = port;
        }

        @Override
        protected Link waitForPeer() throws IOException {
            ServerSocket serverSocket = new ServerSocket();
            // Lets the port be bound again at once after an earlier link's server socket has
            // closed.
            serverSocket.setReuseAddress(true);
            mServerSocket = serverSocket;
            try {
                // Same order as the Bluetooth server: the socket is stored before the check, so a
                // close() either finds the socket or makes this check fail.
                if (!isWanted()) {
                    throw new IOException("Closed");
                }
                serverSocket.bind(new InetSocketAddress(mPort));
                Socket socket = serverSocket.accept();
                return new Link(socket.getInputStream(), socket.getOutputStream(), socket);
            } finally {
                // Only one client is taken per serve. Closing the server socket frees the port and
                // leaves the accepted socket open.
                closeQuietly(serverSocket);
            }
        }

        @Override
        protected void cancelWaiting() {
            ServerSocket serverSocket = mServerSocket;
            if (serverSocket != null) {
                closeQuietly(serverSocket);
            }
        }
    }
}
