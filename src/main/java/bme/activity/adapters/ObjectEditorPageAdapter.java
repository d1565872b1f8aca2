package bme.activity.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.BZObjectAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Адаптер для редактрирования объекта
 */
public class ObjectEditorPageAdapter extends PagerAdapter {
    /**
     * Number of blank trailing objects appended when addEmptyObjects is set.
     */
    private static int           EMPTY_ITEMS = 10;
    private        Context       mContext;
    private        BZObjects     mObjects;
    private        LayoutInflater                   mLayoutInflater;
    /**
     * Parallel to mObjects: one slot per object at the same index, null until that page's view is
     * built. Every insert or removal in mObjects must be mirrored here, or views attach to the
     * wrong objects.
     */
    private        ArrayList<ObjectEditorView>          mViews;
    private        DecimalFormat   mDecimalFormat;
    private        BZFieldPreferences mFieldPreferences;
    private        DatabaseHelper  mDatabaseHelper;
    private        ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener;
    private        BZEditableAdapter.NestedObjectViewOnFocusListener mNestedObjectViewOnFocusListener;
    private        String          mActivityID;
    private        BZFilters       mParentFilters;
    private        int             mObjectsCount;
    private        String          mFiltersCondition;
    private        int             mEmptyItemsCount;
    private        boolean         mAddEmptyObjects;
    private        int             mViewPagerCurrentItem;
    /**
     * Конструктор
     * @param context контекст
     * @param object имя объекта
     * @param recordId ИД активити
     * @param parentFilters фильтры
     * @param selection запрос на отображение группы объектов
     * @param addEmptyObjects добавлять пустые объекты для подсказки
     * @param objectsCount количество объектов
     * @param ids список идентификаторов объектов
     * @param savedInstanceState параметры активити
     * @param template шаблон
     * @param templateObjectId идентификатор шаблона
     */
    public ObjectEditorPageAdapter(Context context, String object, String recordId,
                                   BZFilters parentFilters, String selection, boolean addEmptyObjects, int objectsCount, String ids,
                                   Bundle savedInstanceState, boolean template, long templateObjectId) {
        // Запомним контекст
        mContext = context;
        mActivityID = recordId;
        mParentFilters = parentFilters;
        mObjectsCount = objectsCount;
        mFiltersCondition = "";
        mAddEmptyObjects = addEmptyObjects;
        mViews = new ArrayList<ObjectEditorView>();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Always two decimal places; for example, 3.5 formats as "3.50", with separators from the
        // default locale.
        mDecimalFormat = new DecimalFormat("0.00");
        mFieldPreferences = new BZFieldPreferences();
        mDatabaseHelper = new DatabaseHelper(context);
        BZObject bzObject = BZObject.getInstance(object);
        if (bzObject != null) {
            if (!mFieldPreferences.readFromPreferences(context, bzObject)) {
                mFieldPreferences.setObject(context, bzObject);
            }
            BZFilters filters = new BZFilters();
            mObjects = BZObjects.getInstance(bzObject.getListClassName());
            // A positive objectsCount means group editing: one placeholder object carries the
            // whole ids string, and no query is run. The page title then shows the type title and
            // the count.
            if (objectsCount > 0) {
                mObjects.addEmptyObjects(1);
                mObjects.getObject(0).setIDs(ids);
            } else {
                filters.initializeFilter(context, bzObject, mObjects, parentFilters, true);
                mObjects.setUseDistinctIds(true);
                // The list query maps full objects only when asked. Otherwise it fills only the
                // named-object columns, and nested objects get just their ID set.
                mObjects.setObjectMappingListener(new BZObjectMappingListener(){
                    @Override
                    public void onMap(BZObject object, Cursor c, DatabaseHelper databaseHelper, boolean fullObject) {
                        if(fullObject){
                            object.setAsObjectFromResultSet(c, databaseHelper, fullObject);
                        }else{
                            ((BZNamedObject)object).setAsNamedObjectFromResultSet(c);
                        }
                    }

                    @Override
                    public void onMapNested(BZObject obj, DatabaseHelper db, String tableAlias, BZObject nestedObject, long id, boolean fullObject) {
                        nestedObject.setID(id);
                    }

                });
                // A template copy loads only the template row, replacing any caller selection. For
                // example, alias "a", ID field "_id" and templateObjectId 42 give "a._id=42".
                if(template && templateObjectId > 0){
                    selection = mObjects.getAlias(mObjects.getIdFieldName()).concat(".").concat(mObjects.getIdFieldName()).concat("=").concat(String.valueOf(templateObjectId));
                }
                // The condition is kept so refreshObjects can rerun the same query.
                mFiltersCondition = filters.getConditions(mContext, true, selection);
                mObjects.getSimpleObjects(mDatabaseHelper, BZNamedObjects.QUERY_NAMEDOBJECTS, mFiltersCondition);
                if(addEmptyObjects) {
                    mEmptyItemsCount = EMPTY_ITEMS;
                    // Blank trailing objects act as entry suggestions. The saved state lets them
                    // be restored after the activity is recreated.
                    mObjects.addEmptyObjects(EMPTY_ITEMS, savedInstanceState);
                }
                // Every object in the list, including the blank ones, is flagged as a template.
                if(template) {
                    for (BZObject obj : mObjects.getObjects()){
                        obj.setIsTemplate(true);
                    }
                }
            }
            // One empty view slot per object, to keep mViews aligned with mObjects.
            for (int i = 0; i < mObjects.getCount(); i++) {
                mViews.add(null);
            }
        }
    }

