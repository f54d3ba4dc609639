/*
 * Static helpers that format a number of seconds as zero-padded hours, minutes and seconds, and
 * convert between 24-hour hour and minute values and "hh:mm AM/PM" strings.
 */
package com.weltavel.aicmobile;

public class ICTimeHelper {
  /**
   * For example, 3725 seconds gives 1 h, 2 min and 5 s, so "01:02:05"; hours are not wrapped at
   * 24, so 90000 gives "25:00:00".
   */
  public static String getTimeHHMMSS(long secs) {
    long hr = (secs/60L)/60L;
    long min = (secs/60L)%60L;
    long sec = (secs%60L)%60L;
    return padTimeComponent(new Long(hr).toString()) + ":" +
           padTimeComponent(new Long(min).toString()) + ":" +
           padTimeComponent(new Long(sec).toString());
  }

  public static String getTimeHrMinSec(String hrAcron, String minAcron, String secAcron, long secs) {
    long hr = (secs/60L)/60L;
    long min = (secs/60L)%60L;
    long sec = (secs%60L)%60L;
    return padTimeComponent(new Long(hr).toString()) + " " + hrAcron + " " +
           padTimeComponent(new Long(min).toString()) + " " + minAcron + " " +
           padTimeComponent(new Long(sec).toString()) + " " + secAcron;
  }

  public static String getTimeHrMin(String hrAcron, String minAcron, long secs) {
    long hr = (secs/60L)/60L;
    long min = (secs/60L)%60L;
    return padTimeComponent(new Long(hr).toString()) + " " + hrAcron + " " +
           padTimeComponent(new Long(min).toString()) + " " + minAcron;
  }

  /**
   * Hours appear only above one hour: 3660 gives "01 hr 01 min", exactly 3600 gives "60 min", and
   * 2700 gives "45 min". Seconds are dropped.
   */
  public static String getTimeHrMinSmart(String hrAcron, String minAcron, long secs) {
    String result = "";
    long hr = (secs/60L)/60L;
    long min = (secs/60L)%60L;
    if (hr > 1L || (hr == 1L && min > 0L)) {
      result = padTimeComponent(new Long(hr).toString()) + " " + hrAcron + " " +
               padTimeComponent(new Long(min).toString()) + " " + minAcron;
    } else {
      if (hr == 1L) {
        result = padTimeComponent("60 " + minAcron);
      } else {
        result = padTimeComponent(new Long(min).toString()) + " " + minAcron;
      }
    }
    return result;
  }

  /**
   * Only one-character strings are padded, so "5" becomes "05", "123" is unchanged and null comes
   * back as null.
   */
  public static String padTimeComponent(String c) {
    if (c == null) {
      c = null;
    } else if (c.length() == 1) {
      c = "0" + c;
    }
    return c;
  }

  /**
   * Expects "hh:mm AM" with a two-digit hour at index 0–1 and the marker from index 6. For
   * example, "07:30 PM" gives 19, "12:15 AM" gives 0 and "12:15 PM" stays 12. Null or fewer than 8
   * characters gives -1, and a non-numeric hour throws NumberFormatException.
   */
  public static int getHr24(String timeAMPM) {
    int hr = -1;
    if (timeAMPM == null || timeAMPM.length() < 8) return hr;
    String hrStr = timeAMPM.substring(0, 2);
    String minStr = timeAMPM.substring(3, 5);
    boolean isAm = timeAMPM.substring(6).equalsIgnoreCase("AM") ? true : false;

    hr = new Integer(hrStr).intValue();
    if (!isAm && hr < 12) {
      hr += 12;
    } else if (isAm && hr == 12) {
      hr = 0;
    }
    return hr;
  }
  /**
   * Reads the minutes at index 3–4, so "07:30 PM" gives 30; null or short input gives -1.
   */
  public static int getMin(String timeAMPM) {
    int min = -1;
    if (timeAMPM == null || timeAMPM.length() < 8) return min;
    String minStr = timeAMPM.substring(3, 5);
    min = new Integer(minStr).intValue();
    return min;
  }

  /**
   * Inverse of getHr24: hour 0 becomes "12 ... AM", 12 becomes "12 ... PM", and getTimeAMPM(19, 5)
   * gives "07:05 PM".
   */
  public static String getTimeAMPM(int hr, int min) {
    String timeStr = "";
    if (hr == 0) {
      timeStr += padTimeComponent(new Integer(12).toString());
    } else {
      timeStr += padTimeComponent(new Integer(hr > 12 ? hr-12 : hr).toString());
    }
    timeStr += ":";
    timeStr += padTimeComponent(new Integer(min).toString());
    timeStr += hr >= 12 ? " PM" : " AM";
    return timeStr;
  }
}
