package com.weltavel.aicmobile.model;

import java.io.Serializable;

/**
 * An hour and minute with an on flag, as the cloud JSON gives them: a program's start times
 * (isOn: the start is enabled) and the zones of a status (isOn: the zone has run time).
 */
public class StartTime implements Serializable {

    private static final int serialVersionUID = 733105;

    private int hr;
    private int min;
    private boolean isOn;

    @Override
    public String toString() {
        return "StartTime{" +
                "hr=" + hr +
                ", min=" + min +
                ", isOn=" + isOn +
                '}';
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

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }
}
