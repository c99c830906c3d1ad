package cn.garnemex.lss.utils;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A TimePickerDialog with a lowest time: turning the picker below it puts it back at the minimum,
 * so the time handed to the listener is never earlier.
 */
public class RangeTimePickerDialog extends TimePickerDialog {

    private int minHour;
    private int minMinute;
    /**
     * Set while the picker is being put back, so the change it causes is not checked again.
     */
    private boolean snapping;

    public RangeTimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay,
                                 int minute, boolean is24HourView) {
        super(context, theme, callBack, hourOfDay, minute, is24HourView);
    }

    /**
     * Until this is called both are 0, so no time counts as too early.
     */
    public void setMin(int hour, int minute) {
        minHour = hour;
        minMinute = minute;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // setCurrentHour and setCurrentMinute fire onTimeChanged again; the flag keeps that nested
        // call from checking once more. For example, with minimum 9:30, turning to 9:10 puts the
        // picker back at 9:30.
        if (!snapping && (hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute))) {
            snapping = true;
            view.setCurrentHour(minHour);
            view.setCurrentMinute(minMinute);
            snapping = false;
        }
        super.onTimeChanged(view, hourOfDay, minute);
    }
}
