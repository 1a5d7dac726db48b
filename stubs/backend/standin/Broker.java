// Part of the stand-ins' setup: starts Debian's mosquitto (the real broker) from the project root
// with stubs/mqtt/mosquitto.conf (TLS 18883 for the app, plain 18884 for the gateway stand-ins)
// when nothing listens on localhost:18883, and stops only the broker it started.
package standin;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class Broker {
    private static Process process;
    private static boolean hooked;

    private Broker() {
    }

    public static synchronized void ensureRunning() throws Exception {
        if (!listening(18883)) {
            new File("target").mkdirs();
            process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", "stubs/mqtt/mosquitto.conf").inheritIO().start();
            if (!hooked) {
                hooked = true;
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        Broker.stop();
                    }
                });
            }
        }
        long end = System.currentTimeMillis() + 10000;
        while (!listening(18883) || !listening(18884)) {
            if (process != null && !process.isAlive()) {
                int code = process.exitValue();
                process = null;
                throw new IllegalStateException("mosquitto exited with " + code + ", see target/mosquitto.log");
            }
            if (System.currentTimeMillis() > end) {
                stop();
                throw new IllegalStateException("the MQTT broker is not listening on 18883 and 18884");
            }
            Thread.sleep(100);
        }
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    private static boolean listening(int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("localhost", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
