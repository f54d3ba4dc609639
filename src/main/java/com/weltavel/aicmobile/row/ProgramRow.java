/*
 * Common type for the rows of a program list; each row reports one of five integer codes through
 * getRowType().
 */
package com.weltavel.aicmobile.row;

public interface ProgramRow {
  // Row types
  public static final int ZONE              = 0;
  public static final int TOP_SECTION       = 1;
  public static final int TOTAL_TIME        = 2;
  public static final int ZONE_BLOCK_HEADER = 3;
  public static final int ZONE_HEADER       = 4;

  public abstract int getRowType();
}
