/*
 * Sends commands on the communication device as CommandCodec output and turns received bytes back
 * into commands. Incoming bytes are split into frames, each a four-byte big-endian length followed
 * by that many payload bytes. Each payload is decoded and given to the listener of the command's
 * target. An unfinished frame is carried in mReceived to the next chunk; a closed connection drops
 * it, and an unreadable frame drops it and disconnects the device.
 */
package com.obsatro.mydrive.distributedsocksserver.commandservice;

import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;
import nl.nspyre.commons.service.annotation.Activate;
import nl.nspyre.commons.service.annotation.Component;
import nl.nspyre.commons.service.annotation.Consumes;
import nl.nspyre.commons.service.annotation.Deactivate;

/**
 * The command service over the chain's link: commands go out as CommandCodec frames, and the
 * frames that come in, in pieces of any size, are put together and handed on as commands. A frame
 * that cannot be read drops the link.
 */
@Component
@Log(tag = "EventDrivenCommandService")
public class EventDrivenCommandServiceImpl implements EventDrivenCommandService {
    @Consumes
    public CommunicationDevice communicationDevice;

    /**
     * Holds at most one listener per target, because put replaces the earlier one. The concurrent
     * map lets subscribe and unsubscribe run alongside the lookups in received.
     */
    private final Map<CommandSocksTarget, CommandListener> mListeners = new ConcurrentHashMap<>();
    /** What has come in of the frames not yet complete; used on the device's queue only. */
    private byte[] mReceived = new byte[0];

    private final CommunicationDevice.CommunicationSubscription mSubscription = new EmptyCommunicationSubscription() {
        @Override
        public void dataReceived(byte[] data) {
            received(data);
        }

        @Override
        public void connectionClosed() {
            // Half a frame from the closed connection must not be joined to the first bytes of the
            // next connection.
            mReceived = new byte[0];
        }
    };

    @Activate
    public void start() {
        communicationDevice.subscribe(mSubscription);
    }

    @Deactivate
    public void stop() {
        communicationDevice.unsubscribe(mSubscription);
    }

    @Override
    public void write(Command command) {
        communicationDevice.write(CommandCodec.encode(command));
    }

    @Override
    public void subscribe(CommandSocksTarget target, CommandListener listener) {
        mListeners.put(target, listener);
    }

    @Override
    public void unsubscribe(CommandSocksTarget target) {
        mListeners.remove(target);
    }

    private void received(byte[] data) {
        // Kept bytes come first and the new chunk after: 3 kept bytes and 10 new ones give a
        // 13-byte buffer.
        byte[] received = Arrays.copyOf(mReceived, mReceived.length + data.length);
        System.arraycopy(data, 0, received, mReceived.length, data.length);
        int offset = 0;
        try {
            while (received.length - offset >= 4) {
                // Bytes 00 00 01 02 give a length of 258.
                int length = ((received[offset] & 0xff) << 24) | ((received[offset + 1] & 0xff) << 16)
                        | ((received[offset + 2] & 0xff) << 8) | (received[offset + 3] & 0xff);
                // A first byte of 0x80 or more makes the int negative, which is treated as an
                // unreadable frame.
                if (length < 0) {
                    throw new IOException("Bad frame length " + length);
                }
                // The payload is not all here yet, so the frame waits, from offset on, for more
                // bytes.
                if (received.length - offset - 4 < length) {
                    break;
                }
                Command command = CommandCodec.decode(Arrays.copyOfRange(received, offset + 4, offset + 4 + length));
                // The offset moves past the frame before dispatch, so a listener that throws does
                // not leave this frame to be decoded again.
                offset += 4 + length;
                // A command whose target has no listener is dropped.
                CommandListener listener = mListeners.get(command.getTarget());
                if (listener != null) {
                    listener.commandReceived(command);
                }
            }
        } catch (IOException e) {
            Logger.w(e, "Unreadable command, dropping the link");
            mReceived = new byte[0];
            communicationDevice.disconnect();
            return;
        }
        // Only the unfinished tail is kept; it is empty when every frame was complete.
        mReceived = Arrays.copyOfRange(received, offset, received.length);
    }
}
