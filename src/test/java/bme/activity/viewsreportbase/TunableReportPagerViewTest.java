package bme.activity.viewsreportbase;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.BaseReportActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunableReportPagerViewTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static List<String> after(View page, String name, int count) {
        List<String> shown = texts(page);
        int at = shown.indexOf(name);
        return at < 0 ? shown : shown.subList(at + 1, at + 1 + count);
    }

    @Test
    public void theTurnoversRegroupBySwapAndByTheGroupListAndFollowTheDateRange() throws Exception {
        Activity main = launch();
        seedMonth();
        BaseReportActivity report = menu(main, R.string.menu_charts_turnovers);
        View page = report.getCurrentView().getContentView();
        assertEquals(Arrays.asList("-30.00", "100.00", "70.00"), after(page, "Budget", 3));

        page.findViewById(R.id.reportGroupLevelsSwap).performClick();
        idle();
        assertEquals(Arrays.asList("-30.00", "B", "Budget", "-30.00"), after(page, "Food", 4));

        page.findViewById(R.id.reportFirstLevelGroup).performClick();
        tapInPopup(report.getString(R.string.bz_accounts));
        assertEquals(Arrays.asList("-30.00", "100.00", "70.00"), after(page, "Account", 3));

        ViewPager range = (ViewPager) page.findViewById(R.id.datesRange);
        range.setCurrentItem(range.getCurrentItem() - 1);
        idle();
        assertFalse(texts(page).contains("Account"));
    }
}
