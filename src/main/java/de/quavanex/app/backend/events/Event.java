/*
 * Base event: a type string plus a string-keyed map of values, with a fluent put for building and
 * get for reading. Subclasses set type and a fresh map in their own static factories and add typed
 * getters that cast the stored Objects back. The constants below name the event types and the map
 * keys they share. The map is created only by make or a subclass factory, so an instance from a
 * bare constructor has no map.
 */
package de.quavanex.app.backend.events;

import java.util.HashMap;

public class Event {

    /**
     * Values are stored as Object, so primitives are boxed on put and must be cast on read. getAll
     * hands out this same map, not a copy.
     */
    protected HashMap<String, Object> data;
    /**
     * Public, and set directly by each factory to one of the type constants below.
     */
    public String type;

    /* event types */
    public static final String UI_EVENT            = "type_ui_event";
    public static final String LIST_UPDATE         = "type_list_update";
    public static final String PRICE_TYPE_SELECT   = "type_price_type_select";
    public static final String SEARCH_REQUEST      = "type_search_request";
    public static final String DISTANCE_DISTRIBUTION = "event_distance_distribution";
    public static final String MAP_POSITION        = "event_map_position";
    public static final String PREDICTIONS         = "type_predictions";
    public static final String GRUNDDATEN          = "type_grunddaten";
    public static final String PLACES_LIST         = "type_places_list";
    public static final String PREISE              = "type_preise";
    public static final String UPDATE_PRICES       = "type_update_prices";
    public static final String DISTANCE_UPDATE     = "type_distance_update";
    public static final String FILTER_PRICE        = "type_filter_price";
    /**
     * LOCATION serves both as the type of LocationEvent and as a map key in LocationEvent,
     * MapEvent and SearchRequestEvent.
     */
    public static final String LOCATION            = "location";

    /* data types */
    public static final String PAYLOAD           = "payload";
    public static final String SUCCESS           = "result_success";
    public static final String ID                = "id";
    public static final String LATLNG            = "latlng";
    public static final String RADIUS            = "radius";
    public static final String DEFAULTS          = "defaults";
    public static final String TARGET            = "target";
    public static final String JSON              = "json";
    public static final String FROM_USER         = "from_user";
    public static final String LIST_POS_FROM     = "list_pos_from";
    public static final String LIST_POS_UNTIL    = "list_pos_until";
    public static final String ERROR_DATA        = "error_data";
    public static final String QUERY_TIME        = "query_time";

    public static Event make(String type) {
        Event event = new Event();
        event.type = type;
        event.data = new HashMap<>();
        return event;
    }

    /**
     * Returns this so calls chain, e.g. put(SUCCESS, true).put(PAYLOAD, list). A second put with
     * the same key replaces the earlier value.
     */
    public Event put(String name, Object data) {
        this.data.put(name, data);
        return this;
    }

    /**
     * Returns null for a key that was never put.
     */
    public Object get(String name) {
        return this.data.get(name);
    }

    public HashMap<String, Object> getAll() { return data; }

}
