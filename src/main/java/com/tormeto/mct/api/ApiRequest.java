/*
 * Sends HTTP calls described by API definitions that are loaded from a raw JSON resource and
 * looked up by id. Each public method fills a PushHolder with a request code and positional query
 * values, and may add a cache name, a catcher that turns JSON into data, and a callback. request()
 * finds the definition and builds the URL, headers and body, then runs the call inside a Task
 * action. A successful body is cached under the holder's name, and when the network is down that
 * cached JSON is parsed instead. The client, the definitions and the base URL are static and are
 * built on first use.
 */
package com.tormeto.mct.api;

import android.content.Context;
import android.util.SparseArray;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.tormeto.mct.R;
import com.tormeto.mct.api.model.Catcher;
import com.tormeto.mct.api.model.PushHolder;
import com.tormeto.mct.api.model.RequestHolder;
import com.tormeto.mct.api.model.RequestName;
import com.tormeto.mct.api.model.ResponseHolder;
import com.tormeto.mct.auth.model.DeviceInfo;
import com.tormeto.mct.auth.model.UserDevices;
import com.tormeto.mct.model.Audio;
import com.tormeto.mct.model.AudioSensor;
import com.tormeto.mct.model.ConfigSensor;
import com.tormeto.mct.model.FirmwareTable;
import com.tormeto.mct.model.Relay;
import com.tormeto.mct.model.Valve;
import com.tormeto.mct.model.holder.AudioHolder;
import com.tormeto.mct.model.holder.RelayHolder;
import com.tormeto.mct.model.holder.ValveHolder;
import com.tormeto.mct.task.Action;
import com.tormeto.mct.task.Callback;
import com.tormeto.mct.task.Task;
import com.tormeto.mct.util.CacheUtils;

import dev.as.core.AppUtils;
import dev.as.core.LogUtils;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Call Request API to Server.
 */
public class ApiRequest {
    /**
     * Built once by the first request that gets that far, with a 120 s connect timeout and 60 s
     * read and write timeouts, then reused by every later call.
     */
    private static OkHttpClient okHttpClient;
    /**
     * Definitions keyed by id, filled by getHolder; if two definitions share an id, the first one
     * read is kept.
     */
    private static SparseArray<RequestHolder> api;
    /**
     * Read from a string resource on first use; later calls return the cached value whatever
     * context they pass.
     */
    private static String baseUrl;

    /**
     * A response message equal to this makes onResponse return without calling the caller's
     * callback.
     */
    private static final String TOKEN_EXPIRED = "token_expired";

    /**
     * Needs an exact, case-sensitive match; a null message gives false.
     */
    private static boolean isTokenExpired(String message) {
        return message != null && message.equals(TOKEN_EXPIRED);
    }

    private static String getBaseUrl(Context context) {
        if (baseUrl == null) {
            baseUrl = context.getString(R.string.base_url);
        }
        return baseUrl;
    }

    private static String getUrl(Context context, String route) {
        if (route.contains("http")) {
            return route.replace("/http", "http");
        }
        return getBaseUrl(context) + (route.startsWith("/") ? "" : "/") + route;
    }

    /**
     * Loads the API definitions from the raw resources on first use and returns the one with the given id.
     */
    private static RequestHolder getHolder(Context context, int id) {
        // Read and parser constant.
        if (api == null || api.size() == 0) {
            // The map is rebuilt whenever it is null or empty, so if the resource yields no
            // definitions, the resource is read and parsed again on every lookup.
            api = new SparseArray<>();
            int[] apiRaw;
            // Raw resources read in this order; ids from an earlier resource win over the same ids
            // in a later one.
            apiRaw = new int[]{
                    R.raw.data_api,
            };
            for (int raw : apiRaw) {
                String json = AppUtils.getRawData(context, raw);
                // Content shorter than 10 characters after trimming counts as having no
                // definitions and is skipped.
                if (json != null && json.trim().length() >= 10) {
                    RequestHolder[] definitions = AppUtils.GSON.fromJson(json, RequestHolder[].class);
                    if (definitions != null && definitions.length > 0) {
                        // Builds one Java constant line per definition for the debug log only,
                        // e.g. name "get data" with id 7 gives "public static final int GET_DATA =
                        // 7;"; it has no effect on lookups.
                        String constants = "";
                        for (RequestHolder definition : definitions) {
                            constants += "public static final int " + definition.name.replaceAll("\\s+", "_").toUpperCase() + " = " + definition.id + ";\n";

                            if (api.get(definition.id, null) == null) {
                                api.put(definition.id, definition);
                            }
                        }
                        if (AppUtils.isDebugMode()) {
                            LogUtils.error("CONST_API", constants);
                        }
                    }
                }
            }
        }
        // Returns null for an id that no definition carries.
        return api.get(id, null);
    }

