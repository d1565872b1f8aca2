package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void launcherIntentStartsTheMainScreenOnANewDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = AppStart.launch(context);

        assertEquals(BudgetActivity.class, activity.getClass());
        assertTrue(activity.getApplication() instanceof BZApplication);
        String[] databases = new File(context.getDataDir(), "databases").list();
        assertTrue(databases != null && databases.length > 0);
        assertTrue(activity.getWindow().getDecorView().isShown());
    }
}
