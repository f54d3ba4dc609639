package com.weltavel.aicmobile;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops the spaces typed into a field, such as the host name of a device.
 */
public class InputFilterNoSpaces implements InputFilter {

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    String typed = source.subSequence(start, end).toString();
    if (typed.indexOf(' ') < 0) {
      return null;
    }
    return typed.replace(" ", "");
  }
}
