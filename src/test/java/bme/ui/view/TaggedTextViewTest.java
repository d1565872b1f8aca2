package bme.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Spannable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;

@RunWith(RobolectricTestRunner.class)
public class TaggedTextViewTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void aRefreshAfterAStrikeKeepsEachTagUnderItsOwnSpan() {
        Activity activity = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        TaggedTextView view = new TaggedTextView(activity);
        view.addTag(", ", "card");
        view.addTag(", ", "shop");
        view.addTag(", ", "cafe");
        view.getTags().get(0).setStriked(true);
        // a joined tag changes the last one, and the text is rebuilt
        view.getLastTag().setTag("cafe bar");
        view.refreshTaggedText();

        Spannable text = (Spannable) view.getText();
        TaggedTextView.TaggedClickableSpan[] spans = text.getSpans(0, text.length(), TaggedTextView.TaggedClickableSpan.class);
        assertEquals(3, spans.length);
        for (TaggedTextView.TaggedClickableSpan span : spans) {
            assertEquals(view.getTags().getTag(text.getSpanStart(span)).getText(), span.getSpanString(text).toString());
        }
    }
}
