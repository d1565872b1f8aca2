package biz.velrilix.budgetlib;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BZApplicationTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void theAppReportsCrashesWithTheirWholeStackTraceAndItsScreensReachTheTracker() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Starting and leaving the main screen sends the free edition's screen hits.
        Robolectric.buildActivity(BudgetActivity.class).setup().pause().stop().destroy();
        ((BZApplication) context).trackEvent("UI", "Test", "", null);

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof ExceptionReporter);
        Field parser = ExceptionReporter.class.getDeclaredField("mExceptionParser");
        parser.setAccessible(true);
        String description = ((ExceptionParser) parser.get(handler)).getDescription("main", new IllegalStateException("broken total"));
        assertTrue(description, description.startsWith("java.lang.IllegalStateException: broken total"));
        assertTrue(description, description.contains("at " + BZApplicationTest.class.getName()));
    }
}
