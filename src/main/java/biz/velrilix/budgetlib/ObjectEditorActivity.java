/*
 * Runs a paged editor for a set of database objects, one page per object, backed by an
 * ObjectEditorPageAdapter. createRetainObject builds the adapter from the launching Intent's
 * extras, and restoreRetainObject reuses a retained adapter. Both then call setupViewPager, which
 * wires gesture, focus and page-change listeners and selects the first page. Every page change
 * goes through doOnPageSelected, which records mPagerPosition; the menu actions, dialogs and
 * nested-activity results all act on the object at that index. Results from nested activities are
 * stored in onActivityResult and applied in onResume, and the running total in mResult is returned
 * to the caller on save or back.
 */
package biz.velrilix.budgetlib;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import bme.activity.actions.ObjectEditorObjectActionMode;
import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.BZLockPattern;
import bme.activity.activities.LockedActivity;
import bme.activity.adapters.ObjectEditorPageAdapter;
import bme.activity.adapters.ObjectEditorView;
import bme.activity.dialogs.DeleteObjectDialog;
import bme.activity.dialogs.DetailsEditorDialog;
import bme.database.adapters.BZEditableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlexchange.Actions;
import bme.ui.menu.MenuCalculator;
import bme.ui.menu.MenuDirectories;
import bme.ui.spinner.ColorSpinner;
import bme.ui.spinner.IconSpinner;
import bme.ui.spinner.LockPatternSpinner;
import bme.ui.textview.AutoCompleteObjectView;
import bme.ui.view.StyledPagerTabStrip;
import bme.utils.android.BZTheme;

public class ObjectEditorActivity extends LockedActivity {

    /**
     * Shared by nearly every method and dereferenced without a null check in most of them, so it
     * must be assigned before setupViewPager or any menu, permission or result callback runs.
     */
    ObjectEditorPageAdapter mPagerAdapter;

