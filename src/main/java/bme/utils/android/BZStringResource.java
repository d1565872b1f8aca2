package bme.utils.android;

import android.content.Context;
import android.content.res.Resources;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces "@string/name" references inside a text with the app's string of that name.
 */
public class BZStringResource {
    private static final Pattern STRING_REFERENCE = Pattern.compile("@string/([A-Za-z0-9_]+)");

    /**
     * A reference to a name that has no string resource is left as it is.
     */
    public static String replaceResourceStrings(Context context, String text) {
        if (text == null) {
            return null;
        }
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        Matcher matcher = STRING_REFERENCE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int id = resources.getIdentifier(matcher.group(1), "string", packageName);
            String replacement = (id != 0) ? resources.getString(id) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
