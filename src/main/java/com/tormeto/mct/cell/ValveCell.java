/*
 * Row view that summarises one valve channel: its low and high temperatures in bold, its timer
 * count, and a mode or on/off status.
 */
package com.tormeto.mct.cell;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tormeto.mct.ActivityMain;
import com.tormeto.mct.R;
import com.tormeto.mct.model.Valve;

public class ValveCell extends FrameLayout {
    private TextView lowTextView, highTextView, numView, statusView;

    public ValveCell(@NonNull Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cell_environment, this);
        lowTextView = findViewById(R.id.low);
        highTextView = findViewById(R.id.high);
        numView = findViewById(R.id.num);
        statusView = findViewById(R.id.status);
    }

    public void loadValve(Valve valve) {
        if (valve == null) return;

        try {
            ((TextView)findViewById(R.id.title)).setText("Chanel " + valve.chanel);
            lowTextView.setText(Html.fromHtml("LOW: <b>" + valve.tempLow + "</b>"));
            highTextView.setText(Html.fromHtml("HIGH: <b>" + valve.tempHigh + "</b>"));
            // A null timer array counts as zero timers.
            numView.setText(valve.timer == null ? "0" : "" + valve.timer.length);
            // Status is set only when the cell's context is ActivityMain itself; otherwise the
            // status view keeps its layout text.
            if (getContext() instanceof ActivityMain) {
                ActivityMain activity = (ActivityMain) getContext();
                // Mode 1 shows AUTO. Otherwise, the host's valve values give ON for 1 and OFF for
                // anything else, or MANUAL when no values are loaded. The values are indexed by
                // channel minus one, so channel 1 reads index 0.
                statusView.setText(valve.mode == 1 ? "AUTO" : (activity.getValveValues() == null ? "MANUAL" : (activity.getValveValues()[valve.chanel - 1] == 1 ? "ON" : "OFF")));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
