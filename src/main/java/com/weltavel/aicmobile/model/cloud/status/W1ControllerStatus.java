/*
 * Status snapshot for a second controller kind. It carries everything the S1 variant has, plus a
 * second sensor flag, flow rate and volume readings, a master flag and a total zone count. Unlike
 * in S1, its fields are public, so callers can read and overwrite them directly after
 * construction. The constructor forwards the six shared values to ControllerStatus and stores the
 * rest in order, and toString() lists the own fields followed by the base text.
 */
package com.weltavel.aicmobile.model.cloud.status;

import com.weltavel.aicmobile.model.StartTime;
import com.weltavel.aicmobile.model.cloud.DateTime;
import com.weltavel.aicmobile.model.cloud.ExpansionBlock;

import java.io.Serializable;
import java.util.List;

public class W1ControllerStatus extends ControllerStatus implements Serializable {
  private static final long serialVersionUID = 983463;
  public int progNumber;
  public int zoneNumber;
  public boolean running;
  public boolean allowRun;
  public boolean useSensor1;
  public boolean useSensor2;
  public float flowRate;
  public long flowVolumeSec;
  public float flowVolume;
  public boolean useMaster;
  public boolean isRaining;
  public int zoneSecLeft;
  public int progSecLeft;
  public int maxZones;
  public int totalZones;
  public DateTime mDateTime;
  public int accessOffset;
  public List<ExpansionBlock> expBlocks;
  public List<StartTime> zones;

  /**
   * All 25 arguments are positional and many share a type. Swapping two booleans or two ints still
   * compiles and silently stores values in the wrong fields.
   */
  public W1ControllerStatus(String controllerId, long lastAccess, boolean settingsChanged, boolean programChanged, boolean isRunNow, boolean isStopZone,
                            int progNumber, int zoneNumber, boolean running, boolean allowRun, boolean useSensor1, boolean useSensor2,
                            float flowRate, long flowVolumeSec, float flowVolume, boolean useMaster, boolean isRaining, int zoneSecLeft,
                            int progSecLeft, int maxZones, int totalZones, DateTime dateTime, int accessOffset, List<ExpansionBlock> expBlocks,
                            List<StartTime> zones) {
    super(controllerId, lastAccess, settingsChanged, programChanged, isRunNow, isStopZone);
    this.progNumber = progNumber;
    this.zoneNumber = zoneNumber;
    this.running = running;
    this.allowRun = allowRun;
    this.useSensor1 = useSensor1;
    this.useSensor2 = useSensor2;
    this.flowRate = flowRate;
    this.flowVolumeSec = flowVolumeSec;
    this.flowVolume = flowVolume;
    this.useMaster = useMaster;
    this.isRaining = isRaining;
    this.zoneSecLeft = zoneSecLeft;
    this.progSecLeft = progSecLeft;
    this.maxZones = maxZones;
    this.totalZones = totalZones;
    // The dateTime argument is stored in mDateTime, which is the name toString() prints.
    this.mDateTime = dateTime;
    this.accessOffset = accessOffset;
    // Lists are kept by reference, not copied.
    this.expBlocks = expBlocks;
    this.zones = zones;
  }

  @Override
  public String toString() {
    // Floats print in Java's default form, so a flowRate of 2.5 shows as 2.5 and a flowRate of 3
    // shows as 3.0.
    return "W1ControllerStatus{" +
           "progNumber=" + progNumber +
           ", zoneNumber=" + zoneNumber +
           ", running=" + running +
           ", allowRun=" + allowRun +
           ", useSensor1=" + useSensor1 +
           ", useSensor2=" + useSensor2 +
           ", flowRate=" + flowRate +
           ", flowVolumeSec=" + flowVolumeSec +
           ", flowVolume=" + flowVolume +
           ", useMaster=" + useMaster +
           ", isRaining=" + isRaining +
           ", zoneSecLeft=" + zoneSecLeft +
           ", progSecLeft=" + progSecLeft +
           ", maxZones=" + maxZones +
           ", totalZones=" + totalZones +
           ", mDateTime=" + mDateTime +
           ", accessOffset=" + accessOffset +
           ", expBlocks=" + expBlocks +
           ", zones=" + zones +
           "} " + super.toString();
  }
}
