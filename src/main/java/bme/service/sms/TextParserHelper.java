/*
 * Builds regular expressions from configured word lists: getPattern turns a delimited list into an
 * alternation of groups, and the other two methods load the database objects whose code is not
 * empty before their codes are used.
 */
package bme.service.sms;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObjects;
import bme.utils.strings.BZRegExp;

import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

public class TextParserHelper {

	/**
	 * Lower-cases the list with the given locale, splits it on inputPattern ("[,;]" when empty),
	 * trims tokens and drops empty ones; each token is prepared by BZRegExp, given the optional \b
	 * bounds and put in its own group. Example: "Card; ATM" gives two groups, for card and atm,
	 * joined by "|". Null or empty input yields an empty string.
	 */
	public static String getPattern(String patternFromResource, String inputPattern, boolean useLeftBound, boolean useRightBound, Locale locale ){
        StringBuilder pattern = new StringBuilder();
		if (patternFromResource != null && !patternFromResource.isEmpty()){

			String leftBound = "";
			String rightBound = "";
			
			if (useLeftBound) leftBound = "\\b";
			if (useRightBound) rightBound = "\\b";
			
			Scanner scanner = new Scanner(patternFromResource.toLowerCase(locale));
			scanner.useLocale(Locale.US);
			if (inputPattern.isEmpty()) inputPattern = "[,;]";
			scanner.useDelimiter(inputPattern);
			while (scanner.hasNext()) {
				String token = scanner.next().trim();
				if (token.isEmpty()) continue;
				if (pattern.length() > 0) pattern.append("|");
				token = BZRegExp.preparePattern(token);
				pattern.append("(");
				String patternToken = BZRegExp.addBoundaries(token, leftBound, rightBound).toString();
				pattern.append(patternToken);
				pattern.append(")");
			}
			scanner.close();
		}
		return pattern.toString();
	}
	
	public static void prepareCodedObjects(DatabaseHelper databaseHelper, BZCodedObjects codedObjects){
		
		// The filter compares the alias-qualified Code column of the objects' table with an empty
		// string.
		codedObjects.getSimpleObjects(databaseHelper, codedObjects.getAlias("").concat(".").concat(codedObjects.getTableName()).concat("_Code <> ''"));
		
	}
	
	/**
	 * Returns null when the loaded codes produce an empty expression.
	 */
	public static Pattern prepareCodedObjectSearchPattern(DatabaseHelper databaseHelper, BZCodedObjects codedObjects, boolean getAll){
		
		codedObjects.getSimpleObjects(databaseHelper, codedObjects.getAlias("").concat(".").concat(codedObjects.getTableName()).concat("_Code <> ''"));
		
		String regexp = codedObjects.getGroupedForRegexpCodes("", true, "[,;]", true);
		
		Pattern pattern = null;
		if (!regexp.isEmpty()) pattern = BZRegExp.compilePattern(regexp, databaseHelper, getAll);
		
		return pattern;
		
	}
	
	
	
}
