/*
 * Lists rows parsed from an imported CSV or OFX file and writes the checked ones to the database.
 * readFile starts a reader thread chosen by file extension. The parsed result is later passed in
 * through setTransactions or setOFXDocument, which fill the adapter. When the user picks Import in
 * the action mode, the listener is notified, and writeTransactionsToDatabase then starts the
 * matching writer thread with the chosen options, reporting through the progress handler.
 */
package bme.activity.views;

import android.content.Context;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import biz.velrilix.budgetlib.R;

import bme.activity.actions.PlainListActionMode;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.viewsplainlist.PlainListPagerView;
import bme.formats.csv.CSVTransactions;
import bme.formats.ofx.OFXDocument;
import bme.service.imports.CSVReaderThread;
import bme.service.imports.CSVWriterThread;
import bme.service.imports.OFXReaderThread;
import bme.service.imports.OFXWriterThread;
import bme.ui.view.IconTextView;

import java.io.File;

public class ImportFileRowsView extends PlainListPagerView {

    private ImportFileRowsViewListener mImportFileRowsViewListener;
    private CSVTransactions mTransactions;
    private OFXDocument mOFXDocument;

    public ImportFileRowsView(Context context) {
        super(context);
        // The adapter is created here so the setters below can fill it right away.
        instantiateAdapter();
    }

    /**
     * Keeps the CSV result for the later write and shows its transactions; a null argument throws
     * on getTransactions.
     */
    public void setTransactions(CSVTransactions transactions) {
        mTransactions = transactions;
        getAdapter().setItems(mTransactions.getTransactions());
    }

    public void setOFXDocument(OFXDocument document) {
        mOFXDocument = document;
        getAdapter().setItems(mOFXDocument.getTransactions());
    }

    @Override
    protected void setupEmptyView(View contentView) {
        IconTextView captionView = (IconTextView) contentView.findViewById(R.id.textEmptyCaption);
        captionView.setText(R.string.list_is_empty);
    }

    @Override
    protected void setupActionsMode(ListView listView) {
        super.setupActionsMode(listView);
        getCheckedActionMode().setActionModeListener(new PlainListActionMode.ActionModeListener() {
            @Override
            public void onCreateActionMode(ActionMode mode, Menu menu) {
                // The string resource id serves as both the item id and its title, and it is the
                // value the click handler below compares.
                MenuItemCompat.setShowAsAction(menu.add(0, R.string.menu_import, 40, R.string.menu_import), 2);
            }

            @Override
            public void onActionItemClicked(ActionMode mode, MenuItem item) {
                int buttonId = item.getItemId();
                if (buttonId == R.string.menu_import) {
                    if (mImportFileRowsViewListener != null) {
                        mImportFileRowsViewListener.onImport(ImportFileRowsView.this);
                    }
                }
            }
        });
    }

    public ImportFileRowsViewListener getImportSMSMessagesViewListener() {
        return mImportFileRowsViewListener;
    }

    public void setImportFileRowsViewListener(ImportFileRowsViewListener importFileRowsViewListener) {
        mImportFileRowsViewListener = importFileRowsViewListener;
    }

    /**
     * A reader starts only when the path names an existing regular file ending in .csv or .ofx,
     * case ignored; any other file is silently skipped. Reading runs on its own thread and reports
     * through the handler.
     */
    public void readFile(Context context, ProgressDialogHandler handler, File file) {
        if (file != null && file.isFile() && file.exists()) {
            if (file.getName().toLowerCase().endsWith(".csv")) {
                new CSVReaderThread(context, handler, file).start();
            } else if (file.getName().toLowerCase().endsWith(".ofx")) {
                new OFXReaderThread(context, handler, file).start();
            }
        }
    }

    /**
     * If both a CSV result and an OFX document have been set, both branches run, and each starts
     * its own writer thread.
     */
    public void writeTransactionsToDatabase(
        Context context,
        ProgressDialogHandler handler,
        ImportFileSettingsView.ImportOptions importOptions
    ) {
        if (mTransactions != null) {
            CSVWriterThread writeTransactionsThread = new CSVWriterThread(context, handler, mTransactions);
            writeTransactionsThread.setImportOptions(importOptions);
            writeTransactionsThread.start();
        }
        if (mOFXDocument != null) {
            if (handler != null) {
                // Before the OFX writer starts, message 1 carries the number of checked rows to
                // the handler; the CSV branch sends no such message here.
                Message msg = handler.obtainMessage(1, Integer.valueOf(getAdapter().getCheckedItemsCount()));
                msg.sendToTarget();
            }
            OFXWriterThread writeThread = new OFXWriterThread(context, handler, mOFXDocument);
            writeThread.setImportOptions(importOptions);
            writeThread.start();
        }
    }

    public interface ImportFileRowsViewListener {
        void onImport(ImportFileRowsView importFileRowsView);
    }

}
