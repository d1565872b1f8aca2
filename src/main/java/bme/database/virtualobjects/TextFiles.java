/*
 * Lists receipt text files from disk as a read-only cursor rather than a database table. getCursor
 * treats its accessType argument as a list of folder names separated by commas or semicolons.
 * getFileList gathers the .txt files in each folder under the receipts directory, lets an optional
 * TextFilesListener veto each file, and sorts what remains newest first. Each cursor row then
 * holds a running ID, the file's whole text as the name, its modification time as the date and its
 * file name in the address column.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ShortMessageIndexes;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.ui.view.BZAppColors;
import bme.utils.io.BZFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;

public class TextFiles extends BZNamedObjects {

    /**
     * Called once per candidate regular file before it is added; returning false leaves that file
     * out of the list.
     */
    public interface TextFilesListener {
        boolean beforeAddFile(File file);
    }

    TextFilesListener mTextFilesListener;

    private static String RECEIPTS_DIR = "Receipts";
    private static String RECEIPTS_EXT = ".txt";

    /**
     * The order must match the Object[] built in getCursor: ID, name (the file's text), date
     * (modification time), address (the file name).
     */
    public static String[] getColumns() {
        String[] columns = new String[]{"TextFiles_ID",
                "TextFiles_Name",
                "TextFiles_Date",
                "TextFiles_Address"};
        return columns;
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new ShortMessageIndexes();
    }

    /**
     * lastModified is read once at construction, so the sort and the date column use the same
     * value even if the file changes afterwards.
     */
    private class FileTimePair {
        private File mFile;
        private long mTime;

        public FileTimePair(File pFile) {
            mFile = pFile;
            mTime = pFile.lastModified();

        }
    }

    private LinkedList<FileTimePair> getFileList(Context context, String data, String delimiters) {

        LinkedList<FileTimePair> result = new LinkedList<>();

        // With the delimiter pattern "[,;]", input "Bank1; Bank2" yields the tokens "Bank1" and "
        // Bank2", and trim turns the second into "Bank2"; an empty string yields no folders and an
        // empty list.
        Scanner scanner = new Scanner(data);
        scanner.useLocale(Locale.US);
        scanner.useDelimiter(delimiters);
        while (scanner.hasNext()) {

            String folderName = scanner.next().trim();
            // The folder path is a fixed prefix plus RECEIPTS_DIR plus the folder name, filtered
            // to RECEIPTS_EXT; a null result skips that folder.
            ArrayList<File> folderList = BZFiles.getFileList(context, "BlitzBudget/" + RECEIPTS_DIR + "/" + folderName, RECEIPTS_EXT);
            if (folderList != null) {
                for (File file : folderList.toArray(new File[]{})) {
                    // Skips the ".." parent entry and anything that is not a regular file, such as
                    // subdirectories.
                    if (!file.getName().equals("..") && file.isFile()) {
                        boolean addFile = true;
                        if (mTextFilesListener != null) {
                            addFile = mTextFilesListener.beforeAddFile(file);
                        }
                        if (addFile) {
                            result.add(new FileTimePair(file));
                        }
                    }
                }
            }

        }
        scanner.close();
        // Newest files first
        Collections.sort(result, new Comparator<FileTimePair>() {
            @Override
            public int compare(FileTimePair lhs, FileTimePair rhs) {
                // Sorts in descending order: a file modified at 2000 ms comes before one modified
                // at 1000 ms, and files with equal times keep their gathering order because
                // Collections.sort is stable.
                if (lhs.mTime > rhs.mTime) return -1;
                if (lhs.mTime < rhs.mTime) return 1;
                return 0;
            }
        });


        return result;
    }

    @Override
    protected Cursor getCursor(
            DatabaseHelper db, String accessType, String[] foreignKeys) {
        String[] columns = getColumns();
        MatrixCursor cr = new MatrixCursor(columns);
        int cnt = 0;
        // Here accessType carries the folder list that getFileList splits.
        for (FileTimePair fileTimePair : getFileList(db.getContext(), accessType, "[,;]")) {
            // IDs are 1-based positions in the sorted list, so a file's ID changes when newer
            // files appear.
            cnt++;
            cr.addRow(new Object[]{cnt, BZFiles.readTextFile(fileTimePair.mFile.getAbsolutePath()), fileTimePair.mTime, fileTimePair.mFile.getName()});
        }
        return cr;
    }

    public TextFiles() {
        super();
        setTableName("TextFiles");
    }

    @Override
    public void setupListViewItem(BZObjectsAdapter pAdapter, int position,
                                  View convertView, int layoutResourceId, BZNamedObject obj) {
        super.setupListViewItem(pAdapter, position, convertView, layoutResourceId, obj);
        TextFile txtFile = (TextFile) obj;
        // The summary line shows getName, which in rows built by getCursor is the file's text.
        TextView textView = convertView
                .findViewById(R.id.item_summary);
        if (textView != null) {
            textView.setText(txtFile.getName());
            textView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        }
    }

    @Override
    public int getListViewItemResource() {
        return R.layout.namedobjects_item_sms;
    }

    @Override
    protected void closeDatabase(DatabaseHelper db) {

    }

    @Override
    protected String getSelectQuery(
            DatabaseHelper db, BZEditable obj, String accessType,
            String filter) {
        // Returns the filter argument unchanged as the query.
        return filter;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    public void setTextFilesListener(TextFilesListener pTextFilesListener) {
        mTextFilesListener = pTextFilesListener;
    }

}
