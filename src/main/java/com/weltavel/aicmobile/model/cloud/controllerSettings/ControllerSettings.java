/*
 * Empty abstract base that S1ControllerSettings and W1ControllerSettings extend.
 */
package com.weltavel.aicmobile.model.cloud.controllerSettings;

import java.io.Serializable;

abstract class ControllerSettings implements Serializable {
    private static final int serialVersionUID = 166411;

    public ControllerSettings() {
    }
}
