/*
 * Shows a date range as a swipeable row of spinner pages. With no range the adapter has a single
 * page; with a range it has 1000 pages, and the pager sits near the middle so the user can step
 * back or forward. Pages are built lazily and cached by position, and each new page takes its
 * range from an already built neighbour shifted by one step, or from the stored range when no
 * neighbour exists. setRange logs the previous range into the shared history, replaces the stored
 * range and clears the cache, and because every page reports POSITION_NONE, all pages are then
 * rebuilt. A spinner reporting onReady feeds its range back through setRange before the outer
 * listener is told.
 */
package bme.ui.viewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.ui.ranges.CustomRanges;
import bme.ui.spinner.BaseDatesRangeSpinner;
import bme.ui.spinner.DatesRangeSpinner;

import java.util.Calendar;
import java.util.LinkedHashMap;

public class DatesRangeViewPager extends ViewPager {
    /**
     * Both ends must be non-null for the pager to offer its 1000 pages; otherwise it shows one
     * page. setRange keeps the objects the caller passes in.
     */
    public Calendar mRangeStart;
    public Calendar mRangeEnd;
    private CustomRanges mHistoryRanges;
    private BaseDatesRangeSpinner.DatesRangeSpinnerListener mDatesRangeSpinnerListener;
    private ViewPagerDraw mViewPagerDraw;
    private Context mContext;
    private AttributeSet mAttributeSet;
    private int mTextAppearanceResourceId;
    /**
     * Holds the flag passed to setRange only while the adapter is being notified, and is set back
     * to true straight after.
     */
    private boolean mNotifyDataSetChanged;
    DatesRangeViewPagerAdapter mAdapter;
    private View mRootParent;

    /**
     * Page count while a range is set. setRange jumps to page 500, so about as many steps exist on
     * each side.
     */
    private static int MAX_COUNT = 1000;

    /**
     * Without attributes no text appearance is read, so the spinners keep their own.
     */
    public DatesRangeViewPager(Context context) {
        super(context);
        mNotifyDataSetChanged = true;
        mContext = context;
        mViewPagerDraw = new ViewPagerDraw(mContext);
        mHistoryRanges = new CustomRanges();
        mAdapter = new DatesRangeViewPagerAdapter();
        setAdapter(mAdapter);
    }

