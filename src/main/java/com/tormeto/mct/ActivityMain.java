/*
 * Main control screen: it checks the sign-in state through AWSMobileClient, settles on a current
 * device, opens a TLS MQTT connection with certificates loaded from assets, and feeds device,
 * sensor and audio updates to the audio, relay and valve cards and to whichever list fragment is
 * open. Control runs from mobileInitialize into onActivityResult(LOGIN), then into a device fetch
 * through ApiRequest, then into onResponse(DeviceInfo), which saves the device and calls connect
 * with connectCompletion as its completion. Once connected, this activity is the client callback,
 * so messageArrived dispatches updates and connectionLost re-enters onResponse to build a new
 * connection. Shared state is the current device stored by DeviceManager, the single
 * mqttAndroidClient, the open fragment, and configSensor with valveValues, which are reapplied
 * when another screen returns.
 */
package com.tormeto.mct;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.UserState;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.client.UserStateListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.tormeto.mct.api.ApiRequest;
import com.tormeto.mct.auth.DeviceManager;
import com.tormeto.mct.auth.model.DeviceInfo;
import com.tormeto.mct.auth.model.UserDevices;
import com.tormeto.mct.base.NestActivity;
import com.tormeto.mct.base.NestFragment;
import com.tormeto.mct.dialog.DeviceDialog;
import com.tormeto.mct.dialog.InfoDialog;
import com.tormeto.mct.fragment.FragmentEmpty;
import com.tormeto.mct.fragment.FragmentListAudio;
import com.tormeto.mct.fragment.FragmentListRelay;
import com.tormeto.mct.fragment.FragmentListValve;
import com.tormeto.mct.model.AudioSensor;
import com.tormeto.mct.model.ConfigSensor;
import com.tormeto.mct.model.holder.DeviceHolder;
import com.tormeto.mct.page.ActivityInformation;
import com.tormeto.mct.page.ActivityLogin;
import com.tormeto.mct.service.RegistrationIntentService;
import com.tormeto.mct.service.UnRegistrationIntentService;
import com.tormeto.mct.task.Callback;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.AnimationUtils;
import com.tormeto.mct.util.DeviceNameUtils;
import com.tormeto.mct.view.AudioView;
import com.tormeto.mct.view.Progress;
import com.tormeto.mct.view.RelayView;
import com.tormeto.mct.view.ValveView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import dev.as.core.AppUtils;
import dev.as.core.DeviceUtils;
import dev.as.core.LogUtils;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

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
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Serves as its own MQTT callback and as the SimpleCallback<DeviceInfo> handed to DeviceDialog, so
 * a device picked in the dialog enters onResponse exactly like one fetched from the API.
 */
@SuppressWarnings("unused")
public class ActivityMain extends NestActivity implements SimpleCallback<DeviceInfo>, MqttCallbackExtended {
    private static final String TAG = "ActivityMain";
    /**
     * The list fragment now on screen, or null after hideFragment. While set, it sees every MQTT
     * message before this activity does and may consume back presses.
     */
    private NestFragment fragment;
    /**
     * Replaced by a new client on every connect and disconnected in onDestroy. It stays null if
     * the first connect happens offline, which is the signal connectCompletion uses to skip
     * subscribing.
     */
    private MqttAndroidClient mqttAndroidClient;
    /**
     * Set to this activity in onCreate and read here only through its getter.
     */
    private MqttCallbackExtended mqttCallbackExtended;

    public MqttCallbackExtended getMqttCallbackExtended() {
        return mqttCallbackExtended;
    }

    public MqttAndroidClient getMqttAndroidClient() {
        return mqttAndroidClient;
    }

    /**
     * Valve array taken from the last sensor config, or set by callers through setValveValues. The
     * default branch of onActivityResult writes it back into configSensor and reloads the cards,
     * so values changed while another screen was open appear on return.
     */
    private int[] valveValues;

    public int[] getValveValues() {
        return valveValues;
    }

    /**
     * Logs the array as JSON only in debug mode and only when it is non-null. Passing null clears
     * the stored values, and the default branch of onActivityResult then skips the reload.
     */
    public void setValveValues(int[] valveValues) {
        if (valveValues != null && AppUtils.isDebugMode()) {
            LogUtils.error("PUB_SETTING", AppUtils.GSON.toJson(valveValues));
        }
        this.valveValues = valveValues;
    }

