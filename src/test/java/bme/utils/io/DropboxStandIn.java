package bme.utils.io;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Runs stubs/server/StandInServer.java as a separate process over a temporary folder and points
 * BZDropbox at it (system property dropbox.host). file() is a file of the stand-in's Dropbox account.
 */
public class DropboxStandIn {
    private final File mFolder;
    private final Process mProcess;

    public DropboxStandIn() throws Exception {
        mFolder = Files.createTempDirectory("dropbox").toFile();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        mProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java",
                String.valueOf(port), mFolder.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(mFolder.getParentFile(), mFolder.getName() + ".log")).start();
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline || !mProcess.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("dropbox.host", "127.0.0.1:" + port);
    }

    /** The file at the path ("/name.db") in the Dropbox account. */
    public File file(String path) {
        return new File(new File(mFolder, "dropbox"), path);
    }

    public void stop() {
        System.clearProperty("dropbox.host");
        mProcess.destroy();
    }
}
