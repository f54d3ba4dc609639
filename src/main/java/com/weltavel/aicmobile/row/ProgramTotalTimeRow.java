/*
 * Program-list row with no data; its only role is to report the TOTAL_TIME type code.
 */
package com.weltavel.aicmobile.row;

public class ProgramTotalTimeRow implements ProgramRow {
  @Override
  public int getRowType() {
    return ProgramRow.TOTAL_TIME;
  }
}
