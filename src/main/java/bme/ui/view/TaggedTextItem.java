/*
 * Holds one tag: its text, the separator text before it, its start and end offsets in the shown
 * string, and its pressed and struck flags. setTag recomputes the end from the start and the new
 * text length.
 */
package bme.ui.view;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaggedTextItem {
    private String mText;
    private String mPrefix;
    private int mStart;
    private int mEnd;
    boolean mPressed;
    boolean mStriked;

    TaggedTextItem(String prefix, String text, int start, int end) {
        mPrefix = prefix;
        mText = text;
        mStart = start;
        mEnd = end;
    }

    public String getText() {
        return mText;
    }

    public void setTag(String text) {
        mText = text;
        mEnd = mStart + text.length();
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }

    public boolean getPressed() {
        return mPressed;
    }

    public void setPressed(boolean value) {
        mPressed = value;
    }

    public boolean getStriked() {
        return mStriked;
    }

    public void setStriked(boolean value) {
        mStriked = value;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public void setPrefix(String value) {
        mPrefix = value;
    }

    /**
     * Returns the first run the pattern finds in the text, or the whole text when nothing matches;
     * getEndPart returns the last run instead. Example with pattern [^,]+ and text "a,b": the
     * start part is "a" and the end part is "b".
     */
    public String getStartPart(Pattern compiledTagPattern) {
        String result = null;
        Matcher m = compiledTagPattern.matcher(mText);
        if (m.find()) {
            result = m.group();
        }
        return (result == null) ? mText : result;
    }

    public String getEndPart(Pattern compiledTagPattern) {
        String result = null;
        Matcher m = compiledTagPattern.matcher(mText);
        while (m.find()) {
            result = m.group();
        }
        return (result == null) ? mText : result;
    }
}
