// Stand-in for jjobes SlideDateTimePicker (not served): receives the picked date; cancelling is optional to handle.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
