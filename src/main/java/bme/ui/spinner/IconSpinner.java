/*
 * A tappable icon that opens a drop-down grid of icon characters and shows the one the user picks.
 * The grid's characters come from the listener's onPrepareIconSet, which fills a CharactersAdapter
 * when the popup is first built. The popup and adapter are then reused until the root context
 * changes. Picking a cell sets the icon in the last foreground color given to the spinner and
 * passes the chosen string to onItemSelected.
 */
package bme.ui.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;

import eu.davidea.flipview.R;

import java.util.ArrayList;

public class IconSpinner extends TextIconViewSpinner {
	private PopupWindow mPopupWindow;
	private CharactersAdapter mAdapter;
	private IconSpinnerListener mIconSpinnerListenner;
	private String mFontPath;
	/**
	 * Remembered so icons picked from the grid keep the color last set through setIcon or
	 * setIconForegroundColor.
	 */
	private int mIconForegroundColor = 0;

	public IconSpinner(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.actionDropDownStyle);
		initializeListeners();
	}
	
	public IconSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeListeners();
	}
	
	private void initializeListeners() {
		this.setOnClickListener(new OnClickListener() {
			
		    @Override
		    public void onClick(View v) {
		    	showPopup(v, 0, 0);
		    }
		});
	}

	public void setFontPath(String fontPath) {
		mFontPath = fontPath;
	}

	public String getFontPath() {
		return mFontPath;
	}


	/**
	 * Goes through the overridden three-argument setIcon with color 0, which also resets the
	 * remembered foreground color to 0; the listener fires only when fireSelect is true.
	 */
	public void setIcon(String strIcon, boolean fireSelect) {
		setIcon(strIcon, 0, 0);
		if(fireSelect && mIconSpinnerListenner != null)
			mIconSpinnerListenner.onItemSelected(this, strIcon);
	}

	private void showPopup(final View parent, final int xoff, final int yoff) {
		hideKeyboard(getRootContext(), parent);
		final IconSpinner curSpinner = this;

		// The adapter is created only here, so onPrepareIconSet runs once per popup build; a
		// listener set after the first popup does not change the icon set until the popup is
		// rebuilt.
		if(mPopupWindow == null || getRootContext() != getContext()) {
			mPopupWindow = PopupWindowHelper.instaniatePopupWindow(getRootContext());

			mAdapter = createCharactersAdapter();

			LayoutInflater layoutInflater = (LayoutInflater) getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View curContentView = layoutInflater.inflate(biz.velrilix.budgetlib.R.layout.popup_gridview, null);

			GridView gridview = (GridView) curContentView.findViewById(biz.velrilix.budgetlib.R.id.gridview);
			gridview.setAdapter(mAdapter);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					String value = (String) mAdapter.getItem(position);
					setIcon(value, mIconForegroundColor, 0);
					if(mIconSpinnerListenner != null)
						mIconSpinnerListenner.onItemSelected(curSpinner, value);
				}
			});
			mPopupWindow.setContentView(curContentView);
		}
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		PopupWindowHelper.preparePopupLayout(mPopupWindow);
		PopupWindowHelper.showAsDropDown(mPopupWindow, parent, xoff, yoff);
	}

	@Override
	public void setIcon(String strIcon, int foregroundColor, int backgroundColor) {
		// Stored before delegating, so later grid picks reuse this color.
		mIconForegroundColor = foregroundColor;
		super.setIcon(strIcon, foregroundColor, foregroundColor);
	}

	@Override
	public void setIconForegroundColor(int foregroundColor) {
		mIconForegroundColor = foregroundColor;
		super.setIconForegroundColor(foregroundColor);
	}


	/**
	 * With no listener set, the adapter stays empty and the grid shows no cells.
	 */
	public CharactersAdapter createCharactersAdapter() {
		CharactersAdapter adapter = new CharactersAdapter();

		if(mIconSpinnerListenner != null)
			mIconSpinnerListenner.onPrepareIconSet(adapter);

		return adapter;
	}

	public IconSpinnerListener getOnItemSelectedListener() {
		return mIconSpinnerListenner;
	}

	public void setOnItemSelectedListener(IconSpinnerListener iconSpinnerListenner) {
		mIconSpinnerListenner = iconSpinnerListenner;
	}

	public interface IconSpinnerListener {
		public void onItemSelected(View view, String strIcon);
		public void onPrepareIconSet(CharactersAdapter adapter);
	}

	public class CharactersAdapter extends BaseAdapter {
		ArrayList<String> mCharacters = new ArrayList<>();

		/**
		 * Appends every string of the array resource in order, looked up through the spinner's
		 * resources; duplicates are kept, and repeated calls add to the list.
		 */
		public void addCategoryResource(int resource) {
			for(String character : getResources().getStringArray(resource)) {
				mCharacters.add(character);
			}
		}

		public int getCount() {
			return mCharacters.size();
		}

		public Object getItem(int position) {
			return mCharacters.get(position);
		}

		/**
		 * Every item reports id 0.
		 */
		public long getItemId(int position) {
			return 0;
		}

		// create or reuse an IconTextView for each item referenced by the Adapter
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IconTextView view;
			// Styling is applied only to new views; recycled views keep it, and only the icon text
			// is reset below.
			if (convertView == null) {
				view = new IconTextView(getRootContext());
				view.setIsSquare(true);
				view.setPadding(5, 5, 5, 5);
				view.setLayoutParams(new GridView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
				view.setTextSize(32);
				view.setGravity(Gravity.CENTER);
				view.setBackgroundColor(BZAppColors.LIST_ODD_ITEM_BACKGROUND_COLOR);
			}
			else {
				view = (IconTextView) convertView;
			}

			// Each cell's icon is set with colors 0, whatever the spinner's current foreground
			// color.
			view.setIcon(mCharacters.get(position), 0, 0);

			return view;
		}
	}
}
