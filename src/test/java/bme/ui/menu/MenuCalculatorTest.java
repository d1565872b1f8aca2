package bme.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.SubMenu;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.Screens;

@RunWith(RobolectricTestRunner.class)
public class MenuCalculatorTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void calculatorsMenuListsInstalledCalculatorAppsAndStartsThePickedOne() throws Exception {
        // The installed packages are scanned once per process; other tests of this run may do it too.
        Field scanned = MenuCalculator.class.getDeclaredField("calculatorPackages");
        scanned.setAccessible(true);
        scanned.set(null, null);
        Screens.installApp("org.example.calculator", "Pocket Calc");
        Screens.installApp("org.example.notes", "Notes");

        final BudgetActivity main = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        // The screen's own menu scans too; two scans at once share the half-filled list.
        AppStart.waitForBackgroundWork();
        MenuBuilder menu = new MenuBuilder(main);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder builder, MenuItem item) {
                return main.onOptionsItemSelected(item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder builder) {
            }
        });
        main.onCreateOptionsMenu(menu);
        SubMenu calculators = null;
        for (int i = 0; i < menu.size(); i++) {
            if (main.getString(R.string.menu_calculators).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                calculators = menu.getItem(i).getSubMenu();
            }
        }
        assertNotNull(calculators);
        AppStart.waitForBackgroundWork();
        assertEquals(1, calculators.size());
        MenuItem calculator = calculators.getItem(0);
        assertEquals("Pocket Calc", String.valueOf(calculator.getTitle()));

        menu.performItemAction(calculator, 0);
        assertEquals("org.example.calculator", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        scanned.set(null, null);
    }
}
