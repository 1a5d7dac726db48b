// Stand-in for one audio gateway: an MQTT client on the broker's plain port that takes commands
// NH102/NH104/NH105/NH106/NH107/NH108 on nh/iotc/<mac>/pull/, changes the shared State, replies
// on its push topics, and publishes its status (info, audio sensors, device sensors) retained.
package standin;

import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Gateway implements MqttCallback {
    private static final String DIRECTION_HOST = "://";
    private final State state;
    private final String mac;
    private final String prefix;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private MqttClient client;

    Gateway(State state, String mac) {
        this.state = state;
        this.mac = mac;
        this.prefix = "nh/iotc/" + mac + "/";
    }

    void start() throws MqttException {
        client = new MqttClient("tcp://localhost:18884", "standin-" + mac, new MemoryPersistence());
        client.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options);
        client.subscribe(prefix + "pull/", 1);
        publish("info/", info(), true);
        publish("push/audio/sensors/", state.audioSensors(mac), true);
        publish("push/device/sensors/", state.deviceSensors(mac), true);
    }

    void stop() {
        worker.shutdownNow();
        try {
            client.disconnect();
            client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setOnline(boolean online) throws MqttException {
        synchronized (state) {
            state.raw(mac).addProperty("online", online);
        }
        publish("info/", info(), true);
    }

    void setAudioLevel(int channel, int left, int right) throws MqttException {
        synchronized (state) {
            JsonObject sensor = state.raw(mac).getAsJsonObject("sensors").getAsJsonArray("audio").get(channel - 1).getAsJsonObject();
            sensor.addProperty("left", left);
            sensor.addProperty("right", right);
        }
        publish("push/audio/sensors/", state.audioSensors(mac), true);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        final String text = new String(message.getPayload(), StandardCharsets.UTF_8);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(JsonParser.parseString(text).getAsJsonObject());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void connectionLost(Throwable cause) {
        cause.printStackTrace();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    private void handle(JsonObject command) throws Exception {
        if (!state.online(mac)) {
            return;
        }
        String cmd = State.text(command.get("cmd"));
        if ("NH102".equals(cmd)) {
            settings(command);
        } else if ("NH104".equals(cmd)) {
            valveControl(command.getAsJsonObject("valve"));
        } else if ("NH105".equals(cmd)) {
            firmware(command.getAsJsonObject("firmware"));
        } else if ("NH106".equals(cmd)) {
            addMusic(command.getAsJsonObject("add_music"));
        } else if ("NH107".equals(cmd)) {
            deleteMusic(command.getAsJsonObject("del_music").getAsJsonArray("music"));
        } else if ("NH108".equals(cmd)) {
            usb(command.getAsJsonObject("usb"));
        }
    }

    private void settings(JsonObject command) throws MqttException {
        for (String kind : new String[]{"audio", "relay", "valve"}) {
            if (command.has(kind)) {
                JsonObject item = command.getAsJsonObject(kind);
                synchronized (state) {
                    JsonArray list = state.raw(mac).getAsJsonObject("settings").getAsJsonArray(kind);
                    list.set(item.get("chanel").getAsInt() - 1, item.deepCopy());
                }
                JsonObject reply = State.message("NH102");
                reply.add(kind, item);
                publish(kind.equals("audio") ? "push/audio/settings/" : "push/device/settings/", reply, false);
                publish("push/device/sensors/", state.deviceSensors(mac), true);
            }
        }
    }

    /** {chanel, action, mode}: mode 1 auto, 2 manual (the valve then follows action). */
    private void valveControl(JsonObject valve) throws MqttException {
        int chanel = valve.get("chanel").getAsInt();
        int mode = valve.get("mode").getAsInt();
        synchronized (state) {
            JsonObject g = state.raw(mac);
            g.getAsJsonObject("settings").getAsJsonArray("valve").get(chanel - 1).getAsJsonObject().addProperty("mode", mode);
            if (mode == 2) {
                g.getAsJsonObject("sensors").getAsJsonArray("valve").set(chanel - 1, new JsonPrimitive(valve.get("action").getAsInt()));
            }
        }
        JsonObject reply = State.message("NH104");
        reply.add("valve", valve);
        publish("push/valve/control/" + chanel + "/", reply, false);
        publish("push/device/sensors/", state.deviceSensors(mac), true);
    }

    /** Replies action 1 accepted, 3 updating (status = percent), 4 finished, or 2 rejected. */
    private void firmware(JsonObject firmware) throws MqttException {
        String version = State.text(firmware.get("version"));
        String hardware = state.gateway(mac).get("hardware").getAsString();
        boolean known = false;
        for (JsonElement e : state.firmwareTable()) {
            JsonObject row = e.getAsJsonObject();
            known |= hardware.equals(State.text(row.get("hardware"))) && row.get("firmware").getAsString().equals(version);
        }
        if (!known) {
            reply("push/device/firmware/", "NH105", "firmware", firmware, 2, 0);
            return;
        }
        reply("push/device/firmware/", "NH105", "firmware", firmware, 1, 0);
        for (int percent = 25; percent <= 100; percent += 25) {
            reply("push/device/firmware/", "NH105", "firmware", firmware, 3, percent);
        }
        synchronized (state) {
            state.raw(mac).addProperty("firmware", version);
        }
        reply("push/device/firmware/", "NH105", "firmware", firmware, 4, 100);
        publish("info/", info(), true);
    }

    /** Fetches each song from the S3 stand-in's folder: 1 accepted, 3 per song, 4 done, 2 rejected. */
    private void addMusic(JsonObject addMusic) throws MqttException {
        String direction = State.text(addMusic.get("direction"));
        JsonArray music = addMusic.getAsJsonArray("music");
        File folder = direction == null ? null : s3Folder(direction);
        long total = 0;
        boolean found = folder != null && music != null && music.size() > 0;
        for (int i = 0; found && i < music.size(); i++) {
            File file = new File(folder, music.get(i).getAsString());
            found = file.isFile();
            total += file.length();
        }
        if (!found || total > state.available(mac)) {
            reply("push/device/music/", "NH106", "add_music", addMusic, 2, 0);
            return;
        }
        reply("push/device/music/", "NH106", "add_music", addMusic, 1, 0);
        for (int i = 0; i < music.size(); i++) {
            reply("push/device/music/", "NH106", "add_music", addMusic, 3, (i + 1) * 100 / music.size());
        }
        synchronized (state) {
            JsonObject g = state.raw(mac);
            JsonArray songs = g.getAsJsonArray("songs");
            for (JsonElement name : music) {
                if (!songs.contains(name)) {
                    songs.add(name);
                }
            }
            g.addProperty("available", g.get("available").getAsLong() - total);
        }
        reply("push/device/music/", "NH106", "add_music", addMusic, 4, 100);
        publish("info/", info(), true);
    }

    private void deleteMusic(JsonArray music) throws MqttException {
        synchronized (state) {
            JsonArray songs = state.raw(mac).getAsJsonArray("songs");
            for (JsonElement name : music) {
                songs.remove(name);
            }
        }
        publish("info/", info(), true);
    }

    private void usb(JsonObject usb) throws MqttException {
        synchronized (state) {
            state.raw(mac).addProperty("usb", usb.get("arg").getAsString());
        }
        JsonObject reply = State.message("NH108");
        reply.add("usb", usb);
        publish("push/device/usb/", reply, false);
    }

    private void reply(String topic, String cmd, String key, JsonObject body, int action, int status) throws MqttException {
        JsonObject copy = body.deepCopy();
        copy.addProperty("action", action);
        copy.addProperty("status", status);
        JsonObject reply = State.message(cmd);
        reply.add(key, copy);
        publish(topic, reply, false);
    }

    private JsonObject info() {
        JsonObject info = new JsonObject();
        info.add("gateway", state.deviceInfo(mac));
        return info;
    }

    private void publish(String suffix, JsonObject message, boolean retained) throws MqttException {
        client.publish(prefix + suffix, message.toString().getBytes(StandardCharsets.UTF_8), 1, retained);
    }

    /** "https://s3.amazonaws.com/<bucket>/<folder>/" gives the S3 stand-in's file of (<bucket>, "<folder>/"). */
    private static File s3Folder(String direction) {
        String path = direction.substring(direction.indexOf(DIRECTION_HOST) + DIRECTION_HOST.length());
        String[] bucketAndKey = path.substring(path.indexOf('/') + 1).split("/", 2);
        return new AmazonS3Client(null).getObjectFile(bucketAndKey[0], bucketAndKey[1]);
    }
}
