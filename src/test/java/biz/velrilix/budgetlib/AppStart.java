package biz.velrilix.budgetlib;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import bme.ui.preferences.BZAppPreferences;

/**
 * Starts the app as Android does: the manifest's launcher intent, with Robolectric as host. The app's data
 * folder is kept in target/app-data between starts (delete it for a fresh start). Prints what the main
 * screen shows and saves target/main-screen.png.
 *
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {
    static final File SAVED_DATA = new File("target/app-data");

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dataDir = context.getDataDir();
        copyTree(SAVED_DATA.toPath(), dataDir.toPath());

        Activity activity = launch(context);
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + activity.getTitle());
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                items.add(String.valueOf(item.getTitle()));
            }
        }
        System.out.println("Menu: " + items);
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen texts: " + texts);
        saveScreenshot(activity.getWindow().getDecorView(), new File("target/main-screen.png"));

        copyTree(dataDir.toPath(), SAVED_DATA.toPath());
        String[] databases = new File(dataDir, "databases").list();
        assertTrue("the start creates the database", databases != null && databases.length > 0);
    }

    /** Resolves the launcher intent of the manifest and starts its activity. */
    public static Activity launch(Context context) throws ClassNotFoundException {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    static void saveScreenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Every test's cleanup: {@code @Rule public final AppStart.Cleanup cleanup = new AppStart.Cleanup();}
     * Each test gets a new app, but threads, the main looper and statics live on: work a test leaves running
     * (loaders, receivers' threads, progress threads) would act on the next test's app and database, or bind
     * the database provider to this test's app. So after the test it waits for that work and lets it deliver
     * to the main thread, then clears the preference caches and puts back the system properties.
     */
    public static class Cleanup extends ExternalResource {
        private Properties properties;

        @Override
        protected void before() {
            properties = (Properties) System.getProperties().clone();
        }

        @Override
        protected void after() {
            try {
                waitForBackgroundWork();
            } finally {
                BZAppPreferences.onSharedPreferenceChanged(null, null);
                System.setProperties(properties);
            }
        }
    }

    /**
     * Waits until no other thread runs the app's code or an AsyncTask and the main looper has delivered what
     * they posted (a loader's rows, a progress thread's "dismiss"); fails after 30 s naming what still runs.
     */
    public static void waitForBackgroundWork() {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            String busy = busyThread();
            if (busy == null && ShadowLooper.shadowMainLooper().isIdle()) {
                return;
            }
            if (busy != null && System.currentTimeMillis() > deadline) {
                throw new AssertionError("still running: " + busy);
            }
            LockSupport.parkNanos(10000000);
        }
    }

    /** A thread other than this one in the app's code or an AsyncTask, unless it is a looper waiting for messages. */
    private static String busyThread() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String type = frame.getClassName();
                if (type.equals("android.os.MessageQueue") && frame.getMethodName().equals("next")) {
                    break;
                }
                if (type.startsWith("bme.") || type.startsWith("biz.velrilix.") || type.startsWith("android.os.AsyncTask")) {
                    return thread.getKey().getName() + " at " + frame;
                }
            }
        }
        return null;
    }
}
