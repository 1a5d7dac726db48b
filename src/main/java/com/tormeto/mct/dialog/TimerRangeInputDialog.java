/*
 * Builds a non-cancelable dialog that collects a start time, an end time and an action into a new
 * Timer. Each of the two time buttons opens a 24-hour picker whose bounds come from the other
 * label's text and from the optional {hour, minute} pair set through minTimes(). Picked times are
 * stored as minutes since midnight. Done checks the range, then dismisses the dialog and passes
 * the Timer to the callback set through callback().
 */
package com.tormeto.mct.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tormeto.mct.R;
import com.tormeto.mct.base.NestActivity;
import com.tormeto.mct.model.Timer;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.AnimationUtils;
import com.tormeto.mct.util.FormatUtils;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import dev.as.core.AppUtils;

import java.util.Calendar;

public class TimerRangeInputDialog extends Dialog {

    /**
     * Only constructs the dialog and does not display it. The caller chains minTimes() and
     * callback() before showing it.
     */
    public static TimerRangeInputDialog show(Context context) {
        return new TimerRangeInputDialog(context);
    }

    /**
     * Optional lower bound, with the hour at index 0 and the minute at index 1. It limits the
     * start picker and is the fallback minimum for the end picker.
     */
    private int[] minTimes;

    public TimerRangeInputDialog minTimes(int[] minTimes) {
        this.minTimes = minTimes;
        return this;
    }

    private SimpleCallback<Timer> callback;

    public TimerRangeInputDialog callback(SimpleCallback<Timer> callback) {
        this.callback = callback;
        return this;
    }

    private TimerRangeInputDialog(@NonNull final Context context) {
        super(context, R.style.TransparentProgressDialog);
        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);
        setTitle(null);
        setCancelable(false);
        setOnCancelListener(null);
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_range_input_timer, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addContentView(view, params);

        final TextView timeView = view.findViewById(R.id.time);
        final TextView timeView2 = view.findViewById(R.id.time2);

        // Because the action starts at 2, the switch below checks rad1.
        final Timer timer = new Timer();
        timer.action = 2;

        view.findViewById(R.id.timeSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                TimePickerDialog dpd = TimePickerDialog.newInstance(
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                // The start time is stored as minutes since midnight, so 09:30
                                // gives 570.
                                timer.milestoneFirst = hourOfDay * 60 + minute;
                                timeView.setText(FormatUtils.stringToTime(timer.milestoneFirst));
                            }
                        },
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        true
                );

                // An end label reading "00:00" counts as unset, so no maximum is applied.
                // Otherwise the label's hour and minute parts cap the start picker at the chosen
                // end time.
                if(!timeView2.getText().toString().equals("00:00")) {
                    String[] ts = timeView2.getText().toString().split("\\:");
                    dpd.setMaxTime(Integer.parseInt(ts[0]), Integer.parseInt(ts[1]), 0);
                }

                if(minTimes != null)
                    dpd.setMinTime(minTimes[0], minTimes[1], 0);

                dpd.show(((NestActivity) context).getFragmentManager(), "TimerSet");
            }
        });

        view.findViewById(R.id.timeSet2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                TimePickerDialog dpd = TimePickerDialog.newInstance(
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                timer.milestoneSecond = hourOfDay * 60 + minute;
                                timeView2.setText(FormatUtils.stringToTime(timer.milestoneSecond));
                            }
                        },
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        true
                );

                // The end picker's minimum is minTimes while the start label still reads "00:00"
                // and minTimes is set. Otherwise it is parsed from the start label, which gives a
                // minimum of midnight when the start is unset and there is no minTimes.
                if(timeView.getText().toString().equals("00:00") && minTimes != null)
                    dpd.setMinTime(minTimes[0], minTimes[1], 0);
                else {
                    String[] ts = timeView.getText().toString().split("\\:");
                    dpd.setMinTime(Integer.parseInt(ts[0]), Integer.parseInt(ts[1]), 0);
                }

                dpd.show(((NestActivity) context).getFragmentManager(), "TimerSet");
            }
        });

        RadioButton rad1 = view.findViewById(R.id.rad1);
        RadioButton rad2 = view.findViewById(R.id.rad2);
        RadioButton rad3 = view.findViewById(R.id.rad3);
        // Since the action was just set to 2, only the rad1 case applies at this point.
        switch (timer.action) {
            case 0:
                rad3.setChecked(true);
                break;
            case 1:
                rad2.setChecked(true);
                break;
            case 2:
                rad1.setChecked(true);
                break;
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each radio button's tag, parsed as an integer, becomes the action. Every tag
                // must therefore hold a number.
                timer.action = Integer.parseInt(v.getTag() + "");
            }
        };

        rad1.setOnClickListener(clickListener);
        rad2.setOnClickListener(clickListener);
        rad3.setOnClickListener(clickListener);

        view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loop body runs at most once. Each check uses break to leave early without
                // dismissing.
                while(true) {
                    // With a minimum required, a start time that was never picked is rejected.
                    if(timeView.getText().toString().equals("00:00") && minTimes != null) {
                        AppUtils.showToast(context, "The start time must be greater than or equal " + FormatUtils.stringToTime(minTimes[0] * 60 + minTimes[1]) + "!");
                        break;
                    }
                    // The check compares minutes. A start of 09:30 (570) with an end of 09:00
                    // (540) is rejected, while equal times pass.
                    if(timer.milestoneSecond < timer.milestoneFirst) {
                        AppUtils.showToast(context, "The end time must be greater than or equal to the start time!");
                        break;
                    }

                    dismiss();

                    if(callback != null)
                        callback.onResponse(timer);

                    break;
                }
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without calling the callback.
                dismiss();
            }
        });

        AnimationUtils.startBounceAnimation(view);
    }
}
