/*
 * Pairs a numeric controller type id with a display name, each readable and replaceable through
 * its own getter and setter, and also declares three int constants.
 */
package com.weltavel.aicmobile.model.cloud.controller;

import java.io.Serializable;

public class ControllerType implements Serializable {
    private static final int serialVersionUID = 145840;

    private int controllerTypeId;
    private String controllerTypeName;

    /**
     * ICETHS1, ICW1 and INVALID are not referenced inside this class. The constructor and
     * setControllerTypeId accept any int, so an id other than 0, 1 or -1 is stored unchanged.
     */
    public static final int ICETHS1 = 0;
    public static final int ICW1 = 1;
    public static final int INVALID = -1;

    public ControllerType(int controllerTypeId, String controllerTypeName) {
        this.controllerTypeId = controllerTypeId;
        this.controllerTypeName = controllerTypeName;
    }

    @Override
    public String toString() {
        return "ControllerType{" +
                "controllerTypeId=" + controllerTypeId +
                ", controllerTypeName='" + controllerTypeName + '\'' +
                '}';
    }

    public int getControllerTypeId() {
        return controllerTypeId;
    }

    public void setControllerTypeId(int controllerTypeId) {
        this.controllerTypeId = controllerTypeId;
    }

    public String getControllerTypeName() {
        return controllerTypeName;
    }

    public void setControllerTypeName(String controllerTypeName) {
        this.controllerTypeName = controllerTypeName;
    }
}