    /**
     * Looks up the platform dimen named status_bar_height and converts it to pixels. onCreate uses
     * the result as the top padding of the root view, so content starts below the status bar.
     */
    private int getStatusBarHeight() {
        int result = 0;
        // Returns 0 when the resource does not exist.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private TextView titleView;
    private TextView placeHolderView;
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters here: the layout and the view fields must exist before
        // mobileInitialize, because its callback can reach connectCompletion, which writes to
        // titleView, placeHolderView and container.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mqttCallbackExtended = this;
        container = findViewById(R.id.container);
        titleView = findViewById(R.id.title);
        placeHolderView = findViewById(R.id.placeHolder);
        // On devices with on-screen navigation keys, adds the navigation bar height to the
        // container's existing bottom padding so the bottom cards stay clear of it. For example,
        // 16 px of padding plus a 126 px bar gives 142 px.
        if (DeviceUtils.hasSoftKeys(this)) {
            container.setPadding(container.getPaddingLeft(), container.getPaddingTop(), container.getPaddingRight(),
                    container.getPaddingBottom() + DeviceUtils.getNavigationBarHeight(this));
        }
        // Only on Lollipop and later; earlier versions get no status bar padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = findViewById(R.id.root);
            if (view != null) {
                view.setPadding(0, getStatusBarHeight(), 0, 0);
            }
        }
        // Shows progress and resolves the sign-in state asynchronously. The user-state listener is
        // registered right after, so tokens that later become invalid send the user back through a
        // fresh start of this screen.
        mobileInitialize();
        mobileSetListenerRefresh();
        findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnimationUtils.startBounceAnimation(view);
                // RequestCode.INFO is handled in onActivityResult, which expects the chosen
                // device's mac in the ExtraCode.DATA extra.
                startActivityForResult(new Intent(get(), ActivityInformation.class), RequestCode.INFO);
            }
        });
        // The confirm dialog puts the "sure" text on the negative button and "cancel" on the
        // positive one, so onNegative is the action that signs out.
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnimationUtils.startBounceAnimation(view);
                new MaterialDialog.Builder(get())
                        .theme(Theme.DARK)
                        .backgroundColorRes(R.color.app_background)
                        .content(R.string.are_you_sure_want_to_signout)
                        .negativeText(R.string.sure)
                        .positiveText(R.string.cancel)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
                                // Teardown order: the callback is detached before disconnecting so
                                // this activity's connectionLost, which would reconnect through
                                // onResponse, is not triggered. Next come push unregistration,
                                // clearing the stored device and signing out. Relaunching
                                // ActivityMain with CLEAR_TOP brings up a new instance whose
                                // mobileInitialize finds the user signed out and opens the login
                                // screen.
                                try {
                                    if (mqttAndroidClient != null) {
                                        mqttAndroidClient.setCallback(null);
                                        mqttAndroidClient.disconnect();
                                    }
                                    getApplicationContext().startService(new Intent(getApplicationContext(), UnRegistrationIntentService.class));
                                    DeviceManager.clear(get());
                                    AWSMobileClient.getInstance().signOut();
                                    startActivity(new Intent(getApplicationContext(), ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).show();

            }
        });
        // The audio, relay and valve cards open their list fragments only when a network is
        // available; offline, a tap does nothing. Each fragment is created with
        // newInstance(false).
        findViewById(R.id.audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(get()))
                    showFragment(FragmentListAudio.newInstance(false));
            }
        });
        findViewById(R.id.relay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(get()))
                    showFragment(FragmentListRelay.newInstance(false));
            }
        });
        findViewById(R.id.valve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(get()))
                    showFragment(FragmentListValve.newInstance(false));
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // Request code 9000 is not matched by any case in onActivityResult, so a result
                // from this dialog falls into the default branch. signInComplete calls this from a
                // plain thread, so the dialog is built and shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apiAvailability.getErrorDialog(ActivityMain.this, resultCode, 9000)
                                .show();
                    }
                });
            } else {
                if (AppUtils.isDebugMode())
                    LogUtils.error(TAG, "This device is not supported.");
                // The device cannot run Play services at all, so the screen closes instead of
                // offering a resolution.
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Progress stays open until the initialize callback arrives, whichever way it goes.
     */
    private void mobileInitialize() {
        Progress.open(get());
        AWSMobileClient.getInstance().initialize(getApplicationContext(), new com.amazonaws.mobile.client.Callback<UserStateDetails>() {
            @Override
            public void onResult(final UserStateDetails userStateDetails) {
                Progress.close();
                switch (userStateDetails.getUserState()) {
                    case SIGNED_IN:
                        // Already signed in, so this reuses the login-result path (RequestCode.LOGIN) as
                        // if the login screen had just returned OK.
                        onActivityResult(RequestCode.LOGIN, RESULT_OK, null);
                        break;
                    default:
                        // Every state other than SIGNED_IN clears any client, push registration,
                        // stored device and session before showing the login screen, so the login
                        // flow starts with no leftover device or connection.
                        try {
                            if (mqttAndroidClient != null) {
                                mqttAndroidClient.setCallback(null);
                                mqttAndroidClient.disconnect();
                            }
                            getApplicationContext().startService(new Intent(getApplicationContext(), UnRegistrationIntentService.class));
                            DeviceManager.clear(get());
                            AWSMobileClient.getInstance().signOut();
                            // RequestCode.LOGIN routes the login result back into the LOGIN branch of
                            // onActivityResult; any other result there finishes the activity.
                            startActivityForResult(new Intent(ActivityMain.this, ActivityLogin.class), RequestCode.LOGIN);
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        }
                }
            }

            @Override
            public void onError(final Exception e) {
                e.printStackTrace();
                AppUtils.showToast(get(), e.getMessage());
                finish();
            }
        });
    }

    /**
     * Keeps the registered listener so onDestroy can remove the same instance; being non-null also
     * marks it as registered.
     */
    private UserStateListener userStateListener;

    private void mobileSetListenerRefresh() {
        // Added once per activity (onCreate and each sign-in call this) and removed in onDestroy.
        if (userStateListener != null) return;
        // Reacts only to the two token-invalid signed-out states and ignores every other change.
        // It runs the same teardown and relaunch as the logout button, without asking for
        // confirmation.
        AWSMobileClient.getInstance().addUserStateListener(userStateListener = new UserStateListener() {
            @Override
            public void onUserStateChanged(UserStateDetails userStateDetails) {
                final UserState userState = userStateDetails.getUserState();
                if (userState == UserState.SIGNED_OUT_USER_POOLS_TOKENS_INVALID
                        || userState == UserState.SIGNED_OUT_FEDERATED_TOKENS_INVALID) {
                    if (AppUtils.isDebugMode())
                        LogUtils.error(TAG, "addUserStateListener/onUserStateChanged/userStateDetails=" + userStateDetails.toString() + "-Need to login again.");
                    try {
                        if (mqttAndroidClient != null) {
                            mqttAndroidClient.setCallback(null);
                            mqttAndroidClient.disconnect();
                        }
                        getApplicationContext().startService(new Intent(getApplicationContext(), UnRegistrationIntentService.class));
                        DeviceManager.clear(get());
                        AWSMobileClient.getInstance().signOut();
                        startActivity(new Intent(getApplicationContext(), ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs after connect succeeds, or right away when connect finds no network. It shows the
     * stored device's name and online state, then subscribes to its info, sensor and audio topics
     * and loads the current sensor and audio data through the API. It returns early, doing
     * nothing, when no device is stored.
     */
    public void connectCompletion() {
        try {
            final DeviceInfo deviceInfo = DeviceManager.getCurrentDevice(get());
            if (deviceInfo == null) {
                return;
            }
            titleView.setText(DeviceNameUtils.getDeviceNames(get(), deviceInfo.mac).namedevice);
            if (deviceInfo.isActive()) {
                placeHolderView.setVisibility(View.GONE);
            } else {
                placeHolderView.setVisibility(View.VISIBLE);
                // An inactive device closes any open list fragment; the placeholder keeps whatever
                // text was last set on it.
                hideFragment();
            }
            container.setVisibility(View.VISIBLE);
            // Offline at start no client exists yet: the stored device is shown and nothing is
            // subscribed.
            if (mqttAndroidClient == null) return;
            Progress.open(get());
            // Up to three events can close the progress: the 10-second timeout, the audio
            // response, or a failed audio subscription. The audio paths check Progress.isShow
            // first, so an audio response arriving after the timeout has already closed the
            // progress is dropped and never loaded.
            Progress.setTimeout(new Runnable() {
                @Override
                public void run() {
                    Progress.close();
                    AppUtils.showToast(get(), getString(R.string.can_not_connect_to_server));
                }
            }, 10000L);
            // QoS 0 for all three topics. Because the connection uses a clean session, these
            // subscriptions must be repeated after every connect, which is why they are made here.
            mqttAndroidClient.subscribe(deviceInfo.subDeviceInfo(), 0);
            mqttAndroidClient.subscribe(deviceInfo.subTopicSensorsStatus(), 0);
            // The sensor snapshot comes from the API independently of the progress state; later
            // changes arrive on the sensors topic through messageArrived.
            ApiRequest.getSensorData(get(), deviceInfo.mac, new Callback<ConfigSensor>() {
                @Override
                public void onResponse(final ConfigSensor configSensor, final String errorMessage) throws Exception {
                    loadSensor(configSensor);
                }
            });
            // The audio snapshot is requested only after the broker confirms the audio
            // subscription.
            mqttAndroidClient.subscribe(deviceInfo.subTopicAudioStatus(), 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(final IMqttToken asyncActionToken) {
                    ApiRequest.getAudioData(get(), deviceInfo.mac, new Callback<AudioSensor>() {
                        @Override
                        public void onResponse(final AudioSensor audioSensor, final String errorMessage)
                                throws Exception {
                            if (!Progress.isShow()) return;
                            Progress.close();
                            loadAudio(audioSensor);
                        }
                    });
                }

                @Override
                public void onFailure(final IMqttToken asyncActionToken, final Throwable exception) {
                    if (!Progress.isShow()) return;
                    Progress.close();
                    AppUtils.showToast(get(), exception == null ? getString(R.string.can_not_connect_to_server) : exception.toString());
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With no network and a completion given, it runs the completion and returns without creating
     * a client. With no network and a null completion, it still attempts a connection.
     */
    public void connect(final MqttCallbackExtended callbackExtended, final Runnable completion) {
        try {
            if (!AppUtils.isNetworkAvailable(get()) && completion != null) {
                completion.run();
                return;
            }
            Progress.open(get());
            // Any earlier client is detached and disconnected before being replaced, so only one
            // connection delivers to this activity.
            if (mqttAndroidClient != null) {
                mqttAndroidClient.setCallback(null);
                mqttAndroidClient.disconnect();
            }
            final String userName = AWSMobileClient.getInstance().getUsername();
            // The client id is the signed-in user name, or "anonymous", joined with the current
            // time in milliseconds; for user name u1 at time 1000 it is u1:1000. The time part
            // keeps the id distinct on each connect.
            mqttAndroidClient = new MqttAndroidClient(getApplicationContext(),
                    "ssl://" + getString(R.string.mqtt_host) + ":" + getString(R.string.mqtt_port),
                    (userName == null ? "anonymous" : userName) + ":" + System.currentTimeMillis());
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            // Connection timeout is 10 seconds. A clean session means the broker keeps no
            // subscriptions between connections.
            mqttConnectOptions.setConnectionTimeout(10);
            mqttConnectOptions.setCleanSession(true);
            // Trust comes from a single CA certificate read from assets into an empty in-memory
            // KeyStore. The trust managers built from it accept only server chains that lead to
            // that certificate.
            final InputStream trustStoresIs = getAssets().open("rootCA.crt");
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final X509Certificate caCert = (X509Certificate) cf.generateCertificate(trustStoresIs);
            final TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null);
            ks.setCertificateEntry("bar.control", caCert);
            tmf.init(ks);
            // The client key and certificate come from a BKS keystore in assets. The same string
            // resource opens the store and unlocks its keys.
            InputStream keyStoreStream = getAssets().open("bar.control.bks");
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(keyStoreStream, getString(R.string.mqtt_bks_pass).toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, getString(R.string.mqtt_bks_pass).toCharArray());
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // Combines the client key managers with the single-CA trust managers; passing null
            // uses the default source of randomness.
            sslContext.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), null);
            mqttConnectOptions.setSocketFactory(sslContext.getSocketFactory());
            // Connecting is asynchronous; the result arrives through the action callback set on
            // the returned token.
            IMqttToken token = mqttAndroidClient.connect(mqttConnectOptions);
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Progress.close();
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    // The message callback is attached only once the connection is up, and before
                    // completion runs, so messages for the topics that completion subscribes to
                    // reach callbackExtended.
                    mqttAndroidClient.setCallback(callbackExtended);
                    if (completion != null) completion.run();

                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // On failure the completion does not run, so nothing is subscribed. The toast
                    // reports missing network or, otherwise, the exception text.
                    Progress.close();
                    if (AppUtils.isNetworkAvailable(get())) {
                        AppUtils.showToast(get(), exception == null ? getString(R.string.can_not_connect_to_server) : exception.toString());
                    } else
                        AppUtils.showToast(get(), getString(R.string.no_network_connection));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResponse(final DeviceInfo deviceInfo) {
        try {
            if (deviceInfo != null) {
                // Stored online or not, so connectCompletion subscribes to this device's topics.
                DeviceManager.save(get(), deviceInfo);
                // For an active device the title is left to connectCompletion; for an inactive one
                // it is set here, together with the offline text.
                if (deviceInfo.isActive()) {
                    placeHolderView.setVisibility(View.GONE);
                }else {
                    titleView.setText(DeviceNameUtils.getDeviceNames(get(), deviceInfo.mac).namedevice);
                    placeHolderView.setVisibility(View.VISIBLE);
                    placeHolderView.setText(R.string.device_offline);
                    hideFragment();
                }
                // Every call builds a new connection, even when the device has not changed.
                connect(this, new Runnable() {
                    @Override
                    public void run() {
                        connectCompletion();
                    }
                });
            } else {
                placeHolderView.setVisibility(View.VISIBLE);
                placeHolderView.setText(R.string.need_add_device_to_control_your_system);
                hideFragment();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (AppUtils.isDebugMode())
            LogUtils.error("connectComplete=", serverURI);
    }

    @Override
    public void connectionLost(Throwable throwable) {
        if (AppUtils.isDebugMode())
            LogUtils.error("connectionLost=");
        // After destruction the loss is ignored. Otherwise the fragment is closed and the stored
        // device is passed to onResponse, which reconnects and resubscribes, or shows the
        // add-device prompt if no device is stored.
        if (isDestroyed()) return;
        hideFragment();
        onResponse(DeviceManager.getCurrentDevice(get()));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        try {
            if (AppUtils.isDebugMode())
                LogUtils.error(TAG, "deliveryComplete=" + iMqttDeliveryToken.getMessage().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void messageArrived(final String topic, final MqttMessage mqttMessage) throws Exception {
        // Null topics or messages are dropped before the open fragment sees them.
        if (topic == null || mqttMessage == null) return;
        try {
            // Read before the open fragment's handleMessage and the save below (the settings
            // fragments save the new info too), so the comparison further down is between the old
            // and the new active state.
            final DeviceInfo deviceInfo = DeviceManager.getCurrentDevice(get());
            if (fragment != null) fragment.handleMessage(topic, mqttMessage);
            if (deviceInfo != null) {
                if (topic.equals(deviceInfo.subDeviceInfo())) {
                    // The payload is parsed as JSON, but the stored mac is kept because the topic,
                    // not the payload, identifies the device. The placeholder changes only when
                    // the active state flips: a stored active device whose update reports inactive
                    // gets the offline text and loses its fragment, inactive to active hides the
                    // placeholder, and no flip leaves the UI as it is.
                    final DeviceHolder holder = AppUtils.GSON.fromJson(mqttMessage.toString(), DeviceHolder.class);
                    if (holder != null && holder.device != null) {
                        holder.device.mac = deviceInfo.mac;
                        holder.device.checkStatus();
                        DeviceManager.save(get(), holder.device);
                        if (holder.device.isActive() != deviceInfo.isActive()) {
                            if (!holder.device.isActive()) {
                                placeHolderView.setVisibility(View.VISIBLE);
                                placeHolderView.setText(getString(R.string.device_offline));
                                hideFragment();
                            }else{
                                placeHolderView.setVisibility(View.GONE);
                            }
                        }
                    }
                } else if (topic.equals(deviceInfo.subTopicAudioStatus())) {
                    // Audio and sensor payloads are parsed as JSON and handed to the cards; a
                    // parse failure is caught below and the message is skipped.
                    loadAudio(AppUtils.GSON.fromJson(mqttMessage.toString(), AudioSensor.class));
                } else if (topic.equals(deviceInfo.subTopicSensorsStatus())) {
                    loadSensor(AppUtils.GSON.fromJson(mqttMessage.toString(), ConfigSensor.class));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The AudioView with id audio shows the data; any failure is printed and goes no further, so
     * the caller never sees it.
     */
    private void loadAudio(final AudioSensor audioSensor) throws Exception {
        try {
            AudioView audioView = findViewById(R.id.audio);
            audioView.load(audioSensor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Last sensor config loaded from the API or the sensors topic. The default branch of
     * onActivityResult reuses it to reapply valveValues.
     */
    private ConfigSensor configSensor;

    /**
     * Unlike loadAudio, this lets exceptions reach the caller's catch. valveValues becomes null
     * when the config or its sensors part is missing.
     */
    private void loadSensor(final ConfigSensor sensor) throws Exception {
        configSensor = sensor;
        setValveValues(sensor == null || sensor.sensors == null ? null : sensor.sensors.valve);
        ((RelayView) findViewById(R.id.relay)).load(sensor);
        ((ValveView) findViewById(R.id.valve)).load(sensor);
    }

    /**
     * Fetches the user's devices and stores each one's names. With no devices it shows a toast;
     * with more than one it opens a picker whose choice arrives in onResponse(DeviceInfo); with
     * exactly one it fetches that device's info and uses it directly.
     */
    private void chooseOneOrAddDevice() {
        Progress.open(get());
        ApiRequest.getDevices2(get(), new Callback<UserDevices[]>() {
            @Override
            public void onResponse(final UserDevices[] data, final String errorMessage) throws Exception {
                try {
                    // The list carries each device's names, which the title and the audio card
                    // read back from DeviceNameUtils.
                    if (data != null) for (UserDevices userDevices : data) DeviceNameUtils.setDeviceNames(get(), userDevices.device, userDevices);
                    if (data == null || data.length == 0) {
                        Progress.close();
                        AppUtils.showToast(get(), getString(R.string.need_add_device_to_control_your_system));
                    } else if (data.length > 1) {
                        Progress.close();
                        // The dialog's callback is get() cast to the raw SimpleCallback type; this
                        // activity implements SimpleCallback<DeviceInfo>.
                        DeviceDialog.show(get(), data).callback((SimpleCallback) get()).show();
                    } else {
                        ApiRequest.getDeviceInfo(get(), data[0].device, new Callback<DeviceInfo>() {
                            @Override
                            public void onResponse(DeviceInfo deviceInfo, String errorMessage) throws Exception {
                                Progress.close();
                                if (deviceInfo == null) {
                                    AppUtils.showToast(get(), getString(R.string.can_not_find_any_info_of_this_device));
                                } else {
                                    // The mac is copied from the list entry because the title, the
                                    // API calls and the stored device all read deviceInfo.mac.
                                    deviceInfo.mac = data[0].device;
                                    ActivityMain.this.onResponse(deviceInfo);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplicationContext().stopService(new Intent(getApplicationContext(), TransferService.class));
        AWSMobileClient.getInstance().removeUserStateListener(userStateListener);
        try {
            if (mqttAndroidClient != null) {
                mqttAndroidClient.setCallback(null);
                mqttAndroidClient.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Runs on its own thread from the LOGIN result. It registers the user-state listener if that
     * is not already done, starts TransferService, and starts push registration only when
     * checkPlayServices returns true.
     */
    private Runnable signInComplete = new Runnable() {
        @Override
        public void run() {
            mobileSetListenerRefresh();
            getApplicationContext().startService(new Intent(getApplicationContext(), TransferService.class));
            if (checkPlayServices()) {
                getApplicationContext().startService(new Intent(getApplicationContext(), RegistrationIntentService.class));
            }
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            switch (requestCode) {
                case RequestCode.LOGIN:
                    if (resultCode == RESULT_OK) {
                        // Sign-in side work runs off the UI thread while the device flow below
                        // continues on the UI thread.
                        new Thread(signInComplete).start();
                        // Online, a stored device has its info refreshed and is then connected;
                        // with no stored device the user picks one. Offline, connectCompletion
                        // shows the stored device without connecting, because no client exists
                        // yet.
                        if (AppUtils.isNetworkAvailable(get())) {
                            placeHolderView.setVisibility(View.GONE);
                            final DeviceInfo deviceInfo = DeviceManager.getCurrentDevice(get());
                            if (deviceInfo != null) {
                                Progress.open(get());
                                ApiRequest.getDeviceInfo(get(), deviceInfo.mac, new Callback<DeviceInfo>() {
                                    @Override
                                    public void onResponse(DeviceInfo data, String errorMessage) throws Exception {
                                        Progress.close();
                                        // When the fetch returns nothing, the stored copy is used
                                        // so the device still connects; only a fetched copy is
                                        // saved.
                                        if (data == null) {
                                            data = deviceInfo;
                                        } else {
                                            DeviceManager.save(get(), data);
                                        }
                                        ActivityMain.this.onResponse(data);
                                    }
                                });
                            } else {
                                chooseOneOrAddDevice();
                            }
                        } else {
                            connectCompletion();
                        }
                    } else {
                        // Login was cancelled or failed, so the screen closes.
                        finish();
                    }
                    break;
                case RequestCode.INFO:
                    // Without an ExtraCode.DATA extra this result is ignored. A null mac shows an error and
                    // closes the activity.
                    if (resultCode == RESULT_OK && data != null && data.getExtras() != null && !data.getExtras().isEmpty() && data.getExtras().containsKey(ExtraCode.DATA)) {
                        final String mac = data.getExtras().getString(ExtraCode.DATA, null);
                        if (mac != null) {
                            Progress.open(get());
                            // Switches the current device to the one chosen on the information
                            // screen; onResponse saves it and reconnects.
                            ApiRequest.getDeviceInfo(get(), mac, new Callback<DeviceInfo>()

                            {
                                @Override
                                public void onResponse(final DeviceInfo deviceInfo, final String errorMessage)
                                        throws Exception {
                                    Progress.close();
                                    if (deviceInfo == null) {
                                        AppUtils.showToast(get(), getString(R.string.can_not_find_any_info_of_this_device));
                                    } else {
                                        deviceInfo.mac = mac;
                                        ActivityMain.this.onResponse(deviceInfo);
                                    }
                                }
                            });

                        } else {
                            InfoDialog.showDialog(get(), getString(R.string.unknown_error));
                            finish();
                        }
                    }
                    break;
                default:
                    // Any other request code, including the Play services dialog, reapplies the
                    // stored device's online state and then reloads the cards with any valveValues
                    // set while the other screen was open. When configSensor, its sensors part or
                    // valveValues is null, the cards are left as they are.
                    final DeviceInfo deviceInfo = DeviceManager.getCurrentDevice(get());
                    if (deviceInfo != null) {
                        if (!deviceInfo.isActive()) {
                            placeHolderView.setVisibility(View.VISIBLE);
                            placeHolderView.setText(getString(R.string.device_offline));
                            hideFragment();
                        }else{
                            placeHolderView.setVisibility(View.GONE);
                        }
                    }
                    if (configSensor != null && configSensor.sensors != null && valveValues != null) {
                        configSensor.sensors.valve = valveValues;
                        loadSensor(configSensor);
                    }

            }
        } catch (
                Exception ex)

        {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AppUtils.isNetworkAvailable(get())) {
            AppUtils.showToast(get(), getString(R.string.device_offline));
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment != null) {
            if (fragment.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Swaps in an empty fragment instead of removing the current one, and clears the field so
     * later messages go to no fragment. Exceptions, such as a commit after state has been saved,
     * are printed and ignored.
     */
    public void hideFragment() {
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, FragmentEmpty.newInstance()).commit();
            fragment = null;
            findViewById(R.id.fragment).setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The field is set before the commit, so messages are routed to the new fragment at once. Any
     * previous fragment is replaced, and the container is made visible.
     */
    public void showFragment(final NestFragment fragment) {
        try {
            this.fragment = fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
            findViewById(R.id.fragment).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
