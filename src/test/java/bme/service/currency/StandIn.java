package bme.service.currency;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs stubs/server/StandInServer.java as a separate process over a temporary folder and, unless told
 * otherwise, points the JVM's HTTP proxy at it. put() writes the file that an address serves.
 */
public class StandIn {
    public final File folder;
    public final int port;
    private final Process process;

    public StandIn() throws Exception {
        this(true);
    }

    public StandIn(boolean asProxy) throws Exception {
        folder = Files.createTempDirectory("standin").toFile();
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java",
                String.valueOf(port), folder.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline || !process.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        if (asProxy) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
    }

    /** Serves text at http://host/path. */
    public void put(String hostAndPath, String text) throws IOException {
        File file = new File(folder, hostAndPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The proxy setting stays on the stopped port: threads that outlive the test then fail here, not outside. */
    public void stop() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
