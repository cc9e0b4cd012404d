/*
 * Signals an initialisation step outside the Event hierarchy. It knows only the map-ready type,
 * which its one factory sets.
 */
package de.quavanex.app.backend.events;

public class InitEvent {

    private String type;

    private final static String TYPE_MAP_READY = "type_map_ready";

    private void setType(final String type) {
        this.type = type;
    }

    public static InitEvent makeMapReadyEvent() {
        final InitEvent initEvent = new InitEvent();

        initEvent.setType(TYPE_MAP_READY);

        return initEvent;
    }

    /**
     * setType is private, so makeMapReadyEvent is the only place type gets its value.
     */
    public boolean isMapReady() {
        return this.type.equals(TYPE_MAP_READY);
    }

}
