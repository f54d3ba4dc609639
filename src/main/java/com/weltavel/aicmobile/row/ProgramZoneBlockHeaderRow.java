/*
 * Program-list header row for a block of zones, holding a min and a max range value.
 */
package com.weltavel.aicmobile.row;

public class ProgramZoneBlockHeaderRow implements ProgramRow {
  /**
   * The defaults put min 1 above max 0, giving an empty range until both setters run. Neither
   * setter checks the order of the two values.
   */
  private int headerMinRange = 1;
  private int headerMaxRange = 0;

  @Override
  public int getRowType() {
    return ProgramRow.ZONE_BLOCK_HEADER;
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
}
