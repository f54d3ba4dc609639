/*
 * Row of a status list that plays one of two roles, chosen by isHeader. As a header it holds a min
 * and max range; as a zone line it holds a name, hours, minutes, run, on and waiting flags, and
 * seconds left. Unlike the program rows it has no type code, and the fields of the unused role
 * keep their defaults.
 */
package com.weltavel.aicmobile.row;

public class StatusRow {
  private boolean isHeader;

  //Row header properties
  private int     headerMinRange;
  private int     headerMaxRange;

  //Zone row properties
  private int     zoneNumber;
  /**
   * Defaults to null, and getZoneName returns it unchanged with no fallback label.
   */
  private String  zoneName;
  private int     hr;
  private int     min;
  private boolean isRun;
  private boolean isOn;
  private boolean isWaiting;
  private long    zoneSecLeft;

  public long getZoneSecLeft() {
    // Hides the stored countdown while the row is off. A stored 90 reads as 0 while isOn is false,
    // and reads as 90 once setOn(true) is called.
    return !isOn() ? 0 : zoneSecLeft;
  }

  public void setZoneSecLeft(long zoneSecLeft) {
    this.zoneSecLeft = zoneSecLeft;
  }

  public boolean isHeader() {
    return isHeader;
  }

  public void setHeader(boolean isHeader) {
    this.isHeader = isHeader;
  }

  public int getHeaderMinRange() {
    return headerMinRange;
  }

  public void setHeaderMinRange(int headerMinRange) {
    this.headerMinRange = headerMinRange;
  }

  public int getHeaderMaxRange() {
    return headerMaxRange;
  }

  public void setHeaderMaxRange(int headerMaxRange) {
    this.headerMaxRange = headerMaxRange;
  }

  public int getZoneNumber() {
    return zoneNumber;
  }

  public void setZoneNumber(int zoneNumber) {
    this.zoneNumber = zoneNumber;
  }

  public String getZoneName() {
    return zoneName;
  }

  public void setZoneName(String zoneName) {
    this.zoneName = zoneName;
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

  public boolean isRun() {
    return isRun;
  }

  public void setRun(boolean isRun) {
    this.isRun = isRun;
  }

  public boolean isOn() {
    return isOn;
  }

  public void setOn(boolean isOn) {
    this.isOn = isOn;
  }

  public boolean isWaiting() {
    return isWaiting;
  }

  public void setWaiting(boolean isWaiting) {
    this.isWaiting = isWaiting;
  }
}
