/*
 * Shows the platform date picker starting at initDate, read as a UTC day, with an extra clear
 * button; the chosen day or the clear goes to listener. Both fields are package-private and must
 * be set before the dialog is shown, and a copy recreated without a listener closes itself at
 * once.
 */
package taldato.dianbao.taldato;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import taldato.dianbao.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// 图表的起止日期选择：选定日期或清除日期
public class DatePickerDialogFragment extends DialogFragment {
    /**
     * monthOfYear is 0-based, as the picker and Calendar give it, so January arrives as 0.
     */
    public interface OnDateSetListener {
        void OnSetDate(int year, int monthOfYear, int dayOfMonth);

        void OnClearDate();
    }

    /**
     * Defaults to the current moment when the caller sets no date.
     */
    Date initDate = new Date();
    OnDateSetListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // made again with its activity (the screen turned): the listener of the chart that asked did not come along
        if (listener == null)
            dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the charts keep their dates as UTC midnights
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Read in UTC so that a stored UTC midnight shows its own day; a local calendar west of
        // UTC would show the day before.
        calendar.setTime(initDate);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's values are passed on unchanged; turning them into a date is left to
                // the listener.
                listener.OnSetDate(year, monthOfYear, dayOfMonth);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Added after construction as a third button; like the others it closes the dialog once
        // OnClearDate has been called.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.calendar_clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                listener.OnClearDate();
            }
        });
        return dialog;
    }
}
