/*
 * Stand-in for the lock-pattern library's LockPatternActivity (haibison.android.lockpattern), which
 * no reachable registry serves. The user draws (or taps in order) a pattern on a 3x3 grid and
 * presses OK. The pattern is the chosen cells as the digits '1'..'9' (row by row).
 * - ACTION_CREATE_PATTERN: returns the drawn pattern as EXTRA_PATTERN (char[]) with RESULT_OK.
 * - ACTION_COMPARE_PATTERN: compares with the EXTRA_PATTERN passed in; a match gives RESULT_OK
 *   (checked as soon as a stroke ends, or on OK), a mismatch lets the user try again, and after
 *   MAX_ATTEMPTS wrong tries the screen ends with RESULT_FAILED.
 * Back or Cancel gives RESULT_CANCELED. The result also goes to the ResultReceiver passed as
 * EXTRA_RESULT_RECEIVER, if any. EXTRA_THEME selects the screen's theme.
 */
package haibison.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import haibison.android.lockpattern.utils.AlpSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockPatternActivity extends Activity {
    private static final String CLASS_NAME = LockPatternActivity.class.getName();

    public static final String ACTION_CREATE_PATTERN = CLASS_NAME + ".CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = CLASS_NAME + ".COMPARE_PATTERN";

    public static final String EXTRA_PATTERN = CLASS_NAME + ".PATTERN";
    public static final String EXTRA_RESULT_RECEIVER = CLASS_NAME + ".RESULT_RECEIVER";
    public static final String EXTRA_THEME = CLASS_NAME + ".THEME";

    /** The compared pattern was wrong MAX_ATTEMPTS times. */
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

    static final int MAX_ATTEMPTS = 5;

    private boolean mCompare;
    private char[] mExpected;
    private int mFailedAttempts;
    private ResultReceiver mResultReceiver;

    private TextView mMessage;
    private PatternView mPatternView;
    private Button mOkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0)
            setTheme(theme);
        super.onCreate(savedInstanceState);

        mCompare = ACTION_COMPARE_PATTERN.equals(intent.getAction());
        mExpected = intent.getCharArrayExtra(EXTRA_PATTERN);
        mResultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);

        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        mMessage = new TextView(this);
        mMessage.setGravity(Gravity.CENTER);
        mMessage.setTextSize(18);
        root.addView(mMessage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TypedArray a = obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary, android.R.attr.colorAccent });
        int dotColor = a.getColor(0, Color.GRAY);
        int pathColor = a.getColor(1, Color.rgb(0, 150, 136));
        a.recycle();

        mPatternView = new PatternView(this, dotColor, pathColor, AlpSettings.Display.isStealthMode(this));
        mPatternView.setListener(new PatternView.Listener() {
            @Override
            public void onPatternChanged() {
                mOkButton.setEnabled(mPatternView.getCellCount() > 0);
            }

            @Override
            public void onStrokeEnd() {
                if (mCompare && Arrays.equals(mPatternView.getPattern(), mExpected))
                    finishWith(RESULT_OK, null);
            }
        });
        root.addView(mPatternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(RESULT_CANCELED, null);
            }
        });
        Button clear = new Button(this);
        clear.setText("Clear");
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPatternView.clear();
            }
        });
        mOkButton = new Button(this);
        mOkButton.setText(android.R.string.ok);
        mOkButton.setEnabled(false);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        buttons.addView(cancel, buttonParams);
        buttons.addView(clear, new LinearLayout.LayoutParams(buttonParams));
        buttons.addView(mOkButton, new LinearLayout.LayoutParams(buttonParams));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mMessage.setText(mCompare ? "Draw your unlock pattern" : "Draw an unlock pattern, then press OK");
        setContentView(root);
    }

    private void submit() {
        char[] pattern = mPatternView.getPattern();
        if (pattern.length == 0)
            return;
        if (!mCompare) {
            finishWith(RESULT_OK, pattern);
        } else if (Arrays.equals(pattern, mExpected)) {
            finishWith(RESULT_OK, null);
        } else {
            mFailedAttempts++;
            if (mFailedAttempts >= MAX_ATTEMPTS) {
                finishWith(RESULT_FAILED, null);
            } else {
                mMessage.setText("Wrong pattern, try again");
                mPatternView.clear();
            }
        }
    }

    private void finishWith(int resultCode, char[] pattern) {
        Intent data = null;
        Bundle bundle = null;
        if (pattern != null) {
            data = new Intent();
            data.putExtra(EXTRA_PATTERN, pattern);
            bundle = new Bundle();
            bundle.putCharArray(EXTRA_PATTERN, pattern);
        }
        setResult(resultCode, data);
        if (mResultReceiver != null)
            mResultReceiver.send(resultCode, bundle);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, null);
    }

    /**
     * The 3x3 grid. Touching a dot (pressing on it, or passing over it while drawing) adds it to
     * the pattern once; the pattern persists across strokes, so dots can also be tapped in order.
     */
    static class PatternView extends View {
        interface Listener {
            void onPatternChanged();

            void onStrokeEnd();
        }

        private final List<Integer> mCells = new ArrayList<Integer>();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mDotColor;
        private final int mPathColor;
        private final boolean mStealth;
        private Listener mListener;
        private float mTouchX = -1;
        private float mTouchY = -1;

        PatternView(Context context, int dotColor, int pathColor, boolean stealth) {
            super(context);
            mDotColor = dotColor;
            mPathColor = pathColor;
            mStealth = stealth;
        }

        void setListener(Listener listener) {
            mListener = listener;
        }

        int getCellCount() {
            return mCells.size();
        }

        char[] getPattern() {
            char[] result = new char[mCells.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = (char) ('1' + mCells.get(i));
            return result;
        }

        void clear() {
            mCells.clear();
            invalidate();
            if (mListener != null)
                mListener.onPatternChanged();
        }

        private float cellSize() {
            return Math.min(getWidth(), getHeight()) / 3f;
        }

        private float centerX(int cell) {
            return (getWidth() - cellSize() * 3) / 2f + cellSize() * (cell % 3 + 0.5f);
        }

        private float centerY(int cell) {
            return (getHeight() - cellSize() * 3) / 2f + cellSize() * (cell / 3 + 0.5f);
        }

        private int cellAt(float x, float y) {
            float reach = cellSize() * 0.35f;
            for (int cell = 0; cell < 9; cell++) {
                if (Math.hypot(x - centerX(cell), y - centerY(cell)) <= reach)
                    return cell;
            }
            return -1;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    mTouchX = event.getX();
                    mTouchY = event.getY();
                    int cell = cellAt(mTouchX, mTouchY);
                    if (cell >= 0 && !mCells.contains(cell)) {
                        mCells.add(cell);
                        if (mListener != null)
                            mListener.onPatternChanged();
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouchX = -1;
                    mTouchY = -1;
                    invalidate();
                    if (mListener != null)
                        mListener.onStrokeEnd();
                    return true;
                default:
                    return true;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float size = cellSize();
            mPaint.setStyle(Paint.Style.FILL);
            for (int cell = 0; cell < 9; cell++) {
                boolean selected = !mStealth && mCells.contains(cell);
                mPaint.setColor(selected ? mPathColor : mDotColor);
                canvas.drawCircle(centerX(cell), centerY(cell), size * (selected ? 0.12f : 0.07f), mPaint);
            }
            if (mStealth || mCells.isEmpty())
                return;
            mPaint.setColor(mPathColor);
            mPaint.setStrokeWidth(size * 0.05f);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 1; i < mCells.size(); i++) {
                int from = mCells.get(i - 1);
                int to = mCells.get(i);
                canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), mPaint);
            }
            if (mTouchX >= 0) {
                int last = mCells.get(mCells.size() - 1);
                canvas.drawLine(centerX(last), centerY(last), mTouchX, mTouchY, mPaint);
            }
        }
    }
}
