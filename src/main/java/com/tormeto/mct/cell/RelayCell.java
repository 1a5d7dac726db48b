/*
 * Row view that draws a relay channel's timers as labels placed across the row by their milestone,
 * styled by action. The row is titled by a stored custom name or by a generic channel label.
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
import com.tormeto.mct.model.Relay;
import com.tormeto.mct.model.TimerSimple;
import com.tormeto.mct.util.FormatUtils;
import com.tormeto.mct.util.NameUtils;

import dev.as.core.AppUtils;

import java.util.ArrayList;

public class RelayCell extends FrameLayout {
    private LayoutInflater inflater;
    private FrameLayout container;
    private final int width;

    public RelayCell(@NonNull Context context, int dpOfChild) {
        super(context);
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cell_relay, this);
        container = findViewById(R.id.view);
        // Same width rule as AudioCell: screen width less dp2px(dpOfChild + 32), in pixels.
        width = (int)(AppUtils.getScreenWidth() - AppUtils.dp2px(dpOfChild + 32));
        setMinimumWidth(width);
    }

    public void loadMilestone(Relay relay) {
        try {
            // The lookup key is relay_ followed by the channel; for example, channel 3 gives
            // relay_3.
            String name = "relay_" + relay.chanel;

            name = NameUtils.getName(getContext(), name);

            // no custom name stored: fall back to a generic channel label
            if (name.equals("relay_" + relay.chanel)) name = getContext().getString(R.string.channel) + " " + relay.chanel;

            ((TextView)findViewById(R.id.title)).setText(name);

            // Labels are built only once, so a cell that already has children keeps its earlier
            // timers.
            if (relay != null && container.getChildCount() == 0) {
                int padding = AppUtils.dp2px(16);
                final int share = width - padding;
                int maxMilestone = 0;
                container.removeAllViews();
                ArrayList<View> views = new ArrayList<>();
                // Unlike AudioCell, the timers keep their given order, because this cell only
                // places the labels and does not pick a current entry.
                for (final TimerSimple t : relay.timer) {
                    final TextView tv = (TextView) inflater.inflate(R.layout.cell_milestone, null);
                    tv.setTag(t);
                    tv.setVisibility(INVISIBLE);
                    tv.setText(FormatUtils.stringToTime(t.milestone));
                    tv.setBackgroundResource(t.action == 1 ? R.drawable.bg_milestone_on : R.drawable.bg_milestone_off);
                    LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Labels for action 0 drop dp2px(18) below those for action 1.
                    if (t.action == 0)
                        lp.topMargin = AppUtils.dp2px(18);
                    container.addView(tv, lp);
                    // The running maximum becomes the divisor, so the latest milestone lands at
                    // the right end of share.
                    maxMilestone = Math.max(maxMilestone, t.milestone);
                    views.add(tv);
                }
                // Copied into a final local so the posted runnables can use it.
                final int maxValue = maxMilestone;
                for (final View tv : views) {
                    // Read before posting, so each runnable captures its own timer.
                    final TimerSimple t = (TimerSimple) tv.getTag();
                    tv.post(new Runnable() {
                        @Override
                        public void run() {
                            // x = milestone * share / max - half the label width + dp2px(24); e.g.
                            // share 900, max 1200, milestone 300 gives 225 - w/2 + offset. Runs
                            // after layout so the measured width is known.
                            tv.setTranslationX((int) (t.milestone * 1.0f * share / maxValue - tv.getMeasuredWidth() / 2 + AppUtils.dp2px(24)));
                            // Shown only now that the label sits at its final x.
                            tv.setVisibility(VISIBLE);
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
