// Stand-in for the app's backend REST service: GET /api?request=NH5xx&... on localhost:18080,
// answering requests NH501-NH512 from the shared State.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Backend {
    private static final String OK = "{}";
    private final State state;
    private HttpServer server;

    Backend(State state) {
        this.state = state;
    }

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/api", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int code = 200;
                String body;
                try {
                    if (empty(exchange.getRequestHeaders().getFirst("Authorization"))
                            || empty(exchange.getRequestHeaders().getFirst("client_id"))) {
                        code = 401;
                        body = error("unauthorized");
                    } else {
                        body = answer(query(exchange.getRequestURI().getRawQuery()));
                        if (body == null) {
                            code = 400;
                            body = error("unknown request");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    code = 500;
                    body = error(String.valueOf(e));
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private String answer(Map<String, String> q) {
        String request = q.get("request");
        String email = q.get("email");
        String mac = q.get("mac");
        String type = q.get("type");
        if (request == null) {
            return null;
        }
        switch (request) {
            case "NH502":
            case "NH512":
                return userDevices(email).toString();
            case "NH503":
                return state.gateway(mac) == null ? "[]" : array(state.deviceInfo(mac)).toString();
            case "NH504":
                return settings(mac, type).toString();
            case "NH505":
                return sensors(mac, type).toString();
            case "NH506":
                return state.firmwareTable().toString();
            case "NH501":
            case "NH510":
                if (empty(email)) {
                    return error("missing email");
                }
                String failure = state.addUserGateway(email, mac, q.get("name"));
                return failure == null ? OK : error(failure);
            case "NH507":
                return state.removeUserGateway(email, mac) ? OK : error("not found");
            case "NH509":
                return state.renameUserGateway(email, mac, q.get("name")) ? OK : error("not found");
            case "NH511":
                String[] names = new String[12];
                for (int i = 0; i < 4; i++) {
                    names[i * 3] = q.get("chan" + (i + 1) + "name");
                    names[i * 3 + 1] = q.get("chan" + (i + 1) + "left");
                    names[i * 3 + 2] = q.get("chan" + (i + 1) + "right");
                }
                return state.setChannelNames(email, mac, names) ? OK : error("not found");
            default:
                return null;
        }
    }

    private JsonArray userDevices(String email) {
        String[] keys = {"Name", "LeftName", "RightName"};
        JsonArray list = new JsonArray();
        for (String mac : state.userGateways(email)) {
            JsonObject info = state.deviceInfo(mac);
            JsonObject device = new JsonObject();
            device.add("active", info.get("active"));
            device.add("available", info.get("available"));
            device.addProperty("device", mac);
            device.addProperty("namedevice", state.gatewayName(email, mac));
            device.add("firmware", info.get("firmware"));
            device.add("hardware", info.get("hardware"));
            List<String> names = state.channelNames(email, mac);
            for (int i = 0; i < 12; i++) {
                device.addProperty("channel" + (i / 3 + 1) + keys[i % 3], names.get(i));
            }
            list.add(device);
        }
        return list;
    }

    private JsonArray settings(String mac, String type) {
        String kind = "audio".equals(type) ? "audio" : "enviroment".equals(type) ? "valve" : "relay".equals(type) ? "relay" : null;
        if (kind == null || state.gateway(mac) == null) {
            return new JsonArray();
        }
        JsonObject holder = new JsonObject();
        holder.add(kind, state.settings(mac, kind));
        return array(holder);
    }

    private JsonArray sensors(String mac, String type) {
        if (state.gateway(mac) == null) {
            return new JsonArray();
        }
        if ("audio".equals(type)) {
            return array(state.audioSensors(mac));
        }
        return "device".equals(type) ? array(state.deviceSensors(mac)) : new JsonArray();
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The app percent-encodes its query values: split on & and the first =, decode %XX only. */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 3;
            } else {
                int c = s.codePointAt(i);
                byte[] bytes = new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i += Character.charCount(c);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }
}
