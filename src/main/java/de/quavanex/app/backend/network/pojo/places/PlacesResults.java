package de.quavanex.app.backend.network.pojo.places;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a places nearby search; only the results list is read.
 */
public class PlacesResults {

    @Expose
    private List<Result> results = new ArrayList<Result>();

    public List<Result> getResults() {
        return results;
    }
}
