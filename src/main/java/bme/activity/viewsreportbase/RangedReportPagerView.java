/*
 * Adds a date-range pager to the settings report view, with filters flowing both ways between the
 * view and the pager. Filters given to setFilters go to the adapter and are then pushed into the
 * pager through setRange. When a range spinner reports it is ready, or a page is selected, the
 * spinner receives the view's current filters and the data reloads through applyRange. setRange
 * does nothing until setupContentView has found the pager, which then takes its first range from
 * getFilters.
 */
package bme.activity.viewsreportbase;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilters;
import bme.ui.spinner.BaseDatesRangeSpinner;
import bme.ui.viewpager.DatesRangeViewPager;

public class RangedReportPagerView extends SettingsReportPagerView {

    public RangedReportPagerView(Context context) {
        super(context );
    }

    @Override
    public void setFilters(BZFilters filters){
        super.setFilters(filters);
        setRange(filters);
    }

    /**
     * Hands the view's own filter object to the spinner so it can write its range there, then
     * reloads the report.
     */
    protected void applyRange(BaseDatesRangeSpinner datesRange){
        BZFilters datesRangeSpinnerFilters = getFilters();
        datesRange.setFilters(datesRangeSpinnerFilters);
        refreshData();
    }

    private DatesRangeViewPager mDatesRange;
    protected void setupContentView(View view) {
        super.setupContentView(view);
        mDatesRange = (DatesRangeViewPager)view.findViewById(R.id.datesRange);
        mDatesRange.setRange(getFilters());
        // applyRange already calls refreshData, so each ready event starts two reloads.
        mDatesRange.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener() {
            @Override
            public void onReady(BaseDatesRangeSpinner datesRange) {
                applyRange(datesRange);
                refreshData();
            }
        });

        mDatesRange.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A selected page only changes the range when the pager reports its data-set flag;
                // a position with no spinner is ignored.
                if( mDatesRange.getNotifyDataSetChanged()){
                    BaseDatesRangeSpinner datesRangeSpinner =
                            mDatesRange.getSpinner(position);
                    if( datesRangeSpinner != null )
                        applyRange(datesRangeSpinner);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public  void setRange(BZFilters filters){
        if( mDatesRange != null)
            mDatesRange.setRange( filters);
    }
    @Override
    protected int getContentResource(Context context) {
        return R.layout.namedobjects_refresh_date_range;
    }

}
