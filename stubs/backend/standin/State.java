// Stand-in for the app's backend data and the audio gateways' own state: users with their
// gateways (name + 12 channel names), gateways (hardware, firmware, songs, free space, settings,
// sensors) and the firmware table, loaded from a fresh read of the seed file. Never written back.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class State {
    private final JsonObject users;
    private final JsonArray firmware;
    private final JsonArray gateways;

    State(File seed) throws Exception {
        Reader reader = new InputStreamReader(Files.newInputStream(seed.toPath()), StandardCharsets.UTF_8);
        try {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            users = root.getAsJsonObject("users");
            firmware = root.getAsJsonArray("firmware");
            gateways = root.getAsJsonArray("gateways");
        } finally {
            reader.close();
        }
    }

    // ---- read access (copies) ----

    public synchronized List<String> macs() {
        List<String> list = new ArrayList<String>();
        for (JsonElement g : gateways) {
            list.add(g.getAsJsonObject().get("mac").getAsString());
        }
        return list;
    }

    /** The whole gateway record (a copy), or null. */
    public synchronized JsonObject gateway(String mac) {
        JsonObject g = raw(mac);
        return g == null ? null : g.deepCopy();
    }

    /** kind: "audio", "relay" or "valve". */
    public synchronized JsonArray settings(String mac, String kind) {
        return raw(mac).getAsJsonObject("settings").getAsJsonArray(kind).deepCopy();
    }

    public synchronized JsonObject sensors(String mac) {
        return raw(mac).getAsJsonObject("sensors").deepCopy();
    }

    public synchronized List<String> songs(String mac) {
        return strings(raw(mac).getAsJsonArray("songs"));
    }

    public synchronized String firmware(String mac) {
        return raw(mac).get("firmware").getAsString();
    }

    public synchronized String usb(String mac) {
        return raw(mac).get("usb").getAsString();
    }

    public synchronized long available(String mac) {
        return raw(mac).get("available").getAsLong();
    }

    public synchronized boolean online(String mac) {
        return raw(mac).get("online").getAsBoolean();
    }

    public synchronized JsonArray firmwareTable() {
        return firmware.deepCopy();
    }

    /** Macs of the user's gateways, in order; empty for an unknown user. */
    public synchronized List<String> userGateways(String email) {
        List<String> list = new ArrayList<String>();
        if (users.has(email)) {
            for (JsonElement e : users.getAsJsonArray(email)) {
                list.add(e.getAsJsonObject().get("mac").getAsString());
            }
        }
        return list;
    }

    /** The name the user gave the gateway, or null when the user doesn't have it. */
    public synchronized String gatewayName(String email, String mac) {
        JsonObject link = link(email, mac);
        return link == null ? null : text(link.get("name"));
    }

    /** The 12 channel names (null allowed): name, left, right for channels 1 to 4. */
    public synchronized List<String> channelNames(String email, String mac) {
        JsonObject link = link(email, mac);
        return link == null ? null : strings(link.getAsJsonArray("channels"));
    }

    // ---- changes (backend) ----

    /** Adds the gateway to the user (or renames it if already there); returns an error or null. */
    synchronized String addUserGateway(String email, String mac, String name) {
        if (raw(mac) == null) {
            return "unknown gateway";
        }
        JsonObject link = link(email, mac);
        if (link == null) {
            link = new JsonObject();
            link.addProperty("mac", mac);
            JsonArray channels = new JsonArray();
            for (int i = 0; i < 12; i++) {
                channels.add(JsonNull.INSTANCE);
            }
            link.add("channels", channels);
            if (!users.has(email)) {
                users.add(email, new JsonArray());
            }
            users.getAsJsonArray(email).add(link);
        }
        link.addProperty("name", name);
        return null;
    }

    synchronized boolean removeUserGateway(String email, String mac) {
        JsonObject link = link(email, mac);
        return link != null && users.getAsJsonArray(email).remove(link);
    }

    synchronized boolean renameUserGateway(String email, String mac, String name) {
        JsonObject link = link(email, mac);
        if (link == null) {
            return false;
        }
        link.addProperty("name", name);
        return true;
    }

    synchronized boolean setChannelNames(String email, String mac, String[] names) {
        JsonObject link = link(email, mac);
        if (link == null) {
            return false;
        }
        JsonArray channels = new JsonArray();
        for (String name : names) {
            channels.add(name);
        }
        link.add("channels", channels);
        return true;
    }

    // ---- wire shapes shared by the backend and the gateways ----

    /** DeviceInfo: mac, ip, hardware, firmware, music, status, active, available. */
    synchronized JsonObject deviceInfo(String mac) {
        JsonObject g = raw(mac);
        JsonObject info = new JsonObject();
        info.addProperty("mac", mac);
        info.add("ip", g.get("ip"));
        info.add("hardware", g.get("hardware"));
        info.add("firmware", g.get("firmware"));
        info.add("music", g.getAsJsonArray("songs").deepCopy());
        String status = g.get("online").getAsBoolean() ? "online" : "offline";
        info.addProperty("status", status);
        info.addProperty("active", status);
        info.addProperty("available", g.get("available").getAsString());
        return info;
    }

    /** AudioSensor: {time, cmd, audio:[{left, right, action}]}. */
    synchronized JsonObject audioSensors(String mac) {
        JsonObject message = message("NH103");
        message.add("audio", raw(mac).getAsJsonObject("sensors").getAsJsonArray("audio").deepCopy());
        return message;
    }

    /** ConfigSensor: {time, cmd, sensors:{temperature, humidity, valve, relay}}. */
    synchronized JsonObject deviceSensors(String mac) {
        JsonObject sensors = raw(mac).getAsJsonObject("sensors").deepCopy();
        sensors.remove("audio");
        JsonObject message = message("NH103");
        message.add("sensors", sensors);
        return message;
    }

    static JsonObject message(String cmd) {
        JsonObject message = new JsonObject();
        message.addProperty("time", System.currentTimeMillis() / 1000);
        message.addProperty("cmd", cmd);
        return message;
    }

    // ---- internals (callers hold the lock when they change what these return) ----

    JsonObject raw(String mac) {
        for (JsonElement g : gateways) {
            if (g.getAsJsonObject().get("mac").getAsString().equals(mac)) {
                return g.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject link(String email, String mac) {
        if (email == null || !users.has(email)) {
            return null;
        }
        for (JsonElement e : users.getAsJsonArray(email)) {
            if (e.getAsJsonObject().get("mac").getAsString().equals(mac)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<String>();
        for (JsonElement e : array) {
            list.add(text(e));
        }
        return list;
    }
}
