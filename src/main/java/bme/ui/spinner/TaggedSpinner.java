/*
 * A tag-entry view that opens a drop-down popup from which the user picks tags into its own tagged
 * text. The popup shows either a free-text TaggedTextView (TEXT mode) or an expandable list fed by
 * a BZExpandableListAdapter (EXPANDABLE mode). A click goes through showPopup, which may wait for
 * a permission result; showPopupPermissionGranted then builds a fresh popup, creates and refreshes
 * the adapter, and shows it under the spinner. Tags clicked in popup rows reach
 * CustomTaggedTextViewListener, which adds the tag or joins it to the last one, and each change is
 * reported through TaggedSpinnerListener.onChange. The list class, query ID and condition must be
 * set before the first expandable popup, because the adapter is built only once.
 */
package bme.ui.spinner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.colors.SeriesReadableColors;
import bme.database.contentobjects.ShortMessages;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObjects;
import bme.ui.view.TaggedTextArray;
import bme.ui.view.TaggedTextItem;
import bme.ui.view.TaggedTextView;
import bme.ui.view.TouchLinkMovementMethod;
import bme.utils.android.BZTheme;

import eu.davidea.flipview.R;

public class TaggedSpinner extends TextTaggedViewSpinner {
  /**
   * Prefixes that mean joining: a clicked tag whose prefix is a substring of this value, such as "
   * ", "." or " .", is merged with the adjacent last tag when possible instead of being added as a
   * separate tag.
   */
  public static final String JOINABLE_PREFIX = " .";

  /**
   * Built lazily by createAdapter and reused for every later popup; only refreshAdapter reloads
   * its data.
   */
  private BZExpandableListAdapter mAdapter;
  private String mQueryID;
  /**
   * Item source for the adapter, set once by setListClassName.
   */
  private BZExpandableItems mObjects;

  public static final String TEXTMODE_TEXT_KEY = "TaggedSpinnerTextModeText";

  /**
   * Cached by getAdapterListener so each refresh hands the adapter the same instance.
   */
  private BZExpandableListAdapter.BZExpandableListAdapterListener mAdapterListener;

