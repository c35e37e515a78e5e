package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;

/**
 * Tells the other side this side's device id, or the protocol version it speaks.
 */
public class CommandInformation extends Command {
    public enum InfoType {
        EDeviceID, EProtocolVersion
    }

    /** The protocol version that the phone speaks. */
    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;

    private final InfoType mInfoType;
    private final String mDeviceId;
    private final int mMajorVersion;
    private final int mMinorVersion;

    /** The phone's protocol version. */
    public CommandInformation(CommandSocksTarget target) {
        this(target, InfoType.EProtocolVersion, null, MAJOR_VERSION, MINOR_VERSION);
    }

    public CommandInformation(CommandSocksTarget target, String deviceId) {
        this(target, InfoType.EDeviceID, deviceId, 0, 0);
    }

    public CommandInformation(CommandSocksTarget target, InfoType infoType, String deviceId, int majorVersion, int minorVersion) {
        super(target, 0);
        mInfoType = infoType;
        mDeviceId = deviceId;
        mMajorVersion = majorVersion;
        mMinorVersion = minorVersion;
    }

    public InfoType getInfoType() {
        return mInfoType;
    }

    /** The device id, or null when it is not that kind of information. */
    public String getDeviceId() {
        return mDeviceId;
    }

    public int getMajorVersion() {
        return mMajorVersion;
    }

    public int getMinorVersion() {
        return mMinorVersion;
    }
}
