/*
 * Turns a text field into a pop-up calculator: tapping it opens a 5×5 keypad whose keys edit an
 * arithmetic expression stored as the field's own text. Each key press goes through one dispatcher
 * that appends, removes or replaces characters under simple syntax rules, and then refreshes a
 * live "= result" preview. The expression is split into number and operator tokens by a regular
 * expression and evaluated with an operator stack and a value stack. Any dismissal of the pop-up
 * evaluates the expression, writes the formatted result back as the text, and calls the ready
 * listener. Formats, key labels and the pop-up window are built lazily on the first open, so that
 * set-up must run before the keypad view is built.
 */
package bme.ui.spinner;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

import bme.formats.csv.SimpleMoneyParser;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.android.BZAssetManager;
import bme.utils.android.BZTheme;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The text shown by the spinner is the working expression while the pop-up is open, and the
 * formatted result after it closes.
 */
public class DecimalSpinner extends TextViewSpinner {

    /**
     * Only setNewText calls this watcher, and only its afterTextChanged method, so keypad edits,
     * pastes and the final result reach it. setText-based setters such as setDouble and
     * setTextNoEvent do not.
     */
    private TextWatcher mTextWatherListener;
    /**
     * Consulted three times: when the key labels are first built, before each key press is
     * applied, and after the pop-up is dismissed.
     */
    private DecimalSpinnerOnReadyListener mDecimalSpinnerListener;
    private DecimalSpinnerFocusListener mDecimalSpinnerFocusListener;

    /**
     * beforeInitializeSymbol may relabel the key in the "=" slot, and "=" then becomes that key's
     * long-tap action. beforeApplySymbol may remap a key's text before it is dispatched. onReady
     * runs after the result has been written back on dismissal.
     */
    public interface DecimalSpinnerOnReadyListener {

        CharSequence beforeInitializeSymbol(CharSequence symbol);

        String beforeApplySymbol(String symbol);

        void onReady(DecimalSpinner decimalSpinner);

    }

    /**
     * Decides how the pop-up opens after a tap. True, or no listener at all, delays it by 500 ms;
     * false shows it at once.
     */
    public interface DecimalSpinnerFocusListener {

        boolean hasParentFocus();

    }

    /**
     * Created again whenever getContext() is not the root context, so a pop-up always belongs to
     * the root context.
     */
    private PopupWindow mPopupWindow;
    /**
     * Matches either a run of digits, whitespace and points (spaces are included because the
     * decimal format groups thousands with a space) or one operator or brace. Being null also
     * marks that the one-time set-up in initialize has not run yet.
     */
    private Pattern mExpressionPattern;
    /**
     * Holds 25 key labels in row-major order for the 5×5 grid, so the label for row r and column c
     * is at index r*5+c.
     */
    private ArrayList<CharSequence> mDecimalItems = new ArrayList<CharSequence>();
    /**
     * Maps a key label to a second symbol fired by a long click. It is filled only when the
     * listener replaces the "=" label.
     */
    private HashMap<CharSequence, CharSequence> mLongTapDecimalItems = new HashMap<CharSequence, CharSequence>();
    /**
     * Uses a point as decimal separator, a space as grouping separator and at most four fraction
     * digits. It formats every result and parses every number token.
     */
    private DecimalFormat mDecimalFormat;
    private DecimalFormat mIntegerFormat;
    private DecimalFormat mTwoDigitsIntegerFormat;
    private Typeface mMathTypeface;
    /**
     * Read only while the keypad view is being built, so a change takes effect only for cells
     * built afterwards.
     */
    boolean mVibration;
    private SimpleMoneyParser mSimpleMoneyParser;
    /**
     * Set when the keypad view is inflated; until then previewResult does nothing.
     */
    private IconTextView mCalculatorResultView;

    /**
     * Cached keypad view, rebuilt under the same context condition as the pop-up window.
     */
    private View mContentView = null;
    /**
     * Reset to false each time the pop-up opens. If the first key pressed is a digit, it replaces
     * the old value instead of being appended to it; an operator pressed first is appended to the
     * old value.
     */
    private boolean mModified = false;

