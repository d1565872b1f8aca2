/*
 * Shows a string split into tags, each drawn on a rounded background and reacting to touch. A
 * pattern built from separator characters finds the tags. For each tag, setTaggedText or addTag
 * records an item in mTags with its start offset and puts a clickable span and a background span
 * on the same range. The spans find their item through their start offset, so mTags must match the
 * positions in the displayed text. A listener decides whether a touched tag can be pressed or
 * struck, and a strike is copied back into the item.
 */
package bme.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.TrackedEvents;
import bme.utils.android.BZTheme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Поле для отображения текста с тэгами
 */
public class TaggedTextView extends AppCompatTextView {

    /**
     * NONE ignores touches on a tag. PRESSABLE only shows the pressed background. STRIKABLE also
     * toggles strike-through on release and reports the touch as handled.
     */
    public enum TagState {NONE, PRESSABLE, STRIKABLE}

    private TaggedTextArray mTags;
    private String mTagPattern; //паттерн содержимого тэга. Все символы, кроме шаблона.
    private int mTagBackgroundColor;
    /**
     * Alpha values from 0 to 255 applied to mTagBackgroundColor for normal and pressed tags.
     */
    private int mTagBackgroundNormalAlpha;
    private int mTagBackgroundPressedAlpha;
    private TaggedTextViewListener mTaggedTextViewListener;

    public TaggedTextView(Context context) {
        super(context);
        initialize(context);
    }


