package com.tormeto.mct.page;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.tormeto.mct.ExtraCode;
import com.tormeto.mct.PermissionCode;
import com.tormeto.mct.R;
import com.tormeto.mct.RequestCode;
import com.tormeto.mct.api.ApiRequest;
import com.tormeto.mct.auth.DeviceManager;
import com.tormeto.mct.auth.model.DeviceInfo;
import com.tormeto.mct.auth.model.Topics;
import com.tormeto.mct.auth.model.UserDevices;
import com.tormeto.mct.base.NestActivity;
import com.tormeto.mct.dialog.AddDeviceDialog;
import com.tormeto.mct.dialog.InfoDialog;
import com.tormeto.mct.model.AddMusic;
import com.tormeto.mct.model.DelMusic;
import com.tormeto.mct.model.Firmware;
import com.tormeto.mct.model.FirmwareTable;
import com.tormeto.mct.model.FirmwareUpdate;
import com.tormeto.mct.model.MusicAdd;
import com.tormeto.mct.model.USB;
import com.tormeto.mct.model.pub.AddMusicPub;
import com.tormeto.mct.model.pub.DelMusicPub;
import com.tormeto.mct.model.pub.USBPub;
import com.tormeto.mct.model.pub.UpdateFirmwarePub;
import com.tormeto.mct.task.Callback;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.AnimationUtils;
import com.tormeto.mct.util.DeviceNameUtils;
import com.tormeto.mct.util.FileUtils;
import com.tormeto.mct.util.FormatUtils;
import com.tormeto.mct.view.HorizontalProgress;
import com.tormeto.mct.view.Progress;

