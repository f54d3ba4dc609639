package com.weltavel.aicmobile.model.cloud.controller;

import java.io.Serializable;

/**
 * A controller as the cloud service lists it for a location. The type decides which screens
 * show it: type id 1 the W1 ones, any other the S1 ones.
 */
public class Controller implements Serializable {
    private static final int serialVersionUID = 241653;

    private int controllerId;
    private String controllerName;
    private ControllerType controllerType;

    @Override
    public String toString() {
        return "Controller{" +
                "controllerId=" + controllerId +
                ", controllerName='" + controllerName + '\'' +
                ", controllerType=" + controllerType +
                '}';
    }

    public int getControllerId() {
        return controllerId;
    }

    public String getControllerName() {
        return controllerName;
    }

    public ControllerType getControllerType() {
        return controllerType;
    }
}
