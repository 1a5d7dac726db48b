/*
 * Row view for one audio channel. It shows the day's schedule as milestone labels spread along the
 * row, plus the song and volume in effect now. loadMilestone titles the row from the stored
 * channel names, sorts the timers latest first, adds one label per timer and picks the current
 * entry. Each label's position is set in a posted runnable after it has been measured. A row that
 * already has labels is left as it is.
 */
package com.tormeto.mct.cell;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tormeto.mct.R;
import com.tormeto.mct.auth.model.DeviceInfo;
import com.tormeto.mct.auth.model.UserDevices;
import com.tormeto.mct.model.Audio;
import com.tormeto.mct.model.TimerAudio;
import com.tormeto.mct.util.DeviceNameUtils;
import com.tormeto.mct.util.FormatUtils;

import dev.as.core.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class AudioCell extends FrameLayout {
    private LayoutInflater inflater;
    private TextView nameView, volumeView;
    private FrameLayout container;
    /**
     * Usable row width in pixels, fixed when the cell is built.
     */
    private final int width;

    public AudioCell(@NonNull Context context, int dpOfChild) {
        super(context);
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cell_audio, this);
        nameView = findViewById(R.id.name);
        volumeView = findViewById(R.id.volume);
        container = findViewById(R.id.view);
        // Row width is screen width less dp2px(dpOfChild + 32); milestone positions scale to it.
        width = (int)(AppUtils.getScreenWidth() - AppUtils.dp2px(dpOfChild + 32));
        setMinimumWidth(width);
    }

    /**
     * Does nothing for a null audio or device, or when labels already exist, so a cell keeps its
     * first schedule.
     */
    public void loadMilestone(DeviceInfo deviceInfo, Audio audio) {
        if (audio == null || deviceInfo == null) return;

        try {
            UserDevices userDevices = DeviceNameUtils.getDeviceNames(getContext(), deviceInfo.mac);

            if (container.getChildCount() == 0) {
                // Channels 1 to 3 use their own names; any other value, including 0, uses the
                // channel 4 name.
                switch (audio.chanel) {
                    case 1: ((TextView)findViewById(R.id.title)).setText(userDevices.channel1Name); break;
                    case 2: ((TextView)findViewById(R.id.title)).setText(userDevices.channel2Name); break;
                    case 3: ((TextView)findViewById(R.id.title)).setText(userDevices.channel3Name); break;
                    default: ((TextView)findViewById(R.id.title)).setText(userDevices.channel4Name); break;
                }
                ArrayList<TimerAudio> timerAudios = new ArrayList<>(Arrays.asList(audio.timer));
                int padding = AppUtils.dp2px(16);
                // Horizontal span that milestones are scaled across: the row width less dp2px(16).
                final int share = width - padding;
                // Current time as minutes since midnight; for example, 14:30 gives 870. Each
                // milestone is compared with this value directly.
                int nowMilestone = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
                int maxMilestone = 0;
                boolean inOfRange = false;

                ArrayList<View> views = new ArrayList<>();
                // latest milestone first, so the first one already reached is the current one
                Collections.sort(timerAudios, new Comparator<TimerAudio>() {
                    @Override
                    public int compare(TimerAudio f, TimerAudio s) {
                        if (f.milestone > s.milestone)
                            return -1;
                        else if (f.milestone < s.milestone)
                            return 1;
                        return 0;
                    }
                });
                container.removeAllViews();
                for (final TimerAudio timerAudio : timerAudios) {
                    final TextView tv = (TextView) inflater.inflate(R.layout.cell_milestone, null);
                    tv.setTag(timerAudio);
                    // Hidden until the posted runnable sets its position, so it is never seen at x
                    // = 0.
                    tv.setVisibility(INVISIBLE);
                    tv.setText(FormatUtils.stringToTime(timerAudio.milestone));
                    tv.setBackgroundResource(timerAudio.action == 1 ? R.drawable.bg_milestone_on : R.drawable.bg_milestone_off);
                    LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Labels for action 0 sit dp2px(18) lower than those for action 1, which keeps
                    // the two kinds apart.
                    if (timerAudio.action == 0)
                        lp.topMargin = AppUtils.dp2px(18);
                    container.addView(tv, lp);
                    // Tracks the largest milestone, which maps to the right end of share.
                    maxMilestone = Math.max(maxMilestone, timerAudio.milestone);

                    views.add(tv);

                    // Because the order is descending, the first milestone at or before now is the
                    // latest one already reached. For example, timers 1200, 480 and 360 at now =
                    // 870 pick 480. The inOfRange flag stops later, earlier timers from
                    // overwriting it.
                    if (!inOfRange && nowMilestone >= timerAudio.milestone) {
                        inOfRange = true;
                        if (timerAudio.action == 1) {
                            // The song name is shown only if the device's music list contains it;
                            // otherwise a can't-play message is shown with the volume. A null
                            // music array throws here, and the outer catch ends the load.
                            if (Arrays.asList(deviceInfo.music).contains(timerAudio.song)) {
                                nameView.setText(timerAudio.song);
                                volumeView.setText("" + timerAudio.volume);
                            } else {
                                nameView.setText(R.string.can_not_play);
                                volumeView.setText("" + timerAudio.volume);
                            }
                        } else {
                            // For action 0, a fixed text label is shown with volume 0.
                            nameView.setText("Im lặng");
                            volumeView.setText("0");
                        }

                    }
                }

                // When now is before every milestone, this falls back to the latest timer, which
                // is index 0 after sorting. An empty timer list leaves the name and volume as they
                // were.
                if (!inOfRange && timerAudios.size() > 0) {
                    TimerAudio timerAudio = timerAudios.get(0);
                    if (timerAudio.action == 1) {
                        if (Arrays.asList(deviceInfo.music).contains(timerAudio.song)) {
                            nameView.setText(timerAudio.song);
                            volumeView.setText("" + timerAudio.volume);
                        } else {
                            nameView.setText(R.string.deleted_song);
                            volumeView.setText("" + timerAudio.volume);
                        }
                    } else {
                        nameView.setText("Im lặng");
                        volumeView.setText("0");
                    }
                }

                // Copied into a final local so the posted runnables can use it.
                final int maxValue = maxMilestone;

                for (final View view : views) {
                    // Posting runs this after the label has been measured, so getMeasuredWidth
                    // gives the real width used to centre the label.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            final TimerAudio t = (TimerAudio) view.getTag();
                            // x = milestone * share / max - half the label width + dp2px(24); e.g.
                            // share 900, max 1200, milestone 600 gives 450 - w/2 + offset. If
                            // every milestone is 0 the float division is NaN and the cast gives 0.
                            view.setTranslationX((int) (t.milestone * 1.0f * share / maxValue - view.getMeasuredWidth() / 2 + AppUtils.dp2px(24)));
                            view.setVisibility(VISIBLE);
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
