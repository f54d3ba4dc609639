/*
 * Program-list row for one zone, storing its number, its name, a progress value and a minute count
 * with a maximum.
 */
package com.weltavel.aicmobile.row;

public class ProgramZoneRow implements ProgramRow {
  private int zoneNumber = 0;
  private String zoneName = "";
  private float progress = 0;
  /**
   * The default of 60 is not enforced: setMinutes accepts values above maxMinutes.
   */
  private int maxMinutes = 60;
  private int minutes = 0;
  
  @Override
  public int getRowType() {
    return ProgramRow.ZONE;
  }
  
  //Getters and setters

  public int getZoneNumber() {
    return zoneNumber;
  }

  public void setZoneNumber(int zoneNumber) {
    this.zoneNumber = zoneNumber;
  }

  public String getZoneName() {
    // An empty name falls back to a generated label; for example, zone 4 gives "Zone 4". A null
    // name throws NullPointerException here.
    return zoneName.length() == 0 ? "Zone " + zoneNumber: zoneName; 
  }

  public void setZoneName(String zoneName) {
    this.zoneName = zoneName;
  }

  public float getProgress() {
    return progress;
  }

  public void setProgress(float progress) {
    this.progress = progress;
  }

  public int getMaxMinutes() {
    return maxMinutes;
  }

  public void setMaxMinutes(int maxMinutes) {
    this.maxMinutes = maxMinutes;
  }

  public int getMinutes() {
    return minutes;
  }

  public void setMinutes(int minutes) {
    this.minutes = minutes;
  }
}
