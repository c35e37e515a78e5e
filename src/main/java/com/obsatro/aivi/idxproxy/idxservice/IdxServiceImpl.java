/*
 * Bridges a single TCP client, the head unit, to an IDXManager: socket bytes are copied into a
 * direct buffer and written into the manager's JSON stream, and JSON messages the manager produces
 * are written back to the socket on the executor. start() sets SDK keys, builds the manager and
 * NavCloudManager, then opens the TCP server in the background, while stop() reverses this and
 * blocks until the socket is closed. Traffic in both directions is gated by mWriteAllowed, which
 * is set on connect and cleared on close. Each connect sends a protocol version request, and a
 * mismatch drops the link. A closed link is reopened unless stop() has begun.
 */
package com.obsatro.aivi.idxproxy.idxservice;

import android.content.Context;
import android.os.Handler;

import com.google.common.eventbus.Subscribe;
import com.obsatro.aivi.idxproxy.BuildConfig;
import com.obsatro.aivi.idxproxy.R;
import com.obsatro.aivi.idxproxy.navcloud.NavCloudManager;
import com.obsatro.commons.events.IDXProtocolVersionChecker;
import com.obsatro.commons.idx.IdxPortAccessor;
import com.obsatro.idxlibrary.IDXJSONStream;
import com.obsatro.idxlibrary.IDXManager;
import com.obsatro.idxlibrary.IDXMeta;
import com.obsatro.idxlibrary.IDXMetaMethods;
import com.obsatro.idxlibrary.IIDXJSONStreamListener;
import com.obsatro.mydrive.commons.Defrobnication;
import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.commons.events.ConnectedState;
import com.obsatro.mydrive.commons.events.IdxConnectedState;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.communication.peers.TcpSingleConnectionServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nl.nspyre.commons.eventbus.StickyEventBusRegistry;
import nl.nspyre.commons.logging.Logger;

/**
 * IDXService implementation. Takes care for opening/closing TCP port and listen for data,
 * forwarding data to IDXManager. Manages events between IDXManager and IDX Helper
 * and other Android components.
 */
public class IdxServiceImpl implements IdxPortChangeSubscriber {

    private static final String TAG = IdxServiceImpl.class.getSimpleName();
    static final String KEY = "some_unused_key";

    private IDXManager mIdxManager = null;
    private IDXJSONStream mIdxJsonStream = null;
    private IDXMeta mIdxMeta = null;
    private NavCloudManager mNavCloudManager = null;
    private final Object mNavCloudManagerMutex = new Object();
    private ProtocolVersions mProtocolVersions = null;
    private String mNdsRoot = null;
    private final Context mContext;
    private TcpSingleConnectionServer mTcpServer;
    /**
     * True from connectionOpened until connectionClosed or stop(); checked under
     * mWriteAllowedMutex before data goes into the JSON stream or out to the socket.
     */
    private volatile boolean mWriteAllowed = false;
    private final Object mWriteAllowedMutex = new Object();
    private volatile boolean mIsConnected = false;
    /**
     * Runs the blocking open, write and close calls of the TCP server off the caller's thread;
     * stop() shuts it down, so an instance is used for one start/stop cycle and IdxService builds
     * a new one to restart.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Set only by stop(); tells connectionClosed not to reopen the server while shutting down.
     */
    private volatile boolean mShouldCloseTcp = false;
    /**
     * A HashSet, so registering the same listener twice notifies it once; cleared by stop().
     */
    private final HashSet<TcpSingleConnectionServer.PortChangedListener> mPortChangedListeners = new HashSet<>();
    private final TcpSingleConnectionServer.PortChangedListener mPortChangedListener = new TcpSingleConnectionServer.PortChangedListener() {
        @Override
        public void onPortChanged(final int newPort) {
            // The new port is persisted before registered listeners are told, so a listener
            // reading it through IdxPortAccessor already sees the new value.
            IdxPortAccessor.setIdxPort(mContext.getApplicationContext(), newPort);
            for (TcpSingleConnectionServer.PortChangedListener portChangedListener : mPortChangedListeners) {
                portChangedListener.onPortChanged(newPort);
            }
        }
    };

