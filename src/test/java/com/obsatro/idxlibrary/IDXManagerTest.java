/*
 * One round trip between a simulated head unit and IDXManager over a local TCP server: the manager
 * writes through the server, and bytes the server receives are fed into the manager's JSON stream.
 * Meta and user-data handlers answer or record requests, pushing results into a queue the test
 * polls with timeouts. The key store gets the head unit's certificate, the handlers are registered
 * and the port listener is set before the server opens and the head unit connects.
 */
package com.obsatro.idxlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obsatro.idxlibrary.types.Coordinates;
import com.obsatro.idxlibrary.types.LastKnownCarPosition;
import com.obsatro.idxlibrary.types.UserData;
import com.obsatro.mydrive.communication.common.KeyStoreManager;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.peers.TcpSingleConnectionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import headunit.IdxHeadUnit;

@RunWith(RobolectricTestRunner.class)
public class IDXManagerTest {
    /**
     * Filled by the handlers and read by the test with five-second polls, so a missing message
     * fails instead of hanging.
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    @Test
    public void headUnitAndPhoneExchangeVersionsAndUserDataThroughIdxManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Answers version requests with 4, as the later assertion on the queue expects.
        IdxHeadUnit headUnit = new IdxHeadUnit(4);
        KeyStoreManager keyStore = new KeyStoreManager(context);
        keyStore.initialize();
        keyStore.addCertificateEntry(headUnit.getCertificate());
        // Errors are only printed; the server's port arrives through the listener registered
        // below.
        TcpSingleConnectionServer server = new TcpSingleConnectionServer((thread, e) -> e.printStackTrace(), 0, context);
        IDXManager manager = new IDXManager(server::write, "nds/", "meta", "updates");
        server.subscribe(new EmptyCommunicationSubscription() {
            @Override
            public void dataReceived(byte[] data) {
                // Each received chunk is copied into a direct buffer of exactly its size before
                // being written to the manager.
                ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
                buffer.put(data);
                manager.getIDXJSONStreamInterface().write(buffer, data.length);
            }
        });
        manager.register(new IDXMetaMethods() {
            @Override
            public int onMethodGetVersion(int requestId) {
                // The phone answers every version request with 5.
                return manager.getIDXMetaInterface().onResponseGetVersion(requestId, 5);
            }

            @Override
            public int onResponseGetVersion(int requestId, int version) {
                // An unbounded LinkedBlockingQueue accepts every add, so this returns 0.
                return received.add(version) ? 0 : 1;
            }
        });
        manager.register(new IDXUserDataMethods() {
            @Override
            public int onMethodGetUserData(int requestId, int[] userDataIds) {
                // Only setting user data matters here; the other handlers just report 0.
                return 0;
            }

            @Override
            public int onResponseGetUserData(int requestId, UserData[] userDatas) {
                return 0;
            }

            @Override
            public int onMethodSetUserData(int requestId, UserData[] userDatas) {
                // Only the first entry of the request is recorded.
                return received.add(userDatas[0]) ? 0 : 1;
            }

            @Override
            public int onResponseSetUserData(int requestId) {
                return 0;
            }
        });
        AtomicInteger port = new AtomicInteger();
        server.registerPortChangedListener(port::set);
        server.open();
        // The port is read through the supplier at connect time, after open() has set it; the
        // connect waits up to 5000 ms.
        assertTrue(headUnit.connect(port::get, 5000));

        // Head unit asks and gets 5; then the phone asks and the head unit's answer of 4 reaches
        // onResponseGetVersion.
        headUnit.requestVersion();
        assertEquals(Integer.valueOf(5), headUnit.nextPhoneVersion(5000));
        manager.getIDXMetaInterface().getVersion();
        assertEquals(4, received.poll(5, TimeUnit.SECONDS));

        headUnit.setUserData(new LastKnownCarPosition(new Coordinates(52.37, 4.89)));
        Coordinates car = ((LastKnownCarPosition) received.poll(5, TimeUnit.SECONDS)).getCoordinates();
        // Delta 0 requires the coordinates to arrive exactly as sent.
        assertEquals(52.37, car.getLatitude(), 0);
        assertEquals(4.89, car.getLongitude(), 0);
        // A position with null coordinates must reach the head unit still null.
        manager.getIDXUserDataInterface().setUserData(new UserData[]{new LastKnownCarPosition(null)});
        assertNull(((LastKnownCarPosition) headUnit.nextUserDataFromPhone(5000)).getCoordinates());

        // The head unit disconnects first, then the server and the manager close.
        headUnit.close();
        server.close();
        manager.close();
    }
}
