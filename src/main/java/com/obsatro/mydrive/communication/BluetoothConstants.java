package com.obsatro.mydrive.communication;

import com.obsatro.mydrive.bluetooth.BuildConfig;

import java.util.Objects;
import java.util.UUID;

/**
 * Constants used in me.drive communicating with other devices using
 * bluetooth.
 */
public final class BluetoothConstants {

    /**
     * UUID used by me.drive to establish communication.
     * @see #BT_SERVER_NAME
     */
    public static UUID BT_MYDRIVE_UUID;
    /**
     * The listen UUID and name form a second pair beside the server pair. The client activator
     * connects on this UUID.
     */
    public static UUID BT_LISTEN_UUID;

    /**
     * Name used by me.drive to establish communication.
     * @see #BT_MYDRIVE_UUID
     */
    public static String BT_SERVER_NAME;
    public static String BT_LISTEN_NAME;

    static {
        // Build flavor check: the whitelabel flavor uses its own identifiers
        if (Objects.equals(BuildConfig.FLAVOR, "whitelabel")) {
            BT_MYDRIVE_UUID = UUID.fromString("154464d9-d32e-4da4-a3a6-7b0b9835f57a");
            BT_LISTEN_UUID = UUID.fromString("8d889dda-1db2-45ac-ac71-813d9a894ed6");
            BT_SERVER_NAME = "DemoAppLinkProxy";
            BT_LISTEN_NAME = "DemoAppLinkDiscoveryOnly";
        } else {
            // The flavor is "aivi", so this branch always runs and these identifiers are the
            // ones in effect.
            BT_MYDRIVE_UUID = UUID.fromString("db23ce97-7ba0-4df2-b841-ad9c1dff3559");
            BT_LISTEN_UUID = UUID.fromString("e5b71848-2de6-42bb-acb9-25eb69037016");
            BT_SERVER_NAME = "AppLinkProxy";
            BT_LISTEN_NAME = "AppLinkDiscoveryOnly";
        }
    }

    private BluetoothConstants() {
    }
}
