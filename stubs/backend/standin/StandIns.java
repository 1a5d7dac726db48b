// Stand-ins for the app's backend and its audio gateways, for the test/start harness: start()
// loads a fresh copy of stubs/backend/seed.json (system property "standin.seed" overrides it),
// serves the REST backend on localhost:18080 and connects one gateway stand-in per seeded gateway
// to the broker (start that first with Broker.ensureRunning()).
package standin;

import org.eclipse.paho.client.mqttv3.MqttException;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandIns {
    private static State state;
    private static Backend backend;
    private static final Map<String, Gateway> gateways = new LinkedHashMap<String, Gateway>();

    private StandIns() {
    }

    public static synchronized State start() throws Exception {
        stop();
        try {
            state = new State(new File(System.getProperty("standin.seed", "stubs/backend/seed.json")));
            backend = new Backend(state);
            backend.start();
            for (String mac : state.macs()) {
                Gateway gateway = new Gateway(state, mac);
                gateways.put(mac, gateway);
                gateway.start();
            }
            return state;
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    /** The state of the last start(), or null. */
    public static synchronized State state() {
        return state;
    }

    public static synchronized void stop() {
        for (Gateway gateway : gateways.values()) {
            gateway.stop();
        }
        gateways.clear();
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** The gateway goes away or comes back: its retained info flips to offline / online. */
    public static synchronized void setOnline(String mac, boolean online) throws MqttException {
        gateways.get(mac).setOnline(online);
    }

    /** New levels (0 off, 1 on) for one audio channel (1-4), published as its audio sensors. */
    public static synchronized void setAudioLevel(String mac, int channel, int left, int right) throws MqttException {
        gateways.get(mac).setAudioLevel(channel, left, right);
    }
}
