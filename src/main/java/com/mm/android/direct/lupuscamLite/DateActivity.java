/*
 * Lets the user pick a day and then a start and end time, and returns them to the calling
 * activity. The first confirm press hides the date picker and shows the two time pickers; the
 * second checks that the end is after the start and finishes with RESULT_OK and year, month, day,
 * hour and minute extras. With the "picture" extra set, the start defaults to ten minutes before
 * now, and paired listeners keep end no earlier than start and at most TIMESEC minutes after it.
 * Cancel finishes with RESULT_CANCELED.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

public class DateActivity extends Activity {

    /**
     * Longest span in minutes allowed between start and end in picture mode.
     */
    private static final int TIMESEC = 10;
    private DatePicker mDatePick;
    private TimePicker mTimeStart;
    private TimePicker mTimeEnd;
    private LinearLayout mTimeLayout;
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mStartHour;
    private int mStartMinute;
    private int mEndHour;
    private int mEndMinute;
    private OnTimeChangedListener mEndTimeListener;
    private OnTimeChangedListener mStartTimeListener;
    /**
     * Does nothing; each paired listener swaps it onto the other picker while adjusting that
     * picker, so the other picker's listener does not fire back and adjust this one in turn.
     */
    private OnTimeChangedListener mNullTimeListener;
    private boolean mIsPicture = false;
    private Toast mToast;

    /*
     * 待显示的Toast
     */
    private void showToast(final int text) {

        // No toast once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One Toast is reused, so a new message replaces the text of the one showing
                // instead of queueing another; its duration is reset to short each time.
                if (mToast == null) {
                    mToast = Toast.makeText(DateActivity.this, text,
                            Toast.LENGTH_LONG);
                }
                mToast.setText(text);
                mToast.setDuration(Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.date_widgets);
        // Picture mode turns on the start/end coupling and the TIMESEC cap.
        mIsPicture = getIntent().getBooleanExtra("picture", false);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_info);

        mDatePick = (DatePicker) findViewById(R.id.datePicker);
        mTimeLayout = (LinearLayout) findViewById(R.id.time_layout);
        mTimeStart = (TimePicker) findViewById(R.id.timePicker);
        mTimeStart.setIs24HourView(Boolean.valueOf(true));
        mTimeEnd = (TimePicker) findViewById(R.id.timePicker2);
        mTimeEnd.setIs24HourView(Boolean.valueOf(true));
        mTimeStart.setFocusable(true);
        mTimeStart.setFocusableInTouchMode(true);
        mTimeEnd.setFocusable(true);
        mTimeEnd.setFocusableInTouchMode(true);
        mStartTimeListener = new OnTimeChangedListener() {

            public void onTimeChanged(TimePicker view, int hourOfDay,
                    int minute) {
                // Times are compared as minutes since midnight.
                int nEndTime = mTimeEnd.getCurrentHour() * 60
                        + mTimeEnd.getCurrentMinute();
                int nStartTime = hourOfDay * 60 + minute;
                int nDiff = nEndTime - nStartTime;
                mTimeEnd.setOnTimeChangedListener(mNullTimeListener);
                // E.g. start 09:00 with end 09:30 pulls end to 09:10; an end at or before the
                // start is moved to equal the start.
                if (nDiff > TIMESEC) {
                    nEndTime = nStartTime + TIMESEC;
                    mTimeEnd.setCurrentHour(nEndTime / 60);
                    mTimeEnd.setCurrentMinute(nEndTime % 60);
                } else if (nDiff <= 0) {
                    mTimeEnd.setCurrentHour(hourOfDay);
                    mTimeEnd.setCurrentMinute(minute);
                }
                mTimeEnd.setOnTimeChangedListener(mEndTimeListener);
            }
        };

        mEndTimeListener = new OnTimeChangedListener() {

            public void onTimeChanged(TimePicker view, int hourOfDay,
                    int minute) {
                int nEndTime = hourOfDay * 60 + minute;
                int nStartTime = mTimeStart.getCurrentHour() * 60
                        + mTimeStart.getCurrentMinute();
                int nDiff = nEndTime - nStartTime;
                mTimeStart.setOnTimeChangedListener(mNullTimeListener);
                // Mirror of the start rule: end 10:00 with start 09:00 moves start to 09:50, and a
                // start at or after the end is moved to the end.
                if (nDiff > TIMESEC) {
                    nStartTime = nEndTime - TIMESEC;
                    mTimeStart.setCurrentHour(nStartTime / 60);
                    mTimeStart.setCurrentMinute(nStartTime % 60);
                } else if (nDiff <= 0) {
                    mTimeStart.setCurrentHour(hourOfDay);
                    mTimeStart.setCurrentMinute(minute);
                }
                mTimeStart.setOnTimeChangedListener(mStartTimeListener);
            }
        };
        mNullTimeListener = new OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int hourOfDay,
                    int minute) {
            }
        };
        try {
            Time time = new Time();
            time.setToNow();

            // Default range is from one hour before the current hour to the current hour; minutes
            // keep the pickers' own values.
            mTimeEnd.setCurrentHour(time.hour);
            mTimeStart.setCurrentHour(time.hour - 1);
            if (mIsPicture) {
                // Start becomes ten minutes before now, matching TIMESEC.
                long timeend = time.toMillis(true); // long now
                long timestart = timeend - 10 * 60 * 1000;
                time.set(timestart);
                mTimeStart.setCurrentHour(time.hour);
                mTimeStart.setCurrentMinute(time.minute);
            }
            if (mIsPicture) {
                // Listeners are attached only after the initial values are set, so setting those
                // values does not trigger the coupling; outside picture mode the two pickers stay
                // independent.
                mTimeStart.setOnTimeChangedListener(mStartTimeListener);
                mTimeEnd.setOnTimeChangedListener(mEndTimeListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Button confirm = (Button) findViewById(R.id.date_ok);
        confirm.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mDatePick.getVisibility() == View.VISIBLE) {
                    // Width is read before hiding the date picker so the time layout can take the
                    // same width.
                    int nWidth = mDatePick.getWidth();
                    mDatePick.setVisibility(View.GONE);
                    mTimeLayout.setVisibility(View.VISIBLE);
                    mTimeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            nWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                    mYear = mDatePick.getYear();
                    // 月份从0开始算，所以需要注意
                    mMonth = mDatePick.getMonth() + 1;
                    mDay = mDatePick.getDayOfMonth();

                    DateActivity.this.setTitle(R.string.pb_pick_time);
                } else {
                    // Focus is cleared on both pickers before their values are read.
                    mTimeStart.clearFocus();
                    mTimeEnd.clearFocus();
                    mTimeStart.invalidate();
                    mTimeEnd.invalidate();

                    mStartHour = mTimeStart.getCurrentHour();
                    mStartMinute = mTimeStart.getCurrentMinute();

                    mEndHour = mTimeEnd.getCurrentHour();
                    mEndMinute = mTimeEnd.getCurrentMinute();
                    // An invalid range shows a toast and returns before the keyboard is hidden,
                    // leaving the time pickers open.
                    if (!ValidForInput()) {
                        showToast(R.string.pb_time_restrict);
                        return;
                    }
                    // Caps the span again at TIMESEC minutes: start 09:00 and end 09:25 are sent
                    // as 09:00 to 09:10.
                    if (mIsPicture) {
                        int nStartTime = mStartHour * 60 + mStartMinute;
                        int nEndTime = mEndHour * 60 + mEndMinute;
                        if (nEndTime - nStartTime > TIMESEC) {
                            nEndTime = nStartTime + TIMESEC;
                            mEndHour = nEndTime / 60;
                            mEndMinute = nEndTime % 60;
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("year", mYear);
                    intent.putExtra("month", mMonth);
                    intent.putExtra("day", mDay);
                    intent.putExtra("startHour", mStartHour);
                    intent.putExtra("startMinute", mStartMinute);
                    intent.putExtra("endHour", mEndHour);
                    intent.putExtra("endMinute", mEndMinute);
                    DateActivity.this.setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                // Hides the soft keyboard after either stage, including after finish has been
                // requested.
                InputMethodManager im = (InputMethodManager) DateActivity.this
                        .getSystemService(INPUT_METHOD_SERVICE);

                im.hideSoftInputFromWindow(confirm.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        Button cancel = (Button) findViewById(R.id.date_cancel);
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

    }

    /**
     * True only when end is strictly later on the same day: 09:50 to 10:05 passes because the hour
     * difference is 1, while 10:05 to 10:05 and 10:30 to 10:10 fail.
     */
    private boolean ValidForInput() {
        int nHour = mEndHour - mStartHour;
        int nMinute = mEndMinute - mStartMinute;
        if (nHour > 0 || (nHour == 0 && nMinute > 0)) {
            return true;
        }
        return false;
    }
}
