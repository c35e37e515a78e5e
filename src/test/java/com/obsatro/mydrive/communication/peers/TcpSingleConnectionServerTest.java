/*
 * Runs a TcpSingleConnectionServer against an IdxHeadUnit client and checks the pairing flow. An
 * unknown head unit raises a notification whose first action accepts and whose second denies; an
 * accepted unit reconnects without a prompt, and a denied or unanswered one is refused. The port
 * listener fills port, which the client reads through a supplier, and the counters track
 * connectionOpened and connectionClosed callbacks. A third test drives ConnectionAcceptorCallable
 * directly, checking that it retries a busy port and drops its subscriptions both on success and
 * on interruption.
 */
package com.obsatro.mydrive.communication.peers;

import static com.obsatro.mydrive.applink.ApplinkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obsatro.mydrive.communication.common.KeyStoreManager;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.wrappers.TcpSocketWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;
import headunit.IdxHeadUnit;

@RunWith(RobolectricTestRunner.class)
public class TcpSingleConnectionServerTest {
    /**
     * This is the notification id under which the pairing prompt is looked up.
     */
    private static final int PAIRING_NOTIFICATION = 68;

    /**
     * These are atomic because the server reports its port and its connections from its own
     * threads while the test thread reads them.
     */
    private final AtomicInteger port = new AtomicInteger();
    private final AtomicInteger opened = new AtomicInteger();
    private final AtomicInteger closed = new AtomicInteger();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    private TcpSingleConnectionServer server;
    private IdxHeadUnit headUnit;

    @Before
    public void setUp() throws Exception {
        // Sticky events on the default greenrobot bus would otherwise carry over from earlier
        // tests.
        EventBus.getDefault().removeAllStickyEvents();
        // Port 0 is passed, so the test learns the port in use only through the listener
        // registered next.
        server = new TcpSingleConnectionServer((thread, e) -> e.printStackTrace(), 0, RuntimeEnvironment.getApplication());
        server.registerPortChangedListener(port::set);
        server.subscribe(new EmptyCommunicationSubscription() {
            @Override
            public void connectionOpened() {
                opened.incrementAndGet();
            }

            @Override
            public void connectionClosed() {
                closed.incrementAndGet();
            }
        });
        server.open();
        headUnit = new IdxHeadUnit(5);
    }

    @After
    public void tearDown() {
        headUnit.close();
        server.close();
    }

    /**
     * Connects on the common pool so the test thread stays free to answer the prompt. Because the
     * port is read through a supplier, a port reported later is still used. An interrupted connect
     * counts as a failed one.
     */
    private Future<Boolean> connectInBackground(IdxHeadUnit unit) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return unit.connect(port::get, 20000);
            } catch (InterruptedException e) {
                return false;
            }
        });
    }

    /** An acceptor without TLS on the port. */
    private ConnectionAcceptorCallable acceptor(int port) {
        return new ConnectionAcceptorCallable(RuntimeEnvironment.getApplication(), server,
                new KeyStoreManager(RuntimeEnvironment.getApplication()), false, Executors.newCachedThreadPool(), port, server);
    }

    /**
     * Returns true while the acceptor is still on the default EventBus or its
     * mApplinkConnectReceiver still receives the connected-state broadcast, so false means both
     * subscriptions are gone.
     */
    private static boolean isSubscribed(ConnectionAcceptorCallable acceptor) {
        return EventBus.getDefault().isRegistered(acceptor) || shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.obsatro.mydrive.applink.action.CONNECTED_STATE_CHANGED"))
                .contains(ReflectionHelpers.getField(acceptor, "mApplinkConnectReceiver"));
    }

    /**
     * Polls until the prompt appears, because the head unit reaches the server on another thread.
     */
    private Notification awaitPairingNotification() throws Exception {
        await(() -> notifications.getNotification(PAIRING_NOTIFICATION) != null);
        return notifications.getNotification(PAIRING_NOTIFICATION);
    }

    @Test
    public void unknownHeadUnitConnectsOnceAcceptedAndThenWithNoPrompt() throws Exception {
        Future<Boolean> connected = connectInBackground(headUnit);
        Notification prompt = awaitPairingNotification();
        assertTrue(prompt.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(headUnit.verificationCode()));

        // actions[0] accepts the pairing; idling the main looper delivers the resulting intent
        // before the connection result is read.
        prompt.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected.get());
        await(() -> opened.get() == 1);
        assertEquals(null, notifications.getNotification(PAIRING_NOTIFICATION));

        headUnit.close();
        await(() -> closed.get() == 1);
        // Reopening the server and building a new head unit with the same argument shows that the
        // acceptance is kept: the second connection opens with no notification at all.
        server.close();
        server.open();
        headUnit = new IdxHeadUnit(5);
        assertTrue(connectInBackground(headUnit).get());
        await(() -> opened.get() == 2);
        assertEquals(0, notifications.size());
    }

    @Test
    public void deniedOrUnansweredPairingRefusesTheHeadUnit() throws Exception {
        Future<Boolean> connected = connectInBackground(headUnit);
        // actions[1] denies the pairing, which also removes the prompt.
        awaitPairingNotification().actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, notifications.getNotification(PAIRING_NOTIFICATION));
        // Gives the head unit real time to retry before the main looper is advanced.
        Thread.sleep(1500);

        // The head unit keeps trying; after 60 s the pairing is dropped and it is asked anew.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitPairingNotification();
        // When left unanswered for another 60 s, the new prompt is withdrawn as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(null, notifications.getNotification(PAIRING_NOTIFICATION));

        headUnit.close();
        // Once the head unit is closed, its connect attempt ends false, and no connection was ever
        // opened.
        assertFalse(connected.get());
        assertEquals(0, opened.get());
    }

    @Test
    public void aPortInUseIsRetriedUntilFree_andAnInterruptedWaitStillUnsubscribes() throws Exception {
        // Holds a port so the acceptor cannot bind it at first.
        ServerSocket inUse = new ServerSocket(0);
        ConnectionAcceptorCallable acceptor = acceptor(inUse.getLocalPort());
        FutureTask<TcpSocketWrapper> listening = new FutureTask<>(acceptor);
        new Thread(listening).start();
        Thread.sleep(300);
        // After 300 ms the acceptor is still retrying, not finished.
        assertFalse(listening.isDone());
        inUse.close();
        Socket client = null;
        // Polls every 50 ms for up to 5 s until the acceptor has bound the freed port and accepts
        // a client.
        for (long end = System.currentTimeMillis() + 5000; client == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                client = new Socket(InetAddress.getLoopbackAddress(), inUse.getLocalPort());
            } catch (IOException e) {
                // not listening again yet
            }
        }
        assertNotNull(client);
        // The accepted connection ends call(), and the socket inside its wrapper is closed here.
        listening.get(5, TimeUnit.SECONDS).getSocket().close();
        client.close();
        assertFalse(isSubscribed(acceptor));

        // Closing the server interrupts the waiting thread, here while it waits between retries.
        inUse = new ServerSocket(0);
        acceptor = acceptor(inUse.getLocalPort());
        FutureTask<TcpSocketWrapper> waiting = new FutureTask<>(acceptor);
        Thread thread = new Thread(waiting);
        thread.start();
        Thread.sleep(300);
        thread.interrupt();
        // Either a normal return or an ExecutionException passes; only a timeout fails the test.
        try {
            waiting.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // call() ends through the interruption
        }
        inUse.close();
        // The interrupted acceptor must have unsubscribed too.
        assertFalse(isSubscribed(acceptor));
    }
}
