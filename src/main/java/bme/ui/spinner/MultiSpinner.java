/*
 * Provides a drop-down picker over a named list of database objects, in one of two modes: single
 * choice or multiple choice with checkboxes. Tapping the view hides the keyboard, builds or reuses
 * a ListPopupWindow and its adapter, reloads the rows with parent filters from a prepare listener,
 * and shows the popup across the full screen width. In single mode a chosen row sets the text and
 * mSelectedID. The prompt row also offers new, edit, list and clear actions, which open editor or
 * list screens through intents. In multiple mode mSelectedItems holds the checked objects; the
 * text lists their names, and closing the popup reports their comma-joined virtual IDs.
 */
package bme.ui.spinner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.adapters.BZNamedObjectsAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZIconObject;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.utils.android.BZTheme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A text-and-icon spinner whose popup, adapter and selection state are built lazily on the first
 * showPopup and kept until resetAdapter.
 */
public class MultiSpinner extends TextIconViewSpinner {

    /**
     * Values for setClearButton; they choose only the icon of the prompt's clear button, and the
     * button acts the same either way.
     */
    public static final int CLEARBUTTON_BACKSPACE = 1;
    public static final int CLEARBUTTON_CLEAR = 2;

    // Implemented selection modes
    public static int SELECTION_MODE_SINGLE = 1;
    /**
     * Compared against mSelectionMode; any other value gets no prompt view and no item listeners.
     */
    public static int SELECTION_MODE_MULTIPLY = 2;

    /**
     * Only stored and returned by their accessors here. The three-argument constructor lowers
     * mMaxItemsAmount to 10, while the two-argument one keeps 20.
     */
    private int mMaxItemsLength = 10;
    private int mMaxItemsAmount = 20;
    private ListPopupWindow mPopupWindow;
    private BZNamedObjectsAdapter mAdapter;
    private String mListClassName;
    /**
     * Query name handed to the adapter when it is created; a later setQueryName takes effect only
     * after resetAdapter.
     */
    private String mQueryName = "BZObjectAdapter";

    private MultiSpinnerListener mMultiSpinnerListener;
    private MultiSpinnerOnPrepareDropDownListener mOnPrepareDropDownListener;
    private MultiSpinnerOnItemsSelectedListener mOnItemsSelectedListener;
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;
    private AdapterView.OnItemLongClickListener mOnItemLongSelectedListener;

    /**
     * Selected row ID in single mode. Values of 0 or less count as no selection, and clearObject
     * sets -1.
     */
    private long mSelectedID;
    private boolean mCanClear = false;
    private int mClearButton = CLEARBUTTON_BACKSPACE;
    /**
     * Comma-separated IDs applied to the object list on each refresh, so rows can start out
     * checked in multiple mode.
     */
    private String mCheckedIDs;

    private int mSelectionMode;
    private BZObjects mObjects;

    /**
     * Checked objects keyed by ID, kept across popup openings; HashMap order is unspecified, so
     * names and IDs built from it come out in no fixed order.
     */
    private HashMap<Long, BZObject> mSelectedItems = new HashMap<Long, BZObject>();
    private ImageButton mButtonUndo;
    private ImageButton mButtonEdit;
    private String mViewName;

