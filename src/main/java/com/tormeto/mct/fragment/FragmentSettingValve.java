/*
 * Edits one valve channel's settings and sends them to the device over MQTT: a low and high value
 * on a two-thumb slider, a list of up to 8 timers, and three radios for auto, on or off control.
 * The valve is passed as JSON text in the arguments and parsed back lazily by getData. Radio
 * clicks subscribe once to the channel's control topic and then publish a ValveControl; the submit
 * button publishes the whole valve as a ValvePub. load subscribes to the sensors-setting topic and
 * fills the form. handleMessage closes waits, records the chosen state and returns to the valve
 * list, and onDetach unsubscribes what was subscribed.
 */
package com.tormeto.mct.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.tormeto.mct.R;
import com.tormeto.mct.auth.DeviceManager;
import com.tormeto.mct.auth.model.DeviceInfo;
import com.tormeto.mct.base.SettingFragment;
import com.tormeto.mct.dialog.TimerRangeInputDialog;
import com.tormeto.mct.model.Timer;
import com.tormeto.mct.model.Valve;
import com.tormeto.mct.model.ValveControl;
import com.tormeto.mct.model.holder.DeviceHolder;
import com.tormeto.mct.model.pub.ControlPub;
import com.tormeto.mct.model.pub.ValvePub;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.FormatUtils;
import com.tormeto.mct.view.Progress;

import dev.as.core.AppUtils;
import dev.as.core.DeviceUtils;
import dev.as.core.LogUtils;

