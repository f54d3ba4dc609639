/*
 * Status snapshot for one controller kind. It adds program and zone progress, sensor and rain
 * flags, zone counts, the controller clock, expansion blocks and zone start times to the shared
 * base fields. Everything is set once through the constructor, which hands the six base values to
 * ControllerStatus first. toString() prints the own fields and then the base text.
 */
package com.weltavel.aicmobile.model.cloud.status;

import com.weltavel.aicmobile.model.StartTime;
import com.weltavel.aicmobile.model.cloud.DateTime;
import com.weltavel.aicmobile.model.cloud.ExpansionBlock;

import java.io.Serializable;
import java.util.List;

public class S1ControllerStatus extends ControllerStatus implements Serializable {
  /**
   * This is separate from the base class's id, because Java serialization versions each class in
   * the hierarchy on its own.
   */
  private static final long serialVersionUID = 214145;
  private int progNumber;
  private int zoneNumber;
  private boolean running;
  private boolean allowRun;
  private boolean useSensor1;
  private boolean isRaining;
  private int zoneSecLeft;
  private int progSecLeft;
  private int maxZones;
  private DateTime mDateTime;
  private int accessOffset;
  private List<ExpansionBlock> expBlocks;
  private List<StartTime> zones;

  public S1ControllerStatus(String controllerId, long lastAccess, boolean settingsChanged, boolean programChanged, boolean isRunNow, boolean isStopZone,
      int progNumber, int zoneNumber, boolean running, boolean allowRun, boolean useSensor1, boolean isRaining, int zoneSecLeft, int progSecLeft, int maxZones,
      DateTime dateTime, int accessOffset, List<ExpansionBlock> expBlocks, List<StartTime> zones) {
    // The base fields must be set through super, since Java requires that call before any other
    // statement.
    super(controllerId, lastAccess, settingsChanged, programChanged, isRunNow, isStopZone);
    this.progNumber = progNumber;
    this.zoneNumber = zoneNumber;
    this.running = running;
    this.allowRun = allowRun;
    this.useSensor1 = useSensor1;
    this.isRaining = isRaining;
    this.zoneSecLeft = zoneSecLeft;
    this.progSecLeft = progSecLeft;
    this.maxZones = maxZones;
    this.mDateTime = dateTime;
    this.accessOffset = accessOffset;
    // Both lists are stored by reference, so later changes made by the caller show up in this
    // snapshot and in its toString().
    this.expBlocks = expBlocks;
    this.zones = zones;
  }

  @Override
  public String toString() {
    return "S1ControllerStatus{" +
           "progNumber=" + progNumber +
           ", zoneNumber=" + zoneNumber +
           ", running=" + running +
           ", allowRun=" + allowRun +
           ", useSensor1=" + useSensor1 +
           ", isRaining=" + isRaining +
           ", zoneSecLeft=" + zoneSecLeft +
           ", progSecLeft=" + progSecLeft +
           ", maxZones=" + maxZones +
           ", mDateTime=" + mDateTime +
           ", accessOffset=" + accessOffset +
           ", expBlocks=" + expBlocks +
           ", zones=" + zones +
           "} " + super.toString();
  }
}