import dev.as.core.AppUtils;
import dev.as.core.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ActivityInformation extends NestActivity {
    private static final String TAG = "ActivityInformation";
    private LayoutInflater inflater;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    private TextView placeHolderView;
    /**
     * Devices from the last refreshData response, inactive ones first; null until the first
     * response arrives. The adapter, the settings jobs and the upload filter all read this array,
     * and each refresh replaces it with a new one.
     */
    private UserDevices[] userDevices;
    /**
     * Stored current device, read once in onCreate. Rows tick the device whose id equals its mac,
     * and onBindViewHolder may fill in a missing mac and save it.
     */
    private DeviceInfo deviceInfo;
    /**
     * Built in onCreate on top of amazonS3Client; uploadFile starts one transfer per file with it,
     * and its failure paths cancel every pending upload through it.
     */
    private TransferUtility transferUtility;
    /**
     * Shared by the transfer utility and by deleteUploadFiles, so uploads and deletes use the same
     * credentials from AWSMobileClient.
     */
    private AmazonS3Client amazonS3Client;
    /**
     * Replaced by each connect call. The MQTT callbacks in this class subscribe, publish,
     * unsubscribe and disconnect through this field, so they act on whichever client was created
     * last.
     */
    private MqttAndroidClient mqttAndroidClient;
    /**
     * Latest table from ApiRequest.getFirmwareTable. It is written even when the response arrives
     * after its progress timeout, and the firmware update runnable reads it to pick target
     * versions.
     */
    FirmwareTable[] firmwareTables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected through android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        inflater = LayoutInflater.from(this);
        refreshLayout = findViewById(R.id.refreshLayout);
        listView = findViewById(R.id.listView);
        placeHolderView = findViewById(R.id.placeHolder);
        // Read before any row is bound, since each row compares its device id against this
        // record's mac.
        deviceInfo = DeviceManager.getCurrentDevice(get());

        refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.accent));
        // A pull reloads the devices and then rebuilds the list; updateUi is also what stops the
        // spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData(new Runnable() {
                    @Override
                    public void run() {
                        updateUi();
                    }
                });
            }
        });
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // AWSMobileClient supplies the credentials for every S3 call made through this client,
        // both uploads and batch deletes.
        amazonS3Client = new AmazonS3Client(AWSMobileClient.getInstance());
        // Uploads run through this utility with the shared S3 client and the configuration from
        // AWSMobileClient; uploadFile attaches a listener to each transfer it starts.
        transferUtility = TransferUtility.builder().context(getApplicationContext()).awsConfiguration(AWSMobileClient.getInstance().getConfiguration()).s3Client(amazonS3Client).build();

        findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            // Firmware job, run by refreshData after a non-empty firmware table has arrived, so
            // userDevices and firmwareTables are both current. It picks active devices that have a
            // newer firmware for their hardware, sends each an update command over MQTT and ends
            // when every picked device has finished or dropped out, or when the timeout fires.
            private Runnable updateFirmware = new Runnable() {
                @Override
                public void run() {
                    // A missing or empty device list ends the job here and rebuilds the list so
                    // the placeholder shows.
                    if (userDevices == null || userDevices.length == 0) {
                        InfoDialog.showDialog(get(), getString(R.string.no_devices_found));
                        updateUi();
                        return;
                    }

                    // deviceList holds copies whose firmware field is the target version, not the
                    // installed one; the publish below reads device.firmware to build the download
                    // path.
                    final ArrayList<UserDevices> deviceList = new ArrayList<>();
                    for (UserDevices eachDevice : userDevices) {
                        if (eachDevice.isActive()) {
                            // Inactive devices are skipped before any firmware comparison.
                            UserDevices newObj = findUpdatableDevice(eachDevice, firmwareTables);
                            if (newObj != null) {
                                deviceList.add(newObj);
                            }
                        }
                    }

                    if (deviceList.size() > 0) {
                        // The bar counts finished devices out of deviceList.size(); the reply
                        // handler lowers the maximum whenever a device drops out.
                        HorizontalProgress.open(get(), getString(R.string.starting), 0, deviceList.size());
                        // The timeout grows with the device count, one minute each: 4 devices give
                        // 4 * 60 * 1000 = 240000 ms. Clearing the callback before disconnecting
                        // keeps late replies away from the closed progress.
                        HorizontalProgress.setTimeout(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mqttAndroidClient.setCallback(null);
                                    mqttAndroidClient.disconnect();
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                }
                                HorizontalProgress.close();
                                InfoDialog.showDialog(get(), getString(R.string.update_fail));
                            }
                        }, deviceList.size() * (60 * 1000));
                        // Completion is null, so the work starts from connectComplete once the
                        // client is connected.
                        connect(new MqttCallbackExtended() {
                                    @Override
                                    public void connectComplete(boolean reconnect, String serverURI) {
                                        // Only the first connect subscribes and publishes; without
                                        // this check a reconnect would send the update command to
                                        // every device again.
                                        if (!reconnect) {
                                            for (final UserDevices device : deviceList) {
                                                try {
                                                    // Each device gets its own reply topic at QoS 0, and
                                                    // the command is published only after that
                                                    // subscription succeeds, so the subscription is in
                                                    // place before the command goes out.
                                                    mqttAndroidClient.subscribe(Topics.subTopicUpdate(device.device), 0, null, new IMqttActionListener() {
                                                        @Override
                                                        public void onSuccess(IMqttToken asyncActionToken) {
                                                            HorizontalProgress.setMsgProgress("Subscribed " + device.device);
                                                            try {
                                                                String json = AppUtils.GSON.toJson(new UpdateFirmwarePub(new Firmware("https://s3.amazonaws.com/" + getString(R.string.s3_bucket_firmware) + "/" + device.firmware + "/nesthouse.tar", device.firmware)));
                                                                MqttMessage message = new MqttMessage(json.getBytes(Charset.forName("UTF-8")));
                                                                // Not retained, so the broker does not replay the
                                                                // command to later subscribers of the device topic.
                                                                message.setRetained(false);

                                                                // Commands go out on the device's data topic, while
                                                                // replies come back on the update topic subscribed
                                                                // above.
                                                                mqttAndroidClient.publish(Topics.pubTopicData(device.device), message, null, new IMqttActionListener() {
                                                                    @Override
                                                                    public void onSuccess(IMqttToken asyncActionToken) {
                                                                        HorizontalProgress.setMsgProgress("Published " + device.device);
                                                                    }

                                                                    @Override
                                                                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                                                        // With more than one device in the total, a failed
                                                                        // publish only drops this device: it stops following
                                                                        // its replies and lowers the total so the finish
                                                                        // count still lines up. When it is the last one, the
                                                                        // whole run ends with a failure dialog.
                                                                        if (HorizontalProgress.getMaxProgress() > 1) {
                                                                            try {
                                                                                mqttAndroidClient.unsubscribe(Topics.subTopicUpdate(device.device));
                                                                                HorizontalProgress.setMaxProgress(HorizontalProgress.getMaxProgress() - 1);
                                                                                HorizontalProgress.setMsgProgress("Ignoring " + device.device);
                                                                            } catch (MqttException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        } else {
                                                                            try {
                                                                                mqttAndroidClient.setCallback(null);
                                                                                mqttAndroidClient.disconnect();
                                                                            } catch (MqttException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                            HorizontalProgress.close();
                                                                            InfoDialog.showDialog(get(), getString(R.string.can_not_publish));
                                                                        }
                                                                    }
                                                                });
                                                            } catch (MqttException e) {
                                                                e.printStackTrace();

                                                                // A publish call that throws at once ends the whole
                                                                // run, even with other devices pending, unlike the
                                                                // asynchronous failure above, which only drops this
                                                                // device.
                                                                mqttAndroidClient.setCallback(null);
                                                                HorizontalProgress.close();
                                                                InfoDialog.showDialog(get(), e.getMessage());
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                                            if (AppUtils.isDebugMode()) {
                                                                LogUtils.error(TAG, "connectComplete/subscribe/onFailure=" + (exception == null ? "Can not subscribe" : exception.getMessage()));
                                                            }
                                                            // A failed subscription follows the same drop-or-end
                                                            // rule as a failed publish; no command was sent to
                                                            // this device, so there is nothing to unsubscribe.
                                                            if (HorizontalProgress.getMaxProgress() > 1) {
                                                                HorizontalProgress.setMaxProgress(HorizontalProgress.getMaxProgress() - 1);
                                                                HorizontalProgress.setMsgProgress("Ignoring " + device.device);
                                                            } else {
                                                                try {
                                                                    mqttAndroidClient.setCallback(null);
                                                                    mqttAndroidClient.disconnect();
                                                                } catch (MqttException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                HorizontalProgress.close();
                                                                InfoDialog.showDialog(get(), getString(R.string.can_not_subscribe));
                                                            }
                                                        }
                                                    });
                                                } catch (MqttException e) {
                                                    LogUtils.error(TAG, "Exception whilst subscribing");
                                                    e.printStackTrace();

                                                    // A subscribe call that throws closes the progress
                                                    // and shows the exception text.
                                                    mqttAndroidClient.setCallback(null);
                                                    HorizontalProgress.close();
                                                    InfoDialog.showDialog(get(), e.getMessage());
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void connectionLost(Throwable cause) {
                                        if (AppUtils.isDebugMode()) {
                                        LogUtils.error(TAG, "connectionLost=" + cause.getMessage());
                                        }

                                        // A dropped connection closes the progress and reports a
                                        // server error, whatever stage the run had reached.
                                        HorizontalProgress.close();
                                        InfoDialog.showDialog(get(), getString(R.string.can_not_connect_to_server));
                                    }

                                    @Override
                                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                                        try {
                                        // The device id is the third segment of the reply topic,
                                        // so a topic like a/b/<id>/x gives <id>. A topic with
                                        // fewer segments throws, and the catch at the end drops
                                        // that message.
                                        String mac = topic.split("/")[2];
                                            // Only replies on the firmware extents topic are
                                            // parsed; action codes 1 to 4 are handled and any
                                            // other code is ignored.
                                            if (topic.contains(Topics.firmwareExtentsTopic)) {
                                                FirmwareUpdate firmwareUpdate = AppUtils.GSON.fromJson(message.toString(), FirmwareUpdate.class);
                                                switch (firmwareUpdate.firmware.action) {
                                                    // Actions 1 and 3 only change the message line; they
                                                    // never move the count.
                                                    case 1:
                                                        HorizontalProgress.setMsgProgress("Accepted " + mac);
                                                        break;

                                                    case 2:
                                                        mqttAndroidClient.unsubscribe(Topics.subTopicUpdate(mac));
                                                        // A rejection lowers the total rather than counting
                                                        // as done, so the finish check for action 4 still
                                                        // compares against the devices that remain. With 3
                                                        // devices and one rejection, max drops to 2 and the
                                                        // second finish ends the run. If the rejecting
                                                        // device is the last one pending, the run ends: as a
                                                        // success when another device has finished, else
                                                        // as a failure.
                                                        if (HorizontalProgress.getCurrentProgress() < HorizontalProgress.getMaxProgress() - 1) {
                                                            HorizontalProgress.setMaxProgress(HorizontalProgress.getMaxProgress() - 1);
                                                            HorizontalProgress.setMsgProgress("Ignored " + mac);
                                                        } else {
                                                            int finished = HorizontalProgress.getCurrentProgress();
                                                            try {
                                                                mqttAndroidClient.setCallback(null);
                                                                mqttAndroidClient.disconnect();
                                                            } catch (MqttException e) {
                                                                e.printStackTrace();
                                                            }
                                                            HorizontalProgress.close();
                                                            InfoDialog.showDialog(get(), getString(finished > 0 ? R.string.update_successful : R.string.can_not_update));
                                                        }
                                                        break;

                                                    case 3:
                                                        HorizontalProgress.setMsgProgress("Updated " + mac);
                                                        break;

                                                    case 4:
                                                        // A finished device stops being followed. The last
                                                        // finish closes the run instead of incrementing:
                                                        // with 3 devices the first two finishes raise the
                                                        // count from 0 to 1 to 2, and the third sees 2 < 2
                                                        // fail and ends the run as a success.
                                                        mqttAndroidClient.unsubscribe(Topics.subTopicUpdate(mac));
                                                        if (HorizontalProgress.getCurrentProgress() < HorizontalProgress.getMaxProgress() - 1) {
                                                            HorizontalProgress.incrementProgress(1);
                                                            HorizontalProgress.setMsgProgress("Finished " + mac);
                                                        } else {
                                                            try {
                                                                mqttAndroidClient.setCallback(null);
                                                                mqttAndroidClient.disconnect();
                                                            } catch (MqttException e) {
                                                                e.printStackTrace();
                                                            }
                                                            HorizontalProgress.close();
                                                            InfoDialog.showDialog(get(), getString(R.string.update_successful));
                                                        }
                                                        break;
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Bad JSON, a short topic or an unsubscribe error is
                                            // logged here, so a bad reply does not propagate to
                                            // the client.
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void deliveryComplete(IMqttDeliveryToken token) {
                                    }
                                }
                                , null);
                    } else {
                        // Either no device is active or none has a newer firmware for its
                        // hardware.
                        InfoDialog.showDialog(get(), getString(R.string.can_not_find_updatable_devices));
                    }
                }
            };

            @Override
            public void onClick(View v) {
                // Menu items are handled by index: 0 picks audio files to upload for all devices,
                // 1 opens the scanner to add a device, 2 starts the firmware update.
                AnimationUtils.startBounceAnimation(v);
                AlertDialog.Builder builder = new AlertDialog.Builder(get(), R.style.AlertDialog);
                builder.setTitle("Thiết bị".toUpperCase()).setItems(new String[]{"Thêm bài mới cho toàn bộ thiết bị", "Thêm thiết bị mới", "Cập nhật phần mềm"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                //Permissions
                                if (!checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PermissionCode.READ_EXTERNAL_STORAGE)) {
                                    return;
                                }

                                boolean can_update = false;
                                // The picker opens only when at least one device is online; after
                                // the upload each device is checked again for activity and free
                                // space.
                                for (UserDevices uD : userDevices) {
                                    if (uD.isActive()) {
                                        can_update = true;
                                        break;
                                    }
                                }

                                if (can_update) {
                                    Intent chooseFile;
                                    // Multiple selection is allowed. Several picks come back in
                                    // ClipData and a single pick in getData, and onActivityResult
                                    // handles both under RequestCode.UPLOAD.
                                    chooseFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                    chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                    chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                                    chooseFile.setType("audio/*");
                                    startActivityForResult(Intent.createChooser(chooseFile, "Choose file(s)"), RequestCode.UPLOAD);
                                } else {
                                    InfoDialog.showDialog(get(), getString(R.string.device_offline));
                                }
                                break;

                            case 1:
                                AnimationUtils.startBounceAnimation(v);
                                // The scanner result comes back under RequestCode.SCANNER, with the
                                // scanned id in the ExtraCode.DATA extra.
                                startActivityForResult(new Intent(get(), ActivityCodeScanner.class), RequestCode.SCANNER);
                                break;

                            case 2:
                                // The spinner gets a 10 second guard. If the table has not arrived
                                // by then, the spinner closes, and the late response is stored but
                                // goes no further.
                                Progress.open(get());
                                Progress.setTimeout(new Runnable() {
                                    @Override
                                    public void run() {
                                        Progress.close();
                                    }
                                }, 10 * 1000);

                                ApiRequest.getFirmwareTable(get(), new Callback<FirmwareTable[]>() {
                                    @Override
                                    public void onResponse(FirmwareTable[] firmwares, String message) throws Exception {
                                        firmwareTables = firmwares;
                                        // A spinner that is no longer showing means the timeout
                                        // has already fired, so the job is abandoned, although
                                        // firmwareTables was updated above.
                                        if (!Progress.isShow()) {
                                            return;
                                        }
                                        Progress.close();

                                        if (firmwareTables == null || firmwareTables.length == 0) {
                                            InfoDialog.showDialog(get(), getString(R.string.no_firmware_found));
                                            updateUi();
                                            return;
                                        }

                                        // The devices are reloaded first so the update targets
                                        // current online states and installed versions.
                                        refreshData(updateFirmware);
                                    }
                                });
                                break;
                        }
                    }
                });
                builder.show();
            }
        });
        // First load of the device list when the screen opens.
        refreshData(new Runnable() {
            @Override
            public void run() {
                updateUi();
            }
        });
    }

    /**
     * Returns true when the permission is already held or the platform is below Android 6.0, where
     * permissions are granted at install. Otherwise it returns false and asks for the permission
     * only when no rationale is due; when a rationale is due it asks nothing and the caller just
     * stops. Answers arrive in onRequestPermissionsResult under permissionCode.
     */
    private boolean checkPermission(String permission, final int permissionCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(permission)) {
                    requestPermissions(new String[]{permission}, permissionCode);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Loads devices through ApiRequest.getDevices2, replaces userDevices and then runs complete,
     * which may be null. The spinner opened here closes as soon as a response arrives and before
     * the follow-up runs, so a follow-up can open its own progress.
     */
    private void refreshData(final Runnable complete) {
        Progress.open(get());
        ApiRequest.getDevices2(get(), new Callback<UserDevices[]>() {
            @Override
            public void onResponse(final UserDevices[] data, String message) throws Exception {
                Progress.close();
                // No answer (offline with nothing saved, or a failed request) gives an empty list.
                ArrayList<UserDevices> uD = new ArrayList<>();
                if (data != null) uD.addAll(Arrays.asList(data));
                // Boolean.compare puts false before true, so inactive devices come first and
                // active ones last. Collections.sort is stable, so each group keeps the server
                // order: [A on, B off, C on] becomes [B, A, C].
                Collections.sort(uD, new Comparator<UserDevices>() {
                    @Override
                    public int compare(UserDevices uD1, UserDevices uD2) {
                        return Boolean.compare(uD1.isActive(), uD2.isActive());
                    }
                });
                userDevices = uD.toArray(new UserDevices[0]);
                if (complete != null) {
                    complete.run();
                }
            }
        });
    }

    /**
     * Stops the pull spinner, shows the placeholder when userDevices is empty and binds a new
     * adapter. It reads userDevices.length without a null check, so callers run it only after
     * refreshData has set the array.
     */
    private void updateUi() {
        refreshLayout.setRefreshing(false);
        if (userDevices.length == 0) {
            // The placeholder text tells a phone without a network apart from an account with no
            // devices.
            if (AppUtils.isNetworkAvailable(get())) {
                placeHolderView.setText(R.string.no_devices_found);
            } else {
                placeHolderView.setText(R.string.no_network_connection);
            }
            placeHolderView.setVisibility(View.VISIBLE);
        } else {
            placeHolderView.setVisibility(View.GONE);
        }
        // A fresh adapter rebinds every row, which also reruns the tick and stored-mac logic in
        // onBindViewHolder.
        listView.setAdapter(new Adapter());
    }

    /**
     * Holds a row's views, looked up once when the row is created: name, device id, status dot,
     * edit button and tick.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView, macView;
        private View statusView, editView, tickView;

        DeviceViewHolder(final View itemView) {
            super(itemView);
            // Rows are inflated without a parent, so their XML layout params are dropped; the
            // minimum width set here keeps each row at least as wide as the screen.
            itemView.setMinimumWidth((int) AppUtils.getScreenWidth());
            this.nameView = itemView.findViewById(R.id.name);
            this.macView = itemView.findViewById(R.id.mac);
            this.statusView = itemView.findViewById(R.id.status);
            this.editView = itemView.findViewById(R.id.edit);
            this.tickView = itemView.findViewById(R.id.tick);
        }
    }

    /**
     * Returns a copy of userDevice aimed at the first table entry with the same hardware and a
     * firmware string that sorts higher when case is ignored, or null if no entry qualifies. The
     * comparison is by string order, so with 2.0 installed an entry of 2.1 qualifies and 1.9 does
     * not. The first match wins, not the highest, so table order decides the target. The copy
     * keeps the device id and active flag. firmwareTables must be non-null; the only caller runs
     * after a non-empty check.
     */
    private static UserDevices findUpdatableDevice(UserDevices userDevice, FirmwareTable[] firmwareTables) {
        for (FirmwareTable eachFirmware : firmwareTables) {
            if (eachFirmware.hardware.equals(userDevice.hardware) && eachFirmware.firmware.compareToIgnoreCase(userDevice.firmware) > 0) {
                UserDevices newObj = new UserDevices();
                newObj.device = userDevice.device;
                newObj.active = userDevice.active;
                newObj.firmware = eachFirmware.firmware;
                newObj.hardware = eachFirmware.hardware;
                return newObj;
            }
        }
        return null;
    }

    private void uploadFile(final ArrayList<File> fileArrayList, final long totalSpaceNeed) {
        String userName = AWSMobileClient.getInstance().getUsername();
        if (userName == null) {
            InfoDialog.showDialog(get(), getString(R.string.user_not_found));
            return;
        }

        // A single file shows byte percent on a 0 to 100 scale, and several files count finished
        // files, so 3 files give a maximum of 3. The cap of 10 files in onActivityResult keeps a
        // file count from ever equalling 100, which the code below uses to tell the two modes
        // apart.
        HorizontalProgress.open(get(), getString(R.string.uploading), 0, fileArrayList.size() == 1 ? 100 : fileArrayList.size());

        for (final File fromFile : fileArrayList) {
            try {
                // The user name becomes a folder name with @ and dots spelled out: a.b@c turns
                // into a-dot-b-at-c. deleteUploadFiles builds the same folder, so the two must
                // stay in step.
                final String folder = userName.replace("@", "-at-").replace(".", "-dot-");

                // Keys use the encoded file name; the names later sent to devices and to
                // deleteUploadFiles are encoded the same way, so all three match.
                final String toKey = folder + "/" + FormatUtils.encodeName(fromFile.getName());

                final TransferObserver transferObserver = transferUtility.upload(getString(R.string.s3_bucket_music), toKey, fromFile);

                transferObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // Each completed transfer moves the count, to 100 in single-file mode or
                        // up by one otherwise.
                        if (TransferState.COMPLETED == state) {
                            HorizontalProgress.setMsgProgress("Finished " + new File(transferObserver.getAbsoluteFilePath()).getName());
                            if (HorizontalProgress.getMaxProgress() == 100) {
                                HorizontalProgress.setCurrentProgress(100);
                            } else {
                                HorizontalProgress.incrementProgress(1);
                            }

                            // Only the last completion passes this test and starts the device
                            // step: with 3 files, the third completion raises the count to 3,
                            // which equals the maximum.
                            if (HorizontalProgress.getCurrentProgress() == HorizontalProgress.getMaxProgress()) {
                                HorizontalProgress.close();

                                // Devices are reloaded after the upload so online state and free
                                // space are current when targets are chosen.
                                refreshData(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Names are rebuilt from the original file list with the
                                        // same encoding used for the keys.
                                        ArrayList<String> tmp = new ArrayList<>();
                                        for (File file : fileArrayList) {
                                            tmp.add(FormatUtils.encodeName(file.getName()));
                                        }
                                        final String[] musics = tmp.toArray(new String[0]);

                                        ArrayList<UserDevices> userDevicesArrayList = new ArrayList<>();
                                        for (UserDevices each : userDevices) {
                                            // A device qualifies when it is active and reports a
                                            // free-space value that, parsed as a long, is at least
                                            // the combined byte size of all files; files of
                                            // 4,000,000 and 6,000,000 bytes need 10,000,000.
                                            if (each.isActive() && each.available != null && Long.parseLong(each.available) >= totalSpaceNeed) {
                                                userDevicesArrayList.add(each);
                                            }
                                        }

                                        if (userDevicesArrayList.isEmpty()) {
                                            // With no device able to take them, the files just
                                            // uploaded are removed from the bucket again.
                                            deleteUploadFiles(musics);
                                            InfoDialog.showDialog(get(), getString(R.string.can_not_sync) + " Chắc chắn rằng thiết bị đã được kết nối Internet và đủ dung lượng bộ nhớ cần thiết.");
                                            return;
                                        }

                                        syncWithDevices(folder, musics, userDevicesArrayList);
                                    }
                                });
                            }
                        } else if (TransferState.FAILED == state) {
                            // One failed file stops the job, and every queued upload is cancelled,
                            // not just this one.
                            transferUtility.cancelAllWithType(TransferType.UPLOAD);
                            HorizontalProgress.close();
                            InfoDialog.showDialog(get(), getString(R.string.can_not_sync));
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        // Byte progress shows only in single-file mode: 5,000,000 of 20,000,000
                        // bytes gives 5,000,000 * 100 / 20,000,000 = 25. The product is a long, so
                        // even a 500 MB file does not overflow before the division.
                        if (fileArrayList.size() == 1) {
                            HorizontalProgress.setCurrentProgress((int) (bytesCurrent * 100 / bytesTotal));
                        }
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        if (AppUtils.isDebugMode()) {
                            LogUtils.error(TAG, "onError=" + transferObserver.getId() + " error=" + ex.toString());
                        }
                        // A transfer error ends the job the same way as a FAILED state.
                        transferUtility.cancelAllWithType(TransferType.UPLOAD);
                        HorizontalProgress.close();
                        InfoDialog.showDialog(get(), getString(R.string.can_not_sync));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();

                // Setting up an upload threw; all uploads are cancelled and the exception text is
                // shown.
                transferUtility.cancelAllWithType(TransferType.UPLOAD);
                HorizontalProgress.close();
                InfoDialog.showDialog(get(), e.getMessage());
            }
        }
    }

    /**
     * Tells each chosen device over MQTT to download the uploaded files from the bucket folder,
     * and follows their replies on HorizontalProgress. A single device drives the bar with its own
     * progress on a 0 to 100 scale, while several devices count finishes. The run ends when the
     * remaining devices finish, the last pending one drops out, the connection is lost or the
     * timeout fires, and each of these endings removes the files from the bucket through
     * deleteUploadFiles.
     */
    private void syncWithDevices(final String folder, final String[] musics, final ArrayList<UserDevices> userDevicesArrayList) {
        HorizontalProgress.open(get(), getString(R.string.syncing), 0, userDevicesArrayList.size() == 1 ? 100 : userDevicesArrayList.size());
        // The timeout allows 30 minutes per file whatever the device count: 3 files give 3 * 30 *
        // 60 * 1000 = 5,400,000 ms. On expiry the run ends as a failure and the bucket copies are
        // deleted.
        HorizontalProgress.setTimeout(new Runnable() {
            @Override
            public void run() {
                try {
                    mqttAndroidClient.setCallback(null);
                    mqttAndroidClient.disconnect();
                } catch (MqttException e) {
                    e.printStackTrace();
                }

                deleteUploadFiles(musics);
                HorizontalProgress.close();
                InfoDialog.showDialog(get(), getString(R.string.can_not_sync));
            }
        }, musics.length * (30 * 60 * 1000));

        connect(new MqttCallbackExtended() {
                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        // Only the first connect subscribes and sends the command, as in the
                        // firmware job.
                        if (!reconnect) {
                            for (final UserDevices device : userDevicesArrayList) {
                                try {
                                    // Music replies come back on each device's music topic, and
                                    // the command is published only after this subscription
                                    // succeeds.
                                    mqttAndroidClient.subscribe(Topics.subTopicMusic(device.device), 0, null, new IMqttActionListener() {
                                        @Override
                                        public void onSuccess(IMqttToken asyncActionToken) {
                                            HorizontalProgress.setMsgProgress("Subscribed " + device.device);

                                            try {
                                                String json = AppUtils.GSON.toJson(new AddMusicPub(new AddMusic("https://s3.amazonaws.com/" + getString(R.string.s3_bucket_music) + "/" + folder + "/", musics)));
                                                MqttMessage message = new MqttMessage(json.getBytes(Charset.forName("UTF-8")));
                                                message.setRetained(false);

                                                mqttAndroidClient.publish(Topics.pubTopicData(device.device), message, null, new IMqttActionListener() {
                                                    @Override
                                                    public void onSuccess(IMqttToken asyncActionToken) {
                                                        HorizontalProgress.setMsgProgress("Published " + device.device);
                                                    }

                                                    @Override
                                                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                                        if (AppUtils.isDebugMode()) {
                                                            LogUtils.error(TAG, "connectComplete/subscribe/onSuccess/publish/onFailure=" + (exception == null ? "Can not publish!" : exception.getMessage()));
                                                        }
                                                        // The run ends when there is a single device (max 1,
                                                        // or the single-device 100) or when this is the last
                                                        // pending one, meaning max minus finished is 1, as
                                                        // with 4 devices and 3 finished. Otherwise the
                                                        // device is dropped: the total falls by one and its
                                                        // replies stop being followed.
                                                        if (HorizontalProgress.getMaxProgress() == 1 || HorizontalProgress.getMaxProgress() == 100 || HorizontalProgress.getMaxProgress() - HorizontalProgress.getCurrentProgress() == 1) {
                                                            try {
                                                                mqttAndroidClient.setCallback(null);
                                                                mqttAndroidClient.disconnect();
                                                            } catch (MqttException e) {
                                                                e.printStackTrace();
                                                            }
                                                            deleteUploadFiles(musics);
                                                            HorizontalProgress.close();
                                                            InfoDialog.showDialog(get(), getString(R.string.can_not_publish));
                                                        } else {
                                                            try {
                                                                HorizontalProgress.setMaxProgress(HorizontalProgress.getMaxProgress() - 1);
                                                                mqttAndroidClient.unsubscribe(Topics.subTopicMusic(device.device));
                                                                HorizontalProgress.setMsgProgress("Ignoring " + device.device);
                                                            } catch (MqttException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                            } catch (MqttException e) {
                                                e.printStackTrace();

                                                // A publish call that throws ends the whole run and
                                                // deletes the uploaded files, whatever the other
                                                // devices are doing.
                                                mqttAndroidClient.setCallback(null);
                                                deleteUploadFiles(musics);
                                                HorizontalProgress.close();
                                                InfoDialog.showDialog(get(), e.getMessage());
                                            }
                                        }

                                        @Override
                                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                            if (AppUtils.isDebugMode()) {
                                                LogUtils.error(TAG, "connectComplete/subscribe/onFailure=" + (exception == null ? "Can not subscribe!" : exception.getMessage()));
                                            }
                                            // Same end-or-drop rule as a failed publish, but the
                                            // dialog reports a sync error.
                                            if (HorizontalProgress.getMaxProgress() == 1 || HorizontalProgress.getMaxProgress() == 100 || HorizontalProgress.getMaxProgress() - HorizontalProgress.getCurrentProgress() == 1) {
                                                try {
                                                    mqttAndroidClient.setCallback(null);
                                                    mqttAndroidClient.disconnect();
                                                } catch (MqttException e) {
                                                    e.printStackTrace();
                                                }
                                                deleteUploadFiles(musics);
                                                HorizontalProgress.close();
                                                InfoDialog.showDialog(get(), getString(R.string.can_not_sync));
                                            } else {
                                                HorizontalProgress.setMaxProgress(HorizontalProgress.getMaxProgress() - 1);
                                                HorizontalProgress.setMsgProgress("Ignored " + device.device);
                                            }
                                        }
                                    });
                                } catch (MqttException e) {
                                    LogUtils.error(TAG, "Exception whilst subscribing");
                                    e.printStackTrace();

                                    // A subscribe call that throws ends the run and deletes the
                                    // files from the bucket.
                                    deleteUploadFiles(musics);
                                    HorizontalProgress.close();
                                    InfoDialog.showDialog(get(), e.getMessage());
                                }
                            }
                        }
                    }

                    @Override
                    public void connectionLost(Throwable cause) {
                        if (AppUtils.isDebugMode()) {
                            LogUtils.error(TAG, "connectionLost=" + cause.getMessage());
                        }
                        // Losing the connection ends the run and removes the bucket copies, even
                        // when some devices have already finished.
                        deleteUploadFiles(musics);
                        HorizontalProgress.close();
                        InfoDialog.showDialog(get(), getString(R.string.can_not_connect_to_server));
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        if (AppUtils.isDebugMode()) {
                            LogUtils.error(TAG, "messageArrived=" + topic + " = " + message.toString());
                        }
                        try {
                            // The device id is the third topic segment, as in the firmware job; a
                            // parse error falls into the catch below and the message is dropped.
                            String mac = topic.split("/")[2];
                            if (topic.contains(Topics.musicExtentsTopic)) {
                                MusicAdd musicAdd = AppUtils.GSON.fromJson(message.toString(), MusicAdd.class);
                                // Action codes: 1 accepted, 2 rejected, 3 progress report, 4
                                // finished. Any other code is ignored.
                                switch (musicAdd.add_music.action) {
                                    case 1:
                                        HorizontalProgress.setMsgProgress("Accepted " + mac);
                                        break;

                                    case 2:
                                        mqttAndroidClient.unsubscribe(Topics.subTopicMusic(mac));
                                        // A device rejecting the files follows the same rule as a
                                        // failed publish. It drops out of the total unless it was
                                        // the only or last pending device, in which case the sync
                                        // ends and the staged files are deleted; it counts as
                                        // successful when another device has finished.
                                        if (HorizontalProgress.getMaxProgress() == 1 || HorizontalProgress.getMaxProgress() == 100 || HorizontalProgress.getMaxProgress() - HorizontalProgress.getCurrentProgress() == 1) {
                                            // synced is false in single-device mode, where the
                                            // count holds that device's progress rather than
                                            // finished devices, so a lone device's rejection
                                            // always reports failure. With 2 devices and one
                                            // finished, max is 2 and the count is 1, so the
                                            // rejection ends the run as a success.
                                            boolean synced = HorizontalProgress.getMaxProgress() != 100 && HorizontalProgress.getCurrentProgress() > 0;
                                            try {
                                                mqttAndroidClient.setCallback(null);
                                                mqttAndroidClient.disconnect();
                                            } catch (MqttException e) {
                                                e.printStackTrace();
                                            }
                                            deleteUploadFiles(musics);
                                            HorizontalProgress.close();
                                            InfoDialog.showDialog(get(), getString(synced ? R.string.sync_successful : R.string.can_not_sync));
                                        } else {
                                            HorizontalProgress.setMaxProgress(HorizontalProgress.getMaxProgress() - 1);
                                            HorizontalProgress.setMsgProgress("Ignored " + mac);
                                        }
                                        break;

                                    case 3:
                                        HorizontalProgress.setMsgProgress("Synced " + mac);
                                        // Only a lone device drives the bar directly, with status
                                        // as its 0 to 100 value; with several devices the bar
                                        // counts finishes instead.
                                        if (userDevicesArrayList.size() == 1) {
                                            HorizontalProgress.setCurrentProgress(musicAdd.add_music.status);
                                        }
                                        break;

                                    case 4:
                                        mqttAndroidClient.unsubscribe(Topics.subTopicMusic(mac));
                                        // Ends on a single device (max 100) or the last pending
                                        // one. With 3 devices the count goes from 0 to 1 to 2, and
                                        // the third finish sees 3 - 2 = 1 and ends the run. The
                                        // bar is filled before it closes.
                                        if (HorizontalProgress.getMaxProgress() == 100 || HorizontalProgress.getMaxProgress() - HorizontalProgress.getCurrentProgress() <= 1) {
                                            try {
                                                HorizontalProgress.setCurrentProgress(HorizontalProgress.getMaxProgress());
                                                mqttAndroidClient.setCallback(null);
                                                mqttAndroidClient.disconnect();
                                            } catch (MqttException e) {
                                                e.printStackTrace();
                                            }
                                            // Success also deletes the bucket copies; by this
                                            // point every device still in the total has reported
                                            // finished.
                                            deleteUploadFiles(musics);
                                            HorizontalProgress.close();
                                            InfoDialog.showDialog(get(), getString(R.string.sync_successful));
                                        } else {
                                            HorizontalProgress.incrementProgress(1);
                                            HorizontalProgress.setMsgProgress("Finished " + mac);
                                        }
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                        // Logs the delivered message in debug builds only; getMessage can throw
                        // MqttException, which is caught here.
                        try {
                            if (AppUtils.isDebugMode()) {
                                LogUtils.error(TAG, "deliveryComplete=" + token.getMessage().toString());
                            }
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }
                }
                , null);
    }

    /**
     * Removes the given encoded file names from the user's folder in the music bucket on a
     * background thread, since the S3 call blocks and Android forbids network calls on the main
     * thread. Callers do not wait for it, and any error, including a missing user name, is only
     * logged.
     */
    public void deleteUploadFiles(final String[] musics) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The folder is built exactly as in uploadFile, so the keys match the uploaded
                    // objects.
                    final String folder = AWSMobileClient.getInstance().getUsername().replace("@", "-at-").replace(".", "-dot-");

                    ArrayList<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<>();
                    for (String fileName : musics) {
                        keys.add(new DeleteObjectsRequest.KeyVersion(folder + "/" + fileName));
                    }

                    // A single batch request deletes every key; withQuiet(false) asks S3 to list
                    // each deleted key in its response.
                    DeleteObjectsRequest multiObjectDeleteRequest = new DeleteObjectsRequest(getString(R.string.s3_bucket_music)).withKeys(keys).withQuiet(false);
                    amazonS3Client.deleteObjects(multiObjectDeleteRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void connect(final MqttCallbackExtended callbackExtended, final Runnable completion) {
        try {
            Progress.open(get());
            // With no network no client is created; completion runs and a toast explains why.
            if (!AppUtils.isNetworkAvailable(get())) {
                if (completion != null) {
                    completion.run();
                }
                AppUtils.showToast(get(), getString(R.string.no_network_connection));
                return;
            }

            String userName = AWSMobileClient.getInstance().getUsername();
            if (userName == null) {
                userName = "anonymous";
            }

            // The client id is the user name, or anonymous when no one is signed in, followed by
            // the current time in milliseconds, as in name:<millis>, so two connections from the
            // same user do not share an id.
            mqttAndroidClient = new MqttAndroidClient(getApplicationContext(), "ssl://" + getString(R.string.mqtt_host) + ":" + getString(R.string.mqtt_port), userName + ":" + System.currentTimeMillis());
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            // The connect timeout is in seconds. A clean session means the broker keeps no
            // subscriptions between connections, so each flow subscribes again after every new
            // client connects.
            mqttConnectOptions.setConnectionTimeout(10);
            mqttConnectOptions.setCleanSession(true);
            //CA cert
            InputStream trustStoresIs = getAssets().open("rootCA.crt");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate caCert = (X509Certificate) cf.generateCertificate(trustStoresIs);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) starts an empty in-memory store before the single CA entry is added.
            ks.load(null);
            ks.setCertificateEntry("bar.control", caCert);
            tmf.init(ks);

            //Client cert key
            InputStream keyStoreStream = getAssets().open("bar.control.bks");
            KeyStore keyStore = KeyStore.getInstance("BKS");
            // The same resource password opens the key store and unlocks its private key for the
            // key manager.
            keyStore.load(keyStoreStream, getString(R.string.mqtt_bks_pass).toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, getString(R.string.mqtt_bks_pass).toCharArray());

            //SSL
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // The key managers present the client certificate and the trust managers check the
            // server against the CA; a null random source lets the platform default be used.
            sslContext.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), null);

            mqttConnectOptions.setSocketFactory(sslContext.getSocketFactory());

            // connect is asynchronous; the outcome arrives on the listener set on the returned
            // token.
            IMqttToken token = mqttAndroidClient.connect(mqttConnectOptions);
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Progress.close();
                    try {
                        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                        disconnectedBufferOptions.setBufferEnabled(true);
                        disconnectedBufferOptions.setBufferSize(100);
                        disconnectedBufferOptions.setPersistBuffer(false);
                        disconnectedBufferOptions.setDeleteOldestMessages(false);

                        // The caller's callback is attached only after the connection succeeds;
                        // the flows here do their subscribing and publishing from its
                        // connectComplete.
                        mqttAndroidClient.setCallback(callbackExtended);
                        if (completion != null) {
                            completion.run();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // A failed connection closes the spinner and shows the error as a toast; any
                    // HorizontalProgress a caller opened is left to that caller's timeout.
                    Progress.close();
                    try {
                        AppUtils.showToast(get(), exception == null ? getString(R.string.can_not_connect_to_server) : exception.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Errors while reading the assets, building the stores or starting the connection land
            // here.
            e.printStackTrace();
            Progress.close();
            InfoDialog.showDialog(get(), e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case RequestCode.SCANNER:
                if (resultCode == RESULT_OK && data != null) {
                    // The scanner must return an ExtraCode.DATA extra; any other result is ignored.
                    if (data.getExtras() == null || data.getExtras().isEmpty() || !data.getExtras().containsKey(ExtraCode.DATA)) {
                        return;
                    }
                    // getString with a null default gives null when the extra is not a string, and
                    // AddDeviceDialog receives whatever comes back.
                    String gatewayID = data.getExtras().getString(ExtraCode.DATA, null);
                    // AddDeviceDialog handles the scanned id; a non-null DeviceInfo in its
                    // callback reloads the list.
                    AddDeviceDialog.show(get(), gatewayID).callback(new SimpleCallback<DeviceInfo>() {
                        @Override
                        public void onResponse(DeviceInfo data) {
                            if (data != null) {
                                refreshData(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUi();
                                    }
                                });
                            }
                        }
                    });
                }
                break;

            case RequestCode.UPLOAD:
                if (resultCode == RESULT_OK && data != null) {
                    // The checks run after a device reload completes; any failed check shows a
                    // dialog and stops the whole selection.
                    refreshData(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                long total_length = 0;
                                ArrayList<File> fileArrayList = new ArrayList<>();
                                // Several picks arrive in ClipData and each one is checked; a
                                // single failure rejects the whole selection.
                                if (data.getClipData() != null) {
                                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                                        Uri uri = data.getClipData().getItemAt(i).getUri();
                                        File fromFile = FileUtils.getFile(get(), uri);
                                        if (fromFile == null) {
                                            InfoDialog.showDialog(get(), getString(R.string.file_size_invalid) + ".");
                                            return;
                                        }
                                        long length = fromFile.length();
                                        // Sizes from 1 byte up to 500 * 1024 * 1024 = 524,288,000
                                        // bytes pass; an empty file or anything larger is
                                        // rejected.
                                        if (length == 0 || length > (500 * 1024 * 1024)) { //File size invalid
                                            InfoDialog.showDialog(get(), getString(R.string.file_size_invalid) + " " + length + " bytes. Tối đa 500MB.");
                                            return;
                                        }

                                        // total_length sums the sizes of all files; uploadFile
                                        // later requires this much free space on every target
                                        // device.
                                        total_length += length;
                                        final String fileName = fromFile.getName();
                                        // Only .mp3, .MP3, .wav and .WAV endings pass; mixed case
                                        // such as .Mp3 does not.
                                        if (!fileName.endsWith(".mp3") && !fileName.endsWith(".MP3") && !fileName.endsWith(".wav") && !fileName.endsWith(".WAV")) {
                                            InfoDialog.showDialog(get(), getString(R.string.file_format_invalid) + " MP3/WAV.");
                                            return;
                                        }

                                        // Names of up to 49 characters pass; 50 or more are
                                        // rejected.
                                        if (fromFile.getName().length() >= 50) {
                                            InfoDialog.showDialog(get(), getString(R.string.file_name_too_long));
                                            return;
                                        }
                                        fileArrayList.add(fromFile);
                                    }
                                } else {
                                    // A single pick gets the same checks, with the total equal to
                                    // this file's size.
                                    Uri uri = data.getData();
                                    File fromFile = FileUtils.getFile(get(), uri);
                                    if (fromFile == null) {
                                        InfoDialog.showDialog(get(), getString(R.string.file_size_invalid) + ".");
                                        return;
                                    }

                                    long length = fromFile.length();
                                    if (length == 0 || length > (500 * 1024 * 1024)) { //File size invalid
                                        InfoDialog.showDialog(get(), getString(R.string.file_size_invalid) + " " + length + " bytes. Tối đa 500MB.");
                                        return;
                                    }

                                    total_length = length;
                                    final String fileName = fromFile.getName();
                                    if (!fileName.endsWith(".mp3") && !fileName.endsWith(".MP3") && !fileName.endsWith(".wav") && !fileName.endsWith(".WAV")) {
                                        InfoDialog.showDialog(get(), getString(R.string.file_format_invalid) + " MP3/WAV.");
                                        return;
                                    }

                                    if (fromFile.getName().length() >= 50) {
                                        InfoDialog.showDialog(get(), getString(R.string.file_name_too_long));
                                        return;
                                    }
                                    fileArrayList.add(fromFile);
                                }

                                // Only 1 to 10 files go on. The cap also keeps a file count below
                                // the 100 that uploadFile uses to mark single-file mode.
                                if (fileArrayList.size() == 0 || fileArrayList.size() > 10) {
                                    InfoDialog.showDialog(get(), getString(R.string.file_count_invalid) + " 10 tập tin.");
                                    return;
                                }

                                uploadFile(fileArrayList, total_length);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                InfoDialog.showDialog(get(), e.getMessage());
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PermissionCode.READ_EXTERNAL_STORAGE:
                // A denied request for the storage permission (for adding songs) closes
                // the screen.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    finish();
                }
                break;
        }
    }

    /**
     * Binds userDevices in its current order, one row per device. It reads the activity field at
     * bind time, so a refresh followed by notifyDataSetChanged shows the new array.
     */
    private class Adapter extends RecyclerView.Adapter<DeviceViewHolder> {

        @Override
        public int getItemCount() {
            // Zero rows while no list has loaded.
            return userDevices == null ? 0 : userDevices.length;
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row's XML layout params are dropped;
            // DeviceViewHolder sets the width instead.
            return new DeviceViewHolder(inflater.inflate(R.layout.cell_device2, null));
        }

        @Override
        public void onBindViewHolder(final DeviceViewHolder holder, int position) {
            final UserDevices currentDevice = userDevices[position];
            // The displayed name is read before the record is passed to
            // DeviceNameUtils.setDeviceNames.
            final String nameDevice = currentDevice.namedevice;
            DeviceNameUtils.setDeviceNames(get(), currentDevice.device, currentDevice);

            holder.nameView.setText(nameDevice);
            holder.macView.setText(currentDevice.device);

            // The tick marks the row whose id equals the stored device's mac, using the activity's
            // deviceInfo as it stands at bind time.
            holder.tickView.setVisibility(deviceInfo != null && deviceInfo.mac != null && deviceInfo.mac.equals(currentDevice.device) ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping another active device returns its id in ExtraCode.DATA and closes the
                    // screen. Tapping the ticked device just goes back if the stored device is
                    // active, and otherwise returns the id again.
                    if (holder.tickView.getVisibility() == View.GONE) {
                        if (currentDevice.isActive()) {
                            Intent data = new Intent();
                            data.putExtra(ExtraCode.DATA, currentDevice.device);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            AppUtils.showToast(get(), getString(R.string.device_offline));
                        }
                    } else {
                        if (currentDevice.isActive()) {
                            // Read fresh from DeviceManager rather than from the activity field; a
                            // tick at bind time means a stored device existed then.
                            DeviceInfo deviceInfo = DeviceManager.getCurrentDevice(get());
                            if (deviceInfo.isActive()) {
                                onBackPressed();
                            } else {
                                Intent data = new Intent();
                                data.putExtra(ExtraCode.DATA, currentDevice.device);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        } else {
                            AppUtils.showToast(get(), getString(R.string.device_offline));
                        }
                    }
                }
            });

            // The row menu is handled by index: 0 renames, 1 removes the device, 2 deletes songs
            // on it, and 3 and 4 send the USB encrypt and decrypt commands.
            holder.editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationUtils.startBounceAnimation(v);
                    AlertDialog.Builder builder = new AlertDialog.Builder(get(), R.style.AlertDialog);
                    builder.setTitle(currentDevice.device.toUpperCase()).setItems(new String[]{"Đổi tên thiết bị", "Xóa thiết bị", "Xóa bài hát trên thiết bị", "Mã hóa USB", "Bỏ mã hóa USB"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case 0:
                                    new MaterialDialog.Builder(get())
                                            .theme(Theme.DARK)
                                            .backgroundColorRes(R.color.app_background)
                                            .positiveText(R.string.sure)
                                            .input(getString(R.string.device_name), nameDevice, false, new MaterialDialog.InputCallback() {
                                                @Override
                                                public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                                    final String newName = input.toString();
                                                    String userName = AWSMobileClient.getInstance().getUsername();
                                                    if (newName.isEmpty() || userName == null) {
                                                        AppUtils.showToast(get(), getString(R.string.fields_can_not_empty));
                                                        return;
                                                    }
                                                    Progress.open(get());

                                                    ApiRequest.updateNameDevice(get(), userName, currentDevice.device, newName, new Callback<String>() {
                                                        @Override
                                                        public void onResponse(String mac, String message) throws Exception {
                                                            Progress.close();
                                                            // A non-null mac counts as success; the local name
                                                            // cache is updated to match before the list is
                                                            // reloaded.
                                                            if (mac != null) {
                                                                UserDevices userDevices = DeviceNameUtils.getDeviceNames(get(), currentDevice.device);
                                                                userDevices.namedevice = newName;
                                                                DeviceNameUtils.setDeviceNames(get(), currentDevice.device, userDevices);
                                                                refreshData(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // notifyDataSetChanged keeps the current adapter,
                                                                        // so, unlike updateUi, it does not recheck the
                                                                        // placeholder.
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });
                                                            } else {
                                                                InfoDialog.showDialog(get(), getString(R.string.can_not_find_any_info_of_this_device));
                                                            }
                                                        }
                                                    });
                                                }
                                            }).show();
                                    break;

                                case 1:
                                    new MaterialDialog.Builder(get())
                                            .theme(Theme.DARK)
                                            .backgroundColorRes(R.color.app_background)
                                            .content("Bạn muốn xóa thiết bị " + currentDevice.device + "?")
                                            .negativeText(R.string.sure)
                                            .positiveText(R.string.cancel)
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    Progress.open(get());
                                                    String userName = AWSMobileClient.getInstance().getUsername();
                                                    ApiRequest.removeDevice(get(), userName, currentDevice.device, new Callback<String>() {
                                                        @Override
                                                        public void onResponse(String mac, String message) throws Exception {
                                                            Progress.close();
                                                            if (mac != null) {
                                                                DeviceInfo deviceInfo = DeviceManager.getCurrentDevice(get());
                                                                // Removing the stored current device also clears it
                                                                // from DeviceManager.
                                                                if (deviceInfo != null && deviceInfo.mac.equals(currentDevice.device)) {
                                                                    DeviceManager.clear(get());
                                                                }
                                                                refreshData(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });
                                                            } else {
                                                                InfoDialog.showDialog(get(), getString(R.string.can_not_find_any_info_of_this_device));
                                                            }
                                                        }
                                                    });
                                                }
                                            })
                                            .show();
                                    break;

                                case 2:
                                    // Song deletion needs the device online; its song list is
                                    // fetched first.
                                    if (!currentDevice.isActive()) {
                                        AppUtils.showToast(get(), getString(R.string.device_offline));
                                        return;
                                    }
                                    Progress.open(get());
                                    // Indices of the checked songs, shared by the check listener
                                    // and the confirm button; a new list is made each time this
                                    // menu item is chosen.
                                    final ArrayList<Integer> mSelectedItems = new ArrayList<>();

                                    ApiRequest.getDeviceInfo(get(), currentDevice.device, new Callback<DeviceInfo>() {
                                        @Override
                                        public void onResponse(final DeviceInfo deviceInfo, String message) throws Exception {
                                            // This deviceInfo is the fetched record of the tapped
                                            // device and shadows the activity field of the same
                                            // name.
                                            Progress.close();
                                            if (deviceInfo == null) {
                                                return;
                                            }
                                            AlertDialog.Builder builder = new AlertDialog.Builder(get(), R.style.AlertDialog);
                                            builder.setMultiChoiceItems(deviceInfo.music,
                                                    null,
                                                    new DialogInterface.OnMultiChoiceClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                                                            if (isChecked) {
                                                                mSelectedItems.add(which);
                                                            } else if (mSelectedItems.contains(which)) {
                                                                // Integer.valueOf makes remove drop the value rather
                                                                // than the element at that index: with [1, 4],
                                                                // unchecking item 1 leaves [4], while remove(1) by
                                                                // index would leave [1].
                                                                mSelectedItems.remove(Integer.valueOf(which));
                                                            }
                                                        }
                                                    })

                                                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            if (mSelectedItems.size() == 0) {
                                                                return;
                                                            }
                                                            // Names follow the order in which items were
                                                            // checked, not list order.
                                                            ArrayList<String> musicsArray = new ArrayList<>();
                                                            for (Integer integer : mSelectedItems) {
                                                                musicsArray.add(deviceInfo.music[integer]);
                                                            }
                                                            final String[] musics = musicsArray.toArray(new String[0]);

                                                            connect(new MqttCallbackExtended() {
                                                                        @Override
                                                                        public void connectComplete(boolean reconnect, String serverURI) {
                                                                            // No reply topic is subscribed for this command, so
                                                                            // the toast on publish success means the broker took
                                                                            // the message, not that the device deleted the
                                                                            // songs.
                                                                            if (!reconnect) {
                                                                                try {
                                                                                    String json = AppUtils.GSON.toJson(new DelMusicPub(new DelMusic(musics)));
                                                                                    MqttMessage message = new MqttMessage(json.getBytes(Charset.forName("UTF-8")));
                                                                                    message.setRetained(false);

                                                                                    mqttAndroidClient.publish(Topics.pubTopicData(currentDevice.device), message, null, new IMqttActionListener() {
                                                                                        @Override
                                                                                        public void onSuccess(IMqttToken asyncActionToken) {
                                                                                            AppUtils.showToast(get(), getString(R.string.deleted));
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                                                                            if (AppUtils.isDebugMode()) {
                                                                                                LogUtils.error(TAG, "connectComplete/subscribe/onSuccess/publish/onFailure=" + (exception == null ? "Can not publish!" : exception.getMessage()));
                                                                                            }
                                                                                        }
                                                                                    });
                                                                                } catch (MqttException ex) {
                                                                                    if (AppUtils.isDebugMode()) {
                                                                                        LogUtils.error(TAG, "Exception whilst subscribing");
                                                                                    }
                                                                                    ex.printStackTrace();
                                                                                }
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void connectionLost(Throwable cause) {
                                                                            if (AppUtils.isDebugMode()) {
                                                                                LogUtils.error(TAG, "connectionLost=" + cause.getMessage());
                                                                            }
                                                                            // A lost connection shows a server error; no
                                                                            // progress dialog is open to close here.
                                                                            InfoDialog.showDialog(get(), getString(R.string.can_not_connect_to_server));
                                                                        }

                                                                        @Override
                                                                        public void messageArrived(String topic, MqttMessage message) throws Exception {
                                                                            // Nothing is subscribed in this flow, so this only
                                                                            // logs in debug builds.
                                                                            if (AppUtils.isDebugMode()) {
                                                                                LogUtils.error(TAG, "messageArrived=" + topic + " = " + message.toString());
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void deliveryComplete(IMqttDeliveryToken token) {
                                                                            try {
                                                                                if (AppUtils.isDebugMode()) {
                                                                                    LogUtils.error(TAG, "deliveryComplete=" + token.getMessage().toString());
                                                                                }
                                                                            } catch (MqttException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    }
                                                                    , null);
                                                        }
                                                    });
                                            builder.show();
                                        }
                                    });
                                    break;

                                case 3:
                                    // USB commands need the device online. No replies are
                                    // followed, so the success toast reports only that the broker
                                    // accepted the publish.
                                    if (!currentDevice.isActive()) {
                                        AppUtils.showToast(get(), getString(R.string.device_offline));
                                        return;
                                    }
                                    connect(new MqttCallbackExtended() {
                                                @Override
                                                public void connectComplete(boolean reconnect, String serverURI) {
                                                    if (!reconnect) {
                                                        try {
                                                            // The command body carries the word encrypt; case 4
                                                            // sends decrypt through the same path.
                                                            String json = AppUtils.GSON.toJson(new USBPub(new USB("encrypt")));
                                                            MqttMessage message = new MqttMessage(json.getBytes(Charset.forName("UTF-8")));
                                                            message.setRetained(false);

                                                            mqttAndroidClient.publish(Topics.pubTopicData(currentDevice.device), message, null, new IMqttActionListener() {
                                                                @Override
                                                                public void onSuccess(IMqttToken asyncActionToken) {
                                                                    AppUtils.showToast(get(), getString(R.string.success));
                                                                }

                                                                @Override
                                                                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                                                    if (AppUtils.isDebugMode()) {
                                                                        LogUtils.error(TAG, "connectComplete/subscribe/onSuccess/publish/onFailure=" + (exception == null ? "Can not publish!" : exception.getMessage()));
                                                                    }
                                                                }
                                                            });
                                                        } catch (MqttException ex) {
                                                            if (AppUtils.isDebugMode()) {
                                                                LogUtils.error(TAG, "Exception whilst subscribing");
                                                            }
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void connectionLost(Throwable cause) {
                                                    if (AppUtils.isDebugMode()) {
                                                        LogUtils.error(TAG, "connectionLost=" + cause.getMessage());
                                                    }
                                                    InfoDialog.showDialog(get(), getString(R.string.can_not_connect_to_server));
                                                }

                                                @Override
                                                public void messageArrived(String topic, MqttMessage message) throws Exception {
                                                    if (AppUtils.isDebugMode()) {
                                                        LogUtils.error(TAG, "messageArrived=" + topic + " = " + message.toString());
                                                    }
                                                }

                                                @Override
                                                public void deliveryComplete(IMqttDeliveryToken token) {
                                                    try {
                                                        if (AppUtils.isDebugMode()) {
                                                            LogUtils.error(TAG, "deliveryComplete=" + token.getMessage().toString());
                                                        }
                                                    } catch (MqttException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            , null);
                                    break;

                                case 4:
                                    if (!currentDevice.isActive()) {
                                        AppUtils.showToast(get(), getString(R.string.device_offline));
                                        return;
                                    }
                                    connect(new MqttCallbackExtended() {
                                                @Override
                                                public void connectComplete(boolean reconnect, String serverURI) {
                                                    if (!reconnect) {
                                                        try {
                                                            // Same flow as case 3, with decrypt as the command
                                                            // word.
                                                            String json = AppUtils.GSON.toJson(new USBPub(new USB("decrypt")));
                                                            MqttMessage message = new MqttMessage(json.getBytes(Charset.forName("UTF-8")));
                                                            message.setRetained(false);

                                                            mqttAndroidClient.publish(Topics.pubTopicData(currentDevice.device), message, null, new IMqttActionListener() {
                                                                @Override
                                                                public void onSuccess(IMqttToken asyncActionToken) {
                                                                    AppUtils.showToast(get(), getString(R.string.success));
                                                                }

                                                                @Override
                                                                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                                                    if (AppUtils.isDebugMode()) {
                                                                        LogUtils.error(TAG, "connectComplete/subscribe/onSuccess/publish/onFailure=" + (exception == null ? "Can not publish!" : exception.getMessage()));
                                                                    }
                                                                }
                                                            });
                                                        } catch (MqttException ex) {
                                                            if (AppUtils.isDebugMode()) {
                                                                LogUtils.error(TAG, "Exception whilst subscribing");
                                                            }
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void connectionLost(Throwable cause) {
                                                    if (AppUtils.isDebugMode()) {
                                                        LogUtils.error(TAG, "connectionLost=" + cause.getMessage());
                                                    }
                                                    InfoDialog.showDialog(get(), getString(R.string.can_not_connect_to_server));
                                                }

                                                @Override
                                                public void messageArrived(String topic, MqttMessage message) throws Exception {
                                                    if (AppUtils.isDebugMode()) {
                                                        LogUtils.error(TAG, "messageArrived=" + topic + " = " + message.toString());
                                                    }
                                                }

                                                @Override
                                                public void deliveryComplete(IMqttDeliveryToken token) {
                                                    try {
                                                        if (AppUtils.isDebugMode()) {
                                                            LogUtils.error(TAG, "deliveryComplete=" + token.getMessage().toString());
                                                        }
                                                    } catch (MqttException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            , null);
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });

            // Offline rows bounce on every bind, which happens for each row whenever a new adapter
            // is set or the data changes.
            if (currentDevice.isActive()) {
                holder.statusView.setBackgroundResource(R.drawable.bg_status_online);
            } else {
                holder.statusView.setBackgroundResource(R.drawable.bg_status_offline);
                AnimationUtils.startBounceAnimation(holder.itemView);
            }

            // A stored device without a mac adopts the id of the first bound row whose hardware
            // and firmware match, and is saved; later rows skip this because mac is now set. The
            // tick above was computed before this step, so the row shows it only on its next bind.
            if (deviceInfo != null && deviceInfo.mac == null && deviceInfo.hardware.equals(currentDevice.hardware) && deviceInfo.firmware.equals(currentDevice.firmware)) {
                deviceInfo.mac = currentDevice.device;
                DeviceManager.save(get(), deviceInfo);
            }
        }
    }
}
