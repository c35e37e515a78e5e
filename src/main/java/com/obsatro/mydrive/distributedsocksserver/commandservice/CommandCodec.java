package com.obsatro.mydrive.distributedsocksserver.commandservice;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandClose;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnect;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandData;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandDataWritten;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandInformation;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandKeepAlive;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The commands' encoding on the link. Each command is one frame, big-endian: the length of the
 * rest (int), the kind (byte), the target (byte, the CommandSocksTarget's ordinal), the channel
 * id (long), then the kind's fields:
 * 1 Connect: host (modified UTF-8 as DataOutput writes it), port (int);
 * 2 Data: the data, to the end of the frame; 3 DataWritten: the byte count (int);
 * 4 Close and 5 KeepAlive: none;
 * 6 Information: the info type (byte, its ordinal), then the device id (UTF, empty for none) or
 * the major and minor version (a byte each).
 * Kind 0, and any kind not listed, is a Command of an unknown kind.
 */
public final class CommandCodec {
    private static final int CONNECT = 1;
    private static final int DATA = 2;
    private static final int DATA_WRITTEN = 3;
    private static final int CLOSE = 4;
    private static final int KEEP_ALIVE = 5;
    private static final int INFORMATION = 6;

    private CommandCodec() {
    }

    /** The command's frame, its length first. */
    public static byte[] encode(Command command) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(0);
            out.writeByte(kindOf(command));
            out.writeByte(command.getTarget().ordinal());
            out.writeLong(command.getChannelId());
            if (command instanceof CommandConnect) {
                out.writeUTF(((CommandConnect) command).getHost());
                out.writeInt(((CommandConnect) command).getPort());
            } else if (command instanceof CommandData) {
                out.write(((CommandData) command).getData());
            } else if (command instanceof CommandDataWritten) {
                out.writeInt(((CommandDataWritten) command).getByteCount());
            } else if (command instanceof CommandInformation) {
                CommandInformation information = (CommandInformation) command;
                out.writeByte(information.getInfoType().ordinal());
                if (information.getInfoType() == CommandInformation.InfoType.EDeviceID) {
                    out.writeUTF(information.getDeviceId() == null ? "" : information.getDeviceId());
                } else {
                    out.writeByte(information.getMajorVersion());
                    out.writeByte(information.getMinorVersion());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] frame = bytes.toByteArray();
        int length = frame.length - 4;
        frame[0] = (byte) (length >>> 24);
        frame[1] = (byte) (length >>> 16);
        frame[2] = (byte) (length >>> 8);
        frame[3] = (byte) length;
        return frame;
    }

    /** The command of one frame, given without its length. */
    public static Command decode(byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        int kind = in.readUnsignedByte();
        int target = in.readUnsignedByte();
        if (target >= CommandSocksTarget.values().length) {
            throw new IOException("Unknown target " + target);
        }
        CommandSocksTarget socksTarget = CommandSocksTarget.values()[target];
        long channelId = in.readLong();
        switch (kind) {
            case CONNECT:
                return new CommandConnect(socksTarget, channelId, in.readUTF(), in.readInt());
            case DATA:
                byte[] data = new byte[in.available()];
                in.readFully(data);
                return new CommandData(socksTarget, channelId, data);
            case DATA_WRITTEN:
                return new CommandDataWritten(socksTarget, channelId, in.readInt());
            case CLOSE:
                return new CommandClose(socksTarget, channelId);
            case KEEP_ALIVE:
                return new CommandKeepAlive(socksTarget);
            case INFORMATION:
                if (in.readUnsignedByte() == CommandInformation.InfoType.EDeviceID.ordinal()) {
                    String deviceId = in.readUTF();
                    return new CommandInformation(socksTarget, deviceId.isEmpty() ? null : deviceId);
                }
                return new CommandInformation(socksTarget, CommandInformation.InfoType.EProtocolVersion, null,
                        in.readUnsignedByte(), in.readUnsignedByte());
            default:
                return new Command(socksTarget, channelId);
        }
    }

    /** Reads one frame off the stream; throws EOFException when the stream ends. */
    public static Command read(DataInputStream in) throws IOException {
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return decode(frame);
    }

    private static int kindOf(Command command) {
        if (command instanceof CommandConnect) {
            return CONNECT;
        } else if (command instanceof CommandData) {
            return DATA;
        } else if (command instanceof CommandDataWritten) {
            return DATA_WRITTEN;
        } else if (command instanceof CommandClose) {
            return CLOSE;
        } else if (command instanceof CommandKeepAlive) {
            return KEEP_ALIVE;
        } else if (command instanceof CommandInformation) {
            return INFORMATION;
        }
        return 0;
    }
}
