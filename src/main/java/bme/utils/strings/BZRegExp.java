/*
 * Builds regular expressions from literal text. It escapes metacharacters, adds or strips word
 * boundaries, and compiles patterns, logging any compile failure.
 */
package bme.utils.strings;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BZRegExp {
    public static final String SPECIAL_CHARS = "\\*+-.[](){}?^$/\"";
    public static final String SPECIAL_DELIMETERS = ":;, %@!?&<>−→";
    public static final String ESCAPE_CHARS = "\\";

    /**
     * The backslash comes first in SPECIAL_CHARS, so it is doubled before the other characters
     * gain their escaping backslash. Example: a.b becomes a\.b.
     */
    public static String preparePattern(String s) {
        String specials = BZRegExp.SPECIAL_CHARS;
        for (int i = 0; i < specials.length();) {
        	String ch = specials.substring(i, ++i);
        	s = s.replace(ch, "\\" + ch);
        }
    	return s;
    }
    /**
     * Example: (\bcat\b) becomes cat.
     */
    private static String removeBoundaries(String s) {
        String result = s;
        if (s.startsWith("(\\b")) result = s.substring(3);
        if (s.endsWith("\\b)")) result = result.substring(0, result.length() - 3);
        return result;
    }
    public static String escapePattern(String s) {
        s = BZRegExp.removeBoundaries(s);
        String specials = BZRegExp.ESCAPE_CHARS;
        for (int i = 0; i < specials.length();) {
        	String ch = specials.substring(i, ++i);
        	s = s.replace(ch, "\\" + ch);
        }
    	return s;
    }
    public static StringBuilder addBoundaries(String pattern, String beginBoundary, String endBoundary){
        StringBuilder s = new StringBuilder(pattern);

        // добавление в начало
        int pos = 0;
        if (!beginBoundary.isEmpty()) {
            int escapeCount = 0;
            for (pos = 0; pos < s.length(); pos++) {
                String ch = s.substring(pos, pos + 1);
                if (!BZRegExp.SPECIAL_CHARS.contains(ch) && !BZRegExp.SPECIAL_DELIMETERS.contains(ch)) {
                    s = s.insert(pos - escapeCount, beginBoundary);
                    break;
                }
                // escapeCount is 1 only right after a lone backslash, so the boundary is inserted
                // before that backslash and the escape stays whole. Example: \d5 with \b gives
                // \b\d5.
                if (ch.equals("\\") && escapeCount == 0) escapeCount++; else escapeCount = 0;
            }
        }

        // добавление в конец
        if (!endBoundary.isEmpty()) {
            // A pattern made only of special characters and delimiters gets neither boundary.
            for (pos = s.length() - 1; pos >= 0; pos--) {
                String ch = s.substring(pos, pos + 1);
                if (!BZRegExp.SPECIAL_CHARS.contains(ch) && !BZRegExp.SPECIAL_DELIMETERS.contains(ch)) {
                    s = s.insert(pos + 1, endBoundary);
                    break;
                }
            }
        }

        return s;
    }
    /**
     * The word goes into the regex unescaped. The .* on each side is needed because String.matches
     * must cover the whole text.
     */
    public static boolean textContainsWord(String text, String word) {
        // пробуем сделать в лоб
        String pattern = ".*" + "\\b" + word + "\\b" + ".*";
        return text.matches(pattern);
    }
    /**
     * Returns null for an empty pattern or one that does not compile.
     */
    public static Pattern compilePattern(String pattern, DatabaseHelper helper, boolean keepLog){
        Pattern retPattern = null;
        if (!pattern.isEmpty()) {
            try {
                retPattern = Pattern.compile(pattern);
            } catch(PatternSyntaxException e) {
                if (helper != null && keepLog) {
                    String message = helper.getContext().getText(R.string.events_sms_compile_pattern_fail) + " " + pattern;
                    Event.write(helper, message, Event.EVENT_SMS);
                }
            }
        }
        return retPattern;
    }

    /**
     * Example: sum:\d+ with after ":" and boundary \b gives sum:\b\d+.
     */
    public static String addLeftBoundaryAfter(final String pattern, final String boundary, final String after) {
        StringBuilder str = new StringBuilder(pattern);
        if (!boundary.isEmpty()) {
            int pos = str.indexOf(after);
            if (pos >= 0) str.insert(pos + after.length(), boundary);
        }
        return str.toString();
    }
}
