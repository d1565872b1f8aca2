package bme.activity.viewslist;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilters;
import bme.ui.spinner.BaseDatesRangeSpinner;
import bme.ui.viewpager.DatesRangeViewPager;

/**
 *
 * Выпадающий или показывающийся экран просмотра таблиц с выбором периода
 */

public class RangedExpandablePagerView extends ExpandablePagerView {

    private DatesRangeViewPager       mDatesRange;

    public RangedExpandablePagerView(Context context) {

        super(context);
    }

    /**
     * устанавливает контент вьюшки (в т.ч. диапазон дат)
     *
     * @param mainView - главное View программы
     */

    @Override
    protected void setupContentView(View mainView) {

        // The parent builds the list and adapter first; getAdapter() is used below.
        super.setupContentView(mainView);

        mDatesRange = mainView.findViewById(R.id.datesRange);

        // Ranges are hidden when the adapter cannot filter by dates. R.id.datesRange must exist in
        // the layout.
        if (getAdapter() != null && !getAdapter().isRangeSelectionSupported()) {
            mDatesRange.setVisibility(View.GONE);
        }
        else {
            mDatesRange.setRange(getAdapter().getFilters());
            mDatesRange.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener() {

                @Override
                public void onReady (BaseDatesRangeSpinner mDatesRangeSpinner) {

                    // задаем DatesRangeSpinner фильтры
                    mDatesRangeSpinner.setFilters(getAdapter().getFilters());

                    // сообщим что RangeApplies: например, надо еще отфильтровать данные на странице
                    onRangeApplied (mDatesRangeSpinner);

                    // а тут будет вызвано обновление данных
                    ProgressBar mProgressBar = getContentView().findViewById(R.id.bottom_sheet_progress_bar);
                    getAdapter().refreshDataAsync(mProgressBar);
                }
            });

            mDatesRange.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected (int position) {

                    // Acts only when the pager reports changed data and a spinner exists for the
                    // selected page. It then repeats the onReady sequence.
                    if (mDatesRange.getNotifyDataSetChanged()) {

                        // в адаптере произошли изменения: устанавливает дату начала и дату окончания
                        BaseDatesRangeSpinner mDatesRangeSpinner = mDatesRange.getSpinner(position);
                        if (mDatesRangeSpinner != null) {

                            // задаем DatesRangeSpinner фильтры
                            mDatesRangeSpinner.setFilters(getAdapter().getFilters());

                            // сообщим что RangeApplies: например, надо еще отфильтровать данные на странице
                            onRangeApplied (mDatesRangeSpinner);

                            ProgressBar mProgressBar = getContentView().findViewById(R.id.bottom_sheet_progress_bar);
                            getAdapter().refreshDataAsync(mProgressBar);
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
    }

    /**
     * Сообщает об изменении даты. Будет вызвано как при готовности спиннера, так
     * и при смене страницы.
     *
     * @param mDatesRangeSpinner - спиннер, с которого надо взять даты диапазона
     */

    protected void onRangeApplied (BaseDatesRangeSpinner mDatesRangeSpinner) {

        // ничего не делает, переопределяется
    }

    /**
     * задаем фильтры отображения таблицы, попутно обновляя DatesRange
     *
     * @param bzFilters - собственно, все фильтры
     *
     */

    @Override
    public void setFilters (BZFilters bzFilters) {

        // Store the filters first, then move the pager to their date range.
        super.setFilters(bzFilters);
        setRange (bzFilters);
    }

    /**
     * обновляем значения DatesRange.
     *
     * @param bzFilters - собственно, все фильтры
     *
     */

    @Override
    public void setRange (BZFilters bzFilters) {

        // mDatesRange is assigned only in setupContentView; before that the range is ignored.
        if (mDatesRange != null) {
            mDatesRange.setRange(bzFilters);
        }
    }

    /**
     * возвращает layout для основного окошка view
     *
     * @param context - контекст
     *
     * @return идентификатор layout
     */

    @Override
    protected int getContentResource(Context context) {
        return R.layout.expandable_list_view_date_range;
    }
}