    public TaggedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public TaggedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Measuring the spanned text can throw ArrayIndexOutOfBoundsException. On that error the text
     * is replaced by its plain string, dropping every span, and measuring is retried once.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (ArrayIndexOutOfBoundsException e) {
            setText(getText().toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Same recovery as onMeasure: the spans are dropped and the gravity change is retried.
     */
    @Override
    public void setGravity(int gr) {
        try {
            super.setGravity(gr);
        } catch (ArrayIndexOutOfBoundsException e) {
            setText(getText().toString());
            super.setGravity(gr);
        }
    }

    /**
     * setText(String) re-enters this override with a value that has no spans, so the fallback
     * shows the text without any tag styling.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        try {
            super.setText(text, type);
        } catch (ArrayIndexOutOfBoundsException e) {
            setText(text.toString());
        }
    }

    /**
     * Before the view has a parent, getRootView returns the view itself, so during initialize this
     * gives the view's own context.
     */
    protected Context getRootContext() {
        return this.getRootView().getContext();
    }

    /**
     * Runs from every constructor, before any tag text is set. It reads the two background alphas
     * from theme attributes and the tag colour from resources, then starts with an empty tag list.
     */
    private void initialize(Context context) {
        Resources.Theme currentTheme = context.getTheme();
        mTagBackgroundNormalAlpha = BZTheme.getValue(currentTheme, R.attr.alpha_button_normal, 50);
        mTagBackgroundPressedAlpha = BZTheme.getValue(currentTheme, R.attr.alpha_button_pressed, 100);
        mTagBackgroundColor = getRootContext().getResources().getColor(R.color.editor_text_tag_background);
        mTags = new TaggedTextArray();
    }

    public int getTagBackgroundColor() {
        return mTagBackgroundColor;
    }

    public void setTagBackgroundColor(int color) {
        mTagBackgroundColor = color;
    }


    //TAG PATTERN SECTION
    public Pattern getCompiledTagPattern() {
        // Builds a negated character class, so each tag is a longest run of characters outside the
        // separators. Example: a pattern of ",;" yields [^,;]+, and a null or empty pattern yields
        // [^,]+.
        String pattern = "[^";
        pattern += ((this.mTagPattern != null) && (!this.mTagPattern.isEmpty())) ? this.mTagPattern : ",";
        pattern += "]+";
        return Pattern.compile(pattern);
    }

    /**
     * Covers the whole string with one clickable span and one background span, which is how addTag
     * styles a single tag.
     */
    protected Spannable createSpannableText(String text) {
        int size = text.length();
        Spannable span = new SpannableString(text);
        span.setSpan(new TaggedClickableSpan(), 0, size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RoundedBackgroundSpan(), 0, size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Example with the default pattern and "food, car": tag "food" runs from 0 to 4 with prefix
     * "", and tag " car" runs from 5 to 9 with prefix ",", since the space is not a separator. The
     * first tag's prefix is always empty, even when separators come before it.
     */
    public void setTaggedText(CharSequence text) {
        Spannable span = new SpannableString(text);

        int start, end, prevEnd = 0;
        String prefix;

        // Cleared before matching so that item indexes and offsets describe only the new text.
        mTags.clear();

        Pattern pattern = getCompiledTagPattern();
        Matcher m = pattern.matcher(span);
        while (m.find()) {
            start = m.start();
            end = m.end();
            prefix = (prevEnd > 0) ? text.subSequence(prevEnd, start).toString() : "";
            TaggedTextItem item = new TaggedTextItem(prefix, m.group(), start, end);
            mTags.add(item);

            span.setSpan(new TaggedClickableSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new RoundedBackgroundSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            prevEnd = end;
        }

        setMovementMethod(TouchLinkMovementMethod.getMovementMethodInstance());
        try {
            setText(span);
        } catch (Exception e) {
            setText(text);
            TrackedEvents.trackEvent(getRootContext(), "ERROR", "Tagged spinner (set tagged text)", text.toString(), null);
        }
    }

    /**
     * Rebuilds the shown text from every tag and its prefix, struck tags included, so the stored
     * ranges still fit. Spans go only to items whose stored range fits the new length. State is
     * applied without repaint because setText follows.
     */
    public void refreshTaggedText() {
        StringBuilder text = new StringBuilder();
        for(TaggedTextItem item : mTags) {
            text.append(item.getPrefix()).append(item.getText());
        }
        Spannable span = new SpannableString(text);
        int size = span.length();
        int start, end;
        RoundedBackgroundSpan bgSpan;

        for(TaggedTextItem item : mTags) {
            start = item.getStart();
            end = item.getEnd();

            // Example: in a rebuilt string of length 9, an item stored at 5 to 10 is skipped and
            // so shows no background and takes no touches.
            if( (start < size) && (end <= size)) {
                span.setSpan(new TaggedClickableSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bgSpan = new RoundedBackgroundSpan();
                span.setSpan(bgSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bgSpan.setPressed(item.getPressed(),false);
                bgSpan.setStriked(item.getStriked(), false);
            }
        }

        setMovementMethod(TouchLinkMovementMethod.getMovementMethodInstance());
        setText(span);
    }

    public void addTag(String prefix, String tag) {
        // On an empty view the prefix is dropped, so the first tag starts at 0. Example: with
        // "food" shown, prefix ", " and tag "car" give start 6 and end 9.
        prefix = (getText().length() == 0) ? "" : prefix;

        int start = getText().length() + prefix.length();
        int end = tag.length() + start;

        //Спаннил только текст без префикса
        Spannable span = createSpannableText(tag);

        // TextUtils.concat keeps the spans already on the shown text, so earlier tags stay
        // clickable.
        setText( TextUtils.concat(getText(), prefix, span) );
        TaggedTextItem item = new TaggedTextItem ( prefix, tag, start, end );
        mTags.add(item);
    }

    /**
     * Cuts the shown text back to the end of the second-to-last tag, which also removes the last
     * tag's prefix, then drops the last item. With one tag, the view and the list are both
     * cleared; with none, nothing happens.
     */
    public void removeLastTag() {
        int index = mTags.size() - 1;
        if(index >= 0) {
            index--;
            if (index >= 0) {
                TaggedTextItem prevTag = mTags.get(index);
                CharSequence str = getText();
                // If the stored end is not below the text length, the text is left as it is and
                // only an event is logged, yet the item is still removed below.
                if (prevTag.getEnd() < str.length()) {
                    setText(str.subSequence(0, prevTag.getEnd()));
                } else {
                    String text = "Fail too subSequence: " + str + "===>" + prevTag.getText() + "===>" + prevTag.getEnd();
                    TrackedEvents.trackEvent(this.getRootContext(),"ERROR", "Tagged spinner (remove last tag)", text, null);
                }
                mTags.remove(index + 1);    //Удаляю текуий
            } else {
                setText("");
                mTags.clear();
            }
        }
    }

    public TaggedTextViewListener getTaggedTextViewListenner() {
        return this.mTaggedTextViewListener;
    }

    public void setTaggedTextViewListener(TaggedTextViewListener listener) {
        this.mTaggedTextViewListener = listener;
    }

    public String getTagPattern() {
        return mTagPattern;
    }

    public void setTagPattern(String pattern) {
        mTagPattern = pattern;
    }

    public TaggedTextArray getTags() {
        return mTags;
    }

    public TaggedTextItem getPreviousTagEndTag(TaggedTextItem tag) {
        TaggedTextItem prevTag = mTags.getPreviousTag(tag);
        TaggedTextItem result = prevTag;
        if (prevTag != null) {
            Pattern pattern = getCompiledTagPattern();
            Matcher m = pattern.matcher(prevTag.getText());

            int index = m.groupCount()-1;
            if(index >= 0) {
                result = new TaggedTextItem("", m.group(index), prevTag.getStart() + m.start(index), prevTag.getStart() + m.end(index));
            }
        }
        return result;
    }

    public TaggedTextItem getPreviousTag(TaggedTextItem tag) {
        TaggedTextItem result = null;
        TaggedTextItem prevTag = mTags.getPreviousTag(tag);
        if (prevTag != null) {
            result = prevTag;
        }
        return result;
    }

    public TaggedTextItem getNextTagStartTag(TaggedTextItem tag) {
        TaggedTextItem nextTag = mTags.getNextTag(tag);
        TaggedTextItem result = nextTag;
        if (nextTag != null) {
            Pattern pattern = getCompiledTagPattern();
            Matcher m = pattern.matcher(nextTag.getText());
            int index = m.groupCount()-1;
            if(index >= 0) {
                index = 0;
                result = new TaggedTextItem("", m.group(index), nextTag.getStart() + m.start(index), nextTag.getStart() + m.end(index));
            }
        }

        return result;
    }

    public TaggedTextItem getNextTag(TaggedTextItem tag) {
        TaggedTextItem result = null;
        TaggedTextItem nextTag = mTags.getNextTag(tag);
        if (nextTag != null) {
            result = nextTag;
        }

        return result;
    }

    public TaggedTextItem getLastTag() {
        return mTags.getLastTag();
    }

    /**
     * Finds the item by the span's current start offset and copies only its struck flag, because
     * the pressed flag is never stored on the item. A start that matches no item changes nothing.
     */
    public void setTagState(RoundedBackgroundSpan span) {
        int state = ((Spannable)getText()).getSpanStart(span);
        TaggedTextItem item = mTags.getTag(state);
        if(item != null) {
            item.setStriked(span.getStriked());
        }
    }

    //LISTENER
    public interface TaggedTextViewListener {
        void onTagClick(View view, TaggedTextItem item);

        TagState getSupportedTagState(View view, Spannable spannable, MotionEvent event, int position);
    }

    //CLASSES
    public class TaggedClickableSpan extends TouchableSpan {

       public CharSequence getSpanString(Spannable span) {
            return getSpanString(span, this);
        }

        public CharSequence getSpanString(Spannable span, TaggedClickableSpan currentSpan) {
            int start = span.getSpanStart(currentSpan);
            int end = span.getSpanEnd(currentSpan);

            return span.subSequence(start, end);
        }

        /**
         * The span's start offset is used to look up the item, so the listener receives null when
         * no item begins there.
         */
        public void onClick(View view) {
            if( TaggedTextView.this.mTaggedTextViewListener != null) {
                final AppCompatTextView widget = (AppCompatTextView) view;
                Spannable span = (Spannable) widget.getText();
                int state = span.getSpanStart(this);
                TaggedTextItem item = TaggedTextView.this.mTags.getTag(state);
                TaggedTextView.this.mTaggedTextViewListener.onTagClick(view, item);
            }
        }

        /**
         * Clears the pressed state on every background span in the text, repainting for each, so
         * that after a new press only one tag looks pressed.
         */
        private void setAllSpansUnpressed(Spannable span) {
            RoundedBackgroundSpan[] items = span.getSpans(0, span.length(), RoundedBackgroundSpan.class);
            for (RoundedBackgroundSpan item : items) {
                if (item.getPressed()) {
                    item.setPressed( false, true );
                }
            }
        }

        @Override
        public boolean onTouch(View view, Spannable span, MotionEvent event, int position) {
            TagState tagState;
            if( TaggedTextView.this.mTaggedTextViewListener != null) {
                tagState = TaggedTextView.this.mTaggedTextViewListener.getSupportedTagState(view, span, event, position);
            } else {
                tagState = TagState.NONE;
            }

            boolean retValue = false;
            // Returns true only for a STRIKABLE tag on press or release. Other actions, such as
            // moves, change nothing and return false.
            if(tagState != TagState.NONE) {
                RoundedBackgroundSpan[] items = span.getSpans(position, position, RoundedBackgroundSpan.class);
                for(RoundedBackgroundSpan item : items) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            setAllSpansUnpressed(span);
                            item.setPressed(true, true);
                            retValue = (tagState == TagState.STRIKABLE) ? true: retValue;
                            break;
                        case MotionEvent.ACTION_UP:
                            item.setPressed(false, true);
                            if(tagState == TagState.STRIKABLE) {
                                // The toggle is stored in the span, so setTagState copies it into
                                // the item that refreshTaggedText and TaggedTextArray.toString
                                // read.
                                item.togleStriked(true);
                                retValue = true;

                                TaggedTextView.this.setTagState(item);
                            }
                            break;
                    }
                }
            }

            return retValue;
        }
    }

    /**
     * Replaces its range with a rounded rectangle in the tag colour and then draws the same
     * characters again itself, so it also sets the tag's text colour and strike-through.
     */
    public class RoundedBackgroundSpan extends ReplacementSpan {
        // methods to support rounded corner on background color
        private boolean mPressed = false;
        private boolean mStriked = false;

        RoundedBackgroundSpan() {

        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The width equals the plain text width and fm is not modified, so the tag adds no
            // horizontal space.
            return Math.round(paint.measureText(text, start, end));
        }

        private int applyAlpha(int color, int alpha) {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        /**
         * Keeps the tag colour's RGB and replaces its alpha: the pressed alpha while pressed,
         * otherwise the normal alpha.
         */
        private int getBackgoundColor() {
            return mPressed ? applyAlpha(TaggedTextView.this.mTagBackgroundColor, TaggedTextView.this.mTagBackgroundPressedAlpha) :
                    applyAlpha(TaggedTextView.this.mTagBackgroundColor, TaggedTextView.this.mTagBackgroundNormalAlpha);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // The rectangle runs from 2 pixels below top to 2 pixels above bottom with a corner
            // radius of 10, leaving a small vertical gap between lines.
            float width = getSize(paint, text, start, end, paint.getFontMetricsInt());

            // as padding
            RectF rect = new RectF(x, top + 2, x + width, bottom - 2);
            paint.setColor(getBackgoundColor());
            canvas.drawRoundRect(rect, 10, 10, paint);

            // set a text color
            paint.setColor(getCurrentTextColor());

            paint.setStrikeThruText(mStriked);
            canvas.drawText(text, start, end, x, y, paint);
        }

        /**
         * Passing true for repaint invalidates the whole view. Pass false when a setText follows
         * anyway.
         */
        public void setPressed(boolean value, boolean repaint) {
            mPressed = value;
            if(repaint) {
                TaggedTextView.this.invalidate();
            }
        }

        public boolean getPressed() {
            return this.mPressed;
        }

        public void setStriked(boolean value, boolean repaint) {
            mStriked = value;
            if(repaint) {
                TaggedTextView.this.invalidate();
            }
        }

        public boolean getStriked() {
            return this.mStriked;
        }

        public void togleStriked(boolean repaint) {
            mStriked = !mStriked;
            if(repaint) {
                TaggedTextView.this.invalidate();
            }
        }
    }
}
