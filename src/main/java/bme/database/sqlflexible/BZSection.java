package bme.database.sqlflexible;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IHeader;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Заголовок списку
 */
public class BZSection extends BZNamedObject implements IHeader {

    /**
     * Конструктор
     */
    public BZSection() {
        super();
        // Every constructor makes a section unselectable, so list headers cannot be selected.
        setSelectable(false);
    }

	/**
	 * Конструктор
	 */
	public BZSection(String name) {
		super(name);
		setSelectable(false);
	}

	/**
	 * Конструктор
	 */
	public BZSection(long id, String name) {
		super(id, name);
		setSelectable(false);
	}

    /**
     * Отримання кольору тексту для відображення заголовку списка об'єкту
     * @param context         Контекст
     * @param isFlexArchived  Статус запису
     * @return Колір для відображення
     */
    @Override
    protected int getFlexNameColor(Context context, boolean isFlexArchived){

        // Archived sections always use the secondary colour. Otherwise a non-zero icon colour
        // together with the coloured-headings preference gives the section's own colour.
        if (isFlexArchived){
            return BZAppColors.SECONDARY_TEXT_COLOR;
        }else{
            // Якщо є іконка значить є колір для заголовку
            int iconColor = getIconColor();
            if ((iconColor != 0) && BZAppPreferences.getHeadingsColored(context)){
                return getTextPrimaryColor();
            }else{
                return BZAppColors.PRIMARY_TEXT_COLOR;
            }
        }
    }

    /**
     * Отримання відображення заголовку списка об'єкту
     * @param adapter Список для відображення
     * @param holder  Контейнер "SECTION"
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads){

        // The holder must be a BZNamedViewHolder, or this cast throws ClassCastException.
        BZNamedViewHolder SectionHolder = (BZNamedViewHolder) holder;
        Context context = holder.itemView.getContext();
        SectionHolder.getContentView();

        // Поле назви заголовку списка
        String TitleIcon = getFlexNameIcon(context, adapter);
        SectionHolder.mName.setIconText(TitleIcon, BZAppColors.SECONDARY_TEXT_COLOR, -1, getLongName(context));
        SectionHolder.mName.setTextColor(getFlexNameColor(context, isFlexArchived()));

        // Якщо в окремому полі
        if (SectionHolder.mSummary != null){
            // Кількість тексту під заголовком
            String DescriptionIcon = getFlexSummaryIcon(context, adapter);
            String Description = getFlexSummary(context, adapter);
            // Both values must be non-null here. When both are empty the summary line is hidden,
            // so it takes no space.
            if (Description.isEmpty() && DescriptionIcon.isEmpty()){
                SectionHolder.mSummary.setVisibility(View.GONE);
            }else{
                SectionHolder.mSummary.setVisibility(View.VISIBLE);
                SectionHolder.mSummary.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
                // Without an icon the summary is set as plain text.
                if (DescriptionIcon.isEmpty()) {
                    SectionHolder.mSummary.setText(Description);
                }else{
                    SectionHolder.mSummary.setIconText(DescriptionIcon, BZAppColors.SECONDARY_TEXT_COLOR, -1, Description);
                }
            }
        }
    }

    /**
     * Визначення типу комірки для відображення даних зі списка
     * @return resource
     */
    @Override
    public int getLayoutRes() {
        return R.layout.flex_item_section;
    }

    /**
     * Збереження об'єкта у файл (заголовок)
     *
     * @param context       Контекст
     * @param db            Бази даних
     * @param out           Потік для запису
     */
    @Override
    public void saveHeaderToFile(Context context,
                                 DatabaseHelper db,
                                 PrintWriter out){
    }

    /**
     * Збереження об'єкта у файл (рядок)
     *
     * @param context       Контекст
     * @param db            Бази даних
     * @param ListListener  Слушатель списка
     * @param out           Потік для запису
     * @param aDateFormat   Формат дати
     */
    @Override
    public void saveToFile(Context context,
                           DatabaseHelper db,
                           BZObjectMappingListener ListListener,
                           PrintWriter out,
                           SimpleDateFormat aDateFormat,
                           boolean mFullView,
                           DecimalFormat acDecimalFormat){
        // Заголовки в файл не записуються
    }
}
