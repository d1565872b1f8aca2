/*
 * Builds the import submenu and wires a screen's import buttons. Each button starts the file
 * import activity, the SMS import activity, or a progress dialog followed by the SMS tunes import
 * dialog. Both activities are launched for result with REQUEST_REFRESH_DATA, so the calling
 * RetainActivity can tell when to reload its data. The button handlers act only when the context
 * is a RetainActivity, because every import helper takes one.
 */
package bme.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;

import biz.velrilix.budgetlib.ImportFilesActivity;
import biz.velrilix.budgetlib.ImportSMSActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.RetainActivity;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.SMSTunesImportDialog;
import bme.database.contentobjects.ShortMessages;
import bme.utils.android.BZTheme;

public class MenuImport {
	
	/**
	 * OFX and CSV items share order 10, which leaves their relative position to the menu. SMS (80)
	 * and text files (85) come next, and the free-version item at 90 sorts last when present.
	 */
	public static void onCreateOptionsMenu(Context context, Menu menu, int startOrder, String pkg) {
		SubMenu subMenu = menu.addSubMenu(0, 0, startOrder, R.string.menu_import);
		
		MenuItemCompat.setShowAsAction(subMenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		BZTheme.setIcon(subMenu, context, R.attr.ic_action_navigation_chevron_right, R.drawable.ic_action_navigation_chevron_right);
		
		MenuItemCompat.setShowAsAction(subMenu.add(0, R.string.menu_import_ofx, 10, R.string.menu_import_ofx), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(subMenu.add(0, R.string.menu_import_csv, 10, R.string.menu_import_csv), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		// Compared with equals, so pkg must not be null; for any package other than these three,
		// the free-import item is left out.
		if(pkg.equals("biz.velrilix.budget") || pkg.equals("biz.velrilix.budgetpro") || pkg.equals("biz.velrilix.budgetdemo")) {
			MenuItemCompat.setShowAsAction(subMenu.add(0, R.string.menu_import_free, 90, R.string.menu_import_free), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}
		MenuItemCompat.setShowAsAction(subMenu.add(0, R.string.menu_sms_import, 80, R.string.menu_sms_import), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(subMenu.add(0, R.string.menu_text_files_import, 85, R.string.menu_text_files_import), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	/**
	 * The handler is registered only if the button is found. On click, the button id selects the
	 * import; ids other than the four handled, or a context that is not a RetainActivity, do
	 * nothing.
	 */
	public static void setupButton(final Context context, final View view, final int buttonId) {
		final Button button = (Button) view.findViewById(buttonId);
		if(button != null){
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(RetainActivity.class.isAssignableFrom(context.getClass())){
						final RetainActivity activity = (RetainActivity) context;
						
						if(buttonId == R.id.buttonCSVImport){
							importFromFile(activity, "CSV");
						
						} else if(buttonId == R.id.buttonOFXImport){
							importFromFile(activity, "OFX");
						
						} else if(buttonId == R.id.buttonSMSTunesImport){
							importSMSTunes(activity);
						
						} else if(buttonId == R.id.buttonSMSImport){
							importTransactions(activity, ShortMessages.class, R.string.menu_sms_import);
						}
					}
				}
			});
		}
	}
	
	/**
	 * The format travels as the "fileFormat" extra; setupButton passes "CSV" or "OFX".
	 */
	public static void importFromFile(RetainActivity activity, String format){
		final Intent importFilesActivityIntent = new Intent(activity, ImportFilesActivity.class);
		importFilesActivityIntent.putExtra("fileFormat", format);
		activity.startActivityForResult(importFilesActivityIntent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
	}
	
	/**
	 * The activity's shared progress handler is bound to it and started as an indeterminate
	 * "reading" dialog before SMSTunesImportDialog is built. The same handler is then passed to
	 * that dialog, so the progress is already showing when it is created.
	 */
	public static void importSMSTunes(RetainActivity activity){
		final ProgressDialogHandler progressDialogHandler = activity.getProgressDialogHandler();
		
		progressDialogHandler.setActivity(activity);
		progressDialogHandler.setDialogIndeterminate(true);
		progressDialogHandler.setDialogMessage(activity.getString(R.string.message_sms_tunes_reading));
		progressDialogHandler.startProgressDialog();
		final SMSTunesImportDialog smsTunesImportDialog = new SMSTunesImportDialog(activity, progressDialogHandler);
		smsTunesImportDialog.show(R.string.menu_sms_tunes_import);
	}
	
	/**
	 * The content class is passed by fully qualified name under "className" and the title resource
	 * under "activityTitleId". For example, setupButton passes ShortMessages with the SMS import
	 * title.
	 */
	private static void importTransactions(RetainActivity activity, Class<?> clazz, final int activityTitleId){
		final Intent importSMSActivityIntent = new Intent(activity, ImportSMSActivity.class);
		importSMSActivityIntent.putExtra("className", clazz.getName());
		importSMSActivityIntent.putExtra("activityTitleId", activityTitleId);
		activity.startActivityForResult(importSMSActivityIntent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
	}
}