    /**
     * Both constructors call this, so every instance opens the popup on tap. A long press opens
     * the editor only in single mode; returning false in multiple mode lets the view's normal
     * long-press handling run.
     */
    private void initializeListeners() {
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopup(v, 0, 0);
            }
        });

        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mSelectionMode == SELECTION_MODE_SINGLE) {
                    editObject();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Dropping both references makes the next showPopup build a new window and a new adapter,
     * which picks up a changed list class or query name.
     */
    public void resetAdapter() {
        mPopupWindow = null;
        mAdapter = null;
    }

    /**
     * Runs once per adapter. The object list is looked up by mListClassName and kept in mObjects,
     * which refreshAdapter later uses to apply mCheckedIDs.
     */
    private void createAdapter() {
        if (mAdapter == null) {
            mObjects = BZObjects.getInstance(mListClassName);
            mAdapter = new BZNamedObjectsAdapter(getRootContext(), mObjects,
                    mQueryName, "");
            mAdapter.setIsDropdown(true);

            if (mSelectionMode == SELECTION_MODE_SINGLE) {
                mAdapter.setIsCheckboxVisible(false);
            }
        }
    }

    /**
     * Returns null before the adapter exists; the position must be valid for the adapter's current
     * object list.
     */
    private BZNamedObject getObject(int position) {
        if (mAdapter == null) {
            return null;
        } else {
            return (BZNamedObject) mAdapter.getObjects().getObject(position);
        }
    }

    /**
     * Builds the filter set passed to editor and list screens. It copies the distinct filter (only
     * when addDistinct is true) and default values from the adapter's filters, then default values
     * from the listener's original parent filters. It always returns a non-null object, even when
     * neither source exists.
     */
    private BZFilters getCommonFilters(boolean addDistinct) {
        BZFilters filters = new BZFilters();
        if (mAdapter != null) {
            BZFilters filtersAdapter = mAdapter.getFilters();
            if (filtersAdapter != null) {
                if(addDistinct) {
                    filters.copyDistinctFilterFrom(filtersAdapter);
                }
                filters.copyDefaultValuesFrom(filtersAdapter);
            }
        }

        if (mOnPrepareDropDownListener != null) {
            BZFilters filtersParent = mOnPrepareDropDownListener
                    .onGetOriginalParentFilters();
            if (filtersParent != null) {
                filters.copyDefaultValuesFrom(filtersParent);
            }
        }

        return filters;
    }

    /**
     * An objectID of -1 opens the editor for a new object. The listener may change the intent
     * before launch. Only an Activity context can start for a result, so only then are the view
     * name and refresh request code added; otherwise the editor starts without returning a result.
     */
    public void newObject() {
        Intent intent;
        intent = new Intent(getRootContext(), ObjectEditorActivity.class);
        intent.putExtra("className", getObjectClassName());
        intent.putExtra("objectID", -1L);
        intent.putExtra("activityID", "edit");

        BZFilters filters = this.getCommonFilters(true);
        if (filters != null) {
            intent.putExtra("parentFilters", filters);
        }

        if (mMultiSpinnerListener != null) {
            mMultiSpinnerListener.onNewObject(intent, filters);
        }

        if (Activity.class.isAssignableFrom(getRootContext().getClass())) {
            intent.putExtra("viewName", mViewName);
            intent.putExtra("requestCode", ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
            ((Activity)getRootContext()).startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
        } else {
            getRootContext().startActivity(intent);
        }
    }

    /**
     * Opens the editor for mSelectedID; it is started without a request code, so no result comes
     * back to the spinner.
     */
    public void editObject() {
        Intent intent;
        intent = new Intent(getRootContext(), ObjectEditorActivity.class);
        intent.putExtra("className", getObjectClassName());
        intent.putExtra("objectID", getSelectedID());
        intent.putExtra("activityID", "edit");

        BZFilters filters = this.getCommonFilters(true);
        if (filters != null) {
            intent.putExtra("parentFilters", filters);
        }

        if (mMultiSpinnerListener != null) {
            mMultiSpinnerListener.onEditObject(intent, filters);
        }

        getRootContext().startActivity(intent);
    }

    /**
     * Passes no distinct filter (addDistinct is false), so the list screen gets only default
     * values from the common filters.
     */
    public void listObject() {
        Intent intent;
        intent = new Intent(getRootContext(), NamedObjectsActivity.class);
        intent.putExtra("className", getListClassName());

        BZFilters filters = this.getCommonFilters(false);
        if (filters != null) {
            intent.putExtra("parentFilters", filters);
        }

        if (mMultiSpinnerListener != null) {
            mMultiSpinnerListener.onListObjects(intent, filters);
        }

        getRootContext().startActivity(intent);
    }

    /**
     * Notifies the selection listener with position -1 and ID -1 and null views, so listeners must
     * accept null arguments.
     */
    private void clearObject() {
        mSelectedID = -1L;
        setText("");
        if (mOnItemSelectedListener != null) mOnItemSelectedListener.onItemSelected(null, null, -1, -1L);
    }

    /**
     * The window is rebuilt when none exists or the root context differs from the view's own
     * context. In the second case every opening creates a new window, but createAdapter keeps the
     * existing adapter. When the window is reused, only the edit and clear buttons are refreshed
     * to match the current selection.
     */
    private void createListPopupWindow(final View parentView) {

        if (mPopupWindow == null || getRootContext() != getContext()) {

            mPopupWindow = new ListPopupWindow(getRootContext());

            createAdapter();
            mPopupWindow.setAdapter(mAdapter);

            if (mSelectionMode == SELECTION_MODE_SINGLE) {
                mPopupWindow.setPromptView(getSinglePromptView());

                // Selection and click paths do the same work: rows whose ID is BZObject.ID_EMPTY
                // are ignored, and the listener receives the spinner as the view instead of the
                // row view.
                mPopupWindow
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent,
                                                       View view, int position, long rowID) {
                                if (rowID != BZObject.ID_EMPTY) {
                                    BZNamedObject object = getObject(position);
                                    // Text is set and the popup dismissed before mSelectedID
                                    // changes, so the listener runs after the new ID is stored.
                                    setText(object);
                                    mPopupWindow.dismiss();
                                    mSelectedID = rowID;
                                    if (mOnItemSelectedListener != null)
                                        mOnItemSelectedListener.onItemSelected(parent, parentView,
                                                position, rowID);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }


                        });

                mPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        if (id != BZObject.ID_EMPTY) {
                            setText(getObject(position));
                            mPopupWindow.dismiss();
                            mSelectedID = id;
                            if (mOnItemSelectedListener != null)
                                mOnItemSelectedListener.onItemSelected(parent, parentView,
                                        position, id);
                        }
                    }
                });

            } else if (mSelectionMode == SELECTION_MODE_MULTIPLY) {

                mPopupWindow.setPromptView(getMultiPromptView());

                mPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        if (id != BZObject.ID_EMPTY) {
                            // The row layout must contain a CheckBox with id item_checked, or this
                            // cast and call fail.
                            CheckBox cb = (CheckBox) view
                                    .findViewById(R.id.item_checked);
                            // Only the checkbox is flipped here; mSelectedItems is changed only
                            // from the adapter's check callback below.
                            cb.setChecked(!cb.isChecked());
                        }
                    }
                });

                // The membership in mSelectedItems is toggled and the checked flag is ignored. For
                // example, checking ID 7 adds it, and unchecking it removes it. This keeps the map
                // matching the boxes only if each check change is reported exactly once.
                mAdapter.setOnItemCheckToggled(new BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener() {
                    @Override
                    public void onItemCheckChanged(BZObject object,
                                                   boolean checked) {

                        if (mSelectedItems.containsKey(object.getID())) {
                            mSelectedItems.remove(object.getID());
                        } else {
                            mSelectedItems.put(object.getID(), object);
                        }

                        updateText();
                    }
                });

                // Multiple-mode results are reported only when the popup closes, whether by the
                // done button or outside touch, not on each check.
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (mOnItemsSelectedListener!=null) mOnItemsSelectedListener.onItemsSelected(MultiSpinner.this, parentView, getCheckedIds());
                    }
                });

            }
        } else {
            updateSinglePromptMenuButtons();
        }
    }

    /**
     * Joins the virtual IDs, not the map keys, with commas and no spaces. For example, two items
     * with virtual IDs 3 and 9 give "3,9" or "9,3", and an empty selection gives "".
     */
    private String getCheckedIds() {
        StringBuilder extensionIds = new StringBuilder();
        Iterator<Map.Entry<Long, BZObject>> i = mSelectedItems
                .entrySet().iterator();
        while (i.hasNext()) {
            BZObject mapItem = i.next().getValue();
            if (extensionIds.length() > 0) {
                extensionIds.append(",");
            }
            extensionIds.append(mapItem.getVirtualID());
        }
        return extensionIds.toString();
    }

    /**
     * Casts each selected object to BZNamedObject, so multiple mode requires named objects in the
     * map; an empty map clears the text.
     */
    private void updateText() {
        StringBuilder buf = new StringBuilder();
        Iterator<Map.Entry<Long, BZObject>> i = mSelectedItems
                .entrySet().iterator();
        while (i.hasNext()) {

            BZObject mapItem = i.next().getValue();
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(((BZNamedObject)mapItem).getName(getRootContext()));
        }
        setText(buf.toString());
    }


    /**
     * Only sets the checked flag, never clears it, so rows outside mSelectedItems keep whatever
     * state the reload gave them.
     */
    private void syncronizedObjectsWithSelectedItems() {
        for (BZObject object : mAdapter.getObjects()
                .getObjects()) {
            if (mSelectedItems.containsKey(object.getID())) {
                object.setChecked(true);
            }
        }

    }


    /**
     * Adds every checked row to the map, including rows checked through mCheckedIDs. It never
     * removes entries, so items filtered out of the list stay selected.
     */
    private void syncronizedSelectedItemsWithObjects() {
        for (BZObject object : mAdapter.getObjects()
                .getObjects()) {
            if (object.getChecked()) {
                mSelectedItems.put(object.getID(), object);
            }
        }
    }

    /**
     * Reports a value to the selection listener with position -1 without changing mSelectedID or
     * the displayed text.
     */
    public void updateValue(long value) {
        if (mOnItemSelectedListener != null) mOnItemSelectedListener.onItemSelected(null, this, -1, value);
    }

    public BZObjects getObjects() {
        return mObjects;
    }

    /**
     * Runs on every opening. The prepare listener supplies parent filters, and may adjust the
     * spinner, before the data reloads; when there is no listener, null filters are passed.
     * Checked IDs are applied after the reload so they mark the newly loaded objects.
     */
    private void refreshAdapter() {
        BZFilters filters = null;
        if (mOnPrepareDropDownListener != null) {
            filters = mOnPrepareDropDownListener.onSetParentFilters();
            mOnPrepareDropDownListener
                    .onPrepareSpinner(MultiSpinner.this);
        }
        mAdapter.setParentFilters(filters, false);
        mAdapter.refreshData(R.string.list_is_empty);

        if (mCheckedIDs != null) {
            mObjects.setCheckedIDs(mCheckedIDs);
        }

        if (mSelectionMode == SELECTION_MODE_SINGLE) {

            mAdapter.setDropDownViewResource(R.layout.spinner_multi_item_single);

            // setSelection on a ListPopupWindow acts only while it is showing, so showPopup
            // repeats this after show.
            if (mSelectedID > 0) {
                int position = mAdapter.getObjects()
                        .getPositionByID(mSelectedID);
                mPopupWindow.setSelection(position);
            }
        } else if (mSelectionMode == SELECTION_MODE_MULTIPLY) {

            mAdapter.setDropDownViewResource(R.layout.spinner_multi_item_multi);

            // Order matters: existing selections are pushed onto the fresh rows first, then every
            // checked row, including any from mCheckedIDs, is pulled back into the map.
            syncronizedObjectsWithSelectedItems();

            syncronizedSelectedItemsWithObjects();
        }
    }


    /**
     * The prompt holds a search box and a done button. Each text change reloads the adapter, which
     * is assumed to exist, since the prompt is built only after createAdapter.
     */
    private View getMultiPromptView() {
        LayoutInflater inflater = (LayoutInflater) getRootContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = inflater.inflate(R.layout.spinner_multi_view_multi_prompt, null, false);


        EditText editTextSearch = (EditText) promptView.findViewById(R.id.editTextSearch);

        editTextSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Searching needs a filter named "mName" on the adapter; without one, each
                // keystroke still reloads the data unfiltered.
                BZFilter filter = mAdapter.getFilters().getFilter("mName");

                if (filter != null) {
                    if (s.toString().isEmpty()) {
                        filter.setActive(false);
                    } else {
                        filter.setActive(true);
                        filter.setValue(s.toString());
                    }
                }

                mAdapter.refreshData(R.string.list_is_empty);
                // After the reload, checks from mSelectedItems are applied again to the new rows,
                // so hits keep their checkboxes.
                syncronizedObjectsWithSelectedItems();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        ImageButton buttonDone = (ImageButton) promptView.findViewById(R.id.bn_done);

        BZTheme.setImage(buttonDone, getRootContext(), R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all);

        buttonDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        return promptView;
    }

    /**
     * Builds the single-mode action row. Edit and clear references are kept in fields so
     * updateSinglePromptMenuButtons can toggle them on later openings. Each action dismisses the
     * popup before starting its screen or clearing.
     */
    private View getSinglePromptView() {
        LayoutInflater inflater = (LayoutInflater) getRootContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = inflater.inflate(R.layout.spinner_multi_view_single_prompt, null, false);

        ImageButton buttonNew = (ImageButton) promptView.findViewById(R.id.bn_new);
        BZTheme.setImage(buttonNew, getRootContext(), R.attr.ic_action_content_add, R.drawable.ic_action_content_add);
        buttonNew.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                newObject();
            }
        });

        mButtonEdit = (ImageButton) promptView.findViewById(R.id.bn_edit);
        BZTheme.setImage(mButtonEdit, getRootContext(), R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
        mButtonEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                editObject();
            }
        });

        ImageButton buttonOpen = (ImageButton) promptView.findViewById(R.id.bn_open);
        BZTheme.setImage(buttonOpen, getRootContext(), R.attr.ic_action_action_view_list, R.drawable.ic_action_action_view_list);

        buttonOpen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                listObject();
            }
        });

        mButtonUndo = (ImageButton) promptView.findViewById(R.id.bn_undo);

        // Any other mClearButton value leaves the button's default image from the layout.
        if (mClearButton == CLEARBUTTON_BACKSPACE) {
            BZTheme.setImage(mButtonUndo, getRootContext(), R.attr.ic_action_hardware_keyboard_backspace,
                    R.drawable.ic_action_hardware_keyboard_backspace);
        } else if (mClearButton == CLEARBUTTON_CLEAR) {
            BZTheme.setImage(mButtonUndo, getRootContext(), R.attr.ic_action_content_clear,
                    R.drawable.ic_action_content_clear);
        }

        mButtonUndo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                clearObject();
            }
        });

        // Read-only lists hide new and edit for good, and the later updates never show edit again
        // because they check isReadOnly.
        if (isReadOnly()) {
            buttonNew.setVisibility(View.GONE);
            mButtonEdit.setVisibility(View.GONE);
        }

        if (!mCanClear) {
            mButtonUndo.setVisibility(View.GONE);
        }

        updateSinglePromptMenuButtons();

        return promptView;
    }

    /**
     * Edit and clear are shown only while a row is selected (ID above 0). For example, after
     * clearObject sets -1, both are hidden the next time. The null checks cover calls made before
     * the single prompt view has been inflated.
     */
    private void updateSinglePromptMenuButtons() {


        if (mSelectedID <= 0) {
            if (mCanClear && mButtonUndo != null) {
                mButtonUndo.setVisibility(View.GONE);
            }

            if (!isReadOnly() && mButtonEdit != null) {
                mButtonEdit.setVisibility(View.GONE);
            }
        } else {
            if (mCanClear && mButtonUndo != null) {
                mButtonUndo.setVisibility(View.VISIBLE);
            }

            if (!isReadOnly() && mButtonEdit != null) {
                mButtonEdit.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates each row with no recycled view, measures it unconstrained and sums the heights. For
     * example, three rows of 48 pixels give 144, and a missing adapter gives 0.
     */
    private int measurePopupHeight(View layout) {

        int maxHeight = 0;

        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View itemLayout = mAdapter.getView(i, null,
                        (ViewGroup) layout.getParent());
                itemLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int itemHeight = itemLayout.getMeasuredHeight();
                maxHeight += itemHeight;
            }
        }

        return maxHeight;
    }

    /**
     * Left edge of the view's visible area in screen coordinates; 0 when the view sits at the
     * screen's left edge.
     */
    private int getHorisontalOffset(View view) {

        Rect r = new Rect();
        view.getGlobalVisibleRect(r);

        int globalX = r.left;
        return globalX;
    }

    /**
     * The order matters: the window and adapter must exist before refreshAdapter, and show must
     * come before the list view can be read. For example, an anchor at x=32 gets offset -32 so the
     * popup starts at the screen edge.
     */
    private void showPopup(View view, int xoffset, int yoffset) {

        hideKeyboard(getRootContext(), view);
        createListPopupWindow(view);

        refreshAdapter();

        mPopupWindow.setAnchorView(view);
        mPopupWindow.setModal(true);

        // Shift the popup to the left screen edge so it spans the full width
        mPopupWindow.setHorizontalOffset(-getHorisontalOffset(view));
        mPopupWindow.setWidth(ListPopupWindow.MATCH_PARENT);
        mPopupWindow.show();

        // Repeated after show because only then does the list view exist to take the selection.
        if (mSelectionMode == SELECTION_MODE_SINGLE && mSelectedID > 0) {
            mPopupWindow.setSelection(mAdapter.getObjects().getPositionByID(mSelectedID));
        }

        // getListView returns null until the popup is showing, so the long-click handler can be
        // attached only after show and must be set again on each opening.
        if (mOnItemLongSelectedListener != null) {
            final ListView lv = mPopupWindow.getListView();
            lv.setLongClickable(true);
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View view, int position, long id) {
                    // Like a click, a long click on a row selects it and closes the popup. It then
                    // returns the listener's result; ID_EMPTY rows return false.
                    if (id != BZObject.ID_EMPTY) {
                        setText(getObject(position));
                        mPopupWindow.dismiss();
                        mSelectedID = id;
                        if (mOnItemLongSelectedListener != null)
                            return mOnItemLongSelectedListener.onItemLongClick(
                                    parent, view, position, id);
                    }
                    return false;
                }
            });
        }

    }

    /**
     * Icon objects show their icon and color beside the long name; a null object clears the text.
     */
    public void setText(BZNamedObject object) {
        if (object != null) {
            if (BZIconObject.class.isAssignableFrom(object.getClass())) {
                this.setIconText(object.getIcon(), object.getIconColor(), 0, object.getLongName(getRootContext()));
            } else {
                this.setText(object.getLongName(getRootContext()));
            }
        } else {
            this.setText("");
        }
    }

    public void setQueryName(String queryName) {
        mQueryName = queryName;
    }

    /**
     * Answers from the adapter's objects once the adapter exists, or otherwise from the list
     * looked up by class name. It falls back to true, so with no list class set, editing is off.
     */
    public boolean isReadOnly() {
        if (mAdapter == null) {
            if (mListClassName != null) {
                BZObjects objects = BZObjects.getInstance(mListClassName);
                if (objects != null) {
                    return objects.isReadOnly();
                }
            }
        } else {
            if (mAdapter.getObjects() != null) {
                return mAdapter.getObjects().isReadOnly();
            }
        }
        return true;
    }

    /**
     * Before the adapter exists this needs a list class name that BZObjects.getInstance can
     * resolve.
     */
    public String getObjectClassName() {
        if (mAdapter != null) {
            return mAdapter.getObjectClassName();
        } else {
            return BZObjects.getInstance(mListClassName).getObjectClassName();
        }
    }

    public String getListClassName() {
        return mListClassName;
    }

    public void setListClassName(String listClassName) {
        mListClassName = listClassName;
    }

    public void setMultiSpinnerListener(MultiSpinnerListener listener) {
        mMultiSpinnerListener = listener;
    }

    public void setOnPrepareDropDownListener(
            MultiSpinnerOnPrepareDropDownListener listener) {
        mOnPrepareDropDownListener = listener;
    }

    public void setOnItemsSelectedListener(MultiSpinnerOnItemsSelectedListener listener) {
        mOnItemsSelectedListener = listener;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public void setOnItemLongSelectedListener(AdapterView.OnItemLongClickListener listener) {
        mOnItemLongSelectedListener = listener;
    }

    public int getMaxItemsLength() {
        return mMaxItemsLength;
    }

    public void setMaxItemsLength(int maxItemsLength) {
        this.mMaxItemsLength = maxItemsLength;
    }

    public int getMaxItemsAmount() {
        return mMaxItemsAmount;
    }

    public void setMaxItemsAmount(int maxItemsAmount) {
        this.mMaxItemsAmount = maxItemsAmount;
    }

    /**
     * Sets only the ID; the text is not updated and the popup's highlight changes at the next
     * opening.
     */
    public void setSelectedID(long selectedID) {
        mSelectedID = selectedID;
    }

    public long getSelectedID() {
        return mSelectedID;
    }

    public void setCheckedIDs(String checkedIDs) {
        mCheckedIDs = checkedIDs;
    }

    public int getSelectionMode() {
        return mSelectionMode;
    }

    /**
     * Must be set before the first opening, because the window and its listeners are wired for the
     * mode at creation and kept until resetAdapter.
     */
    public void setSelectionMode(int selectionMode) {
        mSelectionMode = selectionMode;
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeListeners();
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxItemsAmount = 10;
        initializeListeners();
    }

    public void setViewName(String viewName) {
        mViewName = viewName;
    }

    public void setCanClear(boolean canClear) {
        mCanClear = canClear;
    }

    public void setClearButton(int button) {
        mClearButton = button;
    }

    /**
     * Supplies filters and a hook for the popup. onSetParentFilters limits the rows on each
     * refresh, onGetOriginalParentFilters seeds default values for editor and list screens, and
     * onPrepareSpinner runs just before the data reloads.
     */
    public interface MultiSpinnerOnPrepareDropDownListener {
        BZFilters onSetParentFilters();

        BZFilters onGetOriginalParentFilters();

        void onPrepareSpinner(MultiSpinner pThis);
    }

    /**
     * Gets the comma-joined virtual IDs each time the multiple-mode popup closes.
     */
    public interface MultiSpinnerOnItemsSelectedListener {
        void onItemsSelected(MultiSpinner view, View parent, String ids);
    }

    /**
     * Each method receives the intent before it is started and may add extras; filters is the
     * common filter set already stored in the intent.
     */
    public interface MultiSpinnerListener {
        void onNewObject(Intent intent, BZFilters filters);

        void onEditObject(Intent intent, BZFilters filters);

        void onListObjects(Intent intent, BZFilters filters);
    }
}
