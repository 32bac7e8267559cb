/*
 * Maps a wheel index to min plus that index, so min 1, max 12 and format "%02d" give "01" at index
 * 0 and "12" at index 11.
 */
package com.quavatra.base.view.datepicker;

/**
 * Wheel items min..max, formatted with a String.format pattern ("%d" by default).
 */
public class NumericWheelAdapter implements WheelAdapter {
    private int min;
    private int max;
    private String format;

    public NumericWheelAdapter(int min, int max) {
        this(min, max, null);
    }

    public NumericWheelAdapter(int min, int max, String format) {
        this.min = min;
        this.max = max;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return max - min + 1;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            // Indexes outside 0..count-1 give null rather than a number outside min..max.
            return null;
        }
        int value = min + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
