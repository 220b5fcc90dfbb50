// Stand-in for jjobes SlideDateTimePicker (not served): the builder the app uses; show() opens
// SlideDateTimeDialogFragment.
package com.github.jjobes.slidedatetimepicker;

import android.support.v4.app.FragmentManager;

import java.util.Date;

public class SlideDateTimePicker {
    public static final String TAG = "tagSlideDateTimeDialogFragment";
    private final FragmentManager fragmentManager;
    private final SlideDateTimeListener listener;
    private final Date initialDate, minDate, maxDate;

    private SlideDateTimePicker(Builder b) {
        fragmentManager = b.fragmentManager;
        listener = b.listener;
        initialDate = b.initialDate;
        minDate = b.minDate;
        maxDate = b.maxDate;
    }

    public void show() {
        if (listener == null) throw new NullPointerException("Attempting to bind null listener to SlideDateTimePicker");
        SlideDateTimeDialogFragment dialog = new SlideDateTimeDialogFragment();
        dialog.setUp(listener, initialDate != null ? initialDate : new Date(), minDate, maxDate);
        dialog.show(fragmentManager, TAG);
    }

    /**
     * Offers only the listener and the initial, minimum and maximum dates, whereas the library's
     * builder also has setIs24HourTime, setTheme and setIndicatorColor.
     */
    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate, minDate, maxDate;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public Builder setMinDate(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder setMaxDate(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }
}
