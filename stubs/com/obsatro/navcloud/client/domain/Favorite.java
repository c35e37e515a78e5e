/*
 * Stand-in for the cloud client library (outside code that cannot be had): a place the user
 * keeps in the cloud, home, work or another, with its name.
 */
package com.obsatro.navcloud.client.domain;

import java.io.Serializable;
import java.util.UUID;

public class Favorite implements Serializable {
    public enum Kind {
        HOME, WORK, REGULAR
    }

    private final String id;
    private final Kind kind;
    private final String name;
    private final Location location;

    public Favorite(Kind kind, String name, Location location) {
        this(UUID.randomUUID().toString(), kind, name, location);
    }

    private Favorite(String id, Kind kind, String name, Location location) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.location = location;
    }

    /** The same favourite at another location. */
    public Favorite withLocation(Location newLocation) {
        return new Favorite(id, kind, name, newLocation);
    }

    public String getId() {
        return id;
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isHome() {
        return kind == Kind.HOME;
    }

    public boolean isWork() {
        return kind == Kind.WORK;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }
}
