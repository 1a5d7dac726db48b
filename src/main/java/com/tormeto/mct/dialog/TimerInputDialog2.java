/*
 * Builds a non-cancelable dialog that edits a TimerAudio through an on/off switch, a song picked
 * from the musics array, a volume slider and a time of day. The constructor copies refer's values,
 * or defaults when refer is null, into a new TimerAudio that the listeners then update, so refer
 * itself is not written here. Done copies the widget state into that object, dismisses the dialog
 * and passes the object to the callback set through callback(). That callback has to be set before
 * the user taps Done for the result to be delivered.
 */
package com.tormeto.mct.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.tormeto.mct.R;
import com.tormeto.mct.base.NestActivity;
import com.tormeto.mct.model.TimerAudio;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.AnimationUtils;
import com.tormeto.mct.util.FormatUtils;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import dev.as.core.AppUtils;

import java.util.Calendar;

public class TimerInputDialog2 extends Dialog {

    /**
     * Only constructs the dialog. The caller chains callback() and then shows it.
     */
    public static TimerInputDialog2 init(Context context, String[] musics, TimerAudio refer) {
        return new TimerInputDialog2(context, musics, refer);
    }

    /**
     * Receives the edited TimerAudio on Done. While null, the result is dropped.
     */
    private SimpleCallback<TimerAudio> callback;

    public TimerInputDialog2 callback(SimpleCallback<TimerAudio> callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Because the dialog is not cancelable, the back key does not close it. Only the done and
     * cancel buttons dismiss it.
     */
    private TimerInputDialog2(@NonNull final Context context, String[] musics, TimerAudio refer) {
        super(context, R.style.TransparentProgressDialog);
        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);
        setTitle(null);
        setCancelable(false);
        setOnCancelListener(null);
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_input_timer2, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addContentView(view, params);

        final TextView timeView = view.findViewById(R.id.time);
        final Switch actionView = view.findViewById(R.id.action);
        final Spinner nameView = view.findViewById(R.id.name);
        final SeekBar volumeBar = view.findViewById(R.id.volume);
        final TextView volumeTextView = view.findViewById(R.id.volumeText);

        // Working object that every listener below reads and writes. It is what the callback
        // finally receives.
        final TimerAudio timer = new TimerAudio();

        if(refer == null) {
            timer.action = 1;
            timer.song = "";
            // Without refer, the timer starts switched on with no song and a milestone of 0. The
            // volume is half the bar's maximum using integer division, so a maximum of 15 gives 7.
            timer.volume = volumeBar.getMax() / 2;
            timer.milestone = 0;
        }
        else {
            timer.action = refer.action;
            timer.song = refer.song;
            timer.volume = refer.volume;
            timer.milestone = refer.milestone;
        }

        // Every getView call inflates a fresh cell instead of reusing convertView and colors its
        // text with the accent color. Dropdown rows use the cell_spinner_primary layout instead.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(context, R.layout.cell_spinner_dp, musics) {
            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(context).inflate(R.layout.cell_spinner_view_dp, null);
                TextView textView = view.findViewById(R.id.text);
                textView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                // Overlong entries can't be chosen; the first entry is shown and selected instead
                if(musics[position].length() > 50) {
                    textView.setText(musics[0]);
                    nameView.setSelection(0);
                    AppUtils.showToast(context, "Không thể chọn bài này.");
                }
                else
                    textView.setText(musics[position]);
                return view;
            }
        };
        typeAdapter.setDropDownViewResource(R.layout.cell_spinner_primary);
        nameView.setAdapter(typeAdapter);

        // The first entry is selected, then the first entry equal to timer.song. With no match,
        // such as the default empty song, the selection stays at position 0.
        nameView.setSelection(0);
        for(int i = 0; i < musics.length; i++)
            if (musics[i].equals(timer.song)) {
                nameView.setSelection(i);
                break;
            }

        // The label shows the stored volume at first, then follows every progress change of the
        // slider.
        volumeBar.setProgress(timer.volume);
        volumeTextView.setText("" + timer.volume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeTextView.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // An action of 1 means on. The option group is visible only while the switch is on, and
        // the listener below keeps the two in step.
        actionView.setChecked(timer.action == 1);
        view.findViewById(R.id.option).setVisibility(!actionView.isChecked() ? View.GONE : View.VISIBLE);
        actionView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                view.findViewById(R.id.option).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        timeView.setText(FormatUtils.stringToTime(timer.milestone));
        view.findViewById(R.id.timeSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current clock time in 24-hour mode, not at the stored
                // milestone.
                Calendar now = Calendar.getInstance();
                TimePickerDialog dpd = TimePickerDialog.newInstance(
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                // The milestone is stored as minutes since midnight and the
                                // seconds are dropped, so 07:45 gives 7 * 60 + 45 = 465.
                                timer.milestone = hourOfDay * 60 + minute;
                                timeView.setText(FormatUtils.stringToTime(timer.milestone));
                            }
                        },
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        true
                );

                dpd.show(((NestActivity) context).getFragmentManager(), "TimerSet");
            }
        });

        view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the switch off clears the volume to 0 and the song to empty. The
                // milestone is kept in both cases.
                timer.action = actionView.isChecked() ? 1 : 0;

                if(actionView.isChecked()) {
                    timer.volume = volumeBar.getProgress();
                    timer.song = nameView.getSelectedItem().toString();
                }
                else {
                    timer.volume = 0;
                    timer.song = "";
                }

                dismiss();

                // The callback runs after dismiss(), with the same object the listeners edited.
                if(callback != null)
                    callback.onResponse(timer);
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The bounce animation starts while the dialog is still being constructed, on the inflated
        // content view.
        AnimationUtils.startBounceAnimation(view);
    }
}