    private ViewPager mViewPager;
    private StyledPagerTabStrip mTabIndicator;
    /**
     * Accumulates every nested result code plus one per successful delete; it is returned as the
     * result code on back, or as mResult + 1 after a save.
     */
    int mResult = 0;
    /**
     * Taken from the "objectsCount" extra; only when it is 0 does onCreateOptionsMenu add the
     * copy, split and delete items.
     */
    int mObjectsCount;
    private ObjectEditorObjectActionMode mObjectActionMode;
    /**
     * Index of the page the user is on, written by doOnPageSelected; it selects the object for
     * save, copy, delete, details, actions and nested results.
     */
    private int mPagerPosition;
    /**
     * Result data held from onActivityResult until onResume applies it once and clears it.
     */
    private Intent mResultDataIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One action mode instance per activity, reloaded with a new object, view and field key
        // each time a nested field gains focus.
        mObjectActionMode = new ObjectEditorObjectActionMode(this);
	    // Null means no details dialog exists yet, so onResume sends spinner updates to the pager
	    // page instead.
	    mDetailsEditor = null;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Converts the width from pixels to dp; for example 720 px at density 2.0 gives 360 dp,
        // which is not below the 359 threshold used in refreshOptionsMenu.
        mScreenWidthDP = metrics.widthPixels / metrics.density;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards to the page at mPagerPosition, so the result reaches the page that requested
        // the permission only if the user has not switched pages meanwhile.
        mPagerAdapter.onRequestPermissionsResult(mPagerPosition, requestCode, permissions, grantResults);
    }

    /**
     * The body reads the field mPagerAdapter rather than af; both callers assign the field and
     * then pass it, so the two are the same object.
     */
    protected void setupViewPager(ObjectEditorPageAdapter af) {
	    mViewPager = (ViewPager) findViewById(R.id.pager);
	    mTabIndicator = (StyledPagerTabStrip) findViewById(R.id.pager_tabs);

		// A pinch gesture opens the details editor
		final BZObjects objects = mPagerAdapter.getObjects();
		// Only object sets that have details get the pinch listener; onScaleBegin opens the
		// details editor as soon as the pinch starts, and onScale returning false leaves the scale
		// factor unconsumed.
		if (objects != null && objects.getHasDetails()) {
	        mPagerAdapter.setOnScaleGestureListener(
	                new ScaleGestureDetector.OnScaleGestureListener() {
	                    @Override
	                    public boolean onScaleBegin(ScaleGestureDetector detector) {
	                        detailObject();
	                        return true;
	                    }

	                    @Override
	                    public boolean onScale(ScaleGestureDetector detector) {
	                        return false;
	                    }

	                    @Override
	                    public void onScaleEnd(ScaleGestureDetector detector) {

	                    }
	                });
	    }
	        
        // Gaining focus loads the action mode with the field's object, view and key and starts it;
        // losing focus ends it, so at most one nested field drives the action mode at a time.
        mPagerAdapter.setNestedObjectViewOnFocusListener(
                new BZEditableAdapter.NestedObjectViewOnFocusListener() {
            @Override
            public void focusChanged(final AutoCompleteObjectView view, final String fieldKey, final BZNamedObject object, boolean hasFocus, int listPosition, Rect rect) {
                if (hasFocus) {
                    mObjectActionMode.setObject(object);
                    mObjectActionMode.setAutoCompleteObjectView(view);
                    mObjectActionMode.setFieldKey(fieldKey);
                    startSupportActionMode(mObjectActionMode);
                } else {
                    mObjectActionMode.finish();
                }
            }

            @Override
            public void showDropDown(final AutoCompleteObjectView v, final String fieldKey, BZNamedObject object) {
                // Starts the action mode only if it is not already running, so opening a drop-down
                // on a field that already has focus does not restart the mode or replace its
                // object.
                if (!mObjectActionMode.isRunning()) {
                    mObjectActionMode.setObject(object);
                    mObjectActionMode.setAutoCompleteObjectView(v);
                    mObjectActionMode.setFieldKey(fieldKey);
                    startSupportActionMode(mObjectActionMode);
                }
            }
        });

	    // Watching when the page has become selected
	    mViewPager.addOnPageChangeListener(
	            new ViewPager.OnPageChangeListener() {
	        @Override
	        public void onPageScrollStateChanged(int state) {
	        }

	        @Override
	        public void onPageSelected(int position) {
	            doOnPageSelected(position);
	        }

	        @Override
	        public void onPageScrolled(int arg0, float arg1, int arg2) {
	        }
	    });

	    // The adapter is set after the listeners are attached, so the page-change listener is
	    // already in place before any selection.
	    mViewPager.setAdapter(mPagerAdapter);

	    // With no pages, mPagerPosition keeps its previous value, which is 0 for a new instance.
	    if (mPagerAdapter.getCount() > 0) {
	    	mPagerPosition = 0;
	    }	    	
	}

	/**
	 * Maps the requested object id to a page: a positive id selects that object's page, 0 selects
	 * the last non-empty page, and a negative id selects the page after it. For example, the
	 * default -1 with the last non-empty page at 2 selects page 3.
	 */
	private void setViewPagerCurrentPageByID(ObjectEditorPageAdapter af, long id) {
		int position;
		if (id > 0) {
			position = af.getItemPosition(id);
		} else if (id == 0) {
			position = af.getLastNonEmptyPosition();
		} else {
			position = af.getLastNonEmptyPosition() + 1;
		}

		// ViewPager fires onPageSelected only when the item actually changes, so when the target
		// is already current, doOnPageSelected is called directly with index 0 so the menu refresh
		// and field editor still happen.
		if (position != mViewPager.getCurrentItem()) {
	    	mViewPager.setCurrentItem(position);
		} else {
			doOnPageSelected(0);
		}
	}

	private void setViewPagerCurrentPage(ObjectEditorPageAdapter af) {
		int position;
		// The position comes from the value beforeSaveInstance stored on the adapter before the
		// old activity instance went away.
		position = af.getViewPagerPosition();
		if (position != mViewPager.getCurrentItem()) {
	    	mViewPager.setCurrentItem(position);
		} else {
			doOnPageSelected(0);
		}
	}

    /**
     * Also serves as the direct fallback from the two page-setting helpers. Before
     * onCreateOptionsMenu has run, mMenu is null and only the field editor step runs;
     * onCreateOptionsMenu performs its own refresh later.
     */
    public void doOnPageSelected(int position) {
        mPagerPosition = position;
        if (mMenu != null) {
            refreshOptionsMenu(position);
            mPagerAdapter.onRefreshOptionsMenu(mMenu, position);
        }

        // The default field editor is opened 500 ms later through the pager's message queue rather
        // than inside the selection callback.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {

                mPagerAdapter.showDefaultFieldEditor(position);
            }
        }, 500);
    }

    /**
     * Walks the menu and its submenus recursively and changes only two ids: delete is hidden for
     * read-only objects, and edit is shown only when the object has a link. Because both copies of
     * each item share one id, both are toggled together.
     */
    private void refreshOptionsMenu(Menu mMenu, boolean readOnlyState, boolean hasLink) {
    	for (int i = 0; i < mMenu.size(); i++) {
        	MenuItem menu =  mMenu.getItem(i);
        	if (menu.hasSubMenu()) {
        		refreshOptionsMenu(menu.getSubMenu(), readOnlyState, hasLink);
        	} else {
	    		if (menu.getItemId() == R.string.menu_delete) {
	    			menu.setVisible(!readOnlyState);
	    		} else if (menu.getItemId() == R.string.menu_edit) {
	    			menu.setVisible(hasLink);
	    		}
        	}
    	}
    }

    /**
     * Counts only top-level items; items inside submenus are not counted.
     */
    private int getVisibleMenuItems() {
        int result = 0;

        for (int i = 0; i < mMenu.size(); i++) {
            MenuItem menu =  mMenu.getItem(i);
            if (menu.isVisible()) {
                result++;
            }
        }

        return result;
    }

    /**
     * With no adapter the per-object visibility step is skipped, but the narrow-screen check still
     * runs, and mMenu must be non-null here.
     */
    private void refreshOptionsMenu(int position) {
       	if (mPagerAdapter != null) {
        	boolean readOnlyState = mPagerAdapter.isObjectReadOnly(position);
        	boolean hasLink = mPagerAdapter.isObjectLinked(position);
    		refreshOptionsMenu(mMenu, readOnlyState, hasLink);
    	}

       	// On screens narrower than 359 dp with more than five items, the logo and title are hidden
       	// while more than five are visible. For example, at 320 dp with seven items of which six
       	// are visible, both are hidden; if delete and edit are hidden, leaving five, they are
       	// shown again.
       	if (mScreenWidthDP < 359 && mMenu.size() > 5) {
            ActionBar actionBar = getSupportActionBar();

            if (getVisibleMenuItems() > 5) {
                // hide logo and title
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
            } else {
                // show logo and title
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }
    }

    private Menu mMenu;
    private float mScreenWidthDP;
    private DetailsEditorDialog mDetailsEditor;

    /*
     * Called when the options menu is created.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuItem menuItem;
        mMenu = menu;

        if (mPagerAdapter != null && mPagerAdapter.getObjects() != null &&
        		!mPagerAdapter.getObjects().isReadOnly()) {
            menuItem = menu.add(0, R.string.menu_apply, 90, R.string.menu_apply);
            BZTheme.setIcon(menuItem, this, 
            		R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all);
    		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

    		// Copy, split and delete exist only when no objectsCount was passed; split also needs
    		// objects that have details.
    		if (mObjectsCount == 0) {
	            menuItem = menu.add(0, R.string.menu_object_editor_copy, 80, R.string.menu_object_editor_copy);
	            BZTheme.setIcon(menuItem, this, 
	            		R.attr.ic_action_content_content_copy, R.drawable.ic_action_content_content_copy);
	    		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	
				if (mPagerAdapter.getObjects().getHasDetails()) {
		            menuItem = menu.add(0, R.string.menu_object_editor_transaction_split, 70, R.string.menu_object_editor_transaction_split);
		            BZTheme.setIcon(menuItem, this, 
		            		R.attr.ic_action_communication_call_split, R.drawable.ic_action_communication_call_split);
		    		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
				}
	
	            menuItem = menu.add(0, R.string.menu_delete, 60, R.string.menu_delete);
	            BZTheme.setIcon(menuItem, this, 
	            		R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
	    		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        	}

	        menuItem = menu.add(0, R.string.menu_edit, 50, R.string.menu_edit);
	        BZTheme.setIcon(menuItem, this, 
	        		R.attr.ic_action_action_open_in_new, R.drawable.ic_action_action_open_in_new);
	    	MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            // Directory and calculator entries take orders 5 and 10, so they sort before the
            // editor's own overflow entries.
            MenuDirectories.onCreateOptionsMenu(this, menu, 5, true);
            MenuCalculator.onCreateOptionsMenu(this, menu, 10);

            menuItem = menu.add(0, R.string.menu_apply, 20, R.string.menu_apply);
            BZTheme.setIcon(menuItem, this, 
            		R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all);
            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);

    		if (mObjectsCount == 0) {
	            menuItem = menu.add(0, R.string.menu_object_editor_copy, 30, R.string.menu_object_editor_copy);
	            BZTheme.setIcon(menuItem, this, 
	            		R.attr.ic_action_content_content_copy, R.drawable.ic_action_content_content_copy);
	            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

				if (mPagerAdapter.getObjects().getHasDetails()) {
		            menuItem = menu.add(0, R.string.menu_object_editor_transaction_split, 40, R.string.menu_object_editor_transaction_split);
		            BZTheme.setIcon(menuItem, this, 
		            		R.attr.ic_action_communication_call_split, R.drawable.ic_action_communication_call_split);
		            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
				}

	            menuItem = menu.add(0, R.string.menu_delete, 50, R.string.menu_delete);
	            BZTheme.setIcon(menuItem, this, 
	            		R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
	            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        	}

	        menuItem = menu.add(0, R.string.menu_edit, 55, R.string.menu_edit);
	        BZTheme.setIcon(menuItem, this, 
	        		R.attr.ic_action_action_open_in_new, R.drawable.ic_action_action_open_in_new);
	        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
	
	        // Page-specific items for the current object are added at order 60, between delete and
	        // the actions entry.
	        if (mPagerPosition >= 0) {
	        	mPagerAdapter.onCreateOptionsMenu(this, menu, 60, mPagerPosition);
	        }

	        // Order 200 keeps the actions entry after every other item.
	        menuItem = menu.add(0, R.string.bz_actions, 200, R.string.bz_actions);
	        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	    }

        // Runs even when nothing was added for a read-only set; in that case only the
        // narrow-screen check can change anything.
        refreshOptionsMenu(mPagerPosition);

        return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Ids not matched here are offered first to the current page's adapter and then to
        // MenuDirectories; only if both decline does the base class handle the item.
        int itemId = item.getItemId();

        if (itemId == R.string.menu_apply) {
        	saveObject();
        } else if (itemId == R.string.menu_object_editor_copy) {
        	copyObjectAsNew();
        } else if (itemId == R.string.menu_object_editor_transaction_split) {
	    	detailObject();
        } else if (itemId == R.string.menu_delete) {
	    	deleteObject();
        } else if (itemId == R.string.bz_actions) {
	    	viewActions();
        } else if (itemId == R.string.menu_edit) {
	    	openLink();
        } else if (!mPagerAdapter.onOptionsItemSelected(this, item, mPagerPosition) &&
	    			!(MenuDirectories.onOptionsItemSelected(this, item))) {
	    	return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
	    super.onResume();

    	// Results are stored in onActivityResult and applied here. The "requestCode" extra was
    	// added to the data in onActivityResult, and the missing-value default 0 falls through to
    	// the activityResult call alone.
    	if (mResultDataIntent != null) {
            int requestCode = mResultDataIntent.getIntExtra("requestCode", 0);
            if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_SPINNER) {
                String viewName = mResultDataIntent.getStringExtra("viewName");
                long id = mResultDataIntent.getLongExtra("objectID", 0);
                boolean updated = false;

                if (viewName != null) {
                    // When the details dialog is showing, the new spinner value goes to the
                    // dialog, not the page behind it.
                    if (mDetailsEditor != null && mDetailsEditor.isShowing()) {
                        updated = true;
                        mDetailsEditor.updateSpinnerValue(viewName, id);
                    }

                    if (!updated) {
                        mPagerAdapter.updateSpinnerValue(mPagerPosition, viewName, id);
                    }
                }
            } else if (requestCode == ActivityRequestCodes.REQUEST_APPLY_TRANSFER_VALUE) {
                String fieldKey = mResultDataIntent.getStringExtra("fieldKey");
                String fieldValue = mResultDataIntent.getStringExtra("fieldValue");
                mPagerAdapter.updateStringValue(mPagerPosition, fieldKey, fieldValue);
            }
            // The adapter receives every pending result regardless of request code, and clearing
            // the field afterwards keeps it from being applied again on a later resume.
            mPagerAdapter.activityResult(mPagerPosition, mResultDataIntent);
            mResultDataIntent = null;
        }
    }

    /**
     * Handles the results of nested Activities
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_DATA) {
    		// A positive code means the nested activity reported a change; this activity itself
    		// returns mResult + 1, which is at least 1 when mResult is 0.
    		if (resultCode > 0) {
				// The link id is read before refreshObjects because the page indexes may differ
				// once the objects are reloaded.
				long id = mPagerAdapter.getObjectLinkId(mPagerPosition);
    			mPagerAdapter.refreshObjects();

    			// Check for a location we must navigate to
				if (id > 0) {
					// Moves to the page that now holds the linked object, looked up from the old
					// position.
					mViewPager.setCurrentItem(mPagerAdapter.getItemPositionByLinkId(id, mPagerPosition));
				} else {
					// Go back 1 object to refresh
					if (mPagerPosition - 1 < mPagerAdapter.getCount()) {
						mViewPager.setCurrentItem(mPagerPosition - 1);
					} else {
						mViewPager.setCurrentItem(0);
					}
				}
    		}
        } else if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_SPINNER) {
            // The data is kept together with its request code so onResume can tell which kind of
            // update to apply; a null Intent leaves nothing pending.
            if (data != null) {
            	mResultDataIntent = data;
            	mResultDataIntent.putExtra("requestCode", requestCode);
            }
        } else if (requestCode == ActivityRequestCodes.REQUEST_APPLY_TRANSFER_VALUE) {
            if (data != null) {
            	mResultDataIntent = data;
            	mResultDataIntent.putExtra("requestCode", requestCode);
            }
        } else if (requestCode == BZLockPattern.REQ_ENTER_PATTERN) {
            // After the lock pattern is entered, the field editor for the current page is reopened
            // after the same 500 ms delay used on page selection.
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPagerAdapter.showDefaultFieldEditor(mPagerPosition);
                }
            }, 500);
    	}
    	// Added for every request code; a result code of 0 leaves the total unchanged.
    	mResult += resultCode;
    }

    /**
     * Searches only the direct children of parent and returns the first LockPatternSpinner or
     * subclass, or null when none is found.
     */
    private LockPatternSpinner findLockPatternSpinnerView(ViewGroup parent) {
		LockPatternSpinner result = null;

    	for (int i = 0; i < parent.getChildCount(); i++) {
    		View child = parent.getChildAt(i);
    		if (LockPatternSpinner.class.isAssignableFrom(child.getClass())) {
    			result = LockPatternSpinner.class.cast(child);
    			break;
    		}
    	}

    	return result;
    }

    /**
     * Generic form of the search above: it returns the first direct child assignable to cls, cast
     * to that type, or null.
     */
    private <T> T findSpinnerView(ViewGroup parent, Class<T> cls) {
		T result = null;

    	for (int i = 0; i < parent.getChildCount(); i++) {
    		View child = parent.getChildAt(i);
    		if (cls.isAssignableFrom(child.getClass())) {
    			result = cls.cast(child);
    			break;
    		}
    	}

    	return result;
    }

    /**
     * Looks for the spinner among the siblings of the given view, so the view's parent must be a
     * ViewGroup or the cast fails.
     */
    public void clearLockPattern(View view) {
    	LockPatternSpinner sp = findLockPatternSpinnerView((ViewGroup) view.getParent());

    	if (sp != null) {
	    	// An empty pattern clears the lock; the second argument is passed as true here and in
	    	// the icon and color clears below.
	    	sp.setLockPattern("", true);
    	}
    }

    public void clearIcon(View view) {
        IconSpinner sp = findSpinnerView((ViewGroup) view.getParent(), IconSpinner.class);

        if (sp != null) {
            sp.setIcon("", true);
    	}
    }

    public void clearColor(View view) {
        ColorSpinner sp = findSpinnerView((ViewGroup) view.getParent(), ColorSpinner.class);

        if (sp != null) {
            // Color 0 is used as the cleared value.
            sp.setBackgroundColor(0, true);
    	}
    }

    public void viewAccessabilitySettings(View view) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivity(intent);
    }

    public void viewNotificationsSettings(View view) {
        // The notification listener settings action exists only from API 18, so on older devices
        // the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivity(intent);
        }
    }

    // Update Spinners if called from another Activity
	private void setNewObjectActivityResult(long objectId) {
	    Intent resultIntent = null;
	    Intent intent = getIntent();
	    String viewName;
	    String fieldKey;
	    String fieldKey3;
	    int requestCode;

	    if (intent != null) {
		    requestCode = intent.getIntExtra("requestCode", ActivityRequestCodes.REQUEST_NONE);

		    if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_SPINNER) {
		    	viewName = intent.getStringExtra("viewName");

			    resultIntent = new Intent();
			    resultIntent.putExtra("viewName", viewName);
			    resultIntent.putExtra("objectID", objectId);
		    } else if (requestCode == ActivityRequestCodes.REQUEST_APPLY_TRANSFER_VALUE) {
		    	int position = mPagerAdapter.getLastNonEmptyPosition() + 1;
		    	// The check passes whenever getLastNonEmptyPosition returns -1 or more.
		    	if (position >= 0) {
			    	fieldKey = intent.getStringExtra("fieldKey");
			    	fieldKey3 = intent.getStringExtra("fieldKey2");

			    	if (fieldKey != null) {
					    resultIntent = new Intent();
				    	resultIntent.putExtra("fieldKey", fieldKey);
				    	resultIntent.putExtra("fieldValue", mPagerAdapter.getObjectStringValue(position, fieldKey));
				    	// The extra's key is the field name carried in "fieldKey2" itself, not a
				    	// fixed name.
				    	resultIntent.putExtra(fieldKey3, mPagerAdapter.getObjectLongValue(position, fieldKey3));
			    	}
			    }
		    }
	    }

    	// One successful delete earlier makes mResult 1, so the caller receives 2; with a null
    	// resultIntent, the caller gets only the code.
    	setResult(mResult + 1, resultIntent);
		Toast toast = Toast.makeText(getApplicationContext(), R.string.message_object_saved, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

    /**
     * The result has to be set before finish, because it is delivered when the activity closes.
     */
    public void saveObject() {
    	long objectId = mPagerAdapter.save();
    	setNewObjectActivityResult(objectId);
    	finish();
    }

    /**
     * The adapter returns the new page's position; only positive values count as success, so a
     * copy placed at position 0 would be reported as a failure.
     */
    public void copyObjectAsNew() {
    	int position = mPagerAdapter.copy(mPagerPosition);

    	if (position > 0) {
    		mViewPager.setCurrentItem(position, true);
    		mViewPager.invalidate();
    	} else {
    		Toast toast = Toast.makeText(getApplicationContext(), R.string.message_object_copy_fail, Toast.LENGTH_LONG);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
    	}
    }

    /**
     * The dialog is kept in mDetailsEditor so onResume can route spinner results to it while it is
     * showing. Its positive button refreshes the selected tab title, because editing the details
     * can change the object's title.
     */
    public void detailObject() {
    	final BZNamedObject object = (BZNamedObject) mPagerAdapter.getObject(mPagerPosition);

    	if (object != null) {
    		mDetailsEditor = new DetailsEditorDialog();
    		mDetailsEditor.setContext(this);
    		mDetailsEditor.setMasterAdapter(mPagerAdapter.getObjectAdapter(mPagerPosition));
    		mDetailsEditor.setMasterObject(object);
    		mDetailsEditor.setDetails(object.getDetails(true));
    		mDetailsEditor.setOnPositiveButtonClickListenner(
            		new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						mTabIndicator.refreshSelectedTitle(mViewPager);
    					}
    				});
    		mDetailsEditor.show(object.getTitle(mPagerAdapter.getContext()));
    	}
    }

    /**
     * The adapter deletes the object only after the user confirms in the dialog.
     */
    public void deleteObject() {
    	DeleteObjectDialog mDeleteDialog = new DeleteObjectDialog(this, mPagerAdapter.getObject(mPagerPosition));
    	mDeleteDialog.setDialogResultListenner(new DeleteObjectDialog.DeleteObjectDialogResult() {
			@Override
			public void onDelete() {
		    	if (mPagerAdapter.delete(mPagerPosition)) {
		    		// Incrementing mResult tells the caller that data changed, even if the user
		    		// later leaves with back.
		    		mResult++;
		    	} else {
		    		Toast toast = Toast.makeText(getApplicationContext(), R.string.message_object_delete_fail, Toast.LENGTH_LONG);
		        	toast.setGravity(Gravity.CENTER, 0, 0);
		        	toast.show();
		    	}
			}
        });
    	mDeleteDialog.show();
    }

    public void openLink() {
		mPagerAdapter.openObjectLink(this, mPagerPosition);
    }

    private void viewActions() {
    	BZObject object = mPagerAdapter.getObject(mPagerPosition);

    	if (object != null) {
	    	// Lists the history records for this one object by matching its table name and record
	    	// id.
	    	String condition = "A.Actions_TablesName = '" + mPagerAdapter.getObjects().getTableName() + "' AND " +
	    			"A.Actions_RecordsID = " + String.valueOf(object.getID());

	    	Intent intent = new Intent(this, NamedObjectsActivity.class);
	    	intent.putExtra("className", Actions.class.getName());
	    	intent.putExtra("sqlCondition", condition);
            startActivity(intent);
    	}
    }

	/**
	 * Reads the current item from a new view lookup rather than mViewPager; the adapter may return
	 * null, which onBackPressed checks for.
	 */
	public ObjectEditorView getCurrentView() {
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		int position = pager.getCurrentItem();

		return mPagerAdapter.getView(position);
	}

    @Override
    public void refreshOnDialogComplete(Object result) {}

    @Override
	protected Class<?> getRetainObjectClass() {
		return ObjectEditorPageAdapter.class;
	}

	@Override
	protected Object createRetainObject() {
		// The layout must be set first because setupViewPager looks up the pager and tab strip by
		// id.
		setContentView(R.layout.objecteditor_view);
		Intent intent = getIntent();
        String className, activityID, objectIDs;
        BZFilters filters;
        String sqlCondition;
        boolean addEmptyObjects, isTemplate;
        Bundle parentBundle;
        long objectID;

        // For a shortcut-creation request the activity finishes without building an adapter, so
        // mPagerAdapter can be returned as null.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
            // Close the activity
            finish();
        } else {
	        className = intent.getStringExtra("className");
	        // The default -1 makes setViewPagerCurrentPageByID open the empty page after the last
	        // non-empty one, ready for a new object.
	        objectID = intent.getLongExtra("objectID", -1);
	        activityID = intent.getStringExtra("activityID");
	        mObjectsCount = intent.getIntExtra("objectsCount", 0);
	        objectIDs = intent.getStringExtra("objectIDs");
	        filters = intent.getParcelableExtra("parentFilters");
	        sqlCondition = intent.getStringExtra("sqlCondition");
	        addEmptyObjects = intent.getBooleanExtra("addEmptyObjects", true);
	        isTemplate = intent.getBooleanExtra("isTemplate", false);
	        parentBundle = intent.getBundleExtra("parentBundle");

	        mPagerAdapter = new ObjectEditorPageAdapter(this, className, activityID, filters,
	        		sqlCondition, addEmptyObjects, mObjectsCount, objectIDs, parentBundle, isTemplate, objectID);
	        setupViewPager(mPagerAdapter);
		    setViewPagerCurrentPageByID(mPagerAdapter, objectID);

		    String title = mPagerAdapter.getTitle();
            // getTitle must not return null here; an empty title keeps the activity's existing
            // title.
            if (!title.isEmpty()) {
                setTitle(title);
            }
        }

        return mPagerAdapter;
	}

	@Override
	protected void restoreRetainObject(Object object) {
		// Reuses the retained adapter and rebinds its views to this new instance before the pager
		// is wired again. mObjectsCount is read from the Intent again because it is not kept in
		// the adapter.
		setContentView(R.layout.objecteditor_view);
		mPagerAdapter = (ObjectEditorPageAdapter) object;
		mObjectsCount = getIntent().getIntExtra("objectsCount", 0);
		mPagerAdapter.setViewsContext(this);
        setupViewPager(mPagerAdapter);
        setViewPagerCurrentPage(mPagerAdapter);

        String title = mPagerAdapter.getTitle();
        if (!title.isEmpty()) {
            setTitle(title);
        }
	}

	@Override
	protected void beforeSaveInstance() {
		// Remove the page views and stop any action mode
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Removing the page views first, then storing the current item in the adapter, is what
		// lets setViewPagerCurrentPage restore the same page later.
		pager.removeAllViews();

		if (mPagerAdapter != null) {
			// Save whatever page we're on
			mPagerAdapter.setViewPagerPosition(pager.getCurrentItem());
		}

		// Ends any running action mode before the instance goes away.
		mObjectActionMode.finish();
	}

    @Override
    protected boolean isRetainingSupported() {
        return true;
    }

    /**
     * Lets the dialog listeners below run the base back behaviour without going through this
     * override's checks again.
     */
    public void superOnBackPressed() {
    	super.onBackPressed();
    }

    /**
     * Called when the back button is pressed
     */
    @Override
    public void onBackPressed() {
        ObjectEditorView view = getCurrentView();
        // A back press that closes a visible bottom sheet does nothing else.
        boolean isBottomSheetVisible = view != null ? hideBottomSheet(view.getView()) : false;

        if (!isBottomSheetVisible) {
            // Unsaved changes need a yes/no answer; with no changes the activity closes at once
            // with the accumulated result and no data.
            if (mPagerAdapter.getModified()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.dialog_confirm));
                alert.setMessage(getString(R.string.dialog_confirm_save));
                alert.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing "yes" saves and sets the result before leaving.
                                // Choosing "no" leaves with the accumulated result.
                                long objectId = mPagerAdapter.save();
                                setNewObjectActivityResult(objectId);
                                superOnBackPressed();
                            }
                        });
                alert.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No data is returned, so a caller waiting for a spinner or
                                // transfer value gets only the result code.
                                setResult(mResult, null);
                                superOnBackPressed();
                            }
                        });
                alert.create().show();
            } else {
                setResult(mResult, null);
                superOnBackPressed();
            }
        }
    }
}
