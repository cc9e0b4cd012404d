/*
 * Reports a distance update as an Event of type DISTANCE_UPDATE. The success factory stores the
 * station list, a from/until list position range and a query time. The failure factory stores only
 * a Retrofit error. Every getter checks SUCCESS first, so after a failure the range reads as 0 to
 * 0, the query time as -1 and the list as null.
 */
package de.quavanex.app.backend.events;

import de.quavanex.app.backend.PetrolStation.PetrolStation;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RetrofitError;

@SuppressWarnings("unchecked")
public class DistanceUpdateEvent extends Event {

    /**
     * The positions and the query time are boxed into Integers in the map, and the getters unbox
     * them again.
     */
    public static DistanceUpdateEvent make (ArrayList<PetrolStation> list, int listPosFrom, int listPosUntil, int lastQueryTime) {
        DistanceUpdateEvent event = new DistanceUpdateEvent();
        event.type     = DISTANCE_UPDATE;
        event.data     = new HashMap<>();
        event.put(SUCCESS, true).put(PAYLOAD, list).put(LIST_POS_FROM, listPosFrom).put(LIST_POS_UNTIL, listPosUntil).put(QUERY_TIME, lastQueryTime);

        return event;
    }

    public static DistanceUpdateEvent make(RetrofitError error) {
        DistanceUpdateEvent event = new DistanceUpdateEvent();
        event.type     = DISTANCE_UPDATE;
        event.data     = new HashMap<>();
        event.put(SUCCESS, false).put(PAYLOAD, error);

        return event;
    }

    public boolean isSuccess() {
        return (boolean) this.data.get(SUCCESS);
    }

    public ArrayList<PetrolStation> getStations() {
        return isSuccess() ? (ArrayList<PetrolStation>) this.data.get(PAYLOAD) : null;
    }

    public int getListPosFrom() {
        return isSuccess() ? (int) this.data.get(LIST_POS_FROM) : 0;
    }

    public int getListPosUntil() {
        return isSuccess() ? (int) this.data.get(LIST_POS_UNTIL) : 0;
    }

    /**
     * -1 marks a failed update; a success returns whatever query time make was given.
     */
    public int getQueryTime() {
        return isSuccess() ? (int) this.data.get(QUERY_TIME) : -1;
    }

    public RetrofitError getError() {
        return !isSuccess() ? (RetrofitError) this.data.get(PAYLOAD) : null;
    }

}