    /**
     * Reads android:textAppearance for the spinners, where 0 means the attribute is absent. In the
     * layout editor no drawer or adapter is created.
     */
    public DatesRangeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mAttributeSet = attrs;
        mHistoryRanges = new CustomRanges();
        TypedArray a = mContext.obtainStyledAttributes(mAttributeSet, new int[]{android.R.attr.textAppearance});
        mTextAppearanceResourceId = a.getResourceId(0, 0);
        a.recycle();
        mNotifyDataSetChanged = true;
        if(!isInEditMode()) {
            mViewPagerDraw = new ViewPagerDraw(mContext);
            mAdapter = new DatesRangeViewPagerAdapter();
            setAdapter(mAdapter);
        }
    }

    public boolean getNotifyDataSetChanged(){return mNotifyDataSetChanged;  }

    /**
     * Sets hour and minute on the stored calendars in place, creating them from the current time
     * if they are missing. Pages are rebuilt and the pager jumps to the middle only when this call
     * completes a range that was not set before; otherwise nothing is notified.
     */
    protected void setRangeTime(Calendar time){
        boolean wasSet = mRangeStart != null && mRangeEnd != null;
        if (mRangeStart == null)
            mRangeStart = Calendar.getInstance();
        if (mRangeEnd == null)
            mRangeEnd = Calendar.getInstance();

        mRangeStart.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        mRangeStart.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        mRangeEnd.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        mRangeEnd.set(Calendar.MINUTE, time.get(Calendar.MINUTE));

        if (!wasSet) {
            mAdapter.notifyDataSetChanged();
            mViewPagerDraw.setDrawArrows(true);
            setCurrentItem(MAX_COUNT/2);
        }
    }

    protected void setRange( Calendar start, Calendar end, boolean notifyDataSetChanged){
        // save previus range
        String displayStr = BaseDatesRangeSpinner.getFormattedRange(mContext, mRangeStart, mRangeEnd, true);
        // The outgoing range is logged before it is replaced, even on the first call when both
        // ends are still null.
        mHistoryRanges.add(displayStr, mRangeStart, mRangeEnd);

        mRangeStart = start;
        mRangeEnd = end;
        mNotifyDataSetChanged = notifyDataSetChanged;
        // Clears the page cache and, since every page answers POSITION_NONE, makes the pager
        // rebuild its pages from the new range.
        mAdapter.notifyDataSetChanged();

        if (mRangeStart!=null && mRangeEnd!=null) {
            mViewPagerDraw.setDrawArrows(true);
            // Recentres only when the pager is near the start, for example after growing from the
            // single page at index 0. A user already scrolled elsewhere keeps that index.
            if (getCurrentItem() < 10) {
                setCurrentItem(MAX_COUNT/2);
            }
        }
        else {
            mViewPagerDraw.setDrawArrows(false);
            // With no range the adapter has one page and no arrows.
            setCurrentItem(1);
        }
        mNotifyDataSetChanged = true;
    }

    public void setDatesRangeSpinnerListener(BaseDatesRangeSpinner.DatesRangeSpinnerListener listener){
        mDatesRangeSpinnerListener = listener;
    }

    /**
     * Returns null unless the filter exists and is active. An active value that is not a Calendar
     * raises ClassCastException.
     */
    private Calendar getFilterCalendarValue(BZFilters filters, String fieldName){
        Calendar ret = null;
        if (filters!=null){
            BZFilter filter = filters.getFilter(fieldName);
            if (filter!=null && filter.getActive()){
                ret = (Calendar)filter.getValue();
            }
        }
        return ret;
    }

    /**
     * Start comes from the mDateTime filter and end from mDateTime_01. A missing or inactive
     * filter leaves that end null, which gives the single-page state.
     */
    public void setRange(BZFilters filters){
        Calendar start = getFilterCalendarValue(filters, "mDateTime");
        Calendar end = getFilterCalendarValue(filters, "mDateTime_01");
        setRange(start, end, false);
    }

    public BaseDatesRangeSpinner getCurrentSpinner(){
          return getSpinner(getCurrentItem());
    }

    /**
     * Only pages currently instantiated are in the cache, so any other position gives null.
     */
    public BaseDatesRangeSpinner getSpinner(int position){
        return mAdapter.mSpinners.get(position);
    }

    /**
     * If the constructor throws, the spinner is inflated from its layout instead. Subclasses
     * override this to use another spinner type.
     */
    protected BaseDatesRangeSpinner createSpinnerInstance(Context context, AttributeSet attrs){
        BaseDatesRangeSpinner spinner;
        try {
            spinner = new DatesRangeSpinner(context, attrs);
        } catch (Exception e) {
            // fall back to inflating the spinner from its layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            spinner = (DatesRangeSpinner)inflater.inflate(R.layout.spinner_date_range_spinner, null, false);
        }
        return spinner;
    }

    private class DatesRangeViewPagerAdapter extends PagerAdapter {
        /**
         * Spinners keyed by page position. Entries are added in instantiateItem, dropped in
         * destroyItem and all cleared on notify.
         */
        private LinkedHashMap<Integer,BaseDatesRangeSpinner> mSpinners = new LinkedHashMap<Integer,BaseDatesRangeSpinner>();

        public DatesRangeViewPagerAdapter(){}

        /**
         * Clearing before the base call means instantiateItem cannot reuse a spinner that still
         * holds the old range.
         */
        public void notifyDataSetChanged(){
            mSpinners.clear();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (mRangeStart != null && mRangeEnd != null) ? MAX_COUNT: 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view.equals(o);
        }

        /**
         * Makes a new Calendar at the same instant, so a page never shares the stored range
         * objects; null stays null.
         */
        private Calendar cloneCalendar(Calendar source){
            Calendar ret = null;
            if (source!=null) {
                ret = Calendar.getInstance();
                ret.setTimeInMillis(source.getTimeInMillis());
            }
            return ret ;
        }

        private BaseDatesRangeSpinner getItem(int position){
            BaseDatesRangeSpinner item = createSpinnerInstance(mContext, mAttributeSet);
            item.setRootParent(mRootParent);
            item.setHistoryRanges(mHistoryRanges);
            // Zero is the default when no textAppearance was given.
            if (mTextAppearanceResourceId > 0){
                item.setTextAppearance(mContext, mTextAppearanceResourceId);
            }

            item.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener(){
                @Override
                public void onReady(BaseDatesRangeSpinner spinner) {
                    // A spinner's change reaches the pager only when an outer listener is set.
                    // Then the stored range becomes the spinner's range, all pages are rebuilt,
                    // and the listener is told.
                    if (mDatesRangeSpinnerListener!=null)  {
                        Calendar rangeStart = spinner.cloneRangeStart();
                        Calendar rangeEnd = spinner.cloneRangeEnd();
                        DatesRangeViewPager.this.setRange(rangeStart, rangeEnd, true);
                        mDatesRangeSpinnerListener.onReady(spinner);
                    }
                }
            });

            item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // derive the range from a neighbouring page, shifted by one step
            BaseDatesRangeSpinner previousItem = mSpinners.get(position - 1);
            Calendar start = null;
            Calendar end = null;
            if (previousItem != null) {
                start = previousItem.cloneRangeStart();
                end = previousItem.cloneRangeEnd();
                shiftRange(start, end, 1);
            } else {
                previousItem = mSpinners.get(position + 1);
                if (previousItem != null) {
                    start = previousItem.cloneRangeStart();
                    end = previousItem.cloneRangeEnd();
                    shiftRange(start, end, -1);
                }
            }
            if (previousItem == null) {
                start = cloneCalendar(mRangeStart);
                end = cloneCalendar(mRangeEnd);
            }

            item.setRange(start, end);
            return item;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Reuses the cached spinner for the position when there is one.
            BaseDatesRangeSpinner item = mSpinners.get(position);
            if (item == null) {
                item = getItem(position);
                mSpinners.put(position,item);
            }

            ((ViewPager) container).addView(item, 0);
            return item;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            mSpinners.remove(position);
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Inclusive month count: a start in month 0 and an end in month 2 of the same year give
         * 0*12 + 2 + 1 = 3.
         */
        private int monthsDiff(Calendar start, Calendar end){
            int startY = start.get(Calendar.YEAR);
            int endY = end.get(Calendar.YEAR);
            int startM = start.get(Calendar.MONTH);
            int endM = end.get(Calendar.MONTH);
            return ((endY - startY) * 12 + (endM - startM)) + 1;
        }

        /**
         * Moves both ends in place by one range length in the given direction, 1 forward or -1
         * back. Null ends are left alone.
         */
        private void shiftRange(Calendar start, Calendar end, int direction){
            if (start!=null && end!=null) {
                int dDiff = (int) daysDiff(start.getTimeInMillis(), end.getTimeInMillis());
                int startDay = start.get(Calendar.DAY_OF_MONTH);
                int endDay = end.get(Calendar.DAY_OF_MONTH);
                // startMaxDay holds the month's actual minimum day, so the test below asks whether
                // the range runs from a month's first day to a month's last day.
                int startMaxDay = start.getActualMinimum(Calendar.DAY_OF_MONTH);
                int endMaxDay = end.getActualMaximum(Calendar.DAY_OF_MONTH);

                // whole months are shifted by months, other ranges by days
                boolean doIt = (startDay == startMaxDay) && (endDay == endMaxDay);
                if (doIt) {
                    int mDiff = monthsDiff(start, end);
                    mDiff *= direction;
                    start.add(Calendar.MONTH, mDiff);
                    end.add(Calendar.MONTH, mDiff);
                    // Months differ in length, so the end is reset to the last day. A range from
                    // day 1 to day 30 of a 30-day month, shifted forward, lands on day 30 of a
                    // 31-day month and is moved to day 31.
                    endMaxDay = end.getActualMaximum(Calendar.DAY_OF_MONTH);
                    end.set(Calendar.DAY_OF_MONTH, endMaxDay);

                } else {
                    // Otherwise the shift is the inclusive day count. Start and end on the same
                    // day give 1, so a single day moves to the next day.
                    dDiff *= direction;
                    start.add(Calendar.DAY_OF_YEAR, dDiff);
                    end.add(Calendar.DAY_OF_YEAR, dDiff);
                }
            }
        }

        /**
         * Whole days between the instants, truncated, plus one. A range from midnight to 23:59 six
         * days later is about 6.999 days, giving 6 + 1 = 7.
         */
        private long daysDiff(long startDate, long endDate) {
            long diff = (endDate - startDate);
            double days = diff / (1000.0 * 60 * 60 * 24); // convert milliseconds into days
            return (long)days + 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes ViewPager destroy and re-instantiate all of them
            // on each notify.
            return POSITION_NONE;
        }
    }

    /**
     * Asks every ancestor to stop intercepting touches, so an enclosing scrolling view does not
     * take over a horizontal swipe on the pages.
     */
    public void disableScroll() {
        ViewParent parent = getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
            parent = parent.getParent();
        }
    }

    /**
     * Undoes disableScroll for every ancestor.
     */
    public void enableScroll() {
        ViewParent parent = getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
            parent = parent.getParent();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Ancestors are blocked from the moment the finger goes down until it lifts. The base
        // class still decides whether the pager itself intercepts.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                disableScroll();
                break;
            case MotionEvent.ACTION_UP:
                enableScroll();
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Handed to each spinner when it is built, so pages already built keep the old value until
     * they are rebuilt.
     */
    public void setRootParent(View rootParent){ mRootParent = rootParent; }
    public View getRootParent(){ return  mRootParent; }
}
