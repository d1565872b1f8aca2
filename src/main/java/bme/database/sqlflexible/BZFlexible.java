package bme.database.sqlflexible;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import bme.database.sqlbase.BZEditable;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.Hashtable;
import java.util.List;

/**
 * Загальні дані для елементів генерованих класом бібліотеки FlexibleAdapter
 */
public class BZFlexible extends BZEditable implements IFlexible {

	/**
	 * Items start enabled and visible.
	 */
	boolean mEnabled = true;
	boolean mHidden = false;

	/**
	 * Вказує чи можна вибрати поточний елемент
	 * @return Вибір дозволений якщо повертається true
	 */
	@Override
	public boolean isSelectable() {
		// setSelectable below ignores its argument, so in this class the answer stays true.
		return true;
	}

	/**
	 * Вказує можливість відмітити поточний елемент
	 * @return Відмітка дозволена якщо повертається true
	 */
	public boolean isCheckable() {
		return true;
	}

	/**
	 * Вказує можливість переміщати поточний елемент
	 * @return Якщо повертається true то переміщення дозволене
	 */
	@Override
	public boolean isDraggable() {
		// Fixed to false. setDraggable ignores its argument.
		return false;
	}

	/**
	 * Вказує чи можна видаляти поточний елемент прокрученням
	 * @return Можна видаляти прокрученням якщо повертається true
	 */
	@Override
	public boolean isSwipeable() {
		// Fixed to true. setSwipeable ignores its argument.
		return true;
	}

	/**
	 * Дозвіл чи заборона вибору елемента
	 * @param selectable True для дозволу, False для забороняння
	 * @see #isSelectable()
	 */
	@Override
	public void setSelectable(boolean selectable) {
		// Do nothing
	}

	/**
	 * Дозвіл чи заборона переміщення елемента
	 * @param draggable True для дозволу, False для забороняння
	 * @see #isDraggable()
	 */
	@Override
	public void setDraggable(boolean draggable) {
		// Do nothing
	}

	/**
	 * Дозвіл чи заборона видалення елемента
	 * @param swipeable True для дозволу, False для забороняння
	 * @see #isSwipeable()
	 */
	@Override
	public void setSwipeable(boolean swipeable) {
		// Do nothing
	}



	/**
	 * Вказує чи доступний для дій елемент
	 * @return Доступний якщо повертається true
	 */
	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * Дозволяє або забороняє працювати з елементом
	 * @param enabled Параметр дозволення
	 */
	@Override
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}


	/**
	 * Вказує поточний стан показу елемента
	 *
	 * @return False if visible, True otherwise (and should not bind)
	 */
	@Override
	public boolean isHidden() {
		return mHidden;
	}

	/**
	 * Дозволяє або забороняє показ елемента
	 *
	 * @param hidden Параметр статусу показу
	 */
	@Override
	public void setHidden(boolean hidden) {
		mHidden = hidden;
	}

	/**
	 * Отримання типу відображення для списку
	 *
	 * @return int - type associated to the layout resource
	 */
	@Override
	public int getItemViewType() {
		// The view type equals the layout resource ID, so items sharing a layout share a view type
		// and reuse holders.
		return getLayoutRes();
	}

    /**
     * Визначення типу комірки для відображення
     * @return resource
     */
    @Override
    public int getLayoutRes() {
        // With 0 and the null holder below, only subclasses that override getLayoutRes and
        // createViewHolder can be shown.
        return 0;
    }

	/**
	 * Створення об'єкту відображення для екранних форм
	 * @param view View
	 * @param adapter Список для відображення
	 * @return Контейнер з полями відображення
	 */
    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return null;
    }

	/**
	 * Заповнення даними вже створеного елемента списка
	 *
	 * @param adapter  the parent adapter
	 * @param holder   the ViewHolder for this item
	 * @param position the adapter position
	 * @param payloads a visitor list of partial change
	 */
	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {

	}

	/**
	 * Действие, выполняемое, когда создаваемый элемент добавлен к списку и будет
	 * отображен на экрана
	 *
	 * @param adapter  the parent adapter
	 * @param holder   the ViewHolder for this item
	 * @param position the adapter position
	 */
	@Override
	public void onViewAttached(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {

	}

	/**
	 * Действие, выполняемое, когда созданный элемент уничтожается системой и убирается из списка
	 *
	 * @param adapter  the parent adapter
	 * @param holder   the ViewHolder for this item
	 * @param position the adapter position
	 */
	@Override
	public void onViewDetached(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {

	}

	/**
	 * Очистка контейнера с данными, для освобождении памяти
	 *
	 * @param adapter  the parent adapter
	 * @param holder   the ViewHolder for this item
	 * @param position the new position
	 */
	@Override
	public void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {

	}

	/**
	 * If this method returns true, then the item will notify the view to change the representation.
	 * This only occurs with DiffUtil functionalities activated.
	 *
	 * @param newItem item to be compared
	 * @return true if the item should be refreshed in the view
	 */
	@Override
	public boolean shouldNotifyChange(IFlexible newItem) {
		// Every item reported as changed by DiffUtil is rebound.
		return true;
	}

	/**
	 * Текст підказки, що показується під час швидкої прокрутки списка
	 *
	 * @param position Позиція елемента
	 * @return Текст підказки
	 */
	@Override
	public String getBubbleText(int position) {
		// No bubble text is shown during fast scrolling.
		return null;
	}

	/**
	 * Кількість колонок, які займає елемент у рядку
	 *
	 * @param spanCount        current span count (columns)
	 * @param spanIndex        first position in the row
	 * @return Кількість колонок
	 */
	@Override
	public int getSpanSize(int spanCount, int spanIndex) {
		// One column, whatever spanCount is.
		return 1;
	}

	/**
	 * Сохранение состояния рядка до обновления элемента, для возможности восстановления
	 * @param objectStates Список интерфейса элемента
	 */
	protected void saveObjectStatesBeforeSelect(Hashtable<Long, Boolean> objectStates) {
		// Do nothing
	}

	/**
	 * Восстановление состояния рядка после обновления элемента
	 * @param objectStates Список интерфейса элемента
	 */
	protected void restoreObjectStatesAfterSelect(Hashtable<Long, Boolean> objectStates) {
		// Do nothing
	}
}
