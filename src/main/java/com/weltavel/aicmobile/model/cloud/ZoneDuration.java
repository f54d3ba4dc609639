package com.weltavel.aicmobile.model.cloud;

import java.io.Serializable;

/**
 * How long one zone runs in a program. Its zone is its position in the program's list; the
 * zoneNumber set by the zone screens is not sent.
 */
public class ZoneDuration implements Serializable {

    private static final int serialVersionUID = 472318;

    private int zoneNumber;
    private int hr;
    private int min;

    public void setZoneNumber(int zoneNumber) {
        this.zoneNumber = zoneNumber;
    }

    public int getHr() {
        return hr;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }
}
