/*
 * Copies bundled assets to a folder on external storage or into an open file stream, and checks
 * whether an asset name or folder exists or lists a folder's children. saveAssetFromDirTo lists a
 * folder through getDirAssets and passes each child to saveAssetTo. saveAssetTo writes each child
 * to a file of the same name under the external storage root plus the given folder; saveAsset
 * fixes that folder to one constant name. Most failures are logged through Event.write or printed
 * rather than thrown. addAssetToStream is the exception and passes its IOException to the caller.
 * Typefaces come from the per-path cache in BZTypeface.
 */
package bme.utils.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Environment;

import biz.velrilix.budgetlib.R;

import bme.database.sqlobjects.Event;
import bme.utils.io.BZFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BZAssetManager {

    /**
     * A name directly under the asset root, or a folder with files. A listing failure returns
     * false.
     */
    public static boolean isAssetExists(Context context, String path) {
        boolean isExists = false;

        try {
            AssetManager assetManager = context.getAssets();
            // A folder also counts when it lists files: Robolectric, as host, lists the root's
            // files with their folder paths ("1c/BlitzBudgetReports.erf") instead of "1c".
            isExists = Arrays.asList(assetManager.list("")).contains(path) || assetManager.list(path).length > 0;
        }
        catch (IOException e) {
            // do nothing
        }

        return isExists;
    }

    public static String[] getDirAssets(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        // Stays null when listing throws, so callers must check for null before iterating.
        String[] childs = null;

        try {
            childs = assetManager.list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return childs;
    }

    public static void saveAssetFromDirTo(Context context, String path, String folderDir) {

        String[] child = getDirAssets(context, path);
        // A failed listing copies nothing, and an empty folder writes no files either.
        if (child != null) {
            for (String childElement : child) {
                saveAssetTo(context, path, childElement, folderDir);
            }
        }
    }

    /**
     * Writes prefix, then the asset's raw bytes, then suffix, into a stream the caller already
     * opened and must close itself. A null stream writes nothing. Prefix and suffix are UTF-8
     * encoded and must not be null, since isEmpty is called on them.
     */
    public static void addAssetToStream(Context context, FileOutputStream os, String name, String prefix,
                                        String suffix) throws IOException {

        AssetManager assetManager = context.getAssets();
        if (os != null) {
            if (!prefix.isEmpty()) {
                os.write(prefix.getBytes("UTF-8"));
            }

            // The asset stream is closed in finally even when the copy throws; an open failure
            // propagates to the caller.
            InputStream is = assetManager.open(name);
            try {
                BZFiles.copyFile(is, os);
            } finally {
                is.close();
            }

            if (!suffix.isEmpty()) {
                os.write(suffix.getBytes("UTF-8"));
            }

        }

    }

    /**
     * Reads the asset at pFolder + "/" + name and writes it under the same name, replacing any
     * existing file. Returns true only once the whole copy has finished. Returns false when
     * external storage is absent or any IOException occurs.
     */
    static public boolean saveAssetTo(Context context, String pFolder, String name, String folderDir) {
        boolean result = false;
        if (BZFiles.IsSDCardPresent()) {
            AssetManager assetManager = context.getAssets();

            InputStream in = null;
            FileOutputStream out = null;

            try {
                in = assetManager.open(pFolder + "/" + name);

                File dir = new File(Environment.getExternalStorageDirectory(), folderDir);

                if (!dir.exists()) {
                    // A failed mkdirs is only logged; if the folder is still missing, opening the
                    // output file throws and the catch below reports it.
                    if (!dir.mkdirs()) {
                        Event.write(context, R.string.events_create_file_fail,
                                dir.getAbsolutePath(), Event.EVENT_EXCEPTION);
                    }
                }

                File file = new File(dir, name);
                out = new FileOutputStream(file);
                BZFiles.copyFile(in, out);

                result = true;
            } catch (IOException e) {
                e.printStackTrace();

                Event.write(context, e);
            } finally {
                // Each stream is closed in its own try, so a failure closing one does not skip
                // closing the other.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();

                        Event.write(context, e);
                    }
                }
            }
        } else {
            // Without external storage, only the media state is logged and false is returned.
            Event.write(context, "Media state: " + Environment.getExternalStorageState(), Event.EVENT_MEDIA);
        }
        return result;
    }

    public static boolean saveAsset(Context context, String pFolder, String name) {
        return saveAssetTo(context, pFolder, name, "BlitzBudget");
    }

    /**
     * Repeated calls for the same path return the same cached Typeface, or null when loading
     * fails.
     */
    @SuppressWarnings("unused")
    public static Typeface createTypeface(Context context, String assetPath) {
        return BZTypeface.get(context, assetPath);
    }
}
