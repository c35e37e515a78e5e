/*
 * Runs the SOCKS relay end to end inside a Robolectric ApplinkService: an ApplinkHeadUnit sends
 * commands over the link, and channels connect to a loopback echo server. Each echo connection has
 * its own thread, which records in echoEnded when that connection ends. next reads the phone's
 * replies with a timeout. open and relay prove a channel works by sending one byte and expecting
 * both a CommandDataWritten and the echoed CommandData. The last test swaps SocksService's
 * connection map by reflection, so a channel is opened while the last one is closing.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obsatro.mydrive.applink.ApplinkService;
import com.obsatro.mydrive.applink.ApplinkTestSupport;
import com.obsatro.mydrive.communication.common.events.ApplinkDeviceId;
import com.obsatro.mydrive.communication.common.events.ApplinkVersion;
import com.obsatro.mydrive.communication.helpers.CertificateHelper;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandClose;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnect;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandData;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandDataWritten;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandInformation;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;
import headunit.ApplinkHeadUnit;

/** The SOCKS relay, from the head unit over the Bluetooth link to TCP echo servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SocksServiceTest {
    private ServiceController<ApplinkService> controller;
    private ServerSocket echoServer;
    /** One entry each time an echo connection sees its end. */
    private final BlockingQueue<Socket> echoEnded = new LinkedBlockingQueue<>();
    private ApplinkHeadUnit headUnit;

    @Before
    public void setUp() throws Exception {
        ApplinkTestSupport.setUpApp();
        // The server listens on loopback only and on port 0, so it takes a free port, which open
        // then passes in each CommandConnect.
        echoServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // The accept loop runs on its own thread until tearDown closes the socket.
        new Thread(this::echo).start();
        controller = Robolectric.buildService(ApplinkService.class).create();
        headUnit = ApplinkTestSupport.connectHeadUnit(controller.get());
    }

    @After
    public void tearDown() throws Exception {
        echoServer.close();
        controller.destroy();
        // Waits until the service's container is gone, so the next test does not start with one
        // still running.
        ApplinkTestSupport.await(() -> ApplinkTestSupport.container(controller.get()) == null);
    }

    @Test
    public void relaysChannelDataBothWaysAndAnswersTheHeadUnitsInformation() throws Exception {
        headUnit.introduce("head-unit-7", 2, 3);
        // The phone answers the introduction with two CommandInformation replies in this order:
        // protocol version, then its own device id.
        CommandInformation version = (CommandInformation) next();
        assertEquals(CommandInformation.InfoType.EProtocolVersion, version.getInfoType());
        assertEquals(CommandInformation.MAJOR_VERSION, version.getMajorVersion());
        CommandInformation deviceId = (CommandInformation) next();
        assertEquals(CertificateHelper.getDeviceId(RuntimeEnvironment.getApplication()), deviceId.getDeviceId());
        // The head unit's id and minor version are kept as sticky events on the default bus.
        assertEquals("head-unit-7", EventBus.getDefault().getStickyEvent(ApplinkDeviceId.class).getDeviceId());
        assertEquals(3, EventBus.getDefault().getStickyEvent(ApplinkVersion.class).getMinorVersion());

        open(5);
        headUnit.send(new CommandData(CommandSocksTarget.SERVICE, 5, "ping".getBytes("UTF-8")));
        Command first = next();
        Command second = next();
        // The acknowledgement and the echo may come back in either order, so each one is picked by
        // its type.
        CommandDataWritten written = (CommandDataWritten) (first instanceof CommandDataWritten ? first : second);
        CommandData echoed = (CommandData) (first instanceof CommandData ? first : second);
        // The acknowledgement counts the 4 bytes of "ping".
        assertEquals(4, written.getByteCount());
        assertArrayEquals("ping".getBytes("UTF-8"), echoed.getData());
        assertEquals(5, echoed.getChannelId());

        headUnit.send(new CommandClose(CommandSocksTarget.SERVICE, 5));
        // Closing the channel must end the echo server's side of the connection within 5 s.
        assertTrue(echoEnded.poll(5, TimeUnit.SECONDS) != null);
    }

    @Test
    public void unknownCommandAndLinkEndCloseTheChannels() throws Exception {
        open(8);
        // A bare Command is not a known command, so the phone answers with a CommandClose for the
        // same channel and drops its connection.
        headUnit.send(new Command(CommandSocksTarget.SERVICE, 8));
        Command close = next();
        assertTrue(close instanceof CommandClose);
        assertEquals(8, close.getChannelId());
        assertTrue(echoEnded.poll(5, TimeUnit.SECONDS) != null);

        headUnit.introduce("head-unit-9", 1, 0);
        // Skips the two CommandInformation replies to the introduction.
        next();
        next();
        open(9);
        // Ending the link must close the open channel 9 and clear the head unit's id and version.
        headUnit.close();
        assertTrue(echoEnded.poll(5, TimeUnit.SECONDS) != null);
        ApplinkTestSupport.await(() -> !EventBus.getDefault().getStickyEvent(ApplinkDeviceId.class).isSet());
        assertFalse(EventBus.getDefault().getStickyEvent(ApplinkVersion.class).isSet());
    }

    @Test
    public void aChannelOpenedAsTheLastOneClosesStillRelays() throws Exception {
        // The list is swapped for one that lets the head unit open a channel inside the close's check.
        open(5);
        Object socks = null;
        // Finds the SocksService instance among the container's components by reflection; if
        // several match, the last one wins.
        for (Object component : (List<?>) ReflectionHelpers.getField(ApplinkTestSupport.container(controller.get()), "mComponents")) {
            socks = component instanceof SocksService ? component : socks;
        }
        AtomicBoolean raced = new AtomicBoolean();
        // Keys are Long, so lookups use 6L; an int 6 would be boxed as an Integer and never match.
        Map<Long, SocksServiceConnection> connections = new ConcurrentHashMap<Long, SocksServiceConnection>() {
            @Override
            public boolean isEmpty() {
                boolean empty = super.isEmpty();
                // Channel 5's end has just left the list empty: the head unit opens channel 6 now.
                if (!raced.getAndSet(true)) {
                    try {
                        headUnit.send(new CommandConnect(CommandSocksTarget.SERVICE, 6, "localhost", echoServer.getLocalPort()));
                    } catch (IOException e) {
                        // isEmpty cannot throw checked exceptions, so the IOException is wrapped.
                        throw new UncheckedIOException(e);
                    }
                    // Spins for up to one second until channel 6 is in the map, then returns the
                    // emptiness read before it arrived.
                    for (long end = System.currentTimeMillis() + 1000; !containsKey(6L) && System.currentTimeMillis() < end; ) {
                        Thread.yield();
                    }
                }
                return empty;
            }
        };
        Field field = SocksService.class.getDeclaredField("mConnections");
        field.setAccessible(true);
        // Copies channel 5's entry across, so the close below finds that channel in the new map.
        connections.putAll((Map<Long, SocksServiceConnection>) field.get(socks));
        field.set(socks, connections);

        headUnit.send(new CommandClose(CommandSocksTarget.SERVICE, 5));
        ApplinkTestSupport.await(() -> connections.containsKey(6L));
        // Channel 6 must still relay data even though the close of channel 5 saw an empty map.
        relay(6);
    }

    /** Opens the channel, and waits until the echo server has its connection. */
    private void open(long channelId) throws Exception {
        headUnit.send(new CommandConnect(CommandSocksTarget.SERVICE, channelId, "localhost", echoServer.getLocalPort()));
        relay(channelId);
    }

    /** Sends a byte on the channel, and waits for its acknowledgement and its echo. */
    private void relay(long channelId) throws Exception {
        headUnit.send(new CommandData(CommandSocksTarget.SERVICE, channelId, new byte[]{1}));
        // The acknowledgement and the echo race each other on the way back.
        Command first = next();
        Command second = next();
        assertTrue(first instanceof CommandDataWritten ? second instanceof CommandData
                : first instanceof CommandData && second instanceof CommandDataWritten);
    }

    private Command next() throws Exception {
        Command command = headUnit.next(5000);
        // Fails with a message, not a NullPointerException, when no reply arrives in time.
        assertTrue("No command from the phone", command != null);
        return command;
    }

    private void echo() {
        try {
            // The loop runs until accept throws, which happens once tearDown closes the server
            // socket.
            while (true) {
                Socket socket = echoServer.accept();
                new Thread(() -> {
                    try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
                        byte[] buffer = new byte[1024];
                        // Copies each chunk back until the client ends its output.
                        for (int count; (count = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, count);
                        }
                    } catch (Exception e) {
                        // the channel ended
                    }
                    // Reached both after a clean end and after an exception, so every echo
                    // connection adds exactly one entry.
                    echoEnded.add(socket);
                }).start();
            }
        } catch (Exception e) {
            // the test is over
        }
    }
}
