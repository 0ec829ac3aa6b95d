package com.norsato.route;

import com.norsato.tern.UniteId;

/**
 * Wraps a UniteId parsed from the given string and exposes its alias and name.
 */
public final class StationName {

    private UniteId place;

    public StationName(String name) {
        place = UniteId.parse(name);
    }

    public final String getAlias() {
        return place.getAlias();
    }

    public final String getName() {
        return place.getName();
    }

}
