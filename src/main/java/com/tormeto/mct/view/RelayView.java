/*
 * Builds the "Relay" card: a header plus one row per entry of the relay array in the sensor
 * config. Each row shows a status drawable and a channel label. load clears the rows and rebuilds
 * them, so repeated calls replace rows rather than add to them.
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
import com.tormeto.mct.util.NameUtils;

import dev.as.core.AppUtils;

public class RelayView extends LinearLayout {
    private LayoutInflater inflater;
    private LinearLayout container;

    public RelayView(@NonNull Context context) {
        super(context);
        initialize(context);
    }

    public RelayView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RelayView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        header.setText("Relay");

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * A null config or null sensors group leaves only the header. Any exception, such as a null
     * relay array, is printed, and the rows already added stay.
     */
    public void load(final ConfigSensor configSensor) {
        try {
            container.removeAllViews();
            if (configSensor != null && configSensor.sensors != null) {
                GroupSensor sensor = configSensor.sensors;
                for (int i = 0; i < sensor.relay.length; i++) {
                    // Names are stored under 1-based keys such as "relay_1". When getName returns
                    // the key itself, that counts as no custom name, so index 0 becomes the
                    // channel string plus " 1" with no colon. A saved name is shown as is.
                    String key = "relay_" + (i + 1);
                    final String name = NameUtils.getName(getContext(), key);
                    String text =  name.equals(key) ? getContext().getString(R.string.channel) + " " + (i + 1) : name;

                    View view = inflater.inflate(R.layout.cell_relay_home, null);
                    // Only the value 1 shows the online drawable; every other value shows the
                    // disabled one.
                    view.findViewById(R.id.status).setBackgroundResource(sensor.relay[i] == 1 ? R.drawable.bg_status_online : R.drawable.bg_status_disable);
                    TextView channel = view.findViewById(R.id.channel);
                    channel.setText(text);
                    container.addView(view);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