    /**
     * Only the tap listener is registered here; formats, labels and the pop-up are created on the
     * first open.
     */
    public DecimalSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeListeners();
    }

    /**
     * The parser is created on first use, so only pasting pays for it.
     */
    private SimpleMoneyParser getSimpleMoneyParser() {
        if (mSimpleMoneyParser == null) {
            mSimpleMoneyParser = new SimpleMoneyParser(null, false, false, false);
        }
        return mSimpleMoneyParser;
    }

    /**
     * The pattern groups by threes and keeps up to four fraction digits. For example, 1234567.5 is
     * formatted as "1 234 567.5", and parsing accepts the same spaced form.
     */
    public static DecimalFormat getDecimalFormat() {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(NUMERIC_POINT.charAt(0));
        otherSymbols.setGroupingSeparator(' ');
        return new DecimalFormat("###,###,###,###.####", otherSymbols);
    }

    /**
     * setDouble and getDouble call this because they can run before the first pop-up has called
     * initialize.
     */
    private void initializeDecimalFormat() {
        if (mDecimalFormat == null) {
            mDecimalFormat = getDecimalFormat();
        }
    }

    /**
     * The "0" pattern has no grouping, so 1234 becomes "1234".
     */
    private void initializeIntegerFormat() {
        if (mIntegerFormat == null) {
            mIntegerFormat = new DecimalFormat("0");
        }
    }

    /**
     * The digit formats must be created before initializeDecimalItems, because that method formats
     * the key digits and the zero constants with them. The guard makes the label list fill only
     * once; filling it again would append 25 more labels.
     */
    private void initialize() {
        if (mExpressionPattern == null) {
            mExpressionPattern = Pattern.compile("([\\d\\s\\.]+)|(\\+)|(\\-)|(%)|(\\u00F7)|(\\u00D7)|(\\()|(\\))");
            initializeIntegerFormat();
            mTwoDigitsIntegerFormat = new DecimalFormat("00");
            initializeDecimalFormat();
            initializeDecimalItems(mDecimalItems);
        }
        if (mPopupWindow == null || (getContext() != getRootContext())) {
            mPopupWindow = PopupWindowHelper.instaniatePopupWindow(getRootContext());
        }
    }

    /**
     * With the "00" format, 0 becomes "00", the double-zero key label.
     */
    private String convertToString(int value, DecimalFormat decimalFormat) {
        return decimalFormat.format(value);
    }

    private String convertToString(int value) {
        return mIntegerFormat.format(value);
    }

    /**
     * These strings are both the key labels and the command identifiers that
     * doOnNumericButtonClick compares against the tapped key's text.
     */
    private static char NUMERIC_MINUS = '-';
    private static CharSequence NUMERIC_CLEAR = "С";
    private static CharSequence NUMERIC_BACKSPACE = "←";
    private static CharSequence NUMERIC_REMOVE_WHOLE = "CE";
    private static CharSequence NUMERIC_ENTER = "⏎";

    public static CharSequence NUMERIC_PLUSMINUS = "±";
    private static CharSequence NUMERIC_POINT = ".";

    private static CharSequence NUMERIC_MINUS_STRING = "-";
    /**
     * The three zero strings are static and are overwritten with formatted values the first time
     * any instance fills its labels.
     */
    private static CharSequence NUMERIC_POSITIVE_ZERO = "0";
    private static CharSequence NUMERIC_DOUBLE_ZERO = "00";
    private static CharSequence NUMERIC_NEGATIVE_ZERO = "-0";

    private static CharSequence OPERATOR_PLUS = "+";
    private static CharSequence OPERATOR_MINUS = "-";
    private static CharSequence OPERATOR_PERCENT = "%";
    private static CharSequence OPERATOR_EQUAL = "=";
    private static CharSequence OPERATOR_DIVIDE = "÷";
    private static CharSequence OPERATOR_MULTIPLY = "×";
    private static CharSequence OPERATOR_LEFTBRACE = "(";
    private static CharSequence OPERATOR_RIGHTBRACE = ")";

    /**
     * Adds labels row by row: clear, braces, percent, backspace; 7 8 9 ÷ CE; 4 5 6 × ±; 1 2 3 −
     * and the "=" slot; 0 00 . + enter. The listener must be set before the first pop-up opens, or
     * the "=" slot cannot be relabelled.
     */
    private void initializeDecimalItems(ArrayList<CharSequence> decimalItems) {
        NUMERIC_POSITIVE_ZERO = convertToString(0);
        NUMERIC_NEGATIVE_ZERO = NUMERIC_MINUS_STRING.toString() + NUMERIC_POSITIVE_ZERO;
        NUMERIC_DOUBLE_ZERO = convertToString(0, mTwoDigitsIntegerFormat);
        decimalItems.add(NUMERIC_CLEAR);
        decimalItems.add(OPERATOR_LEFTBRACE);
        decimalItems.add(OPERATOR_RIGHTBRACE);
        decimalItems.add(OPERATOR_PERCENT);
        decimalItems.add(NUMERIC_BACKSPACE);
        decimalItems.add(convertToString(7));
        decimalItems.add(convertToString(8));
        decimalItems.add(convertToString(9));
        decimalItems.add(OPERATOR_DIVIDE);
        decimalItems.add(NUMERIC_REMOVE_WHOLE);
        decimalItems.add(convertToString(4));
        decimalItems.add(convertToString(5));
        decimalItems.add(convertToString(6));
        decimalItems.add(OPERATOR_MULTIPLY);
        decimalItems.add(NUMERIC_PLUSMINUS);
        decimalItems.add(convertToString(1));
        decimalItems.add(convertToString(2));
        decimalItems.add(convertToString(3));
        decimalItems.add(OPERATOR_MINUS);
        CharSequence longTapSymbol = OPERATOR_EQUAL;
        if (mDecimalSpinnerListener != null) {
            longTapSymbol = mDecimalSpinnerListener.beforeInitializeSymbol(longTapSymbol);
        }
        // When the listener returns a different symbol, that symbol takes the slot and "=" becomes
        // its long-tap action. Otherwise the key stays a plain "=" key.
        if (!OPERATOR_EQUAL.equals(longTapSymbol)) {
            mLongTapDecimalItems.put(longTapSymbol, OPERATOR_EQUAL);
        }
        decimalItems.add(longTapSymbol);
        decimalItems.add(NUMERIC_POSITIVE_ZERO);
        decimalItems.add(NUMERIC_DOUBLE_ZERO);
        decimalItems.add(NUMERIC_POINT);
        decimalItems.add(OPERATOR_PLUS);
        decimalItems.add(NUMERIC_ENTER);
    }

    /**
     * The font is loaded from the assets once and shared by every key.
     */
    private Typeface getMathTypeface() {
        if (mMathTypeface == null) {
            mMathTypeface = BZAssetManager.createTypeface(getRootContext(), "fonts/DejaVuSans.ttf");
        }
        return mMathTypeface;
    }

    /**
     * Double.equals tells -0.0 apart from 0.0, so only negative zero takes the first branch and
     * keeps the "-0" text, which lets a following digit keep the minus sign. The watcher is not
     * called.
     */
    public void setTextNoEvent(Double value, DecimalFormat decimalFormat) {
        if (value.equals(-0.0)) {
            setText(NUMERIC_NEGATIVE_ZERO);
        } else {
            setText(decimalFormat.format(value));
        }
        previewResult();
    }

    /**
     * The preview is refreshed before the watcher runs, and the watcher gets a new
     * SpannableStringBuilder built from the text rather than the view's own text.
     */
    private void setNewText(CharSequence newText) {
        setText(newText);
        previewResult();
        if (mTextWatherListener != null) {
            mTextWatherListener.afterTextChanged(new SpannableStringBuilder(newText));
        }
    }

    /**
     * Evaluates the whole current expression on every change. For example, "2+3×4" shows "= 14".
     */
    private void previewResult() {
        if (mCalculatorResultView == null) {
            return;
        }
        double result = evaluateExpression(getText().toString());
        mCalculatorResultView.setText("= " + mDecimalFormat.format(result));
    }

    /**
     * Copies the evaluated and formatted result, not the raw expression, which is used only as the
     * clip label. The SDK check picks between the newer and older clipboard APIs, and a toast
     * shows the copied value.
     */
    @SuppressLint("NewApi")
    protected void copyResultToClipboard() {
        double result = evaluateExpression(getText().toString());
        String strTemp = mDecimalFormat.format(result);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager)getRootContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getText(), strTemp);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getRootContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(strTemp);
        }
        Toast.makeText(getRootContext(), strTemp, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads only the first clip item. If there is no clip or the item has no text, nothing
     * changes.
     */
    @SuppressLint("NewApi")
    protected void pasteResultFromClipboard() {
        CharSequence clipData = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getRootContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboard.hasPrimaryClip()){
                android.content.ClipData clip = clipboard.getPrimaryClip();
                clipData = clip.getItemAt(0).getText();
            }
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getRootContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboard.hasText()){
                clipData = clipboard.getText();
            }
        }
        if (clipData != null) {
            String strTemp = clipData.toString();
            // The clipboard text is parsed as a money amount, reformatted, and replaces the last
            // number of the expression.
            double result = getSimpleMoneyParser().parseDouble(strTemp, null);
            strTemp = mDecimalFormat.format(result);
            String currentExpression = getText().toString();
            // The last number is cut off and the pasted value put in its place. For example,
            // "12+3" with "45" on the clipboard becomes "12+45". If the text ends with an
            // operator, the last number is empty and the value is simply appended.
            String lastNumber = getLastNumber("");
            setNewText(currentExpression.substring(0, currentExpression.length() - lastNumber.length()) + strTemp);
        }
    }

    /**
     * Central key dispatcher. The tapped view's text is optionally remapped by the listener and
     * then matched against the key constants; any text that matches none of them is treated as
     * digits. mModified is set after every key, whichever branch ran.
     */
    protected void doOnNumericButtonClick(TextView decimalItem) {
        String number = decimalItem.getText().toString();
        if (mDecimalSpinnerListener != null) {
            number = mDecimalSpinnerListener.beforeApplySymbol(number);
        }
        if (number.equals(NUMERIC_CLEAR)) {
            setNewText(NUMERIC_POSITIVE_ZERO);
        } else if (number.equals(NUMERIC_BACKSPACE)) {
            // Removes one character. An empty result becomes "0" and a lone minus becomes "-0".
            // For example, "5" becomes "0" and "-5" becomes "-0".
            String currentExpression = getText().toString();
            if (!currentExpression.isEmpty()) {
                currentExpression = currentExpression.substring(0, currentExpression.length() - 1);
            }
            if (currentExpression.isEmpty()) {
                setNewText(NUMERIC_POSITIVE_ZERO);
            } else if (currentExpression.equals(NUMERIC_MINUS_STRING)) {
                setNewText(NUMERIC_NEGATIVE_ZERO);
            } else {
                setNewText(currentExpression);
            }
        } else if (number.equals(NUMERIC_REMOVE_WHOLE)) {
            // Removes the trailing number or, if the text ends with operators, the trailing
            // operator run. For example, "12+34" becomes "12+", and "12+" becomes "12".
            String currentExpression = getText().toString();
            if (!currentExpression.isEmpty()) {
                String lastNumber = getLastNumber("");
                if (lastNumber.isEmpty()) {
                    lastNumber = getLastOperator("");
                }
                if (!lastNumber.isEmpty()) {
                    currentExpression = currentExpression
                            .substring(0, currentExpression.length()
                                    - lastNumber.length());
                }
            }
            if (currentExpression.isEmpty()) {
                setNewText(NUMERIC_POSITIVE_ZERO);
            } else if (currentExpression.equals(NUMERIC_MINUS_STRING)) {
                setNewText(NUMERIC_NEGATIVE_ZERO);
            } else {
                setNewText(currentExpression);
            }
        } else if (number.equals(NUMERIC_ENTER)) {
            // Dismissing the pop-up runs the dismiss listener set in showPopup, which commits the
            // result.
            mPopupWindow.dismiss();
        } else if (number.equals(NUMERIC_PLUSMINUS)) {
            // Toggles a minus sign at the start of the whole text, so "5+3" becomes "-5+3" and
            // back again.
            String currentExpression = getText().toString();
            if (!currentExpression.isEmpty()) {
                if (currentExpression.charAt(0) == NUMERIC_MINUS) {
                    setNewText(currentExpression.substring(1));
                } else {
                    setNewText(NUMERIC_MINUS + currentExpression);
                }
            }
        } else if (number.equals(NUMERIC_POINT)) {
            // A point is added only to a non-empty number that has no point yet. "12" becomes
            // "12.", while "12+" and "1.5" stay unchanged.
            String lastNumber = getLastNumber("");
            if ((lastNumber.contains(NUMERIC_POINT) == false) && !lastNumber.isEmpty()) {
                setNewText(getText() + number);
            }
        } else if (number.equals(OPERATOR_PLUS)) {
            // The five binary operators share one rule: they are appended only when the text ends
            // in a digit or point, or when its trailing operator run contains ")". This stops
            // operators from stacking, so "12+" followed by × stays "12+".
            String lastOperator = getLastOperator("");
            if (lastOperator.isEmpty() || lastOperator.contains(OPERATOR_RIGHTBRACE)) {
                setNewText(getText() + number);
            }
        } else if (number.equals(OPERATOR_MINUS)) {
            String lastOperator = getLastOperator("");
            if (lastOperator.isEmpty() || lastOperator.contains(OPERATOR_RIGHTBRACE)) {
                setNewText(getText() + number);
            }
        } else if (number.equals(OPERATOR_PERCENT)) {
            String lastOperator = getLastOperator("");
            if (lastOperator.isEmpty() || lastOperator.contains(OPERATOR_RIGHTBRACE)) {
                setNewText(getText() + number);
            }
        } else if (number.equals(OPERATOR_MULTIPLY)) {
            String lastOperator = getLastOperator("");
            if (lastOperator.isEmpty() || lastOperator.contains(OPERATOR_RIGHTBRACE)) {
                setNewText(getText() + number);
            }
        } else if (number.equals(OPERATOR_DIVIDE)) {
            String lastOperator = getLastOperator("");
            if (lastOperator.isEmpty() || lastOperator.contains(OPERATOR_RIGHTBRACE)) {
                setNewText(getText() + number);
            }
        } else if (number.equals(OPERATOR_LEFTBRACE)) {
            // When the text ends with a number or ")", a brace only replaces a lone zero: "0"
            // becomes "(". getLastDouble(-1) returns -1 when there is no trailing number, so after
            // ")" nothing happens. When the text ends with an operator, the brace is appended, so
            // "12+" becomes "12+(".
            String lastNumber = getLastOperator("");
            if (lastNumber.isEmpty() || lastNumber.contains(OPERATOR_RIGHTBRACE)) {
                String currentExpression = getText().toString();
                double lastDouble = getLastDouble(-1);
                if (lastDouble == 0) {
                    if(!number.equals(NUMERIC_DOUBLE_ZERO)){
                        if(!currentExpression.isEmpty()){
                            currentExpression = currentExpression.substring(0, currentExpression.length() - 1);
                        }
                        setNewText(currentExpression + number);
                    }
                }
            }else{
                setNewText(getText() + number);
            }
        } else if (number.equals(OPERATOR_RIGHTBRACE)) {
            String lastNumber = getLastNumber("");
            String lastOperator = getLastOperator("");
            // A closing brace needs a number or ")" before it and more "(" than ")" in the text.
            // For example, "(2+3" becomes "(2+3)", while a second ")" is refused.
            if((lastNumber.isEmpty() == false) || lastOperator.contains(OPERATOR_RIGHTBRACE)){

                int leftBraceCount = getSymbolCount(OPERATOR_LEFTBRACE);
                int rightBraceCount = getSymbolCount(OPERATOR_RIGHTBRACE);
                if(leftBraceCount - 1 >= rightBraceCount){
                    setNewText(getText() + number);
                }
            }
        } else if (number.equals(OPERATOR_EQUAL)) {
            // Replaces the expression with its formatted value, so further keys continue from the
            // result.
            double result = evaluateExpression(getText().toString());
            setNewText(mDecimalFormat.format(result));
        } else {
            String currentExpression = getText().toString();
            // The first digit after opening resets the text to "0", or to "-0" if it was negative,
            // so typing replaces the previous value.
            if(!mModified){
                if(currentExpression.startsWith("-")){
                    setNewText(NUMERIC_NEGATIVE_ZERO);
                } else {
                    setNewText(NUMERIC_POSITIVE_ZERO);
                }
            }
            currentExpression = getText().toString();
            String lastNumber = getLastNumber("");
            // When the trailing number is zero without a point, the zero is replaced: "0" plus 7
            // gives "7", "12+0" plus 5 gives "12+5", and "-0" plus 5 gives "-5". The "00" key is
            // ignored there. After an operator, getLastDouble returns -1, so the digit is
            // appended.
            if(!lastNumber.contains(NUMERIC_POINT)){
                double lastDouble = getLastDouble(-1);
                if (lastDouble == 0) {
                    if(!number.equals(NUMERIC_DOUBLE_ZERO)){
                        if(!currentExpression.isEmpty()){
                            currentExpression = currentExpression.substring(0, currentExpression.length() - 1);
                        }
                        setNewText(currentExpression + number);
                    }
                }else{
                    setNewText(currentExpression + number);
                }
            }else{
                setNewText(currentExpression + number);
            }

        }
        mModified = true;
    }

    /**
     * The key label is ignored; every key uses the same math font.
     */
    private Typeface getTypeface(CharSequence number) {
        return getMathTypeface();
    }

    /**
     * A colour of 0 means the key keeps the colour from its cell layout.
     */
    private static int UNDEFINED = 0;

    /**
     * Erase keys, binary operators, braces and plus-minus each get their own colour; digits and
     * the remaining keys return UNDEFINED.
     */
    private int getTextColor(CharSequence number) {
        int textColor = UNDEFINED;
        if (number.equals(NUMERIC_CLEAR) || number.equals(NUMERIC_BACKSPACE) || number.equals(NUMERIC_REMOVE_WHOLE)) {
            textColor = BZAppColors.CALCULATOR_ERASE;
        } else if (number.equals(OPERATOR_PLUS) || number.equals(OPERATOR_MINUS) || number.equals(OPERATOR_PERCENT) || number.equals(OPERATOR_MULTIPLY) || number.equals(OPERATOR_DIVIDE)) {
            textColor = BZAppColors.CALCULATOR_OPERATOR_COLOR;
        } else if (number.equals(OPERATOR_LEFTBRACE) || number.equals(OPERATOR_RIGHTBRACE)) {
            textColor = BZAppColors.SECONDARY_TEXT_COLOR;
        } else if (number.equals(NUMERIC_PLUSMINUS)) {
            textColor = BZAppColors.CALCULATOR_OPERATOR_PLUSMINUS;
        }
        return textColor;
    }

    /**
     * rowCount*cellCount must not exceed the 25 prepared labels. The view is built once per root
     * context, and previewResult is called right after the result view is found, so the preview
     * appears as soon as the keypad opens.
     */
    private View getContentView(int rowCount, int cellCount) {
        if (mContentView == null || (getContext() != getRootContext())) {

            LayoutInflater inflater = (LayoutInflater) getRootContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the layout with the content to display
            mContentView = inflater.inflate(R.layout.popup_decimal, null);

            mCalculatorResultView = (IconTextView) mContentView.findViewById(R.id.calculator_result);

            ImageView copyToClipboardImageView = (ImageView) mContentView.findViewById(R.id.bn_copy_to_clipboard);
            BZTheme.setImage(copyToClipboardImageView, getRootContext(), R.attr.ic_action_content_content_copy, R.drawable.ic_action_content_content_copy);
            copyToClipboardImageView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    copyResultToClipboard();
                }
            });
            ImageView pasteFromClipboardImageView = (ImageView) mContentView.findViewById(R.id.bn_paste_from_clipboard);
            BZTheme.setImage(pasteFromClipboardImageView, getRootContext(), R.attr.ic_action_content_content_paste, R.drawable.ic_action_content_content_paste);
            pasteFromClipboardImageView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    pasteResultFromClipboard();
                }
            });

            previewResult();

            LinearLayout tableLayout = (LinearLayout) mContentView.findViewById(R.id.tableLayout);

            DisplayMetrics metrics = getRootContext().getResources().getDisplayMetrics();
            // The key grid is at least as wide as the screen in pixels.
            tableLayout.setMinimumWidth(metrics.widthPixels);

            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                LinearLayout rowView = new LinearLayout(getRootContext());
                rowView.setOrientation(LinearLayout.HORIZONTAL);
                rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                    // Row-major index: with 5 cells per row, row 3 and cell 4 give index 19, the
                    // "=" slot.
                    CharSequence decimalItem = mDecimalItems.get(rowIndex * cellCount + cellIndex);
                    CharSequence longTapDecimalItem = mLongTapDecimalItems.get(decimalItem);
                    View cellView;
                    TextView numberView;
                    Typeface currentTypeface = getTypeface(decimalItem);
                    if (longTapDecimalItem == null) {
                        // In a plain cell, the inflated TextView is the cell itself and receives
                        // the click.
                        cellView = numberView = (TextView) inflater.inflate(R.layout.popup_decimal_cell, rowView, false);
                        if (decimalItem.length() > 0) {
                            if (mVibration) {
                                numberView.setOnTouchListener(new OnTouchListener() {
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            vibrate(25);
                                        }
                                        // Returning false leaves the event unconsumed, so the
                                        // click listener still fires after the vibration.
                                        return false;
                                    }
                                });
                            }
                            numberView.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    doOnNumericButtonClick((TextView) v);
                                }
                            });
                        }
                    } else {
                        // A long-tap cell holds two labels. A click dispatches the main label and
                        // a long click dispatches the secondary one, both through
                        // doOnNumericButtonClick. Vibration is not attached to these cells.
                        cellView = inflater.inflate(R.layout.popup_decimal_cell_long_tap, rowView, false);
                        numberView = (TextView) cellView.findViewById(R.id.decimal_item);
                        TextView longTapNumberView = (TextView) cellView.findViewById(R.id.decimal_item_long_tap);
                        longTapNumberView.setTypeface(currentTypeface);
                        longTapNumberView.setText(longTapDecimalItem);
                        if (decimalItem != null && decimalItem.length() > 0) {
                            cellView.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    TextView decimalItem = (TextView) v.findViewById(R.id.decimal_item);
                                    doOnNumericButtonClick(decimalItem);
                                }
                            });
                        }
                        cellView.setOnLongClickListener(new OnLongClickListener() {
                            public boolean onLongClick(View v) {
                                TextView decimalItem = (TextView) v.findViewById(R.id.decimal_item_long_tap);
                                doOnNumericButtonClick(decimalItem);
                                // Returning true consumes the long press, so no ordinary click is
                                // dispatched as well.
                                return true;
                            }
                        });
                    }
                    numberView.setTypeface(currentTypeface);
                    numberView.setText(decimalItem);
                    if (decimalItem != null) {
                        int textColor = getTextColor(decimalItem);
                        // The layout colour is overridden only for keys that getTextColor gives a
                        // colour.
                        if (textColor != UNDEFINED) {
                            numberView.setTextColor(textColor);
                        }
                    }
                    rowView.addView(cellView);
                }
                tableLayout.addView(rowView);
            }
        }
        return mContentView;

    }

    /**
     * On tap the keyboard is hidden first. The pop-up is posted with a 500 ms delay, using a
     * Handler on the current thread's looper, unless the focus listener reports false.
     */
    private void initializeListeners() {
        setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                hideKeyboard(getRootContext(), v);
                boolean showPopup = true;
                if(mDecimalSpinnerFocusListener != null){
                    showPopup = mDecimalSpinnerFocusListener.hasParentFocus();
                }
                if (showPopup){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(v, 0, 0);
                        }
                    }, 500);
                }else{
                    showPopup(v, 0, 0);
                }
            }
        });
    }

    /**
     * initialize must come first: getContentView reads the labels, and previewResult needs the
     * decimal format. The first previewResult does nothing on the very first open because the
     * result view does not exist yet.
     */
    private void showPopup(View anchor, int xOffset, int yOffset) {
        initialize();
        mModified = false;
        previewResult();
        View contentView = getContentView(5, 5);
        mPopupWindow.setContentView(contentView);
        mPopupWindow.setFocusable(true);
        PopupWindowHelper.preparePopupHeight(mPopupWindow, contentView);
        PopupWindowHelper.showAsDropDown(mPopupWindow, anchor, xOffset, yOffset);
        final DecimalSpinner curSpinner = this;
        // The listener is set again on every open. Each dismissal, including one from the enter
        // key, evaluates the text, writes the formatted result through setNewText (which notifies
        // the watcher), and then calls onReady.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                double result = evaluateExpression(getText().toString());
                setNewText(mDecimalFormat.format(result));
                if (mDecimalSpinnerListener != null) {
                    mDecimalSpinnerListener.onReady(curSpinner);
                }
            }
        });
    }

    public TextWatcher getTextWatherListener() {
        return mTextWatherListener;
    }

    public void setTextWatherListener(TextWatcher textWatherListener) {
        this.mTextWatherListener = textWatherListener;
    }

    public DecimalSpinnerOnReadyListener getOnReadyListener() {
        return mDecimalSpinnerListener;
    }

    /**
     * Set this before the first pop-up so that beforeInitializeSymbol can affect the key labels.
     */
    public void setOnReadyListener(DecimalSpinnerOnReadyListener decimalSpinnerListener) {
        this.mDecimalSpinnerListener = decimalSpinnerListener;
    }

    public void setDecimalSpinnerFocusListener(DecimalSpinnerFocusListener decimalSpinnerFocusListener) {
        this.mDecimalSpinnerFocusListener = decimalSpinnerFocusListener;
    }

    /**
     * Compares one character at a time, so only single-character symbols can match. For example,
     * "((2)" gives 2 for "(".
     */
    public int getSymbolCount(CharSequence symbol) {
        String expression = getText().toString();
        int result = 0;
        for (int i = 0; i < expression.length(); i++) {
            if (expression.substring(i, i + 1).equals(symbol)) result++;
        }
        return result;
    }

    /**
     * Splitting on digits and points with limit -1 keeps trailing empty strings, so the result is
     * "" when the text ends with a digit or point. Otherwise it is the run after the last digit:
     * "12+(" gives "+(" and "(3)" gives ")".
     */
    public String getLastOperator(String currentNumber) {
        String result = currentNumber;
        String expression = getText().toString();
        String[] tokens = expression.split("[\\d\\.]", -1);
        if (tokens.length > 0) {
            result = tokens[tokens.length - 1];
        }
        return result;
    }

    /**
     * Splits on operators and braces, so "12+3.5" gives "3.5" and both "12+" and "(3)" give "".
     * Grouping spaces stay inside the number, as in "1 234".
     */
    public String getLastNumber(String currentNumber) {
        String result = currentNumber;
        String expression = getText().toString();
        String[] tokens = expression.split("[\\+\\-%\\u00F7\\u00D7\\(\\)]", -1);
        if (tokens.length > 0) {
            result = tokens[tokens.length - 1];
        }
        return result;
    }

    /**
     * DecimalFormat.parse reads from the start and stops at the first character it cannot use, so
     * "12+3" gives 12. A leading minus is read as negative, and unparsable text gives 0.
     */
    public double getDouble() {
        initializeDecimalFormat();
        String number = getText().toString();
        double result = 0;
        try {
            result = mDecimalFormat.parse(number).doubleValue();
        } catch (ParseException e) {
        }
        return result;
    }

    /**
     * Returns the argument when the text has no trailing number and 0 when parsing fails. Callers
     * pass -1 so that "no number" differs from zero.
     */
    public double getLastDouble(double result) {
        String number = getLastNumber("");
        if (!number.isEmpty()) {
            try {
                result = mDecimalFormat.parse(number).doubleValue();
            } catch (ParseException e) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * intValue truncates toward zero, so "12.9" gives 12.
     */
    public int getInteger() {
        String number = getText().toString();
        int result = 0;
        try {
            result = mDecimalFormat.parse(number).intValue();
        } catch (ParseException e) {
        }
        return result;
    }

    /**
     * Plain setText: no preview and no watcher call. For example, 1234.5 becomes "1 234.5".
     */
    public void setDouble(double value) {
        initializeDecimalFormat();
        setText(mDecimalFormat.format(value));
    }

    public void setInteger(int value) {
        initializeIntegerFormat();
        setText(mIntegerFormat.format(value));
    }

    /**
     * Same rules as getLastDouble, with the parsed value truncated to an int.
     */
    public int getLastInteger(int result) {
        String currentNumber = getLastNumber("");
        if (!currentNumber.isEmpty()) {
            try {
                result = mDecimalFormat.parse(currentNumber).intValue();
            } catch (ParseException e) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Returning a default instead of popping an empty stack lets incomplete expressions evaluate
     * without an EmptyStackException. This also makes a leading minus act as unary: in "-5+3", the
     * minus pops 5 and a default 0, giving -5, so the result is -2.
     */
    private double popFromStack(Stack<Double> stack, double defaultValue) {
        double result = defaultValue;
        if (stack.size() > 0) {
            result = stack.pop();
        }
        return result;
    }

    // Evaluates the expression with an operator stack and a value stack, by operator priority
    public double evaluateExpression(String expression) {
        // Braces have priority 0, plus 1, minus 2, and ×, ÷ and % 3. An incoming token first
        // applies stacked operators of equal or higher priority. Because minus ranks above plus,
        // "7-2+1" applies 7-2 before +1. Trace for "2+3×4": × stays above + on the stack, and at
        // the end 3×4=12 and then 2+12=14.
        TreeMap<String, Integer> numericValueTable = new TreeMap<String, Integer>();
        numericValueTable.put("(", 0);
        numericValueTable.put(")", 0);
        numericValueTable.put(OPERATOR_PLUS.toString(), 1);
        numericValueTable.put(OPERATOR_MINUS.toString(), 2);
        numericValueTable.put(OPERATOR_MULTIPLY.toString(), 3);
        numericValueTable.put(OPERATOR_DIVIDE.toString(), 3);
        numericValueTable.put(OPERATOR_PERCENT.toString(), 3);
        Stack<String> opStack = new Stack<String>();
        Stack<Double> valStack = new Stack<Double>();
        Scanner s = new Scanner(expression);
        s.useLocale(Locale.US);
        String nextToken = "";
        String lastToken = "";
        tokens:
        while (nextToken != null) {
            // A horizon of 0 means the search is unbounded. Characters that match no alternative
            // are skipped, and null marks the end of the input.
            nextToken = s.findWithinHorizon(mExpressionPattern, 0);
            if (nextToken != null) {
                lastToken = nextToken;
                if (numericValueTable.containsKey(nextToken)) {
                    while ((!opStack.isEmpty())
                            && (!nextToken.equals("("))
                            && (numericValueTable.get(nextToken) <= numericValueTable
                            .get(opStack.peek()))) {
                        String op = opStack.pop();
                        // A ")" applies operators until it reaches its "(", then is discarded
                        // rather than pushed. For example, "(2+3)×4" reduces to 5×4=20.
                        if (op.equals("(")) {
                            // the opening brace is matched, the current token is dropped
                            continue tokens;
                        }
                        double d2 = popFromStack(valStack, 0);
                        double d1 = popFromStack(valStack, 0);
                        double result = evaluateOperator(op, d1, d2);
                        valStack.push(result);
                    }
                    opStack.push(nextToken);
                } else {
                    double d1 = 0;
                    try {
                        // A token that cannot be parsed pushes 0.
                        d1 = mDecimalFormat.parse(nextToken).doubleValue();
                    } catch (ParseException e) {
                    }
                    valStack.push(d1);
                }
            }
        }
        // A trailing multiply, divide or percent has no right operand and is left out.
        if (!opStack.isEmpty() && opStack.peek().equals(lastToken) && numericValueTable.get(lastToken) == 3) {
            opStack.pop();
        }
        // With two or more values left, the remaining operators are applied as binary operators
        // from the top of the stack. Unclosed "(" entries are skipped, so "(2+3" gives 5.
        if (valStack.size() > 1) {
            while (!opStack.isEmpty()) {
                String op = opStack.pop();
                if (op.equals("(")) continue;
                double d2 = popFromStack(valStack, 0);
                double d1 = popFromStack(valStack, 0);
                double result = evaluateOperator(op, d1, d2);
                valStack.push(result);
            }
        } else if (valStack.size() == 1) {
            while (!opStack.isEmpty()) {
                String op = opStack.pop();
                if (op.equals("(")) continue;
                double d1 = popFromStack(valStack, 0);
                double result = evaluateOperator(op, d1);
                valStack.push(result);
            }
        }
        s.close();
        // An expression with no numbers, such as "", evaluates to 0.
        if (valStack.isEmpty()) return 0.0d;
        return valStack.pop();
    }

    /**
     * Percent multiplies and divides by 100, so "50%20" gives 10. Division by zero follows double
     * arithmetic, giving Infinity or NaN rather than throwing. An operator not listed here gives
     * 0.
     */
    private double evaluateOperator(String op, double d1, double d2) {
        double result = 0;
        if (op.equals(OPERATOR_PLUS)) {
            result = d1 + d2;
        } else if (op.equals(OPERATOR_MINUS)) {
            result = d1 - d2;
        } else if (op.equals(OPERATOR_DIVIDE)) {
            result = d1 / d2;
        } else if (op.equals(OPERATOR_MULTIPLY)) {
            result = d1 * d2;
        } else if (op.equals(OPERATOR_PERCENT)) {
            result = d1 * d2 / 100;
        }
        return result;
    }

    // Applies a unary operator; minus negates the value, the other operators keep it
    private double evaluateOperator(String op, double d1) {
        double result = 0;
        if (op.equals(OPERATOR_PLUS)) {
            result = d1;
        } else if (op.equals(OPERATOR_MINUS)) {
            result = -d1;
        } else if (op.equals(OPERATOR_DIVIDE)) {
            result = d1;
        } else if (op.equals(OPERATOR_MULTIPLY)) {
            result = d1;
        } else if (op.equals(OPERATOR_PERCENT)) {
            result = d1;
        }
        return result;
    }

    public boolean getVibration() {
        return mVibration;
    }

    /**
     * Only keypad cells built after this call pick up the change, since touch listeners are
     * attached when the view is built.
     */
    public void setVibration(boolean vibration) {
        mVibration = vibration;
    }

    /**
     * Vibrates only if the system returns a vibrator service; the duration is in milliseconds, 25
     * for key presses.
     */
    private void vibrate(int duration) {
        Vibrator v = (Vibrator) getRootContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(duration);
        }
    }

}
