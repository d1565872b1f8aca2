package bme.activity.viewslist;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZNamedObjectsAdapter;
import bme.database.filter.BZFilters;
import bme.ui.spinner.BaseDatesRangeSpinner;
import bme.ui.viewpager.DatesRangeViewPager;

/**
 *
 * Базовый класс для экрана списка с выбором диапазона дат
 */

public abstract class RangedListPagerView extends ListPagerView {

    private DatesRangeViewPager       mDatesRange;

    public RangedListPagerView(Context context) {

        super(context);
    }

    /**
     * Применяет диапазон в спинере.
     *
     * @param mDatesRangeSpinner ссылка на спинер, где надо задать диапазон
     * @param mAdapter ссылка на адаптер
     */

    protected void applyRange (BaseDatesRangeSpinner mDatesRangeSpinner, BZNamedObjectsAdapter mAdapter) {

        // Default copies the adapter's filters into the spinner; an override can apply the range
        // differently.
        mDatesRangeSpinner.setFilters(mAdapter.getFilters());
    }

    /**
     * Настраивает контент вьюшки, в т.ч. диапазон дат.
     *
     * @param mainView основное окошко приложения
     */

    @Override
    protected void setupContentView(View mainView) {

        super.setupContentView(mainView);

        mDatesRange = (DatesRangeViewPager)mainView.findViewById(R.id.datesRange);

        // R.id.datesRange is required in this layout; there is no null check.
        mDatesRange.setRange(getAdapter().getFilters());
        mDatesRange.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener() {

            @Override
            public void onReady (BaseDatesRangeSpinner mDatesRangeSpinner) {

                // задаем DatesRangeSpinner фильтры
                applyRange (mDatesRangeSpinner, getAdapter());
                // Unlike the expandable view, this refresh is synchronous and shows no progress
                // bar.
                getAdapter().refreshData();
            }
        });

        mDatesRange.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected (int position) {

                if (mDatesRange.getNotifyDataSetChanged()) {

                    // в адаптере произошли изменения: устанавливает дату начала и дату окончания
                    BaseDatesRangeSpinner mDatesRangeSpinner = mDatesRange.getSpinner(position);
                    if (mDatesRangeSpinner != null) {

                        // задаем DatesRangeSpinner фильтры
                        applyRange (mDatesRangeSpinner, getAdapter());
                        getAdapter().refreshData();
                    }
                }
            }

            @Override
            public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
                ;
            }

            @Override
            public void onPageScrollStateChanged (int state) {
                ;
            }
        });
    }

    /**
     * устанавливает по фильтру значения диапазона
     *
     * @param bzFilters ссылка на фильтр, который содержит все нужное
     */

    @Override
    public void setRange (BZFilters bzFilters) {

        // mDatesRange is set only in setupContentView, so this must not be called before it.
        mDatesRange.setRange(bzFilters);
    }

    /**
     * возвращает layout для основного окошка view
     *
     * @param mContext - контекст
     *
     * @return идентификатор layout
     */

    @Override
    protected int getContentResource(Context mContext) {

        return R.layout.namedobjects_refresh_date_range;
    }
}
