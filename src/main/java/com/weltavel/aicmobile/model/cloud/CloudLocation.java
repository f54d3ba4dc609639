package com.weltavel.aicmobile.model.cloud;

import java.io.Serializable;

/**
 * A location of a cloud account; its controllers are listed by its id, which is kept as a String
 * and parsed to an int for that request.
 */
public class CloudLocation implements Serializable {

    private static final int serialVersionUID = 630871;

    private String locationId;
    private String locationName;

    @Override
    public String toString() {
        return "CloudLocation{" +
                "locationId='" + locationId + '\'' +
                ", locationName='" + locationName + '\'' +
                '}';
    }

    public String getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }
}
