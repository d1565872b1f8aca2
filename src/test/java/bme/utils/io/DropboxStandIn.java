package bme.utils.io;

import java.io.File;

import bme.service.currency.StandIn;

/**
 * The stand-in server with BZDropbox pointed at it (system property dropbox.host). file() is a file of
 * the stand-in's Dropbox account.
 */
public class DropboxStandIn {
    private final StandIn mStandIn;

    public DropboxStandIn() throws Exception {
        mStandIn = new StandIn(false);
        System.setProperty("dropbox.host", "127.0.0.1:" + mStandIn.port);
    }

    /** The file at the path ("/name.db") in the Dropbox account. */
    public File file(String path) {
        return new File(new File(mStandIn.folder, "dropbox"), path);
    }

    public void stop() {
        System.clearProperty("dropbox.host");
        mStandIn.stop();
    }
}
