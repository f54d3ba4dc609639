package com.weltavel.aicmobile.model.cloud.JSONRequestObjects;

import java.io.Serializable;

/**
 * Element type of the zone usage endpoint. The app declares that endpoint but never calls it,
 * so nothing is read from this class.
 */
public class ZoneUsageJRO implements Serializable {
    private static final int serialVersionUID = 808142;
}