import io.apptik.widget.MultiSlider;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class FragmentSettingValve extends SettingFragment<Valve> {
    private static final int DETECT_AUTO = 0;
    /**
     * Mode values sent in a ValveControl; load also compares the valve's stored mode with
     * MODE_AUTO to pick the radio to check.
     */
    private static final int MODE_AUTO = 1;
    private static final int MODE_MANUAL = 2;
    /**
     * Action values for a ValveControl: radio tag 1 maps to ACTION_ON, tags 0 and 2 to ACTION_OFF.
     */
    private static final int ACTION_OFF = 0;
    private static final int ACTION_ON = 1;

    /**
     * Current device from DeviceManager; every topic used here comes from it, and handleMessage
     * replaces it when the device's active state changes.
     */
    private DeviceInfo deviceInfo;

    private MultiSlider rangeSeekbar;
    private ListView actionView;
    private TextView lowView;
    private TextView highView;
    /**
     * Working copy of the valve's timers, created in load, kept sorted by milestoneSecond and
     * copied back to the valve only on submit; ActionAdapter reads it directly, so it must exist
     * before the adapter is set.
     */
    private ArrayList<Timer> timers;
    private RadioButton rad1, rad2, rad3;
    /**
     * Set after the first successful subscribe to this channel's control topic, so later radio
     * clicks publish at once and onDetach knows to unsubscribe that topic.
     */
    private boolean isSubControl;

    /**
     * The valve travels as its toString text, which getData parses with GSON, so toString must
     * produce JSON that GSON can read back as a Valve.
     */
    public static FragmentSettingValve newInstance(Valve data) {
        FragmentSettingValve fragment = new FragmentSettingValve();
        Bundle bundle = new Bundle();
        bundle.putString("data", data.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Valve getData() {
        // Parsed only while data is null, from the text stored by newInstance.
        if (data == null) {
            data = AppUtils.GSON.fromJson(getArguments().getString("data"), Valve.class);
        }
        return super.getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_valve, container, false);
        initData(inflater, view);
        // Pads the root by the navigation bar height so the bottom of the form is not covered by
        // on-screen keys.
        if (DeviceUtils.hasSoftKeys(getActivity())) {
            view.findViewById(R.id.view).setPadding(0, 0, 0, DeviceUtils.getNavigationBarHeight(getActivity()));
        }
        deviceInfo = DeviceManager.getCurrentDevice(getActivity());

        rangeSeekbar = view.findViewById(R.id.range);
        actionView = view.findViewById(R.id.listView);
        lowView = view.findViewById(R.id.low);
        highView = view.findViewById(R.id.high);

        rad1 = view.findViewById(R.id.rad1);
        rad2 = view.findViewById(R.id.rad2);
        rad3 = view.findViewById(R.id.rad3);

        // The radio's tag picks the control: tag 0 sends auto mode with action off, tag 1 manual
        // mode with action on, and tag 2 (or any other number) manual mode with action off. For
        // example, tag 1 gives ACTION_ON with MODE_MANUAL.
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A tag that is not a number throws here and ends in the outer catch as a
                    // toast.
                    final int action = Integer.parseInt("" + v.getTag());
                    final Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This wait is closed by handleMessage when the control topic
                                // replies, or by the catch below.
                                Progress.open(getActivity());
                                ValveControl valveControl = new ValveControl();
                                valveControl.chanel = getData().chanel;
                                valveControl.action = action == 0 ? ACTION_OFF : action == 1 ? ACTION_ON : ACTION_OFF;
                                valveControl.mode = action == 0 ? MODE_AUTO : MODE_MANUAL;

                                String json = AppUtils.GSON.toJson(new ControlPub(valveControl));
                                MqttMessage message = new MqttMessage(json.getBytes(Charset.forName("UTF-8")));
                                message.setRetained(false);
                                String topic = deviceInfo.pubTopicData();
                                if (AppUtils.isDebugMode()) {
                                    LogUtils.error("MQTT_TOPIC_PUB", topic);
                                }
                                getMqttAndroidClient().publish(topic, message);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Progress.close();
                                AppUtils.showToast(getActivity(), e.toString());
                            }
                        }
                    };
                    // The control topic is subscribed before the first publish so the gateway's
                    // reply can reach handleMessage; only a successful subscribe marks it done and
                    // then publishes.
                    if (isSubControl) {
                        run.run();
                    } else {
                        Progress.open(getActivity());
                        String topic = deviceInfo.subTopicValveControl(getData().chanel);
                        if (AppUtils.isDebugMode()) {
                            LogUtils.error("MQTT_TOPIC_SUB", topic);
                        }
                        getMqttAndroidClient().subscribe(topic, 0, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                Progress.close();
                                isSubControl = true;
                                run.run();
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                Progress.close();
                                AppUtils.showToast(getActivity(), exception == null ? "Can not subscribe with server!" : exception.toString());
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Progress.close();
                    AppUtils.showToast(getActivity(), e.toString());
                }
            }
        };
        rad1.setOnClickListener(action);
        rad2.setOnClickListener(action);
        rad3.setOnClickListener(action);
        // Without a parent the screen stops here: the radios still work, but submit gets no
        // listener and load never runs, since both read the parent's valve values.
        if (getParent() == null) {
            return view;
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Equal low and high values are refused before any wait is opened.
                    if (getData().tempHigh == getData().tempLow) {
                        AppUtils.showToast(getActivity(), "High humidity should not be less than or equal to the low humidity!");
                        return;
                    }

                    Progress.open(getActivity());

                    // Timers are put in ascending order of milestoneSecond before being copied
                    // into the valve's array, so they are published in that order;
                    // Collections.sort is stable, so equal values keep their list order.
                    Collections.sort(timers, new Comparator<Timer>() {
                        @Override
                        public int compare(Timer t1, Timer t2) {
                            return (t1.milestoneSecond > t2.milestoneSecond) ? 1 : (t1.milestoneSecond < t2.milestoneSecond) ? -1 : 0;
                        }
                    });

                    Timer[] ts = new Timer[timers.size()];
                    for (int i = 0; i < ts.length; i++) {
                        ts[i] = timers.get(i);
                    }
                    getData().timer = ts;
                    // Every "temperatue" in the GSON text becomes "temperature" before sending, so
                    // the published keys differ from the serialized field names.
                    String json = AppUtils.GSON.toJson(new ValvePub(getData())).replaceAll("temperatue", "temperature");
                    int chanel = getData().chanel;

                    int mode = getData().mode;
                    // Valve values are indexed from 0 while chanel starts at 1. Without a chanel or
                    // valve values there is no valve value, -1. mode and valveValue are only logged.
                    int valveValue = chanel != 0 && getParent().getValveValues() != null ? getParent().getValveValues()[chanel - 1] : -1;

                    if (AppUtils.isDebugMode()) {
                        LogUtils.error("PUB_SETTING", "" + mode + " - " + valveValue);
                        LogUtils.error("PUB_SETTING", json);
                    }

                    MqttMessage message = new MqttMessage(json.getBytes(Charset.forName("UTF-8")));
                    message.setRetained(false);
                    String topic = deviceInfo.pubTopicData();
                    if (AppUtils.isDebugMode()) {
                        LogUtils.error("MQTT_TOPIC_PUB", topic);
                    }
                    // The publish is not followed by a close; the reply on the sensors-setting
                    // topic is handled in handleMessage, which moves to the valve list.
                    getMqttAndroidClient().publish(topic, message);
                } catch (Exception e) {
                    e.printStackTrace();
                    Progress.close();
                    AppUtils.showToast(getActivity(), e.toString());
                }
            }
        });
        // The listener in load closes this wait, on success or failure.
        Progress.open(getActivity());
        load();
        return view;
    }

    @Override
    protected void load() {
        // The radios show the stored state: auto mode checks rad1; otherwise a valve value of 1
        // checks rad2 and any other value rad3. For example, channel 3 reads index 2, and mode 2
        // with value 0 checks rad3.
        if (getData().chanel != 0 && getParent().getValveValues() != null) {
            int mode = getData().mode;
            int valveValue = getParent().getValveValues()[getData().chanel - 1];

            if (mode == MODE_AUTO) {
                rad1.setChecked(true);
            } else {
                if (valveValue == 1) {
                    rad2.setChecked(true);
                } else {
                    rad3.setChecked(true);
                }
            }
        }

        final String subSensorsSetting = deviceInfo.subTopicSensorsSetting();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Success and failure both fill the form, so it stays usable when the subscribe
                // fails; failure also shows a toast.
                final IMqttActionListener listener = new IMqttActionListener() {
                        void load() {
                            Progress.close();
                            if (getData() != null) {
                                submitButton.setVisibility(View.VISIBLE);

                                // The list is rebuilt from the valve on each fill; a null timer
                                // array gives an empty list, which leaves only the add row.
                                timers = new ArrayList<>();
                                if (getData().timer != null) {
                                    timers.addAll(Arrays.asList(getData().timer));
                                }

                                Collections.sort(timers, new Comparator<Timer>() {
                                    @Override
                                    public int compare(Timer t1, Timer t2) {
                                        return (t1.milestoneSecond > t2.milestoneSecond) ? 1 : (t1.milestoneSecond < t2.milestoneSecond) ? -1 : 0;
                                    }
                                });

                                lowView.setText("" + getData().tempLow);
                                highView.setText("" + getData().tempHigh);

                                // The slider spans 0 to 100, and its two thumbs start at the
                                // valve's low and high values.
                                rangeSeekbar.setMax(100);
                                rangeSeekbar.setMin(0);

                                rangeSeekbar.getThumb(0).setValue(getData().tempLow);
                                rangeSeekbar.getThumb(1).setValue(getData().tempHigh);

                                // Thumb 0 writes tempLow and thumb 1 writes tempHigh on the valve
                                // as they move, so submit sends whatever the labels last showed.
                                rangeSeekbar.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                                    @Override
                                    public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                                        try {
                                            if (thumbIndex == 0) {
                                                lowView.setText("" + value);
                                                getData().tempLow = value;
                                            }
                                            if (thumbIndex == 1) {
                                                highView.setText("" + value);
                                                getData().tempHigh = value;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                actionView.setAdapter(new ActionAdapter());
                            }
                        }

                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            load();
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            load();
                            AppUtils.showToast(getActivity(), exception == null ? "Can not subscribe with server!" : exception.toString());
                        }
                    };
                try {
                    getMqttAndroidClient().subscribe(subSensorsSetting, 0, null, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A subscribe that throws at once fills the form as a failed one does.
                    listener.onFailure(null, e);
                }
            }
        };
        runnable.run();
    }

    @Override
    public void handleMessage(String topic, MqttMessage message) {
        try {
            // On a device-info message the stored device keeps the current mac. A change in active
            // state is kept, shows a toast and returns.
            if (topic.equals(deviceInfo.subDeviceInfo())) {
                try {
                    DeviceHolder holder = AppUtils.GSON.fromJson(message.toString(), DeviceHolder.class);
                    if (holder != null && holder.device != null) {
                        holder.device.mac = deviceInfo.mac;
                        holder.device.checkStatus();
                        DeviceManager.save(getActivity(), holder.device);
                        // When the active state is unchanged, the message falls through to the
                        // topic checks below.
                        if (holder.device.isActive() != deviceInfo.isActive()) {
                            deviceInfo = holder.device;
                            if (!holder.device.isActive()) {
                                AppUtils.showToast(getActivity(), "Device is offline!");
                            } else {
                                AppUtils.showToast(getActivity(), "Device is online!");
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A reply here follows a submit: a checked rad2 stores 1 and a checked rad3 stores 0
            // in the parent's valve values for this channel (rad1 leaves the value), then the
            // valve list is shown.
            if (topic.equals(deviceInfo.subTopicSensorsSetting())) {
                if (getData().chanel != 0 && getParent().getValveValues() != null) {
                    if (rad2.isChecked()) {
                        getParent().getValveValues()[getData().chanel - 1] = 1;
                    }
                    if (rad3.isChecked()) {
                        getParent().getValveValues()[getData().chanel - 1] = 0;
                    }
                }
                show(FragmentListValve.newInstance(false));
            }
            // The gateway's reply to a radio's control message ends the wait the radio opened.
            if (topic.equals(deviceInfo.subTopicValveControl(getData().chanel))) {
                Progress.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sensors-setting topic is unsubscribed unconditionally, the control topic only once a
     * radio has subscribed it; errors are printed and dropped.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            getMqttAndroidClient().unsubscribe(deviceInfo.subTopicSensorsSetting());
            if (isSubControl) {
                getMqttAndroidClient().unsubscribe(deviceInfo.subTopicValveControl(getData().chanel));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back returns to the valve list with true, where the reply after a submit passes false.
        show(FragmentListValve.newInstance(true));
        return true;
    }

    /**
     * Rows are the timers followed by one add row while there are fewer than 8 timers; at 8 the
     * add row disappears, so no more can be added.
     */
    private class ActionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // For example, 3 timers give 4 rows, the fourth being the add row; 8 timers give 8
            // rows.
            return timers.size() + (timers.size() < 8 ? 1 : 0);
        }

        @Override
        public Object getItem(int i) {
            // getView calls this only for timer rows; the add row's position equals timers.size()
            // and has no timer.
            return timers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        // The "add" row and timer rows use different layouts, so they must not be recycled into each other.
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            // Type 1 is the add row, type 0 a timer row, by the same test getView uses.
            return timers.size() < 8 && i == timers.size() ? 1 : 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled view already has the right layout, because getItemViewType keeps the two
            // kinds apart.
            boolean addition = timers.size() < 8 && i == timers.size();
            if (view == null) {
                view = inflater.inflate(addition ? R.layout.cell_addition : R.layout.cell_timer2, null);
            }
            if (addition) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new timer's minimum comes from the last timer's milestoneSecond, the
                        // largest since the list is sorted; its first two colon-separated fields
                        // are parsed, so a text of 08:30 gives {8, 30}. With no timers there is no
                        // minimum.
                        int[] minTimes = null;
                        if (timers.size() > 0) {
                            String[] cs = FormatUtils.stringToTime(timers.get(timers.size() - 1).milestoneSecond).split("\\:");
                            minTimes = new int[]{Integer.parseInt(cs[0]), Integer.parseInt(cs[1])};
                        }
                        TimerRangeInputDialog.show(getActivity()).minTimes(minTimes) .callback(new SimpleCallback<Timer>() {
                            @Override
                            public void onResponse(Timer data) {
                                // A null result still re-sorts and refreshes, leaving the list
                                // unchanged.
                                if (data != null) {
                                    timers.add(data);
                                }

                                Collections.sort(timers, new Comparator<Timer>() {
                                    @Override
                                    public int compare(Timer t1, Timer t2) {
                                        return (t1.milestoneSecond > t2.milestoneSecond) ? 1 : (t1.milestoneSecond < t2.milestoneSecond) ? -1 : 0;
                                    }
                                });

                                notifyDataSetChanged();
                            }
                        }).show();
                    }
                });
            } else {
                final Timer t = (Timer) getItem(i);
                ((TextView) view.findViewById(R.id.start)).setText(FormatUtils.stringToTime(t.milestoneFirst));
                ((TextView) view.findViewById(R.id.end)).setText(FormatUtils.stringToTime(t.milestoneSecond));

                final RadioButton rad1 = view.findViewById(R.id.rad1);
                final RadioButton rad2 = view.findViewById(R.id.rad2);
                final RadioButton rad3 = view.findViewById(R.id.rad3);

                // Action 0 checks rad3, action 1 rad2, and action 2 rad1.
                switch (t.action) {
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

                View.OnClickListener action = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The radio's tag is written straight into the timer's action; it reaches
                        // the valve only when submit copies the timers.
                        t.action = Integer.parseInt("" + v.getTag());
                    }
                };
                rad1.setOnClickListener(action);
                rad2.setOnClickListener(action);
                rad3.setOnClickListener(action);

                view.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The negative button, labelled Sure, removes the timer; the positive one,
                        // labelled Cancel, only closes the dialog.
                        new MaterialDialog.Builder(getActivity()).theme(Theme.DARK).backgroundColorRes(R.color.app_background).content("Are you sure want to remove this?").negativeText("Sure").positiveText("Cancel").onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Removes the first entry equal to this row's timer, then redraws,
                                // which may bring back the add row.
                                timers.remove(t);
                                notifyDataSetChanged();
                            }
                        }).show();
                    }
                });
            }
            return view;
        }
    }

}
