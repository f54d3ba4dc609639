/*
 * Program-list row holding the top section of one program. It stores an on/off switch, a flag per
 * weekday, even/odd and every-X-days scheduling with its day count, and a Bundle of start times.
 * It reports TOP_SECTION as its type and otherwise only stores what its setters receive.
 */
package com.weltavel.aicmobile.row;

import android.os.Bundle;

public class ProgramTopSectionRow implements ProgramRow {
  private boolean isProgramOn    = false;
  private boolean isMonOn        = false;
  private boolean isTueOn        = false;
  private boolean isWedOn        = false;
  private boolean isThuOn        = false;
  private boolean isFriOn        = false;
  private boolean isSatOn        = false;
  private boolean isSunOn        = false;
  /**
   * The scheduling flags are independent booleans. Nothing here stops the weekday, even/odd and
   * every-X-days modes from being set together, so any rule that picks one of them must live in
   * callers.
   */
  private boolean isEven         = false;
  private boolean isUseEvenOdd   = false;
  private boolean isEveryXDays   = false;
  /**
   * Defaults to 0, and the setter accepts any int, including zero and negatives.
   */
  private int     everyXDaysNumber      = 0;
  /**
   * Stays null until setStartTimesBundle is called, so readers of getStartTimesBundle must handle
   * null.
   */
  private Bundle startTimesBundle = null;

  public Bundle getStartTimesBundle() {
    return startTimesBundle;
  }

  /**
   * Stores the caller's Bundle itself, so later edits to it are seen here.
   */
  public void setStartTimesBundle(Bundle startTimesBundle) {
    this.startTimesBundle = startTimesBundle;
  }

  @Override
  public int getRowType() {
    return ProgramRow.TOP_SECTION;
  }
  
  //getters and setters

  public boolean isProgramOn() {return isProgramOn;}
 
  public void setProgramOn(boolean onOff) {this.isProgramOn = onOff;}

  public boolean isMonOn() {return isMonOn;}

  public void setMonOn(boolean monOn) {this.isMonOn = monOn;}

  public boolean isTueOn() {return isTueOn;}

  public void setTueOn(boolean tueOn) {this.isTueOn = tueOn;}

  public boolean isWedOn() {return isWedOn;}

  public void setWedOn(boolean wedOn) {this.isWedOn = wedOn;}

  public boolean isThuOn() {return isThuOn;}

  public void setThuOn(boolean thuOn) {this.isThuOn = thuOn;}

  public boolean isFriOn() {return isFriOn;}

  public void setFriOn(boolean friOn) {this.isFriOn = friOn;}

  public boolean isSatOn() {return isSatOn;}

  public void setSatOn(boolean satOn) {this.isSatOn = satOn;}

  public boolean isSunOn() {return isSunOn;}

  public void setSunOn(boolean sunOn) {this.isSunOn = sunOn;}

  public boolean isEven() {return isEven;}

  public void setEven(boolean isEven) {this.isEven = isEven;}

  public boolean isUseEvenOdd() {return isUseEvenOdd;}

  public void setUseEvenOdd(boolean isUseEvenOdd) {this.isUseEvenOdd = isUseEvenOdd;}

  public boolean isEveryXDays() {return isEveryXDays;}

  public void setEveryXDays(boolean isEveryXDays) {this.isEveryXDays = isEveryXDays;}

  public int getEveryXDaysNumber() {
    return everyXDaysNumber;
  }

  public void setEveryXDaysNumber(int everyXDaysNumber) {
    this.everyXDaysNumber = everyXDaysNumber;
  }
}