    /**
     * Send request
     */
    private static void request(final Context context, final PushHolder holder) {
        // The action's message field is set in onRunning and read in onResponse, so it carries the
        // server or HTTP message through to the callback.
        Task.submit(new Action() {
            String message = null;

            @Override
            public Object onRunning() {
                try {
                    // An unknown id ends the call with no data and no message, so the callback
                    // gets the generic failure text.
                    RequestHolder definition = getHolder(context, holder.id);
                    if (definition == null) {
                        return null;
                    }
                    // When offline, cached JSON is used only if the holder has both a catcher and
                    // a cache name. The message stays null, so even cached data reaches the
                    // callback with the generic failure text.
                    if (!AppUtils.isNetworkAvailable(context)) {
                        /**
                         * Network unavailable, return data cache.
                         */
                        if (holder.catcher != null && holder.cacheName != null) {
                            String json = CacheUtils.getCache(context, holder.cacheName);
                            if (json != null) {
                                ResponseHolder responseHolder = holder.catcher.getData(json);
                                if (responseHolder != null) {
                                    return responseHolder.data;
                                }
                            }
                        }
                        return null;
                    }
                    String url = getUrl(context, definition.route);

                    // Every occurrence of the definition's path placeholder in the URL is replaced
                    // by the caller's value. For example, a route "/devices/{id}" with path "{id}"
                    // and a holder path of "42" gives "/devices/42".
                    if (definition.path != null && holder.path != null) {
                        url = url.replace(definition.path, holder.path);
                    }
                    // Stays null unless the form-field branch below builds a multipart form.
                    MultipartBody.Builder body = null;
                    // Caller queries are matched to definition query names by position, so
                    // holder.queries must be at least as long. Null entries are left out of the
                    // URL; values are percent-encoded (UTF-8, space as %20).
                    if (definition.queries != null && definition.queries.length > 0) {
                        for (int i = 0; i < definition.queries.length; i++) {
                            if (holder.queries[i] != null) {
                                /*
                                 * Add parameter for Query.
                                 */
                                url += ((i == 0 ? "?" : "&")) + definition.queries[i] + '=' + URLEncoder.encode(holder.queries[i], "UTF-8").replace("+", "%20");
                            }
                        }
                    }
                    /**
                     * Print urls.
                     */
                    if (AppUtils.isDebugMode()) {
                        LogUtils.error("API", "==== START REQUEST ================================================");
                        // Any method that is neither POST nor PUT is logged as GET.
                        LogUtils.error("API", "Method: " + (definition.isPost() ? "POST" : (definition.isPut() ? "PUT" : "GET")));
                        LogUtils.error("API", "Url: " + url);
                    }
                    // A multipart form is built only for POST or PUT definitions that list fields.
                    // Caller values are matched to field names by position, so holder.fields must
                    // be at least as long as definition.fields.
                    if (definition.fields != null && definition.fields.length > 0 && (definition.isPost() || definition.isPut())) {
                        String logFields = "Fields: [";
                        body = new MultipartBody.Builder().setType(MultipartBody.FORM);

                        for (int i = 0; i < definition.fields.length; i++) {
                            // With fields a and b holding 1 and 2, the log reads "Fields: [a=1,
                            // b=2]".
                            logFields += definition.fields[i] + "=" + holder.fields[i] + (i < definition.fields.length - 1 ? ", " : "");
                            body.addFormDataPart(definition.fields[i], holder.fields[i]);
                        }
                        if (AppUtils.isDebugMode()) {
                            LogUtils.error("API", logFields + "]");
                        }
                    }
                    Request.Builder builder = new Request.Builder()
                            .url(url);

                    // The content type and the signed-in session's ID token and access key id are
                    // added only when the definition has a type. If the session cannot supply
                    // them, the exception is caught below and the call ends with null data.
                    if (definition.type != null) {
                        builder.addHeader(context.getString(R.string.key_content_type), definition.type)
                                .addHeader("Authorization", AWSMobileClient.getInstance().getTokens().getIdToken().getTokenString())
                                .addHeader("client_id", AWSMobileClient.getInstance().getAWSCredentials().getAWSAccessKeyId());
                    }

                    // The loop runs over the caller's headers, so definition.headers must have at least
                    // as many names.
                    if (definition.headers != null && holder.headers != null) {
                        for (int i = 0; i < holder.headers.length; i++) {
                            builder.addHeader(definition.headers[i], holder.headers[i]);
                        }
                    }

                    // A raw body is attached only when the definition has a content type. If a
                    // form body was also built, the post or put below replaces this one, because
                    // the last method set on the builder wins.
                    if (definition.type != null && holder.body != null) {
                        if (definition.isPut()) {
                            builder.put(RequestBody.create(MediaType.parse(definition.type), holder.body));
                        }
                        if (definition.isPost()) {
                            builder.post(RequestBody.create(MediaType.parse(definition.type), holder.body));
                        }
                        if (AppUtils.isDebugMode()) {
                            LogUtils.error("API", "Content-type: " + definition.type);
                            LogUtils.error("API", "Body: " + holder.body);
                        }
                    }
                    if (body != null) {
                        if (definition.isPost()) {
                            builder.post(body.build());
                        } else {
                            builder.put(body.build());
                        }
                    } else if (holder.body == null && (definition.isPost() || definition.isPut())) {
                        builder.method(definition.method.toUpperCase(), RequestBody.create(null, new byte[0]));
                    }
                    // The client is created lazily here, after the URL and body are ready, so a
                    // call that returns early never builds it.
                    if (okHttpClient == null) {
                        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
                        okHttpBuilder.connectTimeout(120, TimeUnit.SECONDS);
                        okHttpBuilder.readTimeout(60, TimeUnit.SECONDS);
                        okHttpBuilder.writeTimeout(60, TimeUnit.SECONDS);
                        okHttpClient = okHttpBuilder.build();
                    }
                    // execute() is synchronous and blocks the thread that runs onRunning until the
                    // server answers or a timeout fires.
                    Response response = okHttpClient.newCall(builder.build()).execute();
                    if (response != null) {
                        if (AppUtils.isDebugMode()) {
                            LogUtils.error("API", "Message: " + response.code() + " - " + response.message());
                        }
                        // A non-2xx status sets no message, so the callback receives null data and
                        // the generic failure text.
                        if (response.isSuccessful()) {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                // string() reads and consumes the whole body, so it is read once
                                // here and reused for the cache, the log and the catcher.
                                String json = responseBody.string();
                                // The raw JSON is cached before it is parsed, so even a response
                                // the catcher cannot parse replaces the earlier cached copy.
                                if (holder.cacheName != null) {
                                    CacheUtils.saveCache(context, holder.cacheName, json);
                                }
                                if (AppUtils.isDebugMode()) {
                                    LogUtils.error("API", "Result: " + json);
                                }
                                if (holder.catcher != null) {
                                    ResponseHolder responseHolder = holder.catcher.getData(json);
                                    if (responseHolder != null) {
                                        if (responseHolder.message != null) {
                                            message = responseHolder.message;
                                        }
                                        // Whatever data the catcher produced is returned, even
                                        // when it is null, as in the "{}" checks of the write
                                        // methods below.
                                        return responseHolder.data;
                                    }
                                }
                            } else {
                                // With no body to read, the HTTP reason phrase becomes the message
                                // passed to the callback.
                                message = response.message();

                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, from URL encoding, token lookup, the network or parsing, ends
                    // the call with null data.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onResponse(Object data) {
                // A token-expired message ends here, and the callback is never invoked for that
                // call.
                if (isTokenExpired(message)) {

                    return;
                }
                try {
                    if (message == null) {
                        // A missing message is replaced by the generic failure text, even on
                        // success with data. Callers must check the data for null and not rely on
                        // the message to tell success from failure.
                        message = context.getString(R.string.message_request_failed);
                    }
                    if (holder.callback != null) {
                        // Exceptions thrown by the caller's callback are caught and printed, so
                        // they never reach the task.
                        holder.callback.onResponse(data, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses the whole JSON as the given class and wraps it with no message. Bad JSON prints the
     * error and gives null, which request() treats as no data.
     */
    private static Catcher getCatcher(final Class clazz) {
        return new Catcher() {
            @Override
            public ResponseHolder getData(String json) {
                if (json != null) {
                    try {
                        ResponseHolder holder = new ResponseHolder();
                        holder.data = AppUtils.GSON.fromJson(json, clazz);
                        return holder;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        };
    }

    /**
     * Sends NH501 with 17 positional query values: the code, the email, the mac, an empty slot and
     * the name. The call succeeds only when the body is exactly "{}"; then the callback gets the
     * mac. Any other body gives null data. With no cache name, an offline call also ends with
     * null.
     */
    public static void addDevice(final Context context, String email, final String mac, String name, final Callback<String> callback) {
        request(context, PushHolder.get(RequestName.GENERAL_REQUEST)
                .queries("NH501", email, mac, null, name, null, null, null, null, null, null, null, null, null, null, null, null)
                .catcher(new Catcher() {
                    @Override
                    public ResponseHolder getData(String json) {
                        ResponseHolder holder = new ResponseHolder();
                        if (json != null && json.equals("{}")) {
                            holder.data = mac;
                        }
                        return holder;
                    }
                })
                .callBack(callback));
    }

    /**
     * With no signed-in user name, the callback runs at once on the caller's thread with null data
     * and a null message. Its cache name "devices" is shared with getDevices2, so each call
     * overwrites the other's cached list.
     */
    public static void getDevices(Context context, Callback<UserDevices[]> callback) {
        try {
            String userName = AWSMobileClient.getInstance().getUsername();
            if (userName == null) {
                callback.onResponse(null, null);
                return;
            }
            request(context, PushHolder.get(RequestName.GENERAL_REQUEST)
                    .queries("NH502", userName, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
                    .cacheName("devices")
                    .catcher(getCatcher(UserDevices[].class))
                    .callBack(callback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cache is named by the mac alone. The server returns an array, and only its first element
     * is passed on, or null when the array is empty. The request message is dropped and the
     * callback gets null instead.
     */
    public static void getDeviceInfo(final Context context, final String mac, final Callback<DeviceInfo> callback) {
        request(context, PushHolder.get(RequestName.GENERAL_REQUEST)
                .queries("NH503", null, mac, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
                .cacheName(mac)
                .catcher(getCatcher(DeviceInfo[].class))
                .callBack(new Callback<DeviceInfo[]>() {
                    @Override
                    public void onResponse(DeviceInfo[] data, String message) throws Exception {
                        DeviceInfo deviceInfo = null;
                        if (data != null && data.length > 0) {
                            deviceInfo = data[0];
                        }
                        callback.onResponse(deviceInfo, null);
                    }
                }));
    }

    /**
     * Uses the settings code NH504 with "audio" in the third slot and a cache per mac. It passes
     * on the audio array of the first returned holder, or null when nothing came back.
     */
    public static void getAudioSetting(final Context context, final String mac, final Callback<Audio[]> callback) {
        request(context, PushHolder.get(RequestName.GENERAL_REQUEST).cacheName("audio_settings" + mac).queries("NH504", null, mac, "audio", null, null, null, null, null, null, null, null, null, null,
                null, null, null)
                .catcher(getCatcher(AudioHolder[].class))
                .callBack(new Callback<AudioHolder[]>() {
                    @Override
                    public void onResponse(AudioHolder[] data, String message) throws Exception {
                        Audio[] audios = null;
                        if (data != null && data.length > 0) {
                            audios = data[0].audio;
                        }

                        callback.onResponse(audios, null);
                    }
                }));
    }

    /**
     * Same shape as getAudioSetting, with a different third query value, cache name and holder
     * type; it passes on the valve array of the first holder.
     */
    public static void getEnvironmentSetting(final Context context, final String mac, final Callback<Valve[]> callback) {
        request(context, PushHolder.get(RequestName.GENERAL_REQUEST).cacheName("valve_settings" + mac).queries("NH504", null, mac, "enviroment", null, null, null, null, null, null, null, null, null, null,
                null, null, null)
                .catcher(getCatcher(ValveHolder[].class))
                .callBack(new Callback<ValveHolder[]>() {
                    @Override
                    public void onResponse(ValveHolder[] data, String message) throws Exception {
                        Valve[] valves = null;
                        if (data != null && data.length > 0) {
                            valves = data[0].valve;
                        }

                        callback.onResponse(valves, null);
                    }
                }));
    }

    /**
     * Same shape again for relays: the third query value is "relay", the cache is "relay_settings"
     * plus the mac, and the first holder's relay array is passed on.
     */
    public static void getRelaySetting(final Context context, final String mac, final Callback<Relay[]> callback) {
        request(context, PushHolder.get(RequestName.GENERAL_REQUEST).cacheName("relay_settings" + mac).queries("NH504", null, mac, "relay", null, null, null, null, null, null, null, null, null, null,
                null, null, null)
                .catcher(getCatcher(RelayHolder[].class))
                .callBack(new Callback<RelayHolder[]>() {
                    @Override
                    public void onResponse(RelayHolder[] data, String message) throws Exception {
                        Relay[] relays = null;
                        if (data != null && data.length > 0) {
                            relays = data[0].relay;
                        }

                        callback.onResponse(relays, null);
                    }
                }));
    }

    /**
     * Uses NH505 with "audio" in the third slot; only the first returned sensor entry is passed
     * on, or null for an empty or missing array.
     */
    public static void getAudioData(final Context context, final String mac, final Callback<AudioSensor> callback) {
        request(context, PushHolder.get(RequestName.GENERAL_REQUEST).cacheName("audio_data" + mac).queries("NH505", null, mac, "audio", null, null, null, null, null, null
                , null, null, null, null, null, null, null)
                .catcher(getCatcher(AudioSensor[].class))
                .callBack(new Callback<AudioSensor[]>() {
                    @Override
                    public void onResponse(AudioSensor[] data, String message) throws Exception {
                        if (data != null && data.length > 0) {
                            callback.onResponse(data[0], null);
                        } else {
                            callback.onResponse(null, null);
                        }
                    }
                }));
    }

    /**
     * Same as getAudioData with "device" in the third slot, parsed as config sensor entries and
     * cached as "sensor_data" plus the mac.
     */
    public static void getSensorData(final Context context, final String mac, final Callback<ConfigSensor> callback) {
        request(context, PushHolder.get(RequestName.GENERAL_REQUEST).cacheName("sensor_data" + mac).queries("NH505", null, mac, "device", null, null, null, null, null, null
                , null, null, null, null, null, null, null)
                .catcher(getCatcher(ConfigSensor[].class))
                .callBack(new Callback<ConfigSensor[]>() {
                    @Override
                    public void onResponse(ConfigSensor[] data, String message) throws Exception {
                        if (data != null && data.length > 0) {
                            callback.onResponse(data[0], null);
                        } else {
                            callback.onResponse(null, null);
                        }
                    }
                }));
    }

    /**
     * Sends only the code NH506 with every other query slot null. The parsed array goes straight
     * to the callback, and the result is cached as "firmware".
     */
    public static void getFirmwareTable(final Context context, final Callback<FirmwareTable[]> callback) {
        request(context, PushHolder.get(RequestName.GENERAL_REQUEST)
                .queries("NH506", null, null, null, null, null, null, null, null, null
                        , null, null, null, null, null, null, null)
                .cacheName("firmware")
                .catcher(getCatcher(FirmwareTable[].class))
                .callBack(callback));

    }

    /**
     * Sends NH507 with the email and mac, and reports the mac only when the server answers exactly
     * "{}".
     */
    public static void removeDevice(final Context context, String email, final String mac, final Callback<String> callback) {
        request(context, PushHolder.get(RequestName.GENERAL_REQUEST)
                .queries("NH507", email, mac, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
                .catcher(new Catcher() {
                    @Override
                    public ResponseHolder getData(String json) {
                        ResponseHolder holder = new ResponseHolder();
                        if (json != null && json.equals("{}")) {
                            holder.data = mac;
                        }
                        return holder;
                    }
                })
                .callBack(callback));
    }

    /**
     * Four channels each take a name, a left and a right value, filling query slots 5 to 16 in
     * channel order after the code, email, mac and two empty slots. Success again means a "{}"
     * body, which yields the mac.
     */
    public static void updateNameChannel(final Context context, String email, final String mac, String chan1Name,
                                         String chan1Left, String chan1Right, String chan2Name, String chan2Left,
                                         String chan2Right, String chan3Name, String chan3Left, String chan3Right
            , String chan4Name, String chan4Left, String chan4Right, final Callback<String> callback) {
        request(context, PushHolder.get(RequestName.GENERAL_REQUEST)
                .queries("NH511", email, mac, null, null, chan1Name, chan1Left, chan1Right, chan2Name,
                        chan2Left, chan2Right, chan3Name, chan3Left,
                        chan3Right, chan4Name, chan4Left, chan4Right)
                .catcher(new Catcher() {
                    @Override
                    public ResponseHolder getData(String json) {
                        ResponseHolder holder = new ResponseHolder();
                        if (json != null && json.equals("{}")) {
                            holder.data = mac;
                        }
                        return holder;
                    }
                })
                .callBack(callback));
    }

    /**
     * Sends NH509 with the new name in the fifth query slot; the mac is returned only for a "{}"
     * body.
     */
    public static void updateNameDevice(final Context context, String email, final String mac, String name, final Callback<String> callback) {
        request(context, PushHolder.get(RequestName.GENERAL_REQUEST)
                .queries("NH509", email, mac, null, name, null, null, null, null, null, null, null, null, null, null, null
                        , null)
                .catcher(new Catcher() {
                    @Override
                    public ResponseHolder getData(String json) {
                        ResponseHolder holder = new ResponseHolder();
                        if (json != null && json.equals("{}")) {
                            holder.data = mac;
                        }
                        return holder;
                    }
                })
                .callBack(callback));
    }

    /**
     * Same as addDevice except for the request code NH510.
     */
    public static void addDevice2(final Context context, String email, final String mac, String name, final Callback<String> callback) {
        request(context, PushHolder.get(RequestName.GENERAL_REQUEST)
                .queries("NH510", email, mac, null, name, null, null, null, null, null, null, null, null, null, null, null, null)
                .catcher(new Catcher() {
                    @Override
                    public ResponseHolder getData(String json) {
                        ResponseHolder holder = new ResponseHolder();
                        if (json != null && json.equals("{}")) {
                            holder.data = mac;
                        }
                        return holder;
                    }
                })
                .callBack(callback));
    }

    /**
     * Same as getDevices except for the request code NH512; it reads and writes the same "devices"
     * cache entry.
     */
    public static void getDevices2(Context context, Callback<UserDevices[]> callback) {
        try {
            String userName = AWSMobileClient.getInstance().getUsername();
            if (userName == null) {
                callback.onResponse(null, null);
                return;
            }
            request(context, PushHolder.get(RequestName.GENERAL_REQUEST)
                    .queries("NH512", userName, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
                    .cacheName("devices")
                    .catcher(getCatcher(UserDevices[].class))
                    .callBack(callback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
