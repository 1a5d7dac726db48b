/*
 * Builds the "Environment" card: a header plus one row per humidity reading in the sensor config.
 * Each row shows a valve status, a numbered channel label, the temperature and the humidity. load
 * clears and rebuilds the rows on each call.
 */
package com.tormeto.mct.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormeto.mct.R;
import com.tormeto.mct.model.ConfigSensor;
import com.tormeto.mct.model.GroupSensor;

import dev.as.core.AppUtils;

public class ValveView extends LinearLayout {
    private LayoutInflater inflater;
    private LinearLayout container;

    public ValveView(@NonNull Context context) {
        super(context);
        initialize(context);
    }

    public ValveView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ValveView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.bg_item_home);
        setPadding(0, 0, 0, AppUtils.dp2px(12));
        inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.cell_header, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView header = view.findViewById(R.id.header);
        header.setText("Environment");

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * A null config or null sensors group leaves only the header. The humidity array sets the row
     * count, so the valve and temperature arrays need at least as many entries. An index past
     * their end throws; the exception is caught and printed, and the rows added before it stay.
     */
    public void load(ConfigSensor configSensor) {
        try {
            container.removeAllViews();
            if (configSensor != null && configSensor.sensors != null) {
                GroupSensor sensor = configSensor.sensors;
                for (int i = 0; i < sensor.humidity.length; i++) {
                    View view = inflater.inflate(R.layout.cell_valve_home, null);
                    // A valve value of 1 shows the online drawable; any other value shows the
                    // disabled one.
                    view.findViewById(R.id.status).setBackgroundResource(sensor.valve[i] == 1 ? R.drawable.bg_status_online : R.drawable.bg_status_disable);
                    TextView channel = view.findViewById(R.id.channel);
                    // Uses the 1-based number, so index 0 gives "<channel> 1:".
                    channel.setText(getContext().getString(R.string.channel) + " " + (i + 1) + ":");
                    TextView temperatureView = view.findViewById(R.id.text);
                    // Units are appended to the raw values, so a temperature of 25 reads "25°C"
                    // and a humidity of 60 reads "60%RH".
                    temperatureView.setText(sensor.temperature[i] + "°C");
                    TextView humidityView = view.findViewById(R.id.text2);
                    humidityView.setText(sensor.humidity[i] + "%RH");
                    container.addView(view);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
