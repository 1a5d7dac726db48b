/*
 * Shows and edits the timer schedule of one relay channel and sends it to the device over MQTT.
 * The relay arrives as JSON in the fragment arguments and getData parses it on first use.
 * onCreateView subscribes to the sensors-setting topic, and once the subscribe succeeds or fails,
 * the timers list is filled, sorted by milestone and bound to ActionAdapter. Submit copies the
 * edited list back into the relay and publishes it. When the device answers on the sensors-setting
 * topic, handleMessage saves the typed channel name and moves to the relay list. The timers list
 * is shared by load, the submit handler and the adapter.
 */
package com.tormeto.mct.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.tormeto.mct.R;
import com.tormeto.mct.auth.DeviceManager;
import com.tormeto.mct.base.SettingFragment;
import com.tormeto.mct.dialog.TimerInputDialog;
import com.tormeto.mct.model.Relay;
import com.tormeto.mct.model.TimerSimple;
import com.tormeto.mct.model.holder.DeviceHolder;
import com.tormeto.mct.model.pub.RelayPub;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.FormatUtils;
import com.tormeto.mct.util.NameUtils;
import com.tormeto.mct.view.Progress;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import dev.as.core.AppUtils;
import dev.as.core.DeviceUtils;
import dev.as.core.LogUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class FragmentSettingRelay extends SettingFragment<Relay> {
    private TextView nameView;
    /**
     * Working copy of the relay's timers, kept sorted by milestone; the adapter adds, removes and
     * edits entries here, and submit writes it back into the relay.
     */
    private ArrayList<TimerSimple> timers;
    private ListView actionView;

    /**
     * The relay travels as its toString text under "data", and getData parses that text back with
     * GSON, so this relies on toString giving JSON that maps onto Relay.
     */
    public static FragmentSettingRelay newInstance(Relay data) {
        FragmentSettingRelay f = new FragmentSettingRelay();
        Bundle args = new Bundle();
        args.putString("data", data.toString());
        f.setArguments(args);
        return f;
    }

    @Override
    public Relay getData() {
        // The arguments are parsed only once, so later calls return the same cached object and
        // edits to its timer array stay in place.
        if (data == null) {
            data = AppUtils.GSON.fromJson(getArguments().getString("data"), Relay.class);
        }
        return super.getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_relay, container, false);
        initData(inflater, rootView);

        // Pads the bottom of the content by the navigation bar height on devices with on-screen
        // keys, so the last rows and the submit button are not hidden.
        if (DeviceUtils.hasSoftKeys(getActivity())) {
            rootView.findViewById(R.id.view).setPadding(0, 0, 0, DeviceUtils.getNavigationBarHeight(getActivity()));
        }

        nameView = rootView.findViewById(R.id.name);
        actionView = rootView.findViewById(R.id.listView);
        nameView.setFocusableInTouchMode(false);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Progress.open(getActivity());

                    // The list is copied into a fresh array because timers may have grown or
                    // shrunk in the adapter; the old array is replaced rather than written into.
                    TimerSimple[] ts = new TimerSimple[timers.size()];
                    for (int i = 0; i < ts.length; i++) {
                        ts[i] = timers.get(i);
                    }

                    getData().timer = ts;

                    // The payload is the RelayPub form of the relay, encoded as UTF-8 bytes and
                    // sent without the retained flag.
                    String body = AppUtils.GSON.toJson(new RelayPub(getData()));
                    MqttMessage message = new MqttMessage(body.getBytes(Charset.forName("UTF-8")));
                    message.setRetained(false);
                    String pubTopic = deviceInfo.pubTopicData();
                    if (AppUtils.isDebugMode()) {
                        LogUtils.error("MQTT_TOPIC_PUB", pubTopic);
                    }
                    // The progress dialog is not closed here on success; this handler closes it
                    // only in the catch, and the device's reply is handled in handleMessage.
                    getMqttAndroidClient().publish(pubTopic, message);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while building or publishing, such as a client that is not
                    // connected, closes the progress dialog and shows the exception text.
                    Progress.close();
                    AppUtils.showToast(getActivity(), e.toString());
                }
            }
        });

        Progress.open(getActivity());
        load();
        return rootView;
    }

    /**
     * Hides the soft keyboard and drops focus from the name field while leaving it tappable;
     * errors such as a detached activity are only logged.
     */
    private void unFocusNameView() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(nameView.getWindowToken(), 0);
            }
            // Turning focusability off clears the current focus, and turning touch focus back on
            // lets the user tap the field to edit it again.
            nameView.setFocusableInTouchMode(false);
            nameView.setFocusable(false);
            nameView.setFocusableInTouchMode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void load() {
        try {
            // The topic is read once before the subscribe, and the same topic is unsubscribed in
            // onDetach.
            final String subSensorsSetting = deviceInfo.subTopicSensorsSetting();
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    // Success and failure both fill the screen through the inner load, so the
                    // saved timers are shown even when the subscribe fails; failure also shows a
                    // toast.
                    final IMqttActionListener listener = new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                load();
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                load();
                                AppUtils.showToast(getActivity(), exception == null ? "Can not subscribe with server!" : exception.toString());
                            }

                            // A relay with a null timer array gives an empty list, which the
                            // adapter shows as just the add cell.
                            void load() {
                                Progress.close();
                                if (getData() != null) {
                                    submitButton.setVisibility(View.VISIBLE);
                                    timers = new ArrayList<>();
                                    if (getData().timer != null) {
                                        timers.addAll(Arrays.asList(getData().timer));
                                    }

                                    // Sorts ascending by milestone, e.g. 720, 60, 300 becomes 60,
                                    // 300, 720; Collections.sort is stable, so equal milestones
                                    // keep their order.
                                    Collections.sort(timers, new Comparator<TimerSimple>() {
                                        @Override
                                        public int compare(TimerSimple f, TimerSimple s) {
                                            return f.milestone > s.milestone ? 1 : f.milestone < s.milestone ? -1 : 0;
                                        }
                                    });

                                    // Writes the sorted order back into the relay's own array; the
                                    // list was built from that array, so the sizes match, and with
                                    // a null array the list is empty and the loop does not run.
                                    for (int i = 0; i < timers.size(); i++) {
                                        getData().timer[i] = timers.get(i);
                                    }

                                    actionView.setAdapter(new ActionAdapter());

                                    // When NameUtils returns the key itself, taken here as no
                                    // saved name, the label falls back to "Channel " plus the
                                    // channel, e.g. channel 2 shows "Channel 2".
                                    String key = "relay_" + getData().chanel;
                                    String name = NameUtils.getName(getActivity(), "relay_" + getData().chanel);
                                    if (key.equals(name)) {
                                        name = "Channel " + getData().chanel;
                                    }
                                    nameView.setText(name);
                                    unFocusNameView();
                                }
                            }
                        };
                    try {
                        // Subscribes with QoS 0 and no user context; the listener above runs when
                        // the server answers.
                        getMqttAndroidClient().subscribe(subSensorsSetting, 0, null, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A subscribe that throws at once fills the screen as a failed one does.
                        listener.onFailure(null, e);
                    }
                }
            };
            // The Runnable is run at once on the calling thread and is not posted anywhere.
            action.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(String topic, MqttMessage message) {
        try {
            if (topic.equals(deviceInfo.subDeviceInfo())) {
                try {
                    DeviceHolder holder = AppUtils.GSON.fromJson(message.toString(), DeviceHolder.class);
                    if (holder != null && holder.device != null) {
                        // The parsed device gets the MAC of the device already shown before its
                        // status is checked and saved.
                        holder.device.mac = deviceInfo.mac;
                        holder.device.checkStatus();
                        DeviceManager.save(getActivity(), holder.device);
                        // deviceInfo is replaced only when the active state changes, and that case
                        // shows an online or offline toast.
                        if (holder.device.isActive() != deviceInfo.isActive()) {
                            deviceInfo = holder.device;
                            if (!holder.device.isActive())
                                AppUtils.showToast(getActivity(), "Device is offline!");
                            else
                                AppUtils.showToast(getActivity(), "Device is online!");
                            // Returning here skips the settings check below for this message.
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A message on the sensors-setting topic saves the typed name under the channel key,
            // unless the name is blank, and then shows the relay list.
            if (topic.equals(deviceInfo.subTopicSensorsSetting())) {
                String key = "relay_" + getData().chanel;
                String name = nameView.getText().toString();
                if (name.trim().length() > 0) {
                    NameUtils.setName(getActivity(), key, name);
                }

                show(FragmentListRelay.newInstance(false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Unsubscribing when detached stops settings replies from reaching this fragment after
            // it leaves; errors are only logged.
            getMqttAndroidClient().unsubscribe(deviceInfo.subTopicSensorsSetting());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back always opens the relay list with true, unlike the submit path, and returning true
        // marks the event as handled.
        show(FragmentListRelay.newInstance(true));
        return true;
    }

    /**
     * Lists the timers plus one trailing add cell while there are fewer than 8, so at most 8
     * timers can be added through the list.
     */
    private class ActionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // For example, 3 timers give 4 rows (3 timers and the add cell), and 8 timers give 8
            // rows with no add cell.
            return timers.size() + (timers.size() < 8 ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Only called for timer rows; the add row's position equals timers.size() and never
            // reaches this.
            return timers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Timer cells and the trailing "add" cell use different layouts
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the add cell and type 0 a timer cell, so the ListView only passes back a
            // recycled view of the same layout.
            return timers.size() < 8 && position == timers.size() ? 1 : 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final boolean isAddition = timers.size() < 8 && position == timers.size();
            if (view == null) {
                // Views are inflated only when none is recycled; the view type keeps add and timer
                // layouts from being mixed up.
                view = inflater.inflate(isAddition ? R.layout.cell_addition : R.layout.cell_timer, null);
            }

            if (isAddition) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimerInputDialog.show(getActivity())
                                .callback(new SimpleCallback<TimerSimple>() {
                                    @Override
                                    public void onResponse(TimerSimple data) {
                                        // A null result adds nothing, but the list is still sorted
                                        // and refreshed.
                                        if (data != null) {
                                            timers.add(data);
                                        }
                                        Collections.sort(timers, new Comparator<TimerSimple>() {
                                            @Override
                                            public int compare(TimerSimple f, TimerSimple s) {
                                                return f.milestone > s.milestone ? 1 : f.milestone < s.milestone ? -1 : 0;
                                            }
                                        });
                                        notifyDataSetChanged();
                                    }
                                })
                                .show();
                    }
                });
            } else {
                // The listeners below capture this timer object and change it in place, so their
                // edits reach the list directly.
                final TimerSimple t = (TimerSimple) getItem(position);
                TextView timeView = view.findViewById(R.id.time);
                // milestone is read as minutes since midnight, the same form onTimeSet writes.
                timeView.setText(FormatUtils.stringToTime(t.milestone));

                final Switch actionSwitch = view.findViewById(R.id.action);
                // Detach the listener of a recycled row before binding the new state
                actionSwitch.setOnCheckedChangeListener(null);
                // An action of 1 shows the switch on; any other value shows it off, and toggling
                // writes 1 or 0.
                actionSwitch.setChecked(t.action == 1);
                actionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        t.action = isChecked ? 1 : 0;
                    }
                });

                view.findViewById(R.id.timeSet).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens at the current hour and minute in 24-hour mode.
                        Calendar now = Calendar.getInstance();
                        TimePickerDialog dpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                // Stores minutes since midnight, e.g. 7:30 gives 7 * 60 + 30 =
                                // 450; the seconds are ignored. The list is sorted again because
                                // the new time can move the row.
                                t.milestone = hourOfDay * 60 + minute;
                                Collections.sort(timers, new Comparator<TimerSimple>() {
                                    @Override
                                    public int compare(TimerSimple f, TimerSimple s) {
                                        return f.milestone > s.milestone ? 1 : f.milestone < s.milestone ? -1 : 0;
                                    }
                                });
                                notifyDataSetChanged();
                            }
                        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
                        dpd.show(getParent().getFragmentManager(), "TimerSet");
                    }
                });

                view.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The negative button, labelled "Sure", removes the timer; the positive
                        // "Cancel" button only closes the dialog.
                        new MaterialDialog.Builder(getActivity())
                                .theme(Theme.DARK)
                                .content("Are you sure want to remove this?")
                                .negativeText("Sure")
                                .positiveText("Cancel")
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        timers.remove(t);
                                        notifyDataSetChanged();
                                    }
                                })
                                .show();
                    }
                });
            }
            return view;
        }
    }
}
