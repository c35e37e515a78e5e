/*
 * Android service that builds and tears down the phone-to-car link chain when its
 * ApplinkServiceLifecycleConditionChecker reports that the conditions have changed. The checker's
 * callbacks reach this service through an async proxy on the "Applink Lifecycle" queue. Starting
 * picks a Bluetooth or WiFi ChainBuilder from the user's connectivity preference. Building a
 * container and shutting one down are both posted to a single Handler, so they run in the order
 * they were posted. While a container runs, the service is registered on the model event bus for
 * disconnect commands, and a shutdown hook on the container unregisters it; a disconnect can also
 * arrive as an ACTION_DISCONNECT start intent.
 */
package com.obsatro.mydrive.applink;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.applink.notification.ApplinkNotification;
import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.commons.events.DisconnectCommunicationPeerCommand;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import nl.nspyre.commons.chain.ChainBuilder;
import nl.nspyre.commons.eventbus.StickyEventBus;
import nl.nspyre.commons.eventbus.StickyEventBusRegistry;
import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;
import nl.nspyre.commons.service.Container;
import nl.nspyre.commons.threading.AsyncProxyCreator;
import nl.nspyre.commons.threading.NamedQueue;

@Log(tag = "ApplinkService")
public class ApplinkService extends Service implements ApplinkServiceLifecycleConditionChecker.BuildChainPreconditionsCallback {
    /**
     * onStartCommand treats an intent with this action as a request to disconnect the current
     * communication device.
     */
    public static final String ACTION_DISCONNECT = "com.obsatro.mydrive.applink.DISCONNECT";

    private final ApplinkBinder applinkBinder = new ApplinkBinder();
    private ChainBuilder chainBuilder;
    private Container container;
    private NamedQueue lifecycleQueue;
    private ApplinkServiceLifecycleConditionChecker lifecycle;
    private ApplinkNotification notification;

