/*
 * Builds a dialog that is not cancellable and edits one TimerSimple captured by its click
 * listeners. The time button opens a 24-hour picker that writes minutes since midnight into
 * timer.milestone and refreshes the label; the on/off switch is read only when Done is pressed.
 * Callers chain show(context).callback(...) and must then call Dialog.show() on the result. The
 * callback may stay null, in which case Done only closes the dialog.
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
import android.widget.Switch;
import android.widget.TextView;

import com.tormeto.mct.R;
import com.tormeto.mct.base.NestActivity;
import com.tormeto.mct.model.TimerSimple;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.AnimationUtils;
import com.tormeto.mct.util.FormatUtils;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

/**
 * Dialog for a new TimerSimple: a time of day and an on/off action. Only Done hands a result to
 * the callback, and Cancel closes without one.
 */
public class TimerInputDialog extends Dialog {

    /**
     * This only constructs the dialog. The caller still has to call show().
     */
    public static TimerInputDialog show(Context context) {
        return new TimerInputDialog(context);
    }

    /**
     * The callback is read when Done is clicked, not at construction, so setting it any time
     * before that click takes effect.
     */
    private SimpleCallback<TimerSimple> callback;

    public TimerInputDialog callback(SimpleCallback<TimerSimple> callback) {
        this.callback = callback;
        return this;
    }

    private TimerInputDialog(@NonNull final Context context) {
        // The TransparentProgressDialog style gives the window its look; the gravity set below
        // then centres the window horizontally.
        super(context, R.style.TransparentProgressDialog);
        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);
        setTitle(null);
        // With cancelling off, the back key and outside touches do not close the dialog, so Done
        // and Cancel are its only exits.
        setCancelable(false);
        setOnCancelListener(null);
        // The layout is inflated without a parent, so its root gets no layout params from the XML;
        // the explicit MATCH_PARENT width below makes it fill the dialog.
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_input_timer, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addContentView(view, params);

        final TextView timeView = view.findViewById(R.id.time);
        final Switch actionView = view.findViewById(R.id.action);

        // A new timer starts as "on" with TimerSimple's default milestone, and the label shows
        // that default until a time is picked.
        final TimerSimple timer = new TimerSimple();
        timer.action = 1;
        actionView.setChecked(true);
        timeView.setText(FormatUtils.stringToTime(timer.milestone));

        view.findViewById(R.id.timeSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current wall-clock hour and minute, not at the timer's
                // stored milestone; the final true selects 24-hour mode.
                Calendar now = Calendar.getInstance();
                TimePickerDialog dpd = TimePickerDialog.newInstance(
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                // Minutes since midnight, seconds dropped.
                                timer.milestone = hourOfDay * 60 + minute;
                                timeView.setText(FormatUtils.stringToTime(timer.milestone));
                            }
                        },
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        true
                );
                // This cast requires the dialog's Context to be a NestActivity; any other Context
                // fails here when the time button is tapped.
                dpd.show(((NestActivity) context).getFragmentManager(), "TimerSet");
            }
        });

        view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch is read only at this point, so toggling it changes nothing until
                // Done. Checked gives action 1 and unchecked gives 0, which matches the initial
                // action of 1 with the switch checked.
                timer.action = actionView.isChecked() ? 1 : 0;
                // The dialog is dismissed before the callback runs, so the callback already sees
                // it closed.
                dismiss();
                if (callback != null)
                    callback.onResponse(timer);
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No callback is made, so the edited timer is dropped.
                dismiss();
            }
        });

        // The bounce starts as the dialog is built, not when it is shown.
        AnimationUtils.startBounceAnimation(view);
    }
}
