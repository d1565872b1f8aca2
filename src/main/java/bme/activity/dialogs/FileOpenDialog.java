/*
 * Lets the user browse folders and pick a file with a given extension in a full-screen list
 * dialog. selectFile resolves the starting folder and its listing through BZFiles, loads the
 * listing into the shared FileAdapter and shows the dialog. Tapping a folder or the ".." entry
 * reloads the list in place. Tapping a file passes it to the registered FileOpenDialogResult and
 * closes the dialog. Subclasses can change the dialog layout and adjust the inflated view through
 * the two protected hooks, which selectFile calls before it wires up the list.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AlertDialogLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import biz.velrilix.budgetlib.R;

import bme.ui.view.IconTextView;
import bme.utils.io.BZFiles;

import java.io.File;
import java.util.ArrayList;

public class FileOpenDialog {
    /**
     * Glyphs for an ordinary folder and for the ".." parent entry.
     */
    private static String ICON_FOLDER_CLOSED = "\uf114";
    private static String ICON_FOLDER_OPENED = "\uf115";

    private Context mContext;
    /**
     * Folder whose listing is on screen. The click handler replaces it as the user moves between
     * folders.
     */
    private File mCurrentDir;
    /**
     * Kept so that every listing fetched during navigation uses the same extension filter.
     */
    String mExtension;
    private AlertDialog mDialog;

    FileAdapter mAdapter;
    FileOpenDialogResult mFileOpenDialogResult;

    public FileOpenDialog(Context context){
        mContext = context;
        // Created once and shared by every selectFile call. loadFileList swaps its contents.
        mAdapter = new FileAdapter(R.layout.dialog_files_item);
    }

    public void selectFile(int titleResourceId, String path, String extension){
        // Looks up the title resource and delegates to the string overload.
        String title = mContext.getResources().getString(titleResourceId);
        selectFile(title, path, extension);
    }
    public void selectFile(final String title, String path, String extension){
        mExtension = extension;
        mCurrentDir = BZFiles.getDir(mContext, path);

        ArrayList<File> files = BZFiles.getFileList(mContext, mCurrentDir, mExtension);
        mAdapter.loadFileList(files);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);

        int layoutId = getDialogViewResourceId();
        View view = View.inflate(mContext, layoutId, null);
        // This hook runs before the list is looked up, so a subclass layout still needs to contain
        // android.R.id.list and android.R.id.empty.
        setupDialogView(view);

        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the adapter's current range are ignored.
                if ((position < 0) || (position >= mAdapter.getCount()))
                    return;

                File file = mAdapter.getItem(position);
                // An entry named ".." acts as the parent link: the current folder becomes its
                // parent, and the list is reloaded and redrawn.
                if (file.getName().equals("..")) {
                    mCurrentDir = mCurrentDir.getParentFile();
                    ArrayList<File> files = BZFiles.getFileList(mContext, mCurrentDir, mExtension);

                    mAdapter.loadFileList(files);
                    mAdapter.notifyDataSetChanged();
                }else if (file.isDirectory()){
                    mCurrentDir = file;
                    ArrayList<File> files = BZFiles.getFileList(mContext, mCurrentDir, mExtension);

                    mAdapter.loadFileList(files);
                    mAdapter.notifyDataSetChanged();
                }else{
                    // If no result listener is set, tapping a file leaves the dialog open and does
                    // nothing.
                    if (mFileOpenDialogResult != null) {
                        mFileOpenDialogResult.onSelect(FileOpenDialog.this, file);
                        mDialog.dismiss();
                    }
                }
            }
        });

        // The empty view replaces the list when a folder's listing has no entries.
        list.setEmptyView(view.findViewById(android.R.id.empty));
        list.setAdapter(mAdapter);

        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        mDialog = builder.create();
        mDialog.show();

        // Done after show(), once the alert's layout is installed in its window. The root panel
        // and the window are both stretched to match the parent, which makes the dialog fill the
        // screen.
        AlertDialogLayout layout = (AlertDialogLayout) mDialog.getWindow().findViewById(eu.davidea.flipview.R.id.parentPanel);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setFileOpenDialogResult(FileOpenDialogResult fileSaveDialogResult) {
        mFileOpenDialogResult = fileSaveDialogResult;
    }

    protected int getDialogViewResourceId(){
        return R.layout.dialog_listview_files;
    }
    protected void setupDialogView(View view) {}

    public interface FileOpenDialogResult{
        void onSelect(FileOpenDialog fileOpenDialog, File selectedFile);
    }

    public class FileAdapter extends ArrayAdapter<File> {

        public FileAdapter(int resourceId){
            super(mContext, resourceId);
        }

        /**
         * Clears the adapter, then adds each file in the order the listing returned them.
         */
        public void loadFileList(ArrayList<File> files) {
            clear();
            for(int i=0; i<files.size(); i++) {
                add(files.get(i));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.dialog_files_item, parent, false);
            }

            IconTextView textView = (IconTextView) convertView.findViewById(R.id.item_name);

            File file = getItem(position);
            // Only ".." and folders get an icon. Plain files show just their name.
            if (file.getName().equals("..")){
                textView.setIconText(ICON_FOLDER_OPENED, 0, 0, "..");
            }else if (file.isDirectory()){
                textView.setIconText(ICON_FOLDER_CLOSED, 0, 0, file.getName());
            }else{
                textView.setText(file.getName());
            }

            return textView;
        }
    }
}
