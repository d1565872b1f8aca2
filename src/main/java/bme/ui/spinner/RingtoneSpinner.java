package bme.ui.spinner;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows the title of the chosen notification sound; a click opens the list of the device's
 * notification sounds. The value is the sound's media path (content URI), empty for none.
 */
public class RingtoneSpinner extends TextViewSpinner {
    private String mMediaPath = "";
    private RingtoneSpinnerOnItemSelectedListener mOnItemsSelectedListener;

    public RingtoneSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeListeners();
    }

    private void initializeListeners() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });
    }

    private void showPopup(View view) {
        hideKeyboard(getRootContext(), view);

        final ArrayList<String> titles = new ArrayList<>();
        final ArrayList<String> paths = new ArrayList<>();
        int checkedItem = -1;

        RingtoneManager ringtoneManager = new RingtoneManager(getRootContext());
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = ringtoneManager.getCursor();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = ringtoneManager.getRingtoneUri(cursor.getPosition()).toString();
                if (path.equals(mMediaPath)) {
                    checkedItem = titles.size();
                }
                titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                paths.add(path);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getRootContext());
        builder.setSingleChoiceItems(titles.toArray(new CharSequence[titles.size()]), checkedItem,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setMediaPath(paths.get(which));
                        if (mOnItemsSelectedListener != null) {
                            mOnItemsSelectedListener.onItemSelected(RingtoneSpinner.this, mMediaPath);
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Sets the value and shows the sound's title; null or empty shows nothing.
     */
    public void setMediaPath(String mediaPath) {
        mMediaPath = (mediaPath != null) ? mediaPath : "";
        String title = "";
        if (!mMediaPath.isEmpty()) {
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(mMediaPath));
            title = (ringtone != null) ? ringtone.getTitle(getContext()) : mMediaPath;
        }
        setText(title);
    }

    public void setOnItemsSelectedListener(RingtoneSpinnerOnItemSelectedListener listener) {
        mOnItemsSelectedListener = listener;
    }

    public interface RingtoneSpinnerOnItemSelectedListener {
        void onItemSelected(View view, String value);
    }
}