  /**
   * Wires the spinner's own behaviour: a click opens the popup at zero offset, tags shown in the
   * spinner itself are strikable, and any tag click there is reported as a change. Popup rows use
   * the separate CustomTaggedTextViewListener.
   */
  private void initializeListeners() {
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        showPopup(view, 0, 0);
      }
    });

    setTaggedTextViewListener(new TaggedTextView.TaggedTextViewListener() {
      @Override
      public TaggedTextView.TagState getSupportedTagState(View taggedSpinner, Spannable text,
                                                          MotionEvent event, int postionInText) {
        return TaggedTextView.TagState.STRIKABLE;
      }

      @Override
      public void onTagClick(View taggedSpinner, TaggedTextItem taggedText) {
        if ( mTaggedSpinnerListener != null ) {
          mTaggedSpinnerListener.onChange(TaggedSpinner.this, getTags());
        }
      }
    });
  }

  /**
   * Only the first call takes effect; once mObjects is set, later class names are ignored.
   */
  public void setListClassName(String mObjectsClass) {
    if ( mObjects == null ) {
      mObjects = (BZExpandableItems) BZObjects.getInstance(mObjectsClass);
    }
  }

  /**
   * Read only when the adapter is first created, so changing it after that has no effect on the
   * list; the same holds for the custom condition.
   */
  public void setListQueryID(String mQueryID) {
    this.mQueryID = mQueryID;
  }

  private String mCustomCondition;

  public void setListCustomCondition(String mCustomCondition) {
    this.mCustomCondition = mCustomCondition;
  }

  private int mEditDialogTitleId;
  public void setEditDialogTitleId(int mEditDialogTitleId) {
    this.mEditDialogTitleId = mEditDialogTitleId;
  }

  private String mEditDialogMessage;

  public void setEditDialogMessageId(String mEditDialogMessage) {
    this.mEditDialogMessage = mEditDialogMessage;
  }

  private BZExpandableListAdapter.BZExpandableListAdapterListener getAdapterListener() {
    if ( mAdapterListener == null ) {
      mAdapterListener = new CustomBZExpandableListAdapterListener();
    }
    return mAdapterListener;
  }

  private CustomTaggedTextViewListener mTaggedTextViewListener;

  private CustomTaggedTextViewListener getTaggedTextViewListener() {
    if ( mTaggedTextViewListener == null ) {
      mTaggedTextViewListener = new CustomTaggedTextViewListener();
    }
    return mTaggedTextViewListener;
  }

  /**
   * Listener shared by all popup rows. If it is handed the spinner itself, it reports strikable
   * and ignores the click; row tags are pressable, and pressing one copies that tag into the
   * spinner.
   */
  private class CustomTaggedTextViewListener implements TaggedTextView.TaggedTextViewListener {
    @Override
    public TagState getSupportedTagState(View child, Spannable text, MotionEvent event, int postionInText) {
      if ( child == TaggedSpinner.this ) {
        return TagState.STRIKABLE;
      } else {
        return TagState.PRESSABLE;
      }
    }

    @Override
    public void onTagClick(View child, TaggedTextItem taggedText) {
      if ( child != TaggedSpinner.this ) {
        TaggedTextView childTaggedTextView = (TaggedTextView)child;

        // A tag is added as a new tag only when it has a non-empty, non-joinable prefix that the
        // row's tag pattern contains. For example, prefix "#" with a row pattern containing "#"
        // adds the text directly, while prefix "." falls through to the join attempt below.
        boolean added = false;
             // it's start tag and user doesn't want join texts
        if (taggedText.getPrefix() != null && !taggedText.getPrefix().isEmpty() &&
            !JOINABLE_PREFIX.contains(taggedText.getPrefix()) &&
            // pattern is suitable
            childTaggedTextView.getTagPattern().contains(taggedText.getPrefix()) ) {
          added = true;
          addTag(getTagPattern(), taggedText.getText());
        }

        if ( !added ) {
          // Join with the last tag when the clicked tag is adjacent to it
          TaggedTextItem prevEndItem = childTaggedTextView.getPreviousTagEndTag(taggedText);
          TaggedTextItem nextStartItem = childTaggedTextView.getNextTagStartTag(taggedText);

          // Stays null when there is no last tag or neither neighbour matches; the clicked text is
          // then added as a separate tag.
          String joinedTag = null;
          TaggedTextItem lastTag = getLastTag();
          if (lastTag != null) {
            String lastTagStartPart   = lastTag.getStartPart(childTaggedTextView.getCompiledTagPattern());
            String lastTagEndPart     = lastTag.getEndPart(childTaggedTextView.getCompiledTagPattern());
            // The clicked tag continues the last one when the row's preceding tag text equals the
            // last tag's end part. The clicked prefix and text are then appended, e.g. last
            // "food", prefix ".", clicked "lunch" gives "food.lunch".
            if ( prevEndItem != null && lastTagEndPart.equals(prevEndItem.getText()) ) {
              joinedTag = lastTag.getText().concat(taggedText.getPrefix()).concat(taggedText.getText());
            } else if ( nextStartItem != null && lastTagStartPart.equals(nextStartItem.getText()) ) {
              // The clicked tag precedes the last one when the row's following tag text equals the
              // last tag's start part. The clicked text goes in front, joined by the following
              // tag's prefix, e.g. clicked "food", prefix ".", last "lunch" gives "food.lunch".
              joinedTag = taggedText.getText().concat(nextStartItem.getPrefix()).concat(lastTag.getText());
            }
          }

          if (joinedTag == null) {
            addTag(getTagPattern(), taggedText.getText());
          } else {
            // The joined text replaces the last tag in place, and refreshTaggedText redraws the
            // spinner.
            lastTag.setTag(joinedTag);
            refreshTaggedText();
          }
        }

        // Reached after both the add path and the join path, with the full tag array.
        if ( mTaggedSpinnerListener != null ) {
          mTaggedSpinnerListener.onChange(TaggedSpinner.this, getTags());
        }
      }
    }
  }



  private class CustomBZExpandableListAdapterListener implements BZExpandableListAdapter.BZExpandableListAdapterListener {

    @Override
    public void onGetGroupView(View groupView) {
      // Group rows may hold a plain view under item_name, so the listener is attached only when
      // that view is a TaggedTextView.
      final View childTextViewName = groupView.findViewById(biz.velrilix.budgetlib.R.id.item_name);
      if ( childTextViewName != null && TaggedTextView.class.isAssignableFrom(childTextViewName.getClass()) ) {
        TaggedTextView taggedTextView = (TaggedTextView)childTextViewName;
        taggedTextView.setTaggedTextViewListener(getTaggedTextViewListener());
      }
    }

    @Override
    public void onGetChildView(View childView) {
      // Cast without a check, so every child row layout must hold a TaggedTextView with id
      // item_name.
      final TaggedTextView taggedTextView = (TaggedTextView)childView.findViewById(biz.velrilix.budgetlib.R.id.item_name);
      taggedTextView.setTaggedTextViewListener(getTaggedTextViewListener());
    }
  }

  /**
   * Does nothing until createAdapter has run. The drop-down listener supplies parent filters first
   * and then gets onPrepareSpinner; without that listener the filters are null. The row listener
   * is attached before refreshData so that rows built by the reload get tag handling.
   */
  public void refreshAdapter() {
    if ( mAdapter != null ) {
      BZFilters filters = null;
      if ( mTaggedSpinnerOnDropDownListener != null ) {
        filters = mTaggedSpinnerOnDropDownListener.onSetParentFilters();
        mTaggedSpinnerOnDropDownListener.onPrepareSpinner(TaggedSpinner.this);
      }
      mAdapter.setBZExpandableListAdapterListener(getAdapterListener());
      mAdapter.setParentFilters(filters);
      mAdapter.refreshData();
    }
  }
  /**
   * Builds the adapter once from the current root context, item source, query ID and condition;
   * later calls keep the existing adapter.
   */
  public void createAdapter() {
    if ( mAdapter == null ) {
      mAdapter = new BZExpandableListAdapter(getRootContext(), mObjects, mQueryID, mCustomCondition);
    }
  }

  /**
   * Lets the user edit all tags as plain text. The field starts with getTags().toString(); OK
   * replaces the spinner text with the edited text and reports a change, and cancel leaves
   * everything as it was.
   */
  private void showEditDialog() {
    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getRootContext());
    alertDialog.setTitle(mEditDialogTitleId);
    alertDialog.setMessage(mEditDialogMessage);
    LayoutInflater inflater = (LayoutInflater)getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view =  inflater.inflate(biz.velrilix.budgetlib.R.layout.spinner_tagged_edit, null, false);
    final EditText editName = (EditText) view.findViewById(biz.velrilix.budgetlib.R.id.field_value_string);
    editName.setText(getTags().toString());
    alertDialog.setView(view);
    alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        setTaggedText(editName.getText());
        if ( mTaggedSpinnerListener != null ) {
          mTaggedSpinnerListener.onChange(TaggedSpinner.this, getTags());
        }
      }
    });
    alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // canceled.
      }
    });
    AlertDialog alDialog = alertDialog.create();
    alDialog.show();
  }


  private PopupWindow mPopupWindow;

  /**
   * Builds a new popup on every opening, so the mode, drop-down pattern and text-mode text are
   * read at that moment. TEXT mode shows mTextModeText using the drop-down pattern, or
   * ShortMessages.TAG_PATTERN when none is set. EXPANDABLE mode binds the list to the adapter and
   * creates the adapter if needed. Both layouts must contain the edit, backspace, clear and done
   * buttons.
   */
  private void createPopupWindow() {
    mPopupWindow = PopupWindowHelper.instaniatePopupWindow(getRootContext());

    LayoutInflater inflater = (LayoutInflater)getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = null;
    if ( mMode == Mode.TEXT ) {
      view =  inflater.inflate(biz.velrilix.budgetlib.R.layout.spinner_tagged_view_text, null, false);
      final TaggedTextView taggedTextView = (TaggedTextView)view.findViewById(biz.velrilix.budgetlib.R.id.item_name);
      taggedTextView.setTaggedTextViewListener(getTaggedTextViewListener());
      taggedTextView.setTagBackgroundColor(SeriesReadableColors.getColor(3L));
      if ( mDropDownTagPattern == null ) {
        taggedTextView.setTagPattern(ShortMessages.TAG_PATTERN);
      } else {
        taggedTextView.setTagPattern(mDropDownTagPattern);
      }
      taggedTextView.setTaggedText(mTextModeText);
    } else if ( mMode == Mode.EXPANDABLE ) {
      view =  inflater.inflate(biz.velrilix.budgetlib.R.layout.spinner_tagged_view_expandable, null, false);
      final ExpandableListView listView = (ExpandableListView)view.findViewById(android.R.id.list);

      createAdapter();
      listView.setAdapter(mAdapter);
    }

    ImageButton buttonEdit = (ImageButton)view.findViewById(biz.velrilix.budgetlib.R.id.bn_edit);
    BZTheme.setImage(buttonEdit, getContext(),
        biz.velrilix.budgetlib.R.attr.ic_action_content_create, biz.velrilix.budgetlib.R.drawable.ic_action_content_create);
    buttonEdit.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        mPopupWindow.dismiss();
        showEditDialog();
      }
    });

    ImageButton buttonBackspace = (ImageButton)view.findViewById(biz.velrilix.budgetlib.R.id.bn_backspace);
    BZTheme.setImage(buttonBackspace, getContext(),
        biz.velrilix.budgetlib.R.attr.ic_action_hardware_keyboard_backspace,
        biz.velrilix.budgetlib.R.drawable.ic_action_hardware_keyboard_backspace);
    buttonBackspace.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Removes the last tag and reports the new tags; the popup stays open, so several tags can
        // be removed in a row.
        removeLastTag();
        if ( mTaggedSpinnerListener != null ) {
          mTaggedSpinnerListener.onChange(TaggedSpinner.this, getTags());
        }
      }
    });

    ImageButton buttonClear = (ImageButton)view.findViewById(biz.velrilix.budgetlib.R.id.bn_clear);
    BZTheme.setImage(buttonClear, getContext(),
         biz.velrilix.budgetlib.R.attr.ic_action_content_clear, biz.velrilix.budgetlib.R.drawable.ic_action_content_clear);
    buttonClear.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clears all tags and reports the change; the popup stays open.
        setTaggedText("");
        if ( mTaggedSpinnerListener != null ) {
          mTaggedSpinnerListener.onChange(TaggedSpinner.this, getTags());
        }
      }
    });

    ImageButton buttonDone = (ImageButton) view.findViewById(biz.velrilix.budgetlib.R.id.bn_done);
    BZTheme.setImage(buttonDone, getContext(),
        biz.velrilix.budgetlib.R.attr.ic_action_action_done_all, biz.velrilix.budgetlib.R.drawable.ic_action_action_done_all);
    buttonDone.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        mPopupWindow.dismiss();
      }
    });

    mPopupWindow.setContentView(view);
  }

  /**
   * If permission is not yet available, a one-shot listener is stored and the popup opens on the
   * first permission result only when every requested permission was granted. If no result ever
   * arrives, nothing opens.
   */
  private void showPopup(final View parent, final int xoff, final int yoff) {
    if ( mTaggedSpinnerListener != null ) {
      if ( mTaggedSpinnerListener.onRequirePermission(TaggedSpinner.this) ) {
        showPopupPermissionGranted(parent, xoff, yoff);
      } else {
        // Show the popup once the permission request has been answered
        mPermissionListener = new PermissionListener() {
          @Override
          public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result array counts as a refusal.
            if (grantResults == null || grantResults.length == 0)
              return;
            for (int grantResult : grantResults) {
              if (grantResult != PackageManager.PERMISSION_GRANTED)
                return;
            }
            showPopupPermissionGranted(parent, xoff, yoff);
          }
        };
      }
    } else {
      showPopupPermissionGranted(parent, xoff, yoff);
    }
  }

  /**
   * Order matters: in EXPANDABLE mode createPopupWindow creates the adapter, so refreshAdapter
   * after it has data to load. In TEXT mode refreshAdapter acts only if an adapter already exists.
   */
  private void showPopupPermissionGranted(final View parent, final int xoff, final int yoff) {
    hideKeyboard(getRootContext(), parent);
    createPopupWindow();
    refreshAdapter();

    // Focusable so the popup receives key input while shown.
    mPopupWindow.setFocusable(true);

    mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
      }
    });

    View contentView = mPopupWindow.getContentView();
    // The expandable list is limited in both dimensions through layout_main; the text view is
    // limited only in width through item_name.
    if ( mMode == Mode.EXPANDABLE ) {
      View popupViewMainLayout = (View) contentView.findViewById(biz.velrilix.budgetlib.R.id.layout_main);
      PopupWindowHelper.setMaximumSize(getRootContext(), mPopupWindow, popupViewMainLayout);
    } else {
      View popupViewITemName = (View) contentView.findViewById(biz.velrilix.budgetlib.R.id.item_name);
      PopupWindowHelper.setMaximumWidth(getRootContext(), mPopupWindow, popupViewITemName);
    }

    PopupWindowHelper.showAsDropDown(mPopupWindow, parent, xoff, yoff);
  }

  /**
   * Receives change reports and decides whether the popup may open now.
   */
  private TaggedSpinnerListener mTaggedSpinnerListener;
  public TaggedSpinnerListener getTaggedSpinnerListener() {
    return mTaggedSpinnerListener;
  }
  public void setTaggedSpinnerListener(TaggedSpinnerListener mTaggedSpinnerListener) {
    this.mTaggedSpinnerListener = mTaggedSpinnerListener;
  }

  private TaggedSpinnerOnDropDownListener mTaggedSpinnerOnDropDownListener;

  public TaggedSpinnerOnDropDownListener getTaggedSpinnerOnDropDownListener() {
    return mTaggedSpinnerOnDropDownListener;
  }

  public void setTaggedSpinnerOnDropDownListener(
      TaggedSpinnerOnDropDownListener mTaggedSpinnerOnDropDownListener) {
    this.mTaggedSpinnerOnDropDownListener = mTaggedSpinnerOnDropDownListener;
  }

  public enum Mode {
    TEXT,
    EXPANDABLE
  }
  /**
   * Read when a popup is built, so setMode takes effect at the next opening.
   */
  private Mode mMode = Mode.EXPANDABLE;

  public Mode getMode() {
    return mMode;
  }
  public void setMode(Mode mode) {
    mMode = mode;
  }

  private String mTextModeText;
  public String getTextModeText() {
    return mTextModeText;
  }
  public void setTextModeText(String text) {
    mTextModeText = text;
  }

  /**
   * Pattern for the TEXT-mode popup; null selects ShortMessages.TAG_PATTERN.
   */
  private String mDropDownTagPattern;
  public void setDropDownTagPatternTagPattern(String mSpinnerDropdownTagPattern) {
    this.mDropDownTagPattern = mSpinnerDropdownTagPattern;
  }

  public TaggedSpinner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mQueryID = "";
    initializeListeners();
  }

  public TaggedSpinner(Context context, AttributeSet attrs) {
    super(context, attrs, R.attr.actionDropDownStyle);
    initializeListeners();
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    // Touches on a tag go to the movement method and are consumed, so they act on the tag instead
    // of opening the popup. Other touches get normal TextView handling, which leads to the click
    // listener. A movement method, when set, must be a TouchLinkMovementMethod.
    TouchLinkMovementMethod touchLinkMovementMethod = (TouchLinkMovementMethod)getMovementMethod();
    boolean isTagEvent = false;
    if ( touchLinkMovementMethod != null ) {
      isTagEvent = touchLinkMovementMethod.isTagEvent(this, (Spannable)getText(), motionEvent);
      if ( isTagEvent ) {
        getMovementMethod().onTouchEvent(this, (Spannable) getText(), motionEvent);
      }
    }

    if ( !isTagEvent ) {
      return super.onTouchEvent(motionEvent);
    } else {
      return isTagEvent;
    }
  }

  /**
   * Lets the host supply filters and prepare the spinner before each list refresh.
   */
  public interface TaggedSpinnerOnDropDownListener {

    public void onPrepareSpinner(TaggedSpinner taggedSpinner);
    public BZFilters onSetParentFilters();
  }

  public interface TaggedSpinnerListener {

    public void onChange(TaggedSpinner taggedSpinner, TaggedTextArray selectedTags);
    /**
     * Return true to open the popup now; false makes the popup wait for a permission result
     * forwarded to onRequestPermissionsResult.
     */
    public boolean onRequirePermission(TaggedSpinner taggedSpinner);
  }
}
