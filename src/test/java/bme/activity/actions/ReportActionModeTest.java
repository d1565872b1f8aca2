package bme.activity.actions;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.ActionMenuView;
import android.view.View;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.R;

import bme.ui.help.HelpContacts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportActionModeTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static ActionMenuView actionModeMenu(View view) {
        if (view instanceof ActionMenuView && view.isShown()) {
            return (ActionMenuView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = actionModeMenu(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theCheckedRowsOfAReportGoToTheDevelopersByEmail() throws Exception {
        Activity main = launch();
        seedMonth();
        Activity report = menu(main, R.string.menu_charts_plan_fact);

        row(report.getWindow().getDecorView(), "Food").findViewById(R.id.item_flip_view).performClick();
        idle();
        View contextBar = report.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        actionModeMenu(contextBar).getMenu().performIdentifierAction(R.string.menu_contacts_developers_send, 0);

        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {HelpContacts.DEVELOPER_EMAIL}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("\"Food\";\"USD\";0.0;-30.0;0.0;-50.0;"));
        assertFalse(body, body.contains("Salary"));
    }
}
