package de.quavanex.app.backend.network.pojo.places;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * One place of a nearby search answer; only its name is read.
 */
public class Result implements Serializable {

    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
