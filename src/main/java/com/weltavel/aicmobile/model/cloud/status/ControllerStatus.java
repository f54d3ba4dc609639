/*
 * Abstract serializable base for cloud controller status snapshots, holding the controller id, a
 * last-access value and four change or command flags. Subclasses fill these through the
 * six-argument constructor and append this toString() output after their own fields.
 */
package com.weltavel.aicmobile.model.cloud.status;

import java.io.Serializable;

abstract class ControllerStatus implements Serializable {
  /**
   * Changing this value makes earlier serialized snapshots fail to deserialize.
   */
  private static final long serialVersionUID = 189691;
  String controllerId;
  long lastAccess;
  boolean settingsChanged;
  boolean programChanged;
  boolean isRunNow;
  boolean isStopZone;

  public ControllerStatus(String controllerId, long lastAccess, boolean settingsChanged, boolean programChanged, boolean isRunNow, boolean isStopZone) {
    this.controllerId = controllerId;
    this.lastAccess = lastAccess;
    this.settingsChanged = settingsChanged;
    this.programChanged = programChanged;
    this.isRunNow = isRunNow;
    this.isStopZone = isStopZone;
  }

  /**
   * Leaves the id null, lastAccess zero and all flags false.
   */
  public ControllerStatus() {
  }

  @Override
  public String toString() {
    return "ControllerStatus{" +
           "controllerId='" + controllerId + '\'' +
           ", lastAccess=" + lastAccess +
           ", settingsChanged=" + settingsChanged +
           ", programChanged=" + programChanged +
           ", isRunNow=" + isRunNow +
           ", isStopZone=" + isStopZone +
           '}';
  }
}
