package bme.service.share;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Набор ключевых слов из списков через запятую или точку с запятой. Повторы (без учёта регистра и
 * пробелов по краям) отбрасываются, порядок первого появления сохраняется.
 */
public class BZKeywords {

    private ArrayList<String> mKeywords = new ArrayList<>();
    private ArrayList<String> mLowerCaseKeywords = new ArrayList<>();

    public void addCommaList(String commaList) {
        if (commaList == null) {
            return;
        }
        for (String keyword : commaList.split("[,;]")) {
            String trimmed = keyword.trim();
            String lowerCase = trimmed.toLowerCase(Locale.getDefault());
            if (!trimmed.isEmpty() && !mLowerCaseKeywords.contains(lowerCase)) {
                mKeywords.add(trimmed);
                mLowerCaseKeywords.add(lowerCase);
            }
        }
    }

    /**
     * Слова без повторов через запятую: "a, b" и "B,c" дают "a,b,c"
     */
    public String getMinimum() {
        StringBuilder result = new StringBuilder();
        for (String keyword : mKeywords) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(keyword);
        }
        return result.toString();
    }
}
