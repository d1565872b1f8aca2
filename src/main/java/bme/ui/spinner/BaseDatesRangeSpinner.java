/*
 * A text view shows a calendar date range and, when tapped, opens a popup where the user picks a
 * new range from grids of cells. The two range bounds are the central state: setRange and the
 * Range subclasses write them, getFormattedRange turns them into the displayed text, and
 * setFilters and setRange(BZFilters) copy them to and from the filters named "mDateTime" and
 * "mDateTime_01". Subclasses supply the popup content through instaniateContentView and fill
 * tables with createRangeTable. Each Range subclass gives a cell count, a label per cell and what
 * a click does, and a click ends in setRange. When the popup closes, the listener is told only if
 * both bounds are set.
 */
package bme.ui.spinner;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.virtualobjects.Period;
import bme.database.virtualobjects.Periods;
import bme.ui.ranges.CustomRange;
import bme.ui.ranges.CustomRanges;
import bme.ui.view.BZAppColors;
import bme.ui.viewpager.OnDrawListenner;
import bme.utils.datetime.BZCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BaseDatesRangeSpinner extends TextViewSpinner {

	/**
	 * Start and end of the selected range. Either may be null, which means that side is unbounded.
	 * They are held by reference, so later changes made by whoever passed them in show up here.
	 */
	private Calendar mRangeStart;
	private Calendar mRangeEnd;

	private SimpleDateFormat mMonthFormat;
	/**
	 * Shared calendar that MonthRange.getName uses to format month labels. The constructor pins it
	 * to day 1 so that changing only the month cannot roll over. For example, on the 31st, setting
	 * February would otherwise move it into March.
	 */
	private Calendar mMonth = Calendar.getInstance();
	/**
	 * Range over the caller-supplied history list. It is created once here so that
	 * setHistoryRanges can be called before any popup is shown.
	 */
	private HistoryRange mHistoryRange;

	private PopupWindow mPopupWindow;
	private View mContentView;
	private DatesRangeSpinnerListener mDatesRangeSpinnerListener;
	private OnDrawListenner mOnDrawListenner;

	public BaseDatesRangeSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMonth.set(Calendar.DATE, 1);

		setGravity(Gravity.CENTER_HORIZONTAL);
		mHistoryRange = new HistoryRange();
		// Click listeners are skipped in the layout editor, so no popup can be opened there.
		if (!isInEditMode()) {
			initializeListeners();
		}
	}

	private void initializeMonthFormat() {
		if (mMonthFormat == null) {
			// The "LLL" pattern gives the stand-alone abbreviated month name in the default
			// locale. The format is built lazily on the first month label and then reused.
			mMonthFormat = new SimpleDateFormat("LLL", Locale.getDefault());
		}
	}

	private void initialize() {
		Context context = getRootContext();
		// The popup is built on first use and rebuilt whenever the root context differs from this
		// view's own context. Otherwise it is kept between shows.
		if (mPopupWindow == null || getRootContext() != getContext()) {
			mPopupWindow = PopupWindowHelper.instaniatePopupWindow(context);
		}
	}

	public void setHistoryRanges(CustomRanges ranges) {
		mHistoryRange.setRanges(ranges);
	}

	public HistoryRange getHistoryRange() {
		return mHistoryRange;
	}

	protected void dismissPopupWindow() {
		if (mPopupWindow != null) mPopupWindow.dismiss();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mOnDrawListenner != null) {
			mOnDrawListenner.draw(canvas, this);
		}
	}

	/**
	 * Returns the filter's value only when the filter exists and is active. In every other case,
	 * including null filters, it returns null, which means an open bound. A non-null value is cast
	 * to Calendar.
	 */
	private Calendar getFilterCalendarValue(BZFilters filters, String filterName) {
		BZFilter filter;
		Calendar value = null;
		if (filters != null) {
			filter = filters.getFilter(filterName);
			if (filter != null && filter.getActive()) {
				value = (Calendar) filter.getValue();
			}
		}
		return value;
	}

	/**
	 * Stores the calendar by reference and marks the filter active even when the calendar is null.
	 * A missing filter or a null filters object is ignored.
	 */
	private void setFilterCalendarValue(BZFilters filters, String filterName,
										Calendar calendar) {
		BZFilter filter;
		if (filters != null) {
			filter = filters.getFilter(filterName);
			if (filter != null) {
				filter.setValue(calendar);
				filter.setActive(true);
			}
		}
	}

	/**
	 * Picks the text from which bounds are set. With both bounds it gives a single formatted range
	 * with abbreviated weekday and month. With one bound it gives the infinity sign on the open
	 * side, for example "∞ - <end date>". With neither bound it gives "∞ - ∞" when showUnbounded
	 * is true and a lone "∞" when it is false.
	 */
	public static String getFormattedRange(final Context context, final Date start, final Date end, final boolean showUnbounded) {
		String stringRange = "\u221E";
		if (start != null && end != null) {
			stringRange = DateUtils.formatDateRange(context, start.getTime(), end.getTime(),
					DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
		} else if (start == null && end != null) {
			stringRange = "\u221E" + " - " + DateUtils.formatDateTime(context, end.getTime(),
					DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY);
		} else if (start != null && end == null) {
			stringRange = DateUtils.formatDateTime(context, start.getTime(),
					DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY) + " - " + "\u221E";
		}else if(showUnbounded){
			stringRange = "\u221E" + " - " + "\u221E";
		}

		return stringRange;
		
	}

	/**
	 * Same rules as the Date overload, with values read from Calendar millis. Only the two-bound
	 * case abbreviates the month.
	 */
	public static String getFormattedRange(final Context context, final Calendar start, final Calendar end, final boolean showUnbounded) {
		String stringRange = "\u221E";
		if (start != null && end != null) {
			stringRange = DateUtils.formatDateRange(context, start.getTimeInMillis(), end.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
		} else if (start == null && end != null) {
			stringRange = "\u221E" + " - " + DateUtils.formatDateTime(context, end.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY);
		} else if (start != null && end == null) {
			stringRange = DateUtils.formatDateTime(context, start.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY) + " - " + "\u221E";	
		}else if(showUnbounded){
			stringRange = "\u221E" + " - " + "\u221E";
		}

		return stringRange;

	}

	private void refreshText() {
		// The subclass's isRangeSupported decides whether two open bounds read as "∞ - ∞" or as a
		// lone "∞".
		setText(getFormattedRange(getRootContext(), mRangeStart, mRangeEnd, isRangeSupported()));
		setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
	}

	/**
	 * Copies only the hour and minute from the argument, so the date part stays as it is. If no
	 * start exists yet, the current date is used with the given time. The argument must not be
	 * null.
	 */
	public void setRangeStartTime(final Calendar rangeStart) {
		if (mRangeStart == null) mRangeStart = Calendar.getInstance();
		mRangeStart.set(Calendar.HOUR_OF_DAY, rangeStart.get(Calendar.HOUR_OF_DAY));
		mRangeStart.set(Calendar.MINUTE, rangeStart.get(Calendar.MINUTE));
	}

	public void setRangeEndTime(final Calendar rangeEnd) {
		if (mRangeEnd == null) mRangeEnd = Calendar.getInstance();
		mRangeEnd.set(Calendar.HOUR_OF_DAY, rangeEnd.get(Calendar.HOUR_OF_DAY));
		mRangeEnd.set(Calendar.MINUTE, rangeEnd.get(Calendar.MINUTE));
	}

	/**
	 * Keeps the references as given, with no copy, and refreshes the text at once. Every Range
	 * click ends here.
	 */
	public void setRange(final Calendar rangeStart, final Calendar rangeEnd) {
		mRangeStart = rangeStart;
		mRangeEnd = rangeEnd;
		refreshText();
	}

	public void setDatesRangeSpinnerListener(DatesRangeSpinnerListener datesRangeSpinnerListener) {
		this.mDatesRangeSpinnerListener = datesRangeSpinnerListener;
	}

	public DatesRangeSpinnerListener getDatesRangeSpinnerListener() {
		return mDatesRangeSpinnerListener;
	}

	public void setRange(final BZFilters filters) {
		// The start comes from "mDateTime" and the end from "mDateTime_01". An inactive or missing
		// filter yields a null, open bound.
		setRange(getFilterCalendarValue(filters, "mDateTime"), getFilterCalendarValue(filters, "mDateTime_01"));
	}

	public void setFilters(final BZFilters filters) {
		setFilterCalendarValue(filters, "mDateTime",
				mRangeStart);
		setFilterCalendarValue(filters, "mDateTime_01",
				mRangeEnd);
	}

	protected void createRangeTable(final LayoutInflater inflater, final View contentView, final int tableId, final int cellId, final int scrollViewId, final Range range) {
		createRangeTable(inflater, contentView, tableId, cellId, scrollViewId, range, true);
	}

	/**
	 * Fills the table row by row and reuses any rows and cells that already exist. It always
	 * relabels, re-ids and restyles them, but it attaches listeners only when a cell is first
	 * inflated, so those listeners call the Range given at that time. Column count is duration
	 * divided by rows using integer division, and leftover cells from an earlier, larger fill are
	 * not removed.
	 */
	protected void createRangeTable(final LayoutInflater inflater, final View contentView, final int tableId, final int cellId, final int scrollViewId, final Range range, final boolean scrollToMiddle) {

		final HorizontalScrollView scrollView = (HorizontalScrollView) contentView.findViewById(scrollViewId);

		final TableLayout tableLayout = (TableLayout) contentView.findViewById(tableId);
		TableRow tableRow;

		int duration = range.getDuration();
		int start = range.getStart();
		int rows = range.getRows();
		// For example, MonthRange has 12 cells over 3 rows, giving 4 columns, and DaysRange has 42
		// over 6, giving 7. A duration of 0, as with an empty history, produces no cells.
		int columns = duration / rows;
		int index;

		boolean isRotated = range.getIsRotated();

		TextView cell;
		for (int row = 0; row < rows; row++) {
			tableRow = (TableRow) tableLayout.getChildAt(row);
			if (tableRow == null) {
				tableRow = new TableRow(getRootContext());
				tableLayout.addView(tableRow);
			}

			for (int column = 0; column < columns; column++) {
				// With rotation, indexes run down the columns. In MonthRange, row 0 gets 0, 3, 6,
				// 9 and row 1 gets 1, 4, 7, 10. Without rotation they run across: in DaysRange,
				// row 2, column 3 is 2*7+3=17. Both cases add getStart, so YearRange cells hold
				// actual year numbers.
				if (isRotated) {
					index = (column * rows) + start + row;
				} else {
					index = (row * columns) + start + column;
				}
				cell = (TextView) tableRow.getChildAt(column);
				if (cell == null) {
					cell = (TextView) inflater.inflate(cellId, tableRow, false);
					cell.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The cell id holds its index (set below), so the click hands the
							// Range the same index that produced the label.
							range.doOnClick(v, v.getId());
						}
					});
					if (range.supportLongClick()) {
						cell.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								return range.doLongOnClick(v, v.getId());
							}
						});

					}

					tableRow.addView(cell);
				}

				cell.setText(range.getName(index, row, column));
				// The id is rewritten on every fill because reused cells may now stand for a
				// different index.
				cell.setId(index);

				range.applyStyle(cell, index, row, column);
			}
		}

		if (scrollView != null && scrollToMiddle) {
			setScrollViewMiddlePosition(scrollView, tableLayout);
		}

	}

	private void setScrollViewMiddlePosition(final HorizontalScrollView scrollView, final TableLayout tableLayout) {
		// Waits 100 ms and retries until both views report a width, because widths stay 0 before
		// layout. For example, a 1200 px table in a 400 px scroll view scrolls to 600-200=400,
		// which centers the middle cell.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				int viewWidth = tableLayout.getWidth();
				int scrollWidth = scrollView.getWidth();

				if (viewWidth > 0 && scrollWidth > 0) {
					scrollView.scrollTo(viewWidth / 2 - scrollWidth / 2, 0);
				} else {
					// not laid out yet, retry later
					setScrollViewMiddlePosition(scrollView, tableLayout);
				}
			}

		}, 100);

	}

	protected View getContentView() {
		return mContentView;
	}

	private void initializeListeners() {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopup(v, 0, 0);
			}
		});
	}

	/**
	 * The order matters here. The keyboard is hidden, the popup is ensured to exist, and only then
	 * is the content view set and the popup shown. The default instaniateContentView returns the
	 * current view unchanged, so a subclass must supply one.
	 */
	private void showPopup(final View anchor, final int x, final int y) {
		hideKeyboard(getRootContext(), anchor);

		initialize();

		mContentView = instaniateContentView(getRootContext(), anchor, mContentView);
		mPopupWindow.setContentView(mContentView);
		mPopupWindow.setFocusable(true);

		// With no root parent the popup drops down from the anchor using x and y. Otherwise it is
		// pinned to the bottom center of the root parent, and x and y are unused.
		if (getRootParent() == null) {
			PopupWindowHelper.preparePopupLayout(mPopupWindow);
			PopupWindowHelper.showAsDropDown(mPopupWindow, anchor, x, y);
		} else {
			PopupWindowHelper.preparePopupLayout(mPopupWindow);
			PopupWindowHelper.showAtLocation(mPopupWindow, getRootParent(), 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		}

		final BaseDatesRangeSpinner curSpinner = this;
		// The dismiss listener is replaced on each show. The callback fires only when both bounds
		// are set, so open ranges are never reported.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (mDatesRangeSpinnerListener != null
						&& mRangeStart != null && mRangeEnd != null) {
					mDatesRangeSpinnerListener.onReady(curSpinner);
				}
			}
		});
	}

	/**
	 * The fallback order is start, then end, then the current date. Range clicks use this, so the
	 * year and month last shown decide where the new selection lands.
	 */
	public int getRangeMonth() {
		int month;
		if (mRangeStart != null) {
			month = mRangeStart.get(Calendar.MONTH);
		} else if (mRangeEnd != null) {
			month = mRangeEnd.get(Calendar.MONTH);
		} else {
			month = Calendar.getInstance().get(Calendar.MONTH);
		}
		return month;
	}

	public int getRangeYear() {
		int year;
		if (mRangeStart != null) {
			year = mRangeStart.get(Calendar.YEAR);
		} else if (mRangeEnd != null) {
			year = mRangeEnd.get(Calendar.YEAR);
		} else {
			year = Calendar.getInstance().get(Calendar.YEAR);
		}
		return year;
	}

	/**
	 * Returns an independent copy made from the millis, or null for null. Use it where the caller
	 * must not share the stored bound.
	 */
	private Calendar cloneCalendar(final Calendar calendar) {
		Calendar c;
		if (calendar != null) {
			c = Calendar.getInstance();
			c.setTimeInMillis(calendar.getTimeInMillis());
		} else {
			c = null;
		}
		return c;
	}

	public Calendar cloneRangeStart() {
		return cloneCalendar(mRangeStart);
	}

	public Calendar getRangeStart() {
		return mRangeStart;
	}

	public Calendar cloneRangeEnd() {
		return cloneCalendar(mRangeEnd);
	}

	public Calendar getRangeEnd() {
		return mRangeEnd;
	}

	public void setOnDrawListenner(OnDrawListenner onDrawListenner) {
		this.mOnDrawListenner = onDrawListenner;
	}

	public interface DatesRangeSpinnerListener {
		void onReady(BaseDatesRangeSpinner datesRangeSpinner);
	}

	protected PopupWindow getPopupWindow() {
		return mPopupWindow;
	}

	/**
	 * Hook for subclasses to build or reuse the popup content. The returned view is set on the
	 * popup each time it is shown.
	 */
	protected View instaniateContentView(final Context context, final View anchor, final View currentContentView) {
		return currentContentView;

	}

	/**
	 * Passed to getFormattedRange as showUnbounded. Subclasses can return false to show a lone
	 * infinity sign when no bounds are set.
	 */
	protected boolean isRangeSupported() {
		return true;

	}

	/**
	 * Four cells labelled with Roman numerals, indexes 1 to 4, in the year from getRangeYear.
	 */
	protected class QuarterRange extends Range {

		@Override
		public void doOnClick(View v, int index) {
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			// Index 2 gives start month (2-1)*3=3, which is April (months are 0-based). The end
			// month is 2*3-1=5, which is June, and its last day is its actual maximum, 30.
			start.set(Calendar.MONTH, (index - 1) * 3);
			start.set(Calendar.DAY_OF_MONTH, 1);

			BZCalendar.setStartOfDay(start);

			Calendar end = (Calendar) start.clone();
			end.set(Calendar.MONTH, (index * 3) - 1);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));

			BZCalendar.setEndOfDay(end);

			setRange(start, end);
		}

		@Override
		public boolean doLongOnClick(View v, int index) {
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.MONTH, (index - 1) * 3);
			start.set(Calendar.DAY_OF_MONTH, 1);
			// Moves the start back to the first day of its week. If April 1 is a Wednesday (4) and
			// weeks start on Monday (2), it adds -2 and lands on March 30.
			start.add(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek() - start.get(Calendar.DAY_OF_WEEK));//set week
			BZCalendar.setStartOfDay(start);

			Calendar end = Calendar.getInstance();
			end.set(Calendar.YEAR, year);
			// Day 1 is set before the month so that a current day such as 31 cannot push a shorter
			// month into the next one.
			end.set(Calendar.DAY_OF_MONTH, 1);
			end.set(Calendar.MONTH, (index * 3) - 1);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
			// Moves the end forward to the last day of its week. If June 30 is a Tuesday (3) and
			// weeks start on Monday (2), it adds 2-3+6=5 and lands on Sunday, July 5.
			end.add(Calendar.DAY_OF_WEEK, (end.getFirstDayOfWeek() - end.get(Calendar.DAY_OF_WEEK)) + 6);//set week
			BZCalendar.setEndOfDay(end);
			setRange(start, end);
			return true;
		}

		@Override
		public int getDuration() {
			return 4;
		}

		@Override
		public int getStart() {
			return 1;
		}

		@Override
		public boolean supportLongClick() {
			return true;
		}

		@Override
		public CharSequence getName(int index, int row, int column) {
			CharSequence name;

			if (index == 1) {
				name = "\u2160"; //Ⅰ
			} else if (index == 2) {
				name = "\u2161"; //Ⅱ
			} else if (index == 3) {
				name = "\u2162"; //Ⅲ
			} else if (index == 4) {
				name = "\u2163"; //Ⅳ
			} else {
				name = String.valueOf(index);

			}
			return name;
		}

		@Override
		public void applyStyle(TextView cell, int index, int row, int column) {
		}

	}

	/**
	 * Two cells, indexes 1 and 2. Index 1 covers months 0 to 5 and index 2 covers months 6 to 11
	 * of getRangeYear. A long click widens the span to whole weeks in the same way as
	 * QuarterRange.
	 */
	protected class HalfYearRange extends Range {

		@Override
		public void doOnClick(View v, int index) {
			int year = getRangeYear();


			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.MONTH, (index - 1) * 6);
			start.set(Calendar.DAY_OF_MONTH, 1);

			BZCalendar.setStartOfDay(start);

			Calendar end = (Calendar) start.clone();
			end.set(Calendar.MONTH, (index * 6) - 1);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));

			BZCalendar.setEndOfDay(end);
			setRange(start, end);
		}

		@Override
		public boolean doLongOnClick(View v, int index) {
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.MONTH, (index - 1) * 6);
			start.set(Calendar.DAY_OF_MONTH, 1);
			start.add(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek() - start.get(Calendar.DAY_OF_WEEK));//set week
			BZCalendar.setStartOfDay(start);

			Calendar end = Calendar.getInstance();
			end.set(Calendar.YEAR, year);
			end.set(Calendar.DAY_OF_MONTH, 1);
			end.set(Calendar.MONTH, (index * 6) - 1);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
			end.add(Calendar.DAY_OF_WEEK, (end.getFirstDayOfWeek() - end.get(Calendar.DAY_OF_WEEK)) + 6);//set week
			BZCalendar.setEndOfDay(end);
			setRange(start, end);
			return true;
		}

		@Override
		public int getDuration() {
			return 2;
		}

		@Override
		public int getStart() {
			return 1;
		}

		@Override
		public boolean supportLongClick() {
			return true;
		}

		@Override
		public CharSequence getName(int index, int row, int column) {
			CharSequence name;

			if (index == 1) {
				name = "\u2160"; //Ⅰ
			} else if (index == 2) {
				name = "\u2161"; //Ⅱ
			} else if (index == 3) {
				name = "\u2162"; //Ⅲ
			} else if (index == 4) {
				name = "\u2163"; //Ⅳ
			} else {
				name = String.valueOf(index);
			}

			return name;
		}

		@Override
		public void applyStyle(TextView cell, int index, int row, int column) {
		}
	}

	/**
	 * Describes one grid for createRangeTable. It gives the cell count (getDuration), the first
	 * index (getStart), the rows, the fill direction, the labels, the styling and the click
	 * handlers, all keyed by cell index.
	 */
	public abstract class Range {

		public abstract int getDuration();

		public abstract int getStart();

		public int getRows() {
			return 1;
		}

		public boolean getIsRotated() {
			return false;
		}

		public boolean supportLongClick() {
			return false;
		}

		public abstract void doOnClick(View v, int index);

		public boolean doLongOnClick(View v, int index) {
			return false;
		}

		public CharSequence getName(int index, int row, int column) {
			return String.valueOf(index);
		}

		/**
		 * The one cell this Range shows as selected. setSelected clears the previous one before
		 * marking the new one.
		 */
		private View mSelectedView = null;

		public abstract void applyStyle(TextView cell, int index, int row, int column);

		public void setSelected(View view) {
			if (mSelectedView != null) mSelectedView.setSelected(false);
			view.setSelected(true);
			mSelectedView = view;
		}
	}

	/**
	 * Twelve cells indexed by 0-based month and laid out in 3 rotated rows, so each column holds
	 * three consecutive months.
	 */
	protected class MonthRange extends Range {

		@Override
		public void doOnClick(View v, int index) {
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.MONTH, index);
			start.set(Calendar.DAY_OF_MONTH, 1);

			BZCalendar.setStartOfDay(start);

			Calendar end = (Calendar) start.clone();
			// The month equals the start's month, so this only moves the day to the month's last
			// day.
			end.set(Calendar.MONTH, index);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));

			BZCalendar.setEndOfDay(end);

			setRange(start, end);

		}

		@Override
		public boolean doLongOnClick(View v, int index) {
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.MONTH, index);
			start.set(Calendar.DAY_OF_MONTH, 1);
			start.add(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek() - start.get(Calendar.DAY_OF_WEEK));//set week
			BZCalendar.setStartOfDay(start);

			Calendar end = Calendar.getInstance();
			end.set(Calendar.YEAR, year);
			end.set(Calendar.DAY_OF_MONTH, 1);
			end.set(Calendar.MONTH, index);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
			end.add(Calendar.DAY_OF_WEEK, (end.getFirstDayOfWeek() - end.get(Calendar.DAY_OF_WEEK)) + 6);//set week
			BZCalendar.setEndOfDay(end);
			setRange(start, end);
			return true;
		}

		@Override
		public int getDuration() {
			return 12;
		}

		@Override
		public int getStart() {
			return 0;
		}

		@Override
		public CharSequence getName(int index, int row, int column) {
			// Sets only the month on the shared mMonth, whose day is pinned to 1, then formats it.
			initializeMonthFormat();
			mMonth.set(Calendar.MONTH, index);
			return mMonthFormat.format(mMonth.getTime());
		}

		@Override
		public int getRows() {
			return 3;
		}

		@Override
		public boolean getIsRotated() {
			return true;
		}

		@Override
		public boolean supportLongClick() {
			return true;
		}

		@Override
		public void applyStyle(TextView cell, int index, int row, int column) {

		}
	}

	protected class PresetRange extends Range {

		/**
		 * Maps period ids to display names. presetRangesPositions gives the id for each cell
		 * index, so it must have at least as many entries as this map, because the cell count
		 * comes from the map.
		 */
		HashMap<Long, String> mPresetRanges = Periods.getPeriods(getContext());
		ArrayList<Long> presetRangesPositions = Periods.getPeriodsPositions(getContext());

		@Override
		public int getDuration() {
			return mPresetRanges.size();
		}

		@Override
		public int getStart() {
			return 0;
		}

		@Override
		public void doOnClick(View v, int index) {
			Calendar start;
			Calendar end;

			// The cell index selects a period id, and Period gives that id's start and end
			// calendars.
			int id = (int) presetRangesPositions.get(index).longValue();
			start = Period.getPeriodStart(id);
			end = Period.getPeriodEnd(id);

			setRange(start, end);
		}

		@Override
		public CharSequence getName(int index, int row, int column) {
			CharSequence s = null;
			long pos = presetRangesPositions.get(index).longValue();
			s = mPresetRanges.get(pos);

			if (s == null) {
				s = String.valueOf(index);
			}

			return s;
		}

		@Override
		public boolean doLongOnClick(View v, int index) {

			return true;
		}

		@Override
		public boolean supportLongClick() {
			return false;
		}

		@Override
		public void applyStyle(TextView cell, int index, int row, int column) {

		}
	}

	/**
	 * Cells come from the list set by setRanges. With no list the count is 0, so no cells are
	 * built and getName and doOnClick are never called. A null name falls back to the index.
	 */
	public class HistoryRange extends Range {

		CustomRanges mRanges;

		@Override
		public int getDuration() {
			return mRanges != null ? mRanges.size() : 0;
		}

		@Override
		public int getStart() {
			return 0;
		}

		@Override
		public void doOnClick(View v, int index) {
			CustomRange period = mRanges.get(index);

			// The stored calendars are passed on by reference, so the range shares them with the
			// history entry.
			setRange(period.mStart, period.mEnd);

		}

		@Override
		public CharSequence getName(int index, int row, int column) {
			CharSequence s = mRanges.get(index).mName;

			if (s == null) {
				s = String.valueOf(index);
			}

			return s;
		}

		public void setRanges(CustomRanges ranges) {
			mRanges = ranges;
		}

		@Override
		public boolean doLongOnClick(View v, int index) {

			return true;
		}

		@Override
		public boolean supportLongClick() {
			return false;
		}

		@Override
		public void applyStyle(TextView cell, int index, int row, int column) {
		}
	}

	/**
	 * The cell index is the year itself, because getStart returns an actual year number.
	 */
	protected class YearRange extends Range {

		@Override
		public void doOnClick(View v, int index) {
			int year = index;

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.DAY_OF_YEAR, 1);

			BZCalendar.setStartOfDay(start);

			Calendar end = Calendar.getInstance();
			end.set(Calendar.YEAR, year);
			end.set(Calendar.DAY_OF_YEAR, end.getActualMaximum(Calendar.DAY_OF_YEAR));

			BZCalendar.setEndOfDay(end);

			setRange(start, end);
		}

		@Override
		public boolean doLongOnClick(View v, int index) {
			getRangeYear();
			int year = index;

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.DAY_OF_YEAR, 1);
			start.add(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek() - start.get(Calendar.DAY_OF_WEEK));//set week
			BZCalendar.setStartOfDay(start);

			Calendar end = Calendar.getInstance();
			end.set(Calendar.YEAR, year);
			end.set(Calendar.DAY_OF_YEAR, end.getActualMaximum(Calendar.DAY_OF_YEAR));
			end.add(Calendar.DAY_OF_WEEK, (end.getFirstDayOfWeek() - end.get(Calendar.DAY_OF_WEEK)) + 6);//set week
			BZCalendar.setEndOfDay(end);
			setRange(start, end);
			return true;
		}

		@Override
		public int getDuration() {
			// The 51 cells cover 25 years on each side of the range year.
			return 51;
		}

		@Override
		public int getStart() {
			Calendar calendar = mRangeStart != null ? mRangeStart : mRangeEnd;
			calendar = calendar != null ? calendar : Calendar.getInstance();

			// (51-1)/2=25, so range year Y gives a start of Y-25 and cells run from Y-25 to Y+25,
			// with Y in the middle cell.
			return calendar.get(Calendar.YEAR) - ((getDuration() - 1) / 2);
		}

		@Override
		public boolean supportLongClick() {
			return true;
		}

		@Override
		public void applyStyle(TextView cell, int index, int row, int column) {
		}
	}

	/**
	 * A 6 by 7 grid of day numbers, filled by rows and supplied by the month helper. Cells outside
	 * the helper's month are dimmed and disabled by applyStyle.
	 */
	protected class DaysRange extends Range {
		MonthDisplayHelper mMonthHelper;
		AlphaAnimation mAnimationFull;
		AlphaAnimation mAnimationHalf;

		DaysRange() {

			// Both fades last 250 ms and keep their final alpha: full for the month's own days and
			// half for others.
			mAnimationFull = new AlphaAnimation(0f, 1f);
			mAnimationFull.setDuration(250);
			mAnimationFull.setFillAfter(true);

			mAnimationHalf = new AlphaAnimation(0f, 0.5f);
			mAnimationHalf.setDuration(250);
			mAnimationHalf.setFillAfter(true);

			mMonthHelper = new MonthDisplayHelper(2016, Calendar.OCTOBER, -1);
		}

		@Override
		public void doOnClick(View v, int index) {
			int year = getRangeYear();
			int month = getRangeMonth();

			// Index 17 gives row 17/7=2 and offset 3, which is the same cell createRangeTable
			// labelled with getDayAt(2, 3).
			int row = index / 7;
			int offset = index - (row * 7);
			int day = mMonthHelper.getDayAt(row, offset);

			// The year and month come from the current range, not from the helper. Clicking a day
			// therefore picks that day in the range's month.
			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.MONTH, month);
			start.set(Calendar.DAY_OF_MONTH, day);

			BZCalendar.setStartOfDay(start);

			// The start and end fall on the same day, from its first to its last moment.
			Calendar end = (Calendar) start.clone();
			BZCalendar.setEndOfDay(end);

			setRange(start, end);
		}

		@Override
		public int getDuration() {
			return 42;
		}

		@Override
		public int getStart() {
			return 0;
		}

		@Override
		public int getRows() {
			return 6;
		}

		@Override
		public CharSequence getName(int index, int row, int column) {
			return String.valueOf(mMonthHelper.getDayAt(row, column));
		}

		public void setMonth(final Calendar calendar) {
			mMonthHelper.setDaysRange(calendar);
		}

		public void setMonth(int year, int month) {
			mMonthHelper.setDaysRange(year, month);
		}

		public Calendar getMonthAsCalendar() {
			return mMonthHelper.getDaysRangeAsCalendar();
		}

		@Override
		public void applyStyle(TextView cell, int index, int row, int column) {
			// The color is reset on every fill because cells are reused across months. The current
			// day's color, applied later, overrides it.
			if (mMonthHelper.isWeekendDay(column)) {
				cell.setTextColor(BZAppColors.WEEKEND_CALENDAR_COLOR);
			} else {
				cell.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
			}

			if (mMonthHelper.isWithinCurrentMonth(row, column)) {
				cell.startAnimation(mAnimationFull);
				cell.setClickable(true);

				if (mMonthHelper.isCurrentDay(row, column)) {
					cell.setTextColor(BZAppColors.ITEM_MODIFIED_COLOR);
				}
				// Days matching the range start go through Range.setSelected so that only one cell
				// stays selected. Every other cell is cleared explicitly.
				if (mMonthHelper.isSelectedDay(mRangeStart, row, column)) {
					this.setSelected(cell);
				} else {
					cell.setSelected(false);
				}

			} else {
				cell.startAnimation(mAnimationHalf);
				cell.setClickable(false);
				cell.setSelected(false);
			}
		}
	}

	/**
	 * Ten week cells in one row, starting at the week of the range start, or at 0 when there is
	 * none.
	 */
	protected class WeekRange extends Range {

		@Override
		public void doOnClick(View v, int index) {
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			// Goes to week number index of the range year, moves to the locale's first weekday,
			// and makes the end 6 days later, giving a full 7-day span.
			start.set(Calendar.WEEK_OF_YEAR, index);
			start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
			BZCalendar.setStartOfDay(start);

			Calendar end = (Calendar) start.clone();
			end.add(Calendar.DAY_OF_YEAR, 6);

			BZCalendar.setEndOfDay(end);

			setRange(start, end);
		}

		@Override
		public int getDuration() {
			return 10;
		}

		@Override
		public int getStart() {
			Calendar calendar = getRangeStart();
			return calendar != null ? calendar.get(Calendar.WEEK_OF_YEAR) : 0;
		}

		@Override
		public CharSequence getName(int index, int row, int column) {
			// Builds the week's dates in the same way as doOnClick, so each label shows exactly
			// the span that its click selects.
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.WEEK_OF_YEAR, index);
			start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
			BZCalendar.setStartOfDay(start);

			Calendar end = Calendar.getInstance();
			end.setTimeInMillis(start.getTimeInMillis());
			end.add(Calendar.DAY_OF_YEAR, 6);
			BZCalendar.setEndOfDay(end);

			return DateUtils.formatDateRange(getRootContext(), start.getTimeInMillis(), end.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
		}

		@Override
		public void applyStyle(TextView cell, int index, int row, int column) {

		}
	}
}
