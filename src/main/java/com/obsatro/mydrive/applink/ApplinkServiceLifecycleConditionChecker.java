/*
 * Watches the inputs that decide whether the car link should run and whether its notification is
 * shown, and reports changes in those two decisions to a BuildChainPreconditionsCallback. The
 * inputs are the user's connectivity preference, Bluetooth, WiFi and hotspot on/off broadcasts,
 * and PndConnectionState events from the model event bus. Each input handler updates a volatile
 * field and calls evaluate. evaluate recomputes both conditions and invokes the callback only when
 * a condition is first known, has flipped, or the connectivity type has changed. start must be
 * called before anything is reported, and cancel removes every subscription. In ONESHOT mode,
 * start evaluates once and then cancels itself.
 */
package com.obsatro.mydrive.applink;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.commons.events.PndConnectionState;
import com.obsatro.mydrive.commons.events.PndConnectionState.ConnectionState;
import com.obsatro.mydrive.commons.models.UserLoginStateModel;
import com.obsatro.mydrive.commons.models.WifiApControl;
import com.obsatro.mydrive.communication.Communication;

import java.util.List;

import nl.nspyre.commons.eventbus.StickyEventBusRegistry;
import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;

@Log(tag = "ApplinkServiceLifecycleConditionChecker")
public class ApplinkServiceLifecycleConditionChecker implements
        UserPreferences.DataChangedListener, UserLoginStateModel.Callback {
    //---------------------------------------------------------------------------------------------
    //-- enums
    //---------------------------------------------------------------------------------------------
    public enum Mode {ONESHOT, KEEPRUNNING}

    ;

    //---------------------------------------------------------------------------------------------
    //-- private fields
    //---------------------------------------------------------------------------------------------
    private static final List<ApplinkServiceLifecycleConditionChecker> mInstances = Lists.newCopyOnWriteArrayList();

    /**
     * Because this is false, the WiFi terms in both condition methods are always false, so only
     * the BLUETOOTH preference can start the link or show the notification.
     */
    private final boolean mConsiderWifi = false;

    /**
     * Both stay absent until the first evaluate; after that they hold the last reported decision,
     * which is used to detect changes.
     */
    private volatile Optional<Boolean> mApplinkConditionsMet = Optional.absent();
    private volatile Optional<Boolean> mNotificationConditionsMet = Optional.absent();
    private final Context mContext;
    private final BuildChainPreconditionsCallback mCallback;
    private final WifiApControl mWifiApControl;

    private volatile boolean mBtEnabled = false;
    private volatile boolean mWifiEnabled = false;
    /**
     * Starts as ENABLED_NOT_CONNECTED, so the notification condition stays false until a
     * PndConnectionState event reports ENABLED_CONNECTED.
     */
    private volatile ConnectionState mCurrentConnectionState = ConnectionState.ENABLED_NOT_CONNECTED;
    private volatile UserPreferences.ConnectivityType mConnectivityType = UserPreferences.ConnectivityType.OFF;
    /**
     * Set by handleConnectivityType and cleared at the end of each evaluate, so a preference
     * switch is reported even when a decision keeps its value. Example: OFF to WIFI gives applink
     * false before and after, but the flag still causes shouldStopApplink to be called.
     */
    private volatile boolean mConnectivityTypeChanged = false;
    private volatile boolean mBroadcastReceiversRegistered = false;
    private UserLoginStateModel mUserLoginStateModel;
    private final Mode mMode;

    public ApplinkServiceLifecycleConditionChecker(Context context, BuildChainPreconditionsCallback callback) {
        this(context, callback, Mode.KEEPRUNNING);
    }

    /**
     * All three arguments must be non-null, otherwise IllegalArgumentException is thrown; nothing
     * is subscribed until start.
     */
    public ApplinkServiceLifecycleConditionChecker(Context context, BuildChainPreconditionsCallback callback, Mode launchMode) {
        Preconditions.checkArgument(callback != null);
        Preconditions.checkArgument(context != null);
        Preconditions.checkArgument(launchMode != null);

        Logger.v("Created");
        mUserLoginStateModel = new UserLoginStateModel();
        mInstances.add(this);
        mCallback = callback;
        mContext = context;
        mMode = launchMode;

        // WifiApControl answers hotspot broadcasts by querying this WifiManager.
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiApControl = new WifiApControl(wifiManager);
    }

    /**
     * The initial preference and Bluetooth state are read before receivers and the event bus are
     * registered, and one evaluate then reports the starting decisions. Because both condition
     * methods always return a present value, the first evaluate always calls both callbacks.
     */
    public void start() {
        mUserLoginStateModel.bind(this);
        initDefaultValues(mContext);
        subscribeBroadcastReceivers();
        StickyEventBusRegistry.get(EventBusNames.MODEL).register(this);
        evaluate();
        if (mMode == Mode.ONESHOT) {
            cancel();
        }
    }

    private void initDefaultValues(final Context context) {
        mConnectivityType = UserPreferences.getInstance(context).getConnectivityType();
        // mWifiEnabled is not initialised here; it stays false until a WiFi or hotspot broadcast
        // arrives.
        Communication communication = new Communication();
        mBtEnabled = communication.bluetoothUtils().isEnabled();
    }

    private void subscribeBroadcastReceivers() {
        // Only KEEPRUNNING registers the broadcast receiver; both modes subscribe to preference
        // changes, and cancel removes that subscription again.
        if (mMode == Mode.KEEPRUNNING) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiApControl.WIFI_AP_STATE_CHANGED_ACTION);
            mContext.registerReceiver(mReceiver, filter);
            mBroadcastReceiversRegistered = true;
        }
        UserPreferences.getInstance(mContext).subscribeForChanges(this);
    }

    /**
     * Synchronized because broadcasts, preference changes and event-bus events may call it from
     * different threads. The applink decision is handled before the notification decision, and the
     * type-changed flag is cleared only after both have read it.
     */
    private synchronized void evaluate() {
        if (getAndUpdateApplinkConditionsChanged()) {
            broadcastNewApplinkCondition();
        }
        if(getAndUpdateNotificationConditionChanged()) {
            broadcastNewNotificationCondition();
        }
        mConnectivityTypeChanged = false;
    }

    private void broadcastNewNotificationCondition() {
        // Both condition methods always return a present value, so in practice one of the two
        // callbacks is always called here.
        if (mNotificationConditionsMet.isPresent()) {
            if (mNotificationConditionsMet.get()) {
                mCallback.shouldDisplayNotification();
            } else {
                mCallback.shouldNotDisplayNotification();
            }
        }
    }

    private void broadcastNewApplinkCondition() {
        if (mApplinkConditionsMet.isPresent()) {
            if (mApplinkConditionsMet.get()) {
                mCallback.shouldStartApplink();
            } else {
                mCallback.shouldStopApplink();
            }
        }
    }


    /**
     * Example: stored true and new false reports a change and stores false; stored false and new
     * false with no type change reports nothing.
     */
    private boolean getAndUpdateNotificationConditionChanged() {
        boolean conditionChanged;
        Optional<Boolean> newCondition = notificationConditionsMet();
        if (!newCondition.isPresent()) {
            // unknown yet (one or more conditions not initialized)
            Logger.v("Notification Condition is unchanged");
            conditionChanged = false;
        } else if (!mNotificationConditionsMet.isPresent()) {
            // first time new is known -> it has changed
            Logger.v("First notification Condition calclated: %b", newCondition.get());
            mNotificationConditionsMet = newCondition;
            conditionChanged = true;
        } else {
            // both are known
            Logger.v("Notification Condition is now %b", newCondition.get());
            if (mConnectivityTypeChanged || newCondition.get() != mNotificationConditionsMet.get()) {
                conditionChanged = true;
            } else {
                conditionChanged = false;
            }
            mNotificationConditionsMet = newCondition;
        }
        return conditionChanged;
    }

    private boolean getAndUpdateApplinkConditionsChanged() {
        boolean conditionChanged;
        Optional<Boolean> newCondition = applinkConditionsMet();
        if (!newCondition.isPresent()) {
            // unknown yet (one or more conditions not initialized)
            Logger.v("Applink Condition is unchanged");
            // Short circuit to start the applink on the first run when we're working in ONESHOT mode
            if (mMode == Mode.ONESHOT) {
                mApplinkConditionsMet = Optional.of(true);
                conditionChanged = true;
            } else {
                conditionChanged = false;
            }
        } else if (!mApplinkConditionsMet.isPresent()) {
            // first time new is known -> it has changed
            Logger.v("First applink Condition calculated: %b", newCondition.get());
            mApplinkConditionsMet = newCondition;
            conditionChanged = true;
        } else {
            // both are known
            Logger.v("Applink Condition is now %b", newCondition.get());
            // Example: stored false, preference BLUETOOTH and Bluetooth switched on gives new
            // true, a reported change and shouldStartApplink; when the value and the type are both
            // unchanged, no callback fires.
            if (mConnectivityTypeChanged || newCondition.get() != mApplinkConditionsMet.get()) {
                conditionChanged = true;
            } else {
                conditionChanged = false;
            }
            mApplinkConditionsMet = newCondition;
        }
        return conditionChanged;
    }

    /**
     * The notification is shown when a connectivity type is selected and the PND is connected.
     */
    private Optional<Boolean> notificationConditionsMet() {
        // Example: preference BLUETOOTH and state ENABLED_CONNECTED give true; preference WIFI
        // always gives false because mConsiderWifi is false.
        boolean wifiReady = mConsiderWifi && (mConnectivityType == UserPreferences.ConnectivityType.WIFI);
        boolean btReady = (mConnectivityType == UserPreferences.ConnectivityType.BLUETOOTH);
        boolean connected = mCurrentConnectionState == ConnectionState.ENABLED_CONNECTED;
        boolean ret = (wifiReady || btReady) && connected;
        return Optional.of(ret);
    }

    private Optional<Boolean> applinkConditionsMet() {
        // This requires the radio to be on and the matching preference; the PND connection state
        // plays no part here, only in the notification decision.
        boolean wifiReady = mWifiEnabled && mConsiderWifi && (mConnectivityType == UserPreferences.ConnectivityType.WIFI);
        boolean btReady = mBtEnabled && (mConnectivityType == UserPreferences.ConnectivityType.BLUETOOTH);
        boolean ret = btReady || wifiReady;
        return Optional.of(ret);
    }

    /**
     * Reverses start: removes the event-bus, preference and receiver subscriptions and unbinds the
     * login model. The registered flag keeps a second cancel from unregistering the receiver
     * twice.
     */
    public void cancel() {
        StickyEventBusRegistry.get(EventBusNames.MODEL).unregister(this);
        mInstances.remove(this);
        unsubscribeReceivers();
        mUserLoginStateModel.unbind();
    }

    private void unsubscribeReceivers() {
        if (mBroadcastReceiversRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mBroadcastReceiversRegistered = false;
        }
        UserPreferences.getInstance(mContext).unsubscribeFromChanges(this);
    }

    @Override
    public void dataChanged() {
        // Re-reads the preference; handleConnectivityType ignores the value if it equals the
        // current type.
        UserPreferences.ConnectivityType type =
                UserPreferences.getInstance(mContext).getConnectivityType();
        handleConnectivityType(type);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };

    @VisibleForTesting
    public void handleIntent(Intent intent) {
        // Only the three registered actions are handled, and any other action is ignored; evaluate
        // runs only when the derived on/off value actually changes.
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra counts as STATE_OFF, and so does any state other than STATE_ON, such
            // as STATE_TURNING_ON.
            int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);
            boolean isOn = (newState == BluetoothAdapter.STATE_ON);
            if (isOn != mBtEnabled) {
                Logger.d("bluetooth connection enabled changed to " + isOn);
                mBtEnabled = isOn;
                evaluate();
            }
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_DISABLED);
            boolean isOn = (newState == WifiManager.WIFI_STATE_ENABLED);
            if (isOn != mWifiEnabled) {
                Logger.d("WiFi connection enabled changed to " + isOn);
                mWifiEnabled = isOn;
                evaluate();
            }
        } else if (action.equals(WifiApControl.WIFI_AP_STATE_CHANGED_ACTION)) {
            // The hotspot state is read from WifiApControl, not from the intent, and it shares
            // mWifiEnabled with the WiFi state, so the later broadcast decides the value. Example:
            // WiFi enabled, then a hotspot broadcast with the hotspot off sets it to false.
            boolean isOn = mWifiApControl.isWifiApEnabled();
            if (isOn != mWifiEnabled) {
                Logger.d("WiFi AP connection enabled changed to " + isOn);
                mWifiEnabled = isOn;
                evaluate();
            }
        }
    }

    @VisibleForTesting
    public void handleConnectivityType(UserPreferences.ConnectivityType type) {
        // Calls with the current type are ignored, so repeated notifications of the same
        // preference trigger no evaluate.
        if (mConnectivityType != type) {
            Logger.d("user preference changed to " + type.ordinal());
            mConnectivityType = type;
            mConnectivityTypeChanged = true;
            evaluate();
        }
    }

    /**
     * The login state does not enter either condition, so this callback and onBound do nothing.
     */
    @Override
    public void onUserLoginStateChanged(boolean userLoggedIn) {
    }

    @Override
    public void onBound() {
    }

    @Subscribe
    public void onConnectedStateChanged(PndConnectionState pndConnectionState) {
        Logger.d("New PndConnectionState received: connected changed to %b", pndConnectionState);
        // Only the state is stored; since only the notification condition reads it, a connection
        // change can toggle the notification but never the applink decision.
        mCurrentConnectionState = pndConnectionState.getState();
        evaluate();
    }

    /**
     * Implemented by ApplinkService; evaluate calls these only when it sees a change in the
     * matching decision.
     */
    public interface BuildChainPreconditionsCallback {
        void shouldStartApplink();
        void shouldStopApplink();
        void shouldDisplayNotification();
        void shouldNotDisplayNotification();
    }
}
