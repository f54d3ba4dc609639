package com.weltavel.aicmobile.model.cloud;

import java.io.Serializable;

/**
 * The controller's own clock as its status reports it, e.g. date "2015-06-01" and time
 * "14:05:09". The screens do not show it; it appears in the status toString.
 */
public class DateTime implements Serializable {

    private static final int serialVersionUID = 355019;

    private String date;
    private String time;

    @Override
    public String toString() {
        return "DateTime{" +
                "date='" + date + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