    private final CommunicationDevice.CommunicationSubscription mCommunicationSubscription = new EmptyCommunicationSubscription() {

        @Override
        public void connectionOpened() {
            Logger.i("connectionOpened");
            // NavCloudManager is touched through mHandler, so it is always updated on the looper
            // thread that created this object.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mNavCloudManagerMutex) {
                        if (mNavCloudManager != null) {
                            mNavCloudManager.connectionChanged(true);
                            mNavCloudManager.allowWriting();
                        }
                    }
                }
            });
            synchronized (mWriteAllowedMutex) {
                mWriteAllowed = true;
            }
            // Sent after mWriteAllowed is set, so the outgoing request passes the gate in
            // mJsonStreamListener; the answer arrives in onResponseGetVersion.
            mIdxMeta.getVersion();
            EventBus.getDefault().postSticky(new IdxConnectedState(true));
        }

        @Override
        public void connectionClosed() {
            Logger.i("connectionClosed");
            // Writing is blocked first so no data flows in either direction while the link is torn
            // down.
            forbidWriting();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mNavCloudManagerMutex) {
                        if (mNavCloudManager != null) {
                            mNavCloudManager.connectionChanged(false);
                        }
                    }
                }
            });
            EventBus.getDefault().postSticky(new IdxConnectedState(false));

            Logger.d("Connection to IDXService has been closed. Restart it.");

            // The same server object is closed and reused; startTcpServerAsync registers the
            // subscription and port listener again and reopens it.
            if (mTcpServer != null) {
                mTcpServer.close();
            }

            if (!mShouldCloseTcp) {
                startTcpServerAsync();
            }
        }

        @Override
        public void dataReceived(final byte[] buffer) {
            // Copies the received bytes into a new direct buffer of the same size; the byte count
            // is passed to the stream separately.
            final ByteBuffer idxBuffer = ByteBuffer.allocateDirect(buffer.length);
            idxBuffer.put(buffer);

            // Holding the mutex across the write makes forbidWriting wait until a write already in
            // progress has finished.
            synchronized (mWriteAllowedMutex) {
                if (mWriteAllowed && mIdxJsonStream != null) {
                    mIdxJsonStream.write(idxBuffer, buffer.length);
                } else {
                    Logger.e("Received data but JSON stream is not available!");
                }
            }
        }
    };

    private final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(final Thread thread, final Throwable ex) {
            Logger.e("Fatal error, got uncaught exception.", ex);
        }
    };

    private final IIDXJSONStreamListener mJsonStreamListener = new IIDXJSONStreamListener() {
        @Override
        public void onJSONMessageReady(final byte[] message) {
            synchronized (mWriteAllowedMutex) {
                if (mWriteAllowed) {
                    // The socket write is handed to the executor so the thread producing JSON
                    // messages is not held up by the network.
                    mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            mTcpServer.write(message);
                        }
                    });
                }
            }
        }
    };

    private final IDXMetaMethods mMetaListener = new IDXMetaMethods() {
        @Override
        public int onMethodGetVersion(final int id) {
            respondWithVersion(id);
            return id;
        }

        @Override
        public int onResponseGetVersion(int id, final int version) {
            Logger.i("Remote version: " + String.valueOf(version));
            boolean match = false;
            // Accepted only when minimum compatible ≤ remote ≤ own version; for example, with a
            // minimum of 3 and own version 5, remote 2 is too old, 6 is too new and 4 matches.
            if (version < ProtocolVersions.getIdxMinimumCompatibleVersion()) {
                Logger.e(TAG, "IDX protocol versions on HU("
                        + version + ") and Companion App("
                        + ProtocolVersions.getIdxProtocolVersion() + ") are " + "different. Stopping");
            } else if (version > ProtocolVersions.getIdxProtocolVersion()) {
                Logger.e(TAG, "IDX protocol version on HU("
                        + version + ") is higher than supported by Companion App("
                        + ProtocolVersions.getIdxProtocolVersion() + "). Update your Companion App.");
            } else {
                match = true;
            }

            // The result is stored for other components before any restart, so a mismatch is
            // visible even while the link is being dropped.
            IDXProtocolVersionChecker.setIdxProtocolMatch(mContext, match);

            if (!match) {
                restartTcpServer();
            }

            return id;
        }
    };

    /**
     * A Handler created without a looper is bound to the looper of the thread that constructs this
     * object.
     */
    private final Handler mHandler = new Handler();

    /**
     * Create new IdxServiceImpl.
     *
     * @param context Context.
     */
    public IdxServiceImpl(final Context context) {
        this.mContext = context;
    }

    @Override
    public void registerPortChangedListener(final TcpSingleConnectionServer.PortChangedListener portChangedListener) {
        mPortChangedListeners.add(portChangedListener);
    }

    @Override
    public void unregisterPortChangedListener(final TcpSingleConnectionServer.PortChangedListener portChangedListener) {
        mPortChangedListeners.remove(portChangedListener);
    }

    private void restartTcpServer() {
        // Dropping the link ends it as a leaving head unit does: connectionClosed clears the
        // connected state and reopens the server.
        mTcpServer.disconnect();
    }

    /**
     * The server is created once and reused across reconnects; the listener and subscription are
     * registered on every call, including the reopen from connectionClosed, and open() runs on the
     * executor so this method returns at once.
     */
    private void startTcpServerAsync() {
        if (mTcpServer == null) {
            mTcpServer = new TcpSingleConnectionServer(mUncaughtExceptionHandler, 0, mContext);
        }
        mTcpServer.registerPortChangedListener(mPortChangedListener);
        mTcpServer.subscribe(mCommunicationSubscription);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mTcpServer.open();
            }
        });
    }

    /**
     * Keys come first, then the manager, then TCP, so mIdxMeta and mIdxJsonStream are set before
     * any connection callback can use them.
     */
    public void start() {
        setupKeys();
        startIdxProxy();
        startTcpServerAsync();
    }

    private void forbidWriting() {
        synchronized (mWriteAllowedMutex) {
            mWriteAllowed = false;
        }
        synchronized (mNavCloudManagerMutex) {
            if (mNavCloudManager != null) {
                mNavCloudManager.forbidWriting();
            }
        }
    }

    /**
     * mShouldCloseTcp is set first so the close done in stopTcpServer does not trigger a reopen
     * from connectionClosed.
     */
    public void stop() {
        mShouldCloseTcp = true;
        forbidWriting();
        stopIdxProxy();
        stopTcpServer();
        mPortChangedListeners.clear();
        mExecutor.shutdown();
    }

    private void startIdxProxy() {
        // App-specific external storage is preferred; internal files are used when
        // getExternalFilesDir returns null.
        File workingDir = mContext.getExternalFilesDir(null);
        if (workingDir == null) {
            workingDir = mContext.getFilesDir();
        }
        // mNdsRoot becomes "<workingDir>/<root folder name>/", ending in a slash.
        mNdsRoot = workingDir + "/" + mContext.getString(R.string.tt_aivi_nds_root_folder_name) + "/";
        final String aiviMapUpdateFolder = mContext.getString(R.string.tt_aivi_nds_updates_folder_name);
        final String metaDataFolder = mContext.getString(R.string.tt_aivi_nds_meta_data_folder);

        mProtocolVersions = new ProtocolVersions(mContext);

        // Runs before the IDXManager is created, so the manager never opens a tree in the old
        // format.
        checkVersionAndCleanUp();

        mIdxManager = new IDXManager(mJsonStreamListener, mNdsRoot, metaDataFolder,
                aiviMapUpdateFolder);
        mIdxJsonStream = mIdxManager.getIDXJSONStreamInterface();
        mIdxMeta = mIdxManager.getIDXMetaInterface();
        mIdxManager.register(mMetaListener);
        synchronized (mNavCloudManagerMutex) {
            mNavCloudManager = new NavCloudManager();
            mNavCloudManager.start(mContext, mIdxManager);
            mNavCloudManager.getLastKnownCarPositionController();
        }
        // Registers for ConnectedState events on the MODEL bus; stopIdxProxy unregisters first so
        // no event reaches a torn-down stream.
        StickyEventBusRegistry.get(EventBusNames.MODEL).register(this);
    }

    private void stopIdxProxy() {
        StickyEventBusRegistry.get(EventBusNames.MODEL).unregister(this);
        synchronized (mNavCloudManagerMutex) {
            if (mNavCloudManager != null) {
                mNavCloudManager.stop();
                mNavCloudManager = null;
            }
        }
        if (mIdxManager != null) {
            mIdxManager.unregister(mMetaListener);
            mIdxManager.close();
            mIdxManager = null;
        }
    }

    private void stopTcpServer() {
        if (mTcpServer != null) {
            mTcpServer.unsubscribe(mCommunicationSubscription);
            mTcpServer.unregisterPortChangedListener(mPortChangedListener);
            // close() runs on the executor, and future.get() blocks stop() until it finishes; an
            // interruption or a failure is only logged.
            Future<?> future = mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    mTcpServer.close();
                }
            });
            try {
                future.get();
            } catch (InterruptedException e) {
                Logger.e("TcpServer shutdown has been interrupted.");
            } catch (ExecutionException e) {
                Logger.e("TcpServer shutdown has failed.");
            }
        }
    }

    private void respondWithVersion(final int id) {
        // Answers the remote's version request with the local protocol version, echoing the
        // request id.
        mIdxMeta.onResponseGetVersion(id, ProtocolVersions.getIdxProtocolVersion());
    }

    private void checkVersionAndCleanUp() {
        if (mProtocolVersions.checkAndUpdateNdsFileTreeVersion()) {
            Logger.i("Upgrade of NDS File tree format detected, removing old format");
            deleteRecursive(mNdsRoot);
        }
    }

    private static void deleteRecursive(final String path) {
        final File fileOrDirectory = new File(path);
        // Depth-first: children are deleted before their directory, since File.delete fails on a
        // non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            for (final File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child.getAbsolutePath());
            }
        }

        fileOrDirectory.delete();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void connectedChanged(final ConnectedState state) {
        try {
            final boolean isConnected = state.isConnected();
            // The JSON stream is reset only on a real change of connection state; repeated events
            // with the same state are ignored, and any exception is logged and rethrown.
            if (mIsConnected != isConnected) {
                mIsConnected = isConnected;
                mIdxJsonStream.reset();
            }
        } catch (Throwable e) {
            Logger.e("Exception occurred: " + e.getMessage());
            throw e;
        }
    }

    private void setupKeys() {
        final String sdkKey = KEY;
        final String mapsKey;
        final String trafficKey;
        final String geocodeKey;
        // An environment name containing "development" selects the development keys, otherwise the
        // production ones; with the BuildConfig value "production" the else branch runs.
        String environment = BuildConfig.MASHERY_ENVIRONMENT.toLowerCase();
        //noinspection ConstantConditions
        if (environment.contains("development")) {
            mapsKey = Defrobnication.getOnlineMapsDevKey();
            trafficKey = Defrobnication.getTrafficIncidentsDevKey();
            geocodeKey = Defrobnication.getGeocodeDevKey();
        } else {
            mapsKey = Defrobnication.getOnlineMapsKey();
            trafficKey = Defrobnication.getTrafficIncidentsKey();
            geocodeKey = Defrobnication.getGeocodeKey();
        }
        // The keys are set on static SDKContext state before startIdxProxy creates the IDXManager.
        com.obsatro.lbs.sdk.util.SDKContext.setDeveloperKey(sdkKey);
        com.obsatro.lbs.sdk.util.SDKContext.setOnlineMapsKey(mapsKey);
        com.obsatro.lbs.sdk.util.SDKContext.setOnlineTrafficIncidentsKey(trafficKey);
        com.obsatro.lbs.sdk.util.SDKContext.setReverseGeocodingKey(geocodeKey);
        com.obsatro.lbs.sdk.util.SDKContext.useOnlineTrafficIncidentsNewVersion();
    }
}
