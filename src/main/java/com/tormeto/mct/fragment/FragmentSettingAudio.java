/*
 * Edits the timer schedule of one audio channel and publishes it to the device over MQTT. On
 * creation it refreshes the stored device info and then subscribes to the audio-setting topic.
 * Only once that subscription succeeds or fails is the sorted timer list built and shown. A
 * progress dialog with a 10-second timeout guards both startup and each submit; if it expires, the
 * user is sent to a freshly fetched list. A message on the audio-setting topic also opens a fresh
 * list, and the topic is unsubscribed on detach.
 */
package com.tormeto.mct.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.tormeto.mct.R;
import com.tormeto.mct.api.ApiRequest;
import com.tormeto.mct.auth.DeviceManager;
import com.tormeto.mct.auth.model.DeviceInfo;
import com.tormeto.mct.base.SettingFragment;
import com.tormeto.mct.dialog.TimerInputDialog2;
import com.tormeto.mct.model.Audio;
import com.tormeto.mct.model.TimerAudio;
import com.tormeto.mct.model.holder.DeviceHolder;
import com.tormeto.mct.model.pub.AudioPub;
import com.tormeto.mct.task.Callback;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.FormatUtils;
import com.tormeto.mct.view.Progress;

import dev.as.core.AppUtils;
import dev.as.core.LogUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class FragmentSettingAudio extends SettingFragment<Audio> {

    /**
     * The channel travels through the arguments as a string, and getData() parses it back with
     * GSON, so toString() must produce JSON for Audio. The screen therefore edits its own copy,
     * not the array cached by the list.
     */
    public static FragmentSettingAudio newInstance(Audio audio) {
        FragmentSettingAudio fragmentSettingAudio = new FragmentSettingAudio();
        Bundle args = new Bundle();
        args.putString("data", audio.toString());
        fragmentSettingAudio.setArguments(args);
        return fragmentSettingAudio;
    }

    @Override
    public Audio getData() {
        // The argument is parsed only on first use; later calls find the field already set.
        if (data == null)
            data = AppUtils.GSON.fromJson(getArguments().getString("data"), Audio.class);
        return super.getData();
    }

    private ListView actionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_audio2, container, false);
        initData(inflater, view);

        actionView = view.findViewById(R.id.listView);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Progress.open(getActivity());
                    // If nothing closes the dialog within 10 seconds, a toast says the server
                    // cannot be reached and a list that fetches again, rather than using its
                    // cache, is shown.
                    Progress.setTimeout(new Runnable() {
                        @Override
                        public void run() {
                            Progress.close();
                            AppUtils.showToast(getActivity(), getString(R.string.can_not_connect_to_server));
                            show(FragmentListAudio.newInstance(false));
                        }
                    }, 10000);
                    // The edited list is copied into the channel's timer array only at submit
                    // time; until then the edits exist only in timers.
                    TimerAudio[] ts = new TimerAudio[timers.size()];
                    for (int i = 0; i < ts.length; i++) ts[i] = timers.get(i);
                    getData().timer = ts;
                    String json = AppUtils.GSON.toJson(new AudioPub(getData()));
                    MqttMessage message = new MqttMessage(json.getBytes(Charset.forName("UTF-8")));
                    // The message is not retained, so the broker does not replay this setting to
                    // later subscribers.
                    message.setRetained(false);
                    String pubTopic = deviceInfo.pubTopicData();
                    if (AppUtils.isDebugMode()) LogUtils.error("MQTT_TOPIC_PUB", pubTopic);
                    // No completion listener is attached. The device's answer is expected on the
                    // audio-setting topic, where handleMessage moves to a fresh list.
                    getMqttAndroidClient().publish(pubTopic, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // This uses the same 10-second limit as submit, covering both the device-info request and
        // the topic subscription.
        Progress.open(getActivity());
        Progress.setTimeout(new Runnable() {
            @Override
            public void run() {
                Progress.close();
                AppUtils.showToast(getActivity(), getString(R.string.can_not_connect_to_server));
                show(FragmentListAudio.newInstance(false));
            }
        }, 10000);
        ApiRequest.getDeviceInfo(getActivity(), deviceInfo.mac, new Callback<DeviceInfo>() {
            @Override
            public void onResponse(DeviceInfo data, String error) throws Exception {
                // The current MAC is kept on the returned record before it replaces deviceInfo and
                // is saved.
                if (data != null) {
                    data.mac = deviceInfo.mac;
                    deviceInfo = data;
                    DeviceManager.save(getActivity(), deviceInfo);
                }
                // This also runs when the request fails, in which case the previous device record
                // is used.
                load();
            }
        });
        return view;
    }

    /**
     * This is the working copy of the schedule, sorted by milestone. It is created in the
     * subscription callback, and ActionAdapter reads it, so the adapter is only set after it
     * exists.
     */
    private ArrayList<TimerAudio> timers;

    @Override
    protected void load() {
        try {
            String subAudioSetting = deviceInfo.subTopicAudioSetting();
            // The subscription uses QoS 0. Success and failure both end in the listener's own
            // load(), so the editor opens even when subscribing fails.
            getMqttAndroidClient().subscribe(subAudioSetting, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // This calls the listener's load() declared below, not the fragment's, so it
                    // does not recurse.
                    load();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    load();
                    AppUtils.showToast(getActivity(), exception == null ? "Can not subscribe with server!" : exception.toString());
                }

                void load() {
                    // If the timeout already closed the dialog and navigated away, the editor is
                    // not built.
                    if (!Progress.isShow()) return;
                    Progress.close();
                    if (getData() != null) {
                        submitButton.setVisibility(View.VISIBLE);
                        timers = new ArrayList<>();
                        // A null timer array gives an empty schedule.
                        if (getData().timer != null) timers.addAll(Arrays.asList(getData().timer));
                        // Timers are sorted ascending by milestone; Collections.sort is stable, so
                        // equal milestones keep their order.
                        Collections.sort(timers, new Comparator<TimerAudio>() {
                            @Override
                            public int compare(TimerAudio f, TimerAudio s) {
                                return f.milestone > s.milestone ? 1 : f.milestone < s.milestone ? -1 : 0;
                            }
                        });
                        // The sorted order is written back into the channel's array. The list was
                        // built from that same array, so the sizes match and every index fits.
                        for (int i = 0; i < timers.size(); i++) getData().timer[i] = timers.get(i);
                        actionView.setAdapter(new ActionAdapter());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(String topic, MqttMessage message) {
        try {
            // The topic is read before the device-info branch can replace deviceInfo.
            String subAudioSetting = deviceInfo.subTopicAudioSetting();
            // A device-info message updates the stored device. When its active state changes, it is
            // kept, a toast is shown and the method returns early.
            if (topic.equals(deviceInfo.subDeviceInfo())) {
                try {
                    DeviceHolder holder = AppUtils.GSON.fromJson(message.toString(), DeviceHolder.class);
                    if (holder != null && holder.device != null) {
                        holder.device.mac = deviceInfo.mac;
                        holder.device.checkStatus();
                        DeviceManager.save(getActivity(), holder.device);
                        if (holder.device.isActive() != deviceInfo.isActive()) {
                            deviceInfo = holder.device;
                            if (!holder.device.isActive()) {
                                AppUtils.showToast(getActivity(), getString(R.string.device_offline));
                            } else {
                                AppUtils.showToast(getActivity(), getString(R.string.device_online));
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Any message on this topic, including the device's reply to a submit, replaces the
            // editor with a list that fetches again.
            if (topic.equals(subAudioSetting)) {
                show(FragmentListAudio.newInstance(false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // This drops the audio-setting subscription taken in load(), and it runs only after
            // the base detach.
            getMqttAndroidClient().unsubscribe(deviceInfo.subTopicAudioSetting());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back returns to the list with its cached data, so nothing is fetched and unsubmitted
        // edits are lost; the cache never saw them.
        show(FragmentListAudio.newInstance(true));
        return true;
    }

    private class ActionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // There is one extra add row while fewer than 8 timers exist: 3 timers give 4 rows,
            // and 8 timers give 8 rows with no add row.
            return timers.size() + (timers.size() < 8 ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // This is valid only for timer rows; getView never passes the add row's position here.
            return timers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The add row is always last, at index timers.size(), and only while the limit of 8 is
            // not reached.
            boolean isAddition = timers.size() < 8 && position == timers.size();
            // A new view is inflated on every call, and convertView is not reused.
            View view = inflater.inflate(isAddition ? R.layout.cell_addition : R.layout.cell_timer_3, null);
            if (isAddition) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adding needs at least one song on the device; the dialog gets the
                        // device's music list and no existing timer.
                        if (deviceInfo.music.length > 0) {
                            TimerInputDialog2.init(getActivity(), deviceInfo.music, null).callback(new SimpleCallback<TimerAudio>() {
                                @Override
                                public void onResponse(TimerAudio data) {
                                    if (data != null) {
                                        // The new timer is appended and the list re-sorted, so
                                        // rows stay in milestone order.
                                        timers.add(data);
                                        Collections.sort(timers, new Comparator<TimerAudio>() {
                                            @Override
                                            public int compare(TimerAudio f, TimerAudio s) {
                                                return f.milestone > s.milestone ? 1 : f.milestone < s.milestone ? -1 : 0;
                                            }
                                        });
                                    }
                                    // This also runs when the dialog returns null, which only
                                    // redraws.
                                    notifyDataSetChanged();
                                }
                            }).show();
                        } else {
                            AppUtils.showToast(getActivity(), getString(R.string.list_musics_is_empty));
                        }
                    }
                });

            } else {
                // The row shows the time, the song only when action is 1 (a fixed label
                // otherwise), and a volume of 0 when action is not 1.
                final TimerAudio timerAudio = (TimerAudio) getItem(position);
                ((TextView) view.findViewById(R.id.time)).setText(FormatUtils.stringToTime(timerAudio.milestone));
                ((TextView) view.findViewById(R.id.title)).setText(timerAudio.action == 1 ? timerAudio.song : "Im lặng");
                ((Switch) view.findViewById(R.id.action)).setChecked(timerAudio.action == 1);
                ((ProgressBar) view.findViewById(R.id.volume2)).setProgress(timerAudio.action == 1 ? timerAudio.volume : 0);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The edit dialog starts from this row's timer and the device's music
                        // list.
                        TimerInputDialog2.init(getActivity(), deviceInfo.music, timerAudio).callback(new SimpleCallback<TimerAudio>() {
                            @Override
                            public void onResponse(TimerAudio data) {
                                if (data != null) {
                                    // The entry at the row's captured position is replaced, then
                                    // the list is re-sorted because a changed milestone can move
                                    // it.
                                    timers.set(position, data);
                                    Collections.sort(timers, new Comparator<TimerAudio>() {
                                        @Override
                                        public int compare(TimerAudio f, TimerAudio s) {
                                            return f.milestone > s.milestone ? 1 : f.milestone < s.milestone ? -1 : 0;
                                        }
                                    });
                                }
                                notifyDataSetChanged();
                            }
                        }).show();
                    }
                });

                view.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirm text is on the negative button, so onNegative performs the
                        // removal; the positive button has no callback.
                        new MaterialDialog.Builder(getActivity())
                                .theme(Theme.DARK)
                                .backgroundColorRes(R.color.app_background)
                                .content(R.string.are_u_sure_want_to_remove_this)
                                .negativeText(R.string.sure)
                                .positiveText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // This removes the first element equal to timerAudio, using
                                // List.remove(Object).
                                timers.remove(timerAudio);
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
