/*
 * Stand-in for the cloud client library (outside code that cannot be had): the open session of the
 * signed-in user, posted sticky on the cloud's bus while it lasts. It keeps the position each of
 * the user's devices last told, through the cloud's PersistenceHandler.
 */
package com.obsatro.navcloud.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obsatro.navcloud.client.domain.Coordinates;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NavCloudSession {
    private static final String DEVICES = "devices.";
    private static final Gson GSON = new Gson();

    private final PersistenceHandler mPersistence;
    private final String mUser;

    public NavCloudSession(PersistenceHandler persistence, String user) {
        mPersistence = persistence;
        mUser = user;
    }

    public synchronized Set<DeviceCoordinates> getDevicesCoordinates() throws NavCloudCommunicationException {
        Set<DeviceCoordinates> devices = new HashSet<>();
        for (Map.Entry<String, Coordinates> device : load().entrySet()) {
            devices.add(new DeviceCoordinates(new DeviceInfo(device.getKey(), null), device.getValue()));
        }
        return devices;
    }

    /** Keeps the position the device told (null: it has none). */
    public synchronized void setDeviceCoordinates(DeviceInfo device, Coordinates coordinates) {
        Map<String, Coordinates> devices = load();
        if (coordinates == null) {
            devices.remove(device.getId());
        } else {
            devices.put(device.getId(), coordinates);
        }
        mPersistence.store(DEVICES + mUser, GSON.toJson(devices));
    }

    private Map<String, Coordinates> load() {
        String devices = mPersistence.load(DEVICES + mUser);
        return devices == null ? new HashMap<String, Coordinates>()
                : GSON.<Map<String, Coordinates>>fromJson(devices, new TypeToken<Map<String, Coordinates>>() { }.getType());
    }
}