    /**
     * Заголовок списка объектов
     * @return заголовок
     */
    public String getTitle() {
        String result = "";
        if(mObjects != null){
            result = mObjects.getTitle(mContext);
        }
        return result;
    }

    /**
     * Получение форматированой строки (с иконкой) из элемента БД NamedObject
     * @param object объект
     * @return отформатированная строка для отображения
     */
    private CharSequence getObjectTitle(BZNamedObject object) {
        return getObjectTitle(object, null);
    }

    /**
     * Получение форматированой строки (с иконкой) из элемента БД NamedObject
     * @param object объект
     * @param defaultValue значение по умолчанию
     * @return отформатированная строка для отображения
     */
    private CharSequence getObjectTitle(BZNamedObject object, String defaultValue) {
        // With a default, a non-empty object title replaces it, prefixed with "*". Otherwise the
        // plain default is shown.
        if (defaultValue != null) {
            String title = object.getTitle(mContext);
            if (!title.isEmpty()) {
                defaultValue = "*".concat(title);
            }
        } else {
            // Objects known only by ID are loaded from the database once, before their title is
            // read.
            if (object.getID() > 0 && !object.getSelectedFromDB()) {
                object.selectID(mDatabaseHelper, object.getID());
                object.selectTitleSpecific(mDatabaseHelper);
            }
            defaultValue = object.getTitle(mContext);
        }
        CharSequence result;
        String icon = object.getIcon();
        int iconColor = object.getIconColor();
        icon = icon != null ? icon.trim() : null;
        if (icon != null && !icon.isEmpty()) {
            Typeface iconTypeface = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");
            // The icon glyph always comes first. For example, icon "X" and title "Food" give "X
            // Food", and the icon spans cover only characters 0..1.
            final String iconTitle = defaultValue.isEmpty() ? icon : icon.concat(" ").concat(defaultValue);
            // An icon colour of 0 means none, so the secondary text colour is used.
            final int defaultColor = iconColor != 0 ? iconColor : BZAppColors.SECONDARY_TEXT_COLOR;
            final int iconLength = icon.length();
            Spannable spannable = new SpannableString(iconTitle);
            spannable.setSpan(new BZTypefaceSpan(iconTypeface), 0, iconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(defaultColor), 0, iconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result = spannable;
        } else {
            result = new SpannableString(defaultValue);
        }
        return result;
    }

    @Override
    public CharSequence getPageTitle(int position){
        // In group editing this yields, for example, "Type: 5", where 5 is the number of objects
        // being edited.
        if (mObjectsCount > 0) {
            return new StringBuilder().append(mObjects.getObject(position).getTypeTitle(mContext)).append(": ").append(mObjectsCount).toString();
        } else {
            BZNamedObject object = (BZNamedObject)mObjects.getObject(position);
            // Unsaved objects (ID not above 0) show the "new" menu text unless they already have a
            // title.
            return object.getID() > 0 ? getObjectTitle(object) : getObjectTitle(object, mContext.getText(R.string.menu_new).toString());
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // A page whose cached slot was cleared returns POSITION_NONE, so notifyDataSetChanged
        // makes the pager rebuild it.
        final int position = mViews.indexOf(object);
        if (position < 0) {
            return POSITION_NONE;
        }
        return position;
    }

    /**
     * Создание View для редактирования объекта
     * @param container контейнер
     * @param position позиция объекта
     * @return View для редактирования объекта
     */
    private ObjectEditorView instaniateItem(ViewGroup container, final int position) {
        ObjectEditorView view = new ObjectEditorView(mContext);
        view.setOnScaleGestureListener(mOnScaleGestureListener);
        view.setNestedObjectViewOnFocusListener(mNestedObjectViewOnFocusListener);
        view.setObject(mContext, mObjects.getObject(position), mActivityID, mParentFilters, this);
        view.createView(mLayoutInflater, container, null, mFieldPreferences);
        // The view is cached only if its slot exists, so an out-of-range position never grows
        // mViews.
        if (position < mViews.size()){
            mViews.set(position, view);
        }
        return view;
    }

    /**
     * Получение View для редактирования объекта
     * @param position позиция объекта
     * @return View для редактирования объекта
     */
    public ObjectEditorView getView(int position) {
        return position < mViews.size() ? mViews.get(position) : null;
    }

    /**
     * Создание или получение отдельного объекта
     * @param container контейнер
     * @param position позиция объекта
     * @return Объект
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Reuses the cached view, so editing state survives while the page stays in mViews.
        ObjectEditorView view = getView(position);
        if (view == null) {
            view = instaniateItem(container,position);
        }
        container.addView(view.getView(), 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((ObjectEditorView)object).getView());
        // Clearing the slot makes the next instantiateItem build a fresh view for this position.
        if (position < mViews.size()) {
            mViews.set(position, null);
        }
    }

    @Override
    public int getCount() {
        return (mObjects != null) ? mObjects.getCount() : 0;
    }

    public BZObjects getObjects(){
        return mObjects;
    }

    /**
     * Открыть ссылку объекта
     * @param params параметры
     * @param position позиция объекта
     */
    public void openObjectLink(Activity params, int position) {
        BZObject object = mObjects.getObject(position);
        if (object != null) {
            object.openLink(params);
        }
    }

    /**
     * Является ли объект связанным
     * @param position позиция объекта
     * @return true, если объект связанный
     */
    public boolean isObjectLinked(int position) {
        BZObject object = mObjects.getObject(position);
        return object != null ? object.isLinked() : false;
    }

    /**
     * Только для чтения - нельзя редактировать
     * @param position позиция объекта
     * @return Только для чтения - нельзя редактировать
     */
    public boolean isObjectReadOnly(int position){
        BZObject object = mObjects.getObject(position);
        // A position without an object counts as read-only, so nothing is edited.
        return object != null ? object.isReadOnly() : true;

    }

    /**
     * ИД связи
     * @param position позиция объекта
     * @return ИД связи
     */
    public long getObjectLinkId(int position){
        BZObject object = mObjects.getObject(position);
        // -1 means there is no object at this position.
        return object != null ? object.getLinkID() : -1;
    }

    /**
     * Обновить опции меню
     * @param menu меню
     * @param position позиция объекта
     */
    public void onRefreshOptionsMenu(Menu menu, int position) {
        BZObject object = mObjects.getObject(position);
        if (object != null) {
            object.onRefreshOptionsMenu(menu);
        }
    }

    /**
     * Показать редактор поля по умолчанию
     * @param position позиция объекта
     */
    public void showDefaultFieldEditor(int position) {
        BZObjectAdapter adapter = getObjectAdapter(position);
        if (adapter != null) {
            adapter.showDefaultFieldEditor();
        }
    }

    /**
     * Создание опции меню
     * @param context контекст
     * @param menu тменю
     * @param menuId Id меню
     * @param position позиция
     */
    public void onCreateOptionsMenu(Context context, Menu menu, int menuId, int position) {
        BZObject object = mObjects.getObject(position);
        if (object != null) {
            object.onCreateOptionsMenu(context, menu, menuId);
        }
    }
    /**
     * Выделен элемент меню
     * @param context контекст
     * @param item элемент, по которомц нажали в меню
     * @param position позиция
     * @return выполнено?
     */
    public boolean onOptionsItemSelected(Activity context, MenuItem item, final int position) {
        BZObject object = mObjects.getObject(position);
        // Returns false (not handled) when there is no object at the position.
        return object != null ? object.onOptionsItemSelected(context, item, getObjectAdapter(position)) : false;
    }

    /**
     * Получение объекта
     * @param position позиция объекта
     * @return Объект БД
     */
    public BZObject getObject(int position) {
        return mObjects.getObject(position);
    }

    /**
     * Обновить объект
     * @param position позиция объекта
     */
    public void refreshObject(int position){
        BZObjectAdapter adapter = getObjectAdapter(position);
        if(adapter != null){
            adapter.refreshObject();
        }
    }

    /**
     * Обновить объекты
     */
    public void refreshObjects(){
        // Pending edits are saved first, because the reload below replaces every object in the
        // list.
        save();
        mObjects.getSimpleObjects(mDatabaseHelper, BZNamedObjects.QUERY_NAMEDOBJECTS, mFiltersCondition);
        if(mAddEmptyObjects) {
            mEmptyItemsCount = EMPTY_ITEMS;
            // Blank suggestions are re-added without saved state.
            mObjects.addEmptyObjects(EMPTY_ITEMS);
        }
        // All view slots are reset, so every page reports POSITION_NONE and is rebuilt against the
        // reloaded objects.
        mViews.clear();
        for (int i = 0; i < mObjects.getCount(); i++) {
            mViews.add(null);
        }
        notifyDataSetChanged();
    }

    /**
     * Получить адаптер для объекта
     * @param position позиция объекта
     * @return адаптер объекта
     */
    public BZObjectAdapter getObjectAdapter(int position) {
        ObjectEditorView view = getView(position);
        // Null when the page has no built view, so every adapter-forwarding method below does
        // nothing for pages not instantiated.
        return view != null ? view.getAdapter() : null;
    }

    /**
     * Получение позиции объекта по его ИД
     * @param id ИД искомого объекта
     * @return позиция объекта
     */
    public int getItemPosition(long id){
        // Returns 0, the first page, when there is no object list.
        return mObjects != null ? mObjects.getPositionByID(id) : 0;
    }

    /**
     * Получение позиции объекта по самому объекту
     * @return позиция объекта
     */
    public int getObjectPosition(BZObject object){
        return mObjects != null ? mObjects.getIndex(object) : -1;
    }

    /**
     * Получение позиции объекта по ИД связанного объекта
     * @param linkId ИД связанного объекта
     * @return позиция объекта
     */
    public int getItemPositionByLinkId(long linkId, int defaultPosition){
        int position = mObjects != null ? mObjects.getPositionByLinkID(linkId) : -1;
        if(position < 0){
            // Without a matching link, the default is clamped to the last real object. For
            // example, 15 objects with 10 blanks give 4, so a default of 7 becomes 4.
            position = Math.min(defaultPosition, getLastNonEmptyPosition());
        }
        return position;
    }

    /**
     * Получение строкового поля (можно даже с другого объекта)
     * @param position позиция объекта
     * @param dataIndex индекс поля
     * @return строка
     */
    public String getObjectStringValue(int position, String dataIndex){
        if(mObjects != null){
            BZObject object = mObjects.getObject(position);
            if (object != null) {
                return (String)object.getFieldValue(dataIndex);
            }
        }
        return null;
    }

    /**
     * Получение числового поля (можно даже с другого объекта)
     * @param position позиция объекта
     * @param dataIndex индекс поля
     * @return ИД объекта в поле
     */
    public long getObjectLongValue(int position, String dataIndex){
        if(mObjects != null){
            BZObject object = mObjects.getObject(position);
            if (object != null) {
                return ((BZObject)object.getFieldValue(dataIndex)).getID();
            }
        }
        return 0;
    }

    /**
     * Последняя позиция без учёта в конце "пустых" объектов предложений ввода
     * @return последняя непустая позиция
     */
    public int getLastNonEmptyPosition(){
        // mEmptyItemsCount is set only when blank objects were appended and otherwise stays 0. For
        // example, 15 objects with 10 blanks give 4.
        return mObjects != null ? (mObjects.getCount() - 1 - mEmptyItemsCount) : 0;
    }

    /**
     * Получить индикатор изменений
     * @return Установлено, если изменены объекты
     */
    public boolean getModified() {
        return mObjects != null ? mObjects.getModified() : false;
    }

    /**
     * Сохранить все изменения
     * @return результат сохранения объектов
     */
    public long save() {
        // 0 is returned when there is no object list to save.
        return mObjects != null ? mObjects.save(mDatabaseHelper) : 0;
    }

    /**
     * Создание копии объекта
     * @param position позиция объекта
     * @return позиция нового объекта
     */
    public int copy(int position){
        int result = -1;
        if (mObjects != null) {
            BZObject editObject = mObjects.getObject(position);
            // The copy is inserted directly after its source, with ID -1, so saving treats it as a
            // new record. It is marked modified so save() includes it.
            BZObject copyObject = mObjects.createObject();
            copyObject.copyFrom(editObject, mContext, "edit");
            copyObject.setID(-1);
            editObject = copyObject;
            editObject.setDefaultValuesSetted(true);
            editObject.setModified(mContext, mActivityID);
            mObjects.add(result = (position + 1), editObject);
            // Keeps mViews aligned with the insertion into mObjects.
            mViews.add(result, null);
            notifyDataSetChanged();
        }
        return result;
    }

    /**
     * Добавить пустой объект
     */
    private void addEmptyObject(){
        // Adds a blank object and its view slot together, to keep both lists the same length.
        mObjects.addEmptyObjects(1);
        mViews.add(null);
    }

    /**
     * Удалить объект
     * @param id ИД удаляемого объекта
     * @return Объект удален?
     */
    public boolean remove(long id){
        return remove(mObjects.getPositionByID(id));
    }

    /**
     * Удалить объект
     * @param position позиция удаляемого объекта
     * @return Объект удален?
     */
    public boolean remove(int position){
        if (mObjects.getObject(position) != null) {
            // The object is replaced by a fresh blank one at the same position rather than
            // removed, so the count and the following positions stay the same. The database is not
            // touched.
            BZObject object = mObjects.createObject();
            mObjects.set(position, object);
            mViews.set(position, null);
            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Удалить объект
     * @param position позиция удаляемого объекта
     * @return Объект удален?
     */
    public boolean delete(int position){
        boolean result = false;
        BZObject object = mObjects.getObject(position);
        if (object != null) {
            // Stored objects (ID above 0) are deleted from the database first, and are dropped
            // from the list only if that succeeds. Unsaved objects (ID below 0) are just dropped.
            // An ID of exactly 0 takes neither path and returns false.
            if(object.getID() > 0){
                result = object.delete(mDatabaseHelper);
            }
            if(result || object.getID() < 0){
                mObjects.remove(position);
                mViews.remove(position);
                // The pager is never left empty: a blank object is added once the last one is
                // removed.
                if(mObjects.getCount() == 0){
                    addEmptyObject();
                }
                notifyDataSetChanged();
                result = true;
            }
        }
        return result;
    }

    /**
     * Получить помощник БД
     * @return Помощник БД
     */
    public DatabaseHelper getDatabaseHelper(){
        return mDatabaseHelper;
    }

    /**
     * Форматировщик чисел
     * @return Форматировщик чисел
     */
    public DecimalFormat getDecimalFormat() {
        return mDecimalFormat;
    }

    /**
     * Установка обработчика Scale для View редактирования объектов
     * @param value обработчик Scale для View редактирования объектов
     */
    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener value) {
        mOnScaleGestureListener = value;
    }

    public void setNestedObjectViewOnFocusListener(BZEditableAdapter.NestedObjectViewOnFocusListener value) {
        mNestedObjectViewOnFocusListener = value;
    }
    /**
     * Установка значения в поле данного объекта
     * @param position позиция объекта
     * @param dataIndex индекс поля
     * @param objectId ИД объекта
     */
    public void updateSpinnerValue(int position, String dataIndex, long objectId){
        // IDs of 0 or below are ignored, so the field keeps its value.
        if (objectId > 0) {
            BZObjectAdapter adapter = getObjectAdapter(position);
            if(adapter != null){
                adapter.updateSpinnerValue(dataIndex, objectId);
            }
        }
    }

    /**
     * Установка значения в простое поле данного объекта
     * @param position позиция объекта
     * @param dataIndex индекс поля
     * @param value значение
     */
    public void updateStringValue(int position, String dataIndex, String value){
        BZObjectAdapter adapter = getObjectAdapter(position);
        if(adapter != null){
            adapter.updateStringValue(dataIndex, value);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The pager's page key is the ObjectEditorView, while the container holds the android View
        // it wraps.
        return ((ObjectEditorView)object).getView() == view;
    }

    /**
     * After the activity is recreated, the cached views are moved to the new context along with
     * the adapter.
     */
    public void setViewsContext(Context newContext) {
        mContext = newContext;
        for (ObjectEditorView v : mViews) {
            if (v != null) {
                v.setContext(newContext);
            }
        }
    }

    public void setViewPagerPosition(int value){
        // Only stored here, for the owner to read back.
        mViewPagerCurrentItem = value;
    }

    public int getViewPagerPosition(){
        return mViewPagerCurrentItem;
    }

    public void activityResult(int position, Intent data) {
        BZObjectAdapter adapter = getObjectAdapter(position);
        if(adapter != null){
            adapter.activityResult(data);
        }
    }

    public void onRequestPermissionsResult (int position, int requestCode, String permissions[], int[] grantResults){
        BZObjectAdapter adapter = getObjectAdapter(position);
        if(adapter != null){
            adapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public BZFieldPreferences getFieldPreferences() {
        return mFieldPreferences;
    }
}