    /**
     * Each ChainBuilder receives this handler; an uncaught exception in the chain is logged and
     * reported through applinkBinder.applinkFailed.
     */
    private final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Logger.e(ex, "Fatal error, got uncaught exception. Will restart ApplinkService");
            applinkBinder.applinkFailed(ex);
        }
    };

    private final StickyEventBus eventBus = StickyEventBusRegistry.get(EventBusNames.MODEL);
    /**
     * Created on the thread that constructs the service, so the posted start and shutdown tasks
     * run there one after another, in posting order.
     */
    private Handler handler = new Handler();

    /**
     * Added to each started container as a shutdown hook, so the event-bus subscription ends with
     * that container.
     */
    private final Runnable unsubscribeEventBusShutdownHook = new Runnable() {
        @Override
        public void run() {
            eventBus.unregister(ApplinkService.this);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        lifecycleQueue = new NamedQueue("Applink Lifecycle");
        notification = new ApplinkNotification(this, this);
        // The checker calls this service through a proxy bound to lifecycleQueue, so
        // shouldStartApplink and the other callbacks run on that queue rather than on the thread
        // that saw the change.
        lifecycle = new ApplinkServiceLifecycleConditionChecker(this,
            AsyncProxyCreator.createAsyncProxy(this, lifecycleQueue));
        lifecycle.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The disconnect is queued on the lifecycle queue, the same queue the checker's callbacks
        // run on.
        if (isPndDisconnectIntent(intent)) {
            lifecycleQueue.execute(new Runnable() {
                @Override
                public void run() {
                    disconnectPnd();
                }
            });
        }
        // START_STICKY asks Android to recreate the service after it is killed; the recreated
        // service may then get a null intent, which the check above treats as no disconnect.
        return START_STICKY;
    }

    /**
     * Reached through the model event bus while a container is registered:
     * subscribeForDisconnectRequest subscribes it and the container's shutdown hook unsubscribes
     * it.
     */
    @Subscribe
    public void disconnectPnd(DisconnectCommunicationPeerCommand disconnectCommunicationPeerCommand) {
        disconnectPnd();
    }

    private void disconnectPnd() {
        // Does nothing when no container has been built, when it has already been shut down, or
        // when it provides no CommunicationDevice.
        if (container != null) {
            CommunicationDevice communicationDevice = container.getService(CommunicationDevice.class);
            if (communicationDevice != null) {
                communicationDevice.disconnect();
            }
        }
    }

    private boolean isPndDisconnectIntent(Intent intent) {
        return intent != null && intent.getAction() != null && intent.getAction().equals(ApplinkService.ACTION_DISCONNECT);
    }

    /* Called when something wants to talk with this service */
    @Override
    public IBinder onBind(Intent intent) {
        return applinkBinder;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again; onRebind does
        // nothing.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The checker is cancelled first so it triggers no further callbacks; the final stop is
        // queued before the queue is shut down.
        lifecycle.cancel();
        lifecycle = null;
        notification.destroy();
        lifecycleQueue.execute(this::stopConnectivityService);
        lifecycleQueue.shutdown();
    }

    @Override
    public void shouldStartApplink() {
        startConnectivityService();
    }

    /**
     * Synchronized with stopConnectivityService so replacing a chain and shutting one down cannot
     * interleave. Example: preference BLUETOOTH while a WiFi builder exists, so the old
     * container's shutdown is posted, a Bluetooth builder is created, and its build is posted
     * after that shutdown. For any other preference neither branch runs and the current
     * chainBuilder is posted as it is; the posted task skips a null builder.
     */
    private synchronized void startConnectivityService() {
        boolean shouldStartService = true;
        UserPreferences userPreferences = UserPreferences.getInstance(ApplinkService.this);
        UserPreferences.ConnectivityType connectivityType = userPreferences.getConnectivityType();
        if (connectivityType == UserPreferences.ConnectivityType.BLUETOOTH) {
            shouldStartService = createBluetoothChain();
        } else if (connectivityType == UserPreferences.ConnectivityType.WIFI) {
            shouldStartService = createWifiChain();
        }

        if (shouldStartService) {
            startService(chainBuilder);
        }
    }

    private boolean createBluetoothChain() {
        // Returns false when a Bluetooth builder already exists, so no second container is
        // started; a builder of the other kind is shut down before it is replaced.
        if (chainBuilder != null) {
            if (chainBuilder instanceof PhoneChainBuilderBluetooth) {
                // Nothing to do as we already on a bluetooth chain
                return false;
            } else {
                shutdownService();
            }
        }
        chainBuilder = new PhoneChainBuilderBluetooth(this, mUncaughtExceptionHandler);
        return true;
    }

    private boolean createWifiChain() {
        // Same rule for WiFi: an existing WiFi builder means nothing is started, and any other
        // builder is shut down first.
        if (chainBuilder != null) {
            if (chainBuilder instanceof PhoneChainBuilderWifi) {
                // Nothing to do as we already on a wifi chain
                return false;
            } else {
                shutdownService();
            }
        }
        chainBuilder = new PhoneChainBuilderWifi(this, mUncaughtExceptionHandler);
        return true;
    }

    private void shutdownService() {
        // The container is read when the shutdown runs on the handler, so it is the one that a
        // start posted before it has built. Posting to the same handler as startService keeps the
        // old container's shutdown ahead of the new start.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (container != null) {
                    container.shutDown();
                    container = null;
                }
            }
        });
        // The field is cleared at once, but the container is shut down later on the handler, so
        // the next create call always makes a fresh builder.
        chainBuilder = null;
    }

    private void startService(final ChainBuilder chainBuilder) {
        // The builder is passed in as a final parameter, so clearing the field afterwards does not
        // cancel this pending start.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (chainBuilder != null) {
                    subscribeForDisconnectRequest();
                    createAndStartContainer(chainBuilder);
                }
            }
        });
    }

    private void createAndStartContainer(ChainBuilder chainBuilder) {
        container = chainBuilder.buildChain();
        // When buildChain returns null, failure is reported through the binder; no shutdown hook
        // is added and start is not called.
        if (container == null) {
            applinkBinder.applinkFailed(new IllegalStateException("Could not start applink"));
        } else {
            container.addShutdownHook(unsubscribeEventBusShutdownHook);
            container.start();
        }
    }

    private void subscribeForDisconnectRequest() {
        eventBus.register(this);
    }

    @Override
    public void shouldStopApplink() {
        stopConnectivityService();
    }

    private synchronized void stopConnectivityService() {
        shutdownService();
    }

    @Override
    public void shouldDisplayNotification() {
        // Both notification callbacks only switch the visibility of the notification created in
        // onCreate.
        notification.setVisible(true);
    }

    @Override
    public void shouldNotDisplayNotification() {
        notification.setVisible(false);
    }

}
