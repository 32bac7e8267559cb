package com.quavatra.base.view.datepicker;

/**
 * Items of a WheelView.
 */
public interface WheelAdapter {
    int getItemsCount();

    String getItem(int index);
}
