/*
 * Stand-in for the car's head unit on the other end of the applink (a device that cannot be had).
 * Over the two streams of its link it speaks the link's commands (CommandCodec) as the head unit's
 * SOCKS proxy: it tells its device id and protocol version, opens channels and sends them data,
 * answers every Data of the phone with DataWritten, and keeps each command the phone sends, in
 * order, for its user to take.
 */
package headunit;

import com.obsatro.mydrive.distributedsocksserver.commandservice.CommandCodec;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandData;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandDataWritten;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandInformation;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ApplinkHeadUnit implements Closeable {
    private final InputStream mFromPhone;
    private final OutputStream mToPhone;
    private final BlockingQueue<Command> mReceived = new LinkedBlockingQueue<>();
    private volatile boolean mLinkClosed;

    public ApplinkHeadUnit(InputStream fromPhone, OutputStream toPhone) {
        mFromPhone = fromPhone;
        mToPhone = toPhone;
        Thread reader = new Thread(this::read, "Head unit");
        reader.setDaemon(true);
        reader.start();
    }

    /** Tells the phone the head unit's device id and protocol version. */
    public void introduce(String deviceId, int majorVersion, int minorVersion) throws IOException {
        send(new CommandInformation(CommandSocksTarget.SERVICE, deviceId));
        send(new CommandInformation(CommandSocksTarget.SERVICE, CommandInformation.InfoType.EProtocolVersion, null,
                majorVersion, minorVersion));
    }

    public synchronized void send(Command command) throws IOException {
        mToPhone.write(CommandCodec.encode(command));
        mToPhone.flush();
    }

    /** The next command from the phone, or null when none comes within the time. */
    public Command next(long timeoutMillis) throws InterruptedException {
        return mReceived.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** True once the phone has ended the link. */
    public boolean isLinkClosed() {
        return mLinkClosed;
    }

    @Override
    public void close() throws IOException {
        mToPhone.close();
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(mFromPhone);
            while (true) {
                Command command = CommandCodec.read(in);
                if (command instanceof CommandData) {
                    send(new CommandDataWritten(CommandSocksTarget.SERVICE, command.getChannelId(),
                            ((CommandData) command).getData().length));
                }
                mReceived.add(command);
            }
        } catch (IOException e) {
            mLinkClosed = true;
        }
    }
}
