package com.weltavel.aicmobile;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * The host's spinner as on a device: setSelection tells its listener at the next layout, not at once
 * as Robolectric's own shadow does (which fires a list row's old listener while the row is rebound).
 * Given to every test in robolectric.properties.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinner extends ShadowAdapterView<SpinnerAdapter> {
}
