/*
 * Builds the "Audio" card: a fixed header and a container that load fills with one row per audio
 * channel, followed by a closing settings row. load takes an AudioSensor snapshot and labels each
 * row from the names stored for the current device. Each side's status shows either as a pulsing
 * green background or as a disabled drawable. The settings row opens a naming dialog and sends the
 * edited names to the server. On success it saves them locally and calls load again with the same
 * snapshot, so the pulse animators kept in a shared list must be cancelled before rows are
 * rebuilt.
 */
package com.tormeto.mct.view;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.tormeto.mct.R;
import com.tormeto.mct.api.ApiRequest;
import com.tormeto.mct.auth.DeviceManager;
import com.tormeto.mct.auth.model.DeviceInfo;
import com.tormeto.mct.auth.model.UserDevices;
import com.tormeto.mct.dialog.AudioNameDialog;
import com.tormeto.mct.dialog.InfoDialog;
import com.tormeto.mct.model.AudioSensor;
import com.tormeto.mct.model.Sensor;
import com.tormeto.mct.task.Callback;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.DeviceNameUtils;

import dev.as.core.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioView extends LinearLayout {
    private LayoutInflater inflater;
    private LinearLayout container;
    /**
     * Pulse animators for the rows currently shown. load fills this list and cancels every entry
     * at the start of the next load, so each infinite pulse is stopped explicitly when its row is
     * discarded.
     */
    private final List<ObjectAnimator> animators = new ArrayList<>();

    public AudioView(@NonNull Context context) {
        super(context);
        initialize(context);
    }

    public AudioView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AudioView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * All three constructors share this setup. It adds the header first and the container after
     * it, so rows added by load always sit below the header. load only ever clears the container,
     * never the header.
     */
    private void initialize(Context context) {
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.bg_item_home);
        setPadding(0, 0, 0, AppUtils.dp2px(12));
        inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.cell_header, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView header = view.findViewById(R.id.header);
        header.setText("Audio");

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rebuilds every row from audioSensor and can be called repeatedly. A null sensor or a null
     * audio list leaves the card with the header only and no settings row. Any exception is
     * printed, and the rows built before it stay on screen.
     */
    @SuppressLint("WrongConstant")
    public void load(final AudioSensor audioSensor) {
        try {
            final DeviceInfo deviceInfo = DeviceManager.getCurrentDevice(getContext());
            // Names are looked up by the current device's MAC. With no current device both values
            // stay null, and every row keeps the labels from the cell_audio_home layout.
            final UserDevices userDevices = deviceInfo != null ? DeviceNameUtils.getDeviceNames(getContext(), deviceInfo.mac) : null;

            // Clears old rows first so that repeated loads, including the reload after a rename,
            // never stack duplicate rows. Their pulsing animators stop with them.
            for (ObjectAnimator anim : animators) anim.cancel();
            animators.clear();
            container.removeAllViews();
            if (audioSensor != null && audioSensor.audio != null) {
                // 1-based row position that picks the name set. Positions 1, 2 and 3 use their own
                // fields; every later position, including the fifth or beyond, reuses the channel
                // 4 names.
                int channel = 0;
                for (Sensor audio : audioSensor.audio) {
                    channel++;

                    View view = inflater.inflate(R.layout.cell_audio_home, null);
                    if (deviceInfo != null && userDevices != null) {
                        // Each name has a fallback when null. The side titles take fixed default
                        // labels, and the channel label is the channel string plus the number. For
                        // example, row 2 with no stored name reads "<channel> 2:", while a stored
                        // name "Pump" reads "Pump:".
                        if (channel == 1) {
                            TextView titleLeft = view.findViewById(R.id.titleLeft);
                            titleLeft.setText(userDevices.channel1LeftName == null ? "Trái" : userDevices.channel1LeftName);

                            TextView titleRight = view.findViewById(R.id.titleRight);
                            titleRight.setText(userDevices.channel1RightName == null ? "Phải" : userDevices.channel1RightName);

                            TextView channelText = view.findViewById(R.id.channel);
                            channelText.setText(userDevices.channel1Name == null ? getContext().getString(R.string.channel) + " " + 1 + ":" : userDevices.channel1Name + ":");
                        } else if (channel == 2) {
                            TextView titleLeft = view.findViewById(R.id.titleLeft);
                            titleLeft.setText(userDevices.channel2LeftName == null ? "Trái" : userDevices.channel2LeftName);

                            TextView titleRight = view.findViewById(R.id.titleRight);
                            titleRight.setText(userDevices.channel2RightName == null ? "Phải" : userDevices.channel2RightName);

                            TextView channelText = view.findViewById(R.id.channel);
                            channelText.setText(userDevices.channel2Name == null ? getContext().getString(R.string.channel) + " " + 2 + ":" : userDevices.channel2Name + ":");
                        } else if (channel == 3) {
                            TextView titleLeft = view.findViewById(R.id.titleLeft);
                            titleLeft.setText(userDevices.channel3LeftName == null ? "Trái" : userDevices.channel3LeftName);

                            TextView titleRight = view.findViewById(R.id.titleRight);
                            titleRight.setText(userDevices.channel3RightName == null ? "Phải" : userDevices.channel3RightName);

                            TextView channelText = view.findViewById(R.id.channel);
                            channelText.setText(userDevices.channel3Name == null ? getContext().getString(R.string.channel) + " " + 3 + ":" : userDevices.channel3Name + ":");
                        } else {
                            TextView titleLeft = view.findViewById(R.id.titleLeft);
                            titleLeft.setText(userDevices.channel4LeftName == null ? "Trái" : userDevices.channel4LeftName);

                            TextView titleRight = view.findViewById(R.id.titleRight);
                            titleRight.setText(userDevices.channel4RightName == null ? "Phải" : userDevices.channel4RightName);

                            TextView channelText = view.findViewById(R.id.channel);
                            channelText.setText(userDevices.channel4Name == null ? getContext().getString(R.string.channel) + " " + 4 + ":" : userDevices.channel4Name + ":");
                        }
                    }

                    // Only a value of exactly 1 counts as active; any other value gets the
                    // disabled drawable.
                    if (audio.left == 1) {
                        // Animates the backgroundColor property toward green. ArgbEvaluator blends
                        // the alpha, red, green and blue channels separately instead of
                        // interpolating the packed int. With REVERSE and INFINITE the colour
                        // swings back and forth every 1000 ms until cancelled.
                        ObjectAnimator anim = ObjectAnimator.ofInt(view.findViewById(R.id.statusLeft), "backgroundColor", new int[]{Color.parseColor("#2EA361")});
                        anim.setDuration(1000);
                        anim.setEvaluator(new ArgbEvaluator());
                        anim.setRepeatMode(ValueAnimator.REVERSE);
                        anim.setRepeatCount(ValueAnimator.INFINITE);
                        anim.start();
                        animators.add(anim);
                    } else {
                        view.findViewById(R.id.statusLeft).setBackgroundResource(R.drawable.bg_status_disable);
                    }

                    // The right side follows the same rule and pulse as the left.
                    if (audio.right == 1) {
                        ObjectAnimator anim = ObjectAnimator.ofInt(view.findViewById(R.id.statusRight), "backgroundColor", new int[]{Color.parseColor("#2EA361")});
                        anim.setDuration(1000);
                        anim.setEvaluator(new ArgbEvaluator());
                        anim.setRepeatMode(ValueAnimator.REVERSE);
                        anim.setRepeatCount(ValueAnimator.INFINITE);
                        anim.start();
                        animators.add(anim);
                    } else {
                        view.findViewById(R.id.statusRight).setBackgroundResource(R.drawable.bg_status_disable);
                    }

                    container.addView(view);
                }

                // Added once, after all channel rows, and only when an audio list exists.
                View view = inflater.inflate(R.layout.cell_audio_home_setting, null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog starts from the names loaded above, which are null when none
                        // were found.
                        AudioNameDialog.init(getContext(), userDevices).callback(new SimpleCallback<UserDevices>() {
                            @Override
                            public void onResponse(UserDevices data) {
                                // A null result from the dialog, or no current device, sends
                                // nothing and leaves the rows unchanged.
                                if (data != null && deviceInfo != null) {
                                    // Progress.open shows nothing when the network is unavailable,
                                    // but the request below is still sent.
                                    Progress.open(getContext());
                                    String username = AWSMobileClient.getInstance().getUsername();
                                    // Sends all twelve names (a channel, left and right name for
                                    // each of four channels), together with the signed-in user and
                                    // the device MAC.
                                    ApiRequest.updateNameChannel(getContext(), username, deviceInfo.mac,
                                            data.channel1Name, data.channel1LeftName, data.channel1RightName,
                                            data.channel2Name, data.channel2LeftName, data.channel2RightName,
                                            data.channel3Name, data.channel3LeftName, data.channel3RightName,
                                            data.channel4Name, data.channel4LeftName, data.channel4RightName,
                                            new Callback<String>() {
                                                @Override
                                                public void onResponse(String macAddress, String error) throws Exception {
                                                    // Closed before either branch, so the overlay goes
                                                    // away on success and failure alike.
                                                    Progress.close();
                                                    // A non-null MAC means the update went through. The
                                                    // names are stored under the device MAC and load
                                                    // reruns with the same sensor snapshot. That rerun
                                                    // reads the names back through getDeviceNames, so
                                                    // the new labels appear.
                                                    if (macAddress != null) {
                                                        DeviceNameUtils.setDeviceNames(getContext(), deviceInfo.mac, data);
                                                        load(audioSensor);
                                                    } else {
                                                        // A null MAC shows an information dialog; the stored
                                                        // names and the rows stay as they were.
                                                        InfoDialog.showDialog(getContext(), getContext().getString(R.string.can_not_find_any_info_of_this_device));
                                                    }
                                                }
                                            });
                                }
                            }
                        }).show();
                    }
                });

                container.addView(view);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
