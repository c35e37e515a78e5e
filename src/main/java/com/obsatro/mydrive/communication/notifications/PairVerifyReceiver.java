package com.obsatro.mydrive.communication.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obsatro.commons.events.PairingAcceptedEvent;
import com.obsatro.commons.notification.NotificationUtils;

import de.greenrobot.event.EventBus;

/**
 * Takes the accept and deny of the pairing prompt: removes the prompt and posts the answer as a
 * PairingAcceptedEvent. Tapping the prompt's body changes nothing.
 */
public class PairVerifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String value = intent.getStringExtra(NotificationUtils.EXTRA_VALUE);
        boolean accepted = PairVerifyNotification.EXTRA_ACTION_ACCEPT.equals(value);
        if (accepted || PairVerifyNotification.EXTRA_ACTION_DENY.equals(value)) {
            PairVerifyNotification.cancel(context);
            EventBus.getDefault().post(new PairingAcceptedEvent(accepted));
        }
    }
}
