/*
 * Feeds EventDrivenCommandServiceImpl raw bytes through a stub CommunicationDevice and checks
 * which commands reach a subscriber for the SERVICE target. start() keeps the subscription the
 * service hands to the stub and records any disconnect, so a test can push bytes and see whether
 * the link was dropped. Frames are built with CommandCodec.encode.
 */
package com.obsatro.mydrive.distributedsocksserver.commandservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnect;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandData;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandKeepAlive;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Frames come off the link in pieces of any size, several at once or one split over many. */
@RunWith(RobolectricTestRunner.class)
public class EventDrivenCommandServiceImplTest {
    private final List<Command> received = new ArrayList<>();
    private CommunicationDevice.CommunicationSubscription subscription;
    private boolean disconnected;

    private EventDrivenCommandServiceImpl start() {
        EventDrivenCommandServiceImpl service = new EventDrivenCommandServiceImpl();
        // The device is assigned before start, and the subscription used by the tests is the one
        // the service passes to this stub.
        service.communicationDevice = new CommunicationDevice() {
            public void open() { }
            public void close() { }
            public void disconnect() { disconnected = true; }
            public void write(byte[] data) { }
            public void subscribe(CommunicationSubscription s) { subscription = s; }
            public void unsubscribe(CommunicationSubscription s) { }
        };
        service.start();
        // Only SERVICE commands are collected, so a frame for another target must not show up in
        // received.
        service.subscribe(CommandSocksTarget.SERVICE, received::add);
        return service;
    }

    @Test
    public void joinsAndSplitsFramesAndIgnoresOtherTargets() {
        start();
        byte[] connect = CommandCodec.encode(new CommandConnect(CommandSocksTarget.SERVICE, 3, "example.org", 443));
        byte[] forProxy = CommandCodec.encode(new CommandKeepAlive(CommandSocksTarget.PROXY));
        byte[] data = CommandCodec.encode(new CommandData(CommandSocksTarget.SERVICE, 3, new byte[]{7, 8, 9}));
        byte[] all = new byte[connect.length + forProxy.length + data.length];
        System.arraycopy(connect, 0, all, 0, connect.length);
        System.arraycopy(forProxy, 0, all, connect.length, forProxy.length);
        System.arraycopy(data, 0, all, connect.length + forProxy.length, data.length);
        // The first 3 bytes are not a whole frame, so nothing is delivered yet.
        subscription.dataReceived(Arrays.copyOfRange(all, 0, 3));
        // This piece completes the connect frame and the whole PROXY keep-alive, and stops 5 bytes
        // into the data frame; only the connect reaches the SERVICE subscriber.
        subscription.dataReceived(Arrays.copyOfRange(all, 3, connect.length + forProxy.length + 5));
        assertEquals(1, received.size());
        // The remaining bytes complete the data frame, which is then delivered as the second
        // command.
        subscription.dataReceived(Arrays.copyOfRange(all, connect.length + forProxy.length + 5, all.length));

        assertEquals(2, received.size());
        CommandConnect opened = (CommandConnect) received.get(0);
        assertEquals("example.org", opened.getHost());
        assertEquals(443, opened.getPort());
        assertArrayEquals(new byte[]{7, 8, 9}, ((CommandData) received.get(1)).getData());
    }

    @Test
    public void unreadableFrameDropsTheLink() {
        start();
        // Six bytes that do not decode as a command must make the service disconnect the device.
        subscription.dataReceived(new byte[]{0, 0, 0, 2, 1, 9});
        assertTrue(disconnected);
    }
}
