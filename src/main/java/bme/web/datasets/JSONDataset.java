/*
 * Turns the rows of a query, run through the app's content provider, into a JSON array with one
 * object per row. Select gets the SQL from the overridable getSelectQuery and opens a cursor with
 * getCursor. It reads each column's storage type from the first row through the cursor's
 * CursorWindow, then writes every row with getRowFromResultSet. Quoting, value formatting, filter
 * setup for createFilters and the field map for getFieldsMap are hooks that subclasses can
 * override. The cached window, column count and column types are instance state that each Select
 * call sets up and the row writer reads.
 */
package bme.web.datasets;

import android.content.ContentResolver;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;

import biz.velrilix.budgetlib.DatabaseProvider;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

// Универсальный класс для формирования JSON датасета
public class JSONDataset  {

    public JSONDataset(){
        mColumnTypes = new ArrayList<Integer>();
    }

    // Подготавливаем фильтры из алиаса
    public BZFilters createFilters(Map<String, String[]> requestParameters) {

        BZFilters filters = new BZFilters();

        // initFilters is the hook that registers the filters a subclass knows; the base adds none,
        // so no request parameter matches.
        initFilters(filters);

        for (Map.Entry<String, String[] > entry : requestParameters.entrySet()) {

            // Request parameters whose name matches no registered filter are ignored.
            BZFilter curFilter = filters.getFilter(entry.getKey());

            if(curFilter == null) {
                continue;
            }

            // All values of a repeated parameter are joined with no separator, so ["10", "20"]
            // becomes "1020", and the filter is marked active.
            curFilter.setValue(stringArrayToString(entry.getValue()));
            curFilter.setActive(true);

        }

        return filters;
    }

    // закрываем базу, как в случае класснйо datasetHelper так и в универсальном
    protected void closeDatabase(DatabaseHelper helper){
    }

    // Типы полей
    final static int FIELD_TYPE_NULL = 0;
    /**
     * These are the codes stored in mColumnTypes; getColumnType returns -1 when the window reports
     * none of them.
     */
    final static int FIELD_TYPE_INTEGER = 1;
    final static int FIELD_TYPE_FLOAT = 2;
    final static int FIELD_TYPE_STRING = 3;
    final static int FIELD_TYPE_BLOB = 4;

    /**
     * The window is looked up once per cursor; getCursor sets it back to null so the next
     * getCursorWindow call finds the new cursor's window.
     */
    private CursorWindow mCursorWindow;
    /**
     * Holds one type code per column, taken from the first row only and reused for every later
     * row.
     */
    private ArrayList<Integer> mColumnTypes;
    private int mColumnsCount;

    // ------------------ Извлекаем данные из ResultSet привязанного к запросу ----------------- //

    // Вычисляем ColumnType для каждой колоник
    private int getColumnType(Cursor cursor, int columnIndex){

        CursorWindow window = getCursorWindow(cursor);

        // The checks run in a fixed order against the current row, and the first match wins;
        // Select calls moveToFirst before this so a current row exists.
        int curPosition = cursor.getPosition();

        if (window.isNull(curPosition, columnIndex)) {
            return FIELD_TYPE_NULL;
        } else if (window.isLong(curPosition, columnIndex)) {
            return FIELD_TYPE_INTEGER;
        } else if (window.isFloat(curPosition, columnIndex)) {
            return FIELD_TYPE_FLOAT;
        } else if (window.isString(curPosition, columnIndex)) {
            return FIELD_TYPE_STRING;
        } else if (window.isBlob(curPosition, columnIndex)) {
            return FIELD_TYPE_BLOB;
        } else {
            return -1;
        }

    }

    private CursorWindow getCursorWindow(Cursor cursor) {

        if (mCursorWindow == null) {

            // A plain SQLiteCursor exposes its window directly. Anything else is cast to
            // CursorWrapper, and its private mCursor field is read by reflection to reach the
            // wrapped windowed cursor; if that fails the error is only printed and the cache stays
            // null.
            if (SQLiteCursor.class.isAssignableFrom(cursor.getClass())) {
                mCursorWindow = ((SQLiteCursor) cursor).getWindow();
            } else {
                // достаём внутренний курсор из CursorWrapper через reflection
                CursorWrapper wrapper = (CursorWrapper) cursor;

                Field mCursorField = null;
                AbstractWindowedCursor mCursor = null;

                try {
                    mCursorField = android.database.CursorWrapper.class.getDeclaredField("mCursor");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }

                if (mCursorField != null) {
                    mCursorField.setAccessible(true);
                    try {
                        mCursor = (AbstractWindowedCursor) mCursorField.get(wrapper);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                if (mCursor != null) {
                    mCursorWindow = mCursor.getWindow();
                }
            }
        }
        return mCursorWindow;
    }

    // Устанавливаем типы колонок
    private void setColumnTypes(Cursor cursor) {

        // Clearing first keeps exactly mColumnsCount entries when the same instance runs Select
        // again.
        mColumnTypes.clear();
        for (int i = 0; i < mColumnsCount; i++) {
            mColumnTypes.add(getColumnType(cursor, i));
        }

    }

    //  Колонки, где требуется брать в кавычки
    protected boolean valueRequireQuotes(String columnName, int mColumnType){
        // Only string columns get quotes, so integers and floats are written as bare numbers and
        // NULL-typed columns as the literal null from formatValue.
        return ((mColumnType == FIELD_TYPE_STRING));
    }

    // переопределяемая функция для форматирования значения
    protected String formatValue(Cursor resultSet, DatabaseHelper adapter, int i, int columnType){

        // Символы, недопустимые внутри строки JSON/скрипта, кодируются
        String resultString = resultSet.getString(i);
        // A SQL NULL becomes an empty string inside quotes for string columns, giving "name": "",
        // and the bare literal null for other types.
        if (resultString == null) {
            return (columnType == FIELD_TYPE_STRING) ? "" : "null";
        }

        // The platform line separator is used as a regular expression and each match becomes a
        // space, so multi-line text stays on one line.
        String newLineChar = System.getProperty("line.separator");
        resultString = resultString.replaceAll(newLineChar, " ");

        return escapeJsonString(resultString);
    }

    private static String escapeJsonString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '<': case '>': case '&': case '\'': case '\u2028': case '\u2029':
                    sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    // Подготавливаем одну строку данных, читая соответсвтующим запросом ResultSet
    protected String getRowFromResultSet(Cursor resultSet, DatabaseHelper adapter,
            String filterParameters) {

        StringBuilder result = new StringBuilder(4096);

        result.append("{ ");

        for (int i = 0; i < mColumnsCount; i++) {

            int mColumnType = mColumnTypes.get(i);

            if (i != 0) {
                result.append(", ");
            }

            String columnName = resultSet.getColumnName(i);

            //Adding column name and ": " as name: value
            result.append("\"");
            result.append(columnName);
            result.append("\": ");

            // начинать строковый элемент кавычкой
            if (valueRequireQuotes(columnName, mColumnType)) {
                result.append("\"");
            }

            // A string column title holding Tom and an integer column id holding 7 come out as {
            // "title": "Tom", "id": 7}.
            String fieldValueString = formatValue(resultSet, adapter, i, mColumnType);
            result.append(fieldValueString);

            // завершать строковый элемент кавычкой
            if (valueRequireQuotes(columnName, mColumnType)) {
                result.append("\"");
            }

        }

        result.append("}");

        return result.toString();
    }

    protected Cursor getCursor(DatabaseHelper adapter, String selectQuery, String[] params) {
        // The whole SQL text is passed as the selection, and params serve as both the projection
        // and the selection arguments, with an empty sort order.
        Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), "jsondataset");

        ContentResolver cr = adapter.getContext().getContentResolver();

        Cursor resultSet = cr.query(uri, params, selectQuery, params, "");

        // Resetting the cache makes getCursorWindow look up this cursor's window instead of
        // reusing the previous one.
        mCursorWindow = null;

        return resultSet;
    }

    protected String getSelectQuery(String filterParameters, String sortParameters){
        return "";
    }

    public String Select(DatabaseHelper adapter, String filterParameters, String sortParameters) {

        // если это бесплатная версия, ограничиваем размер датасета 50 строками
        final int FREE_VERSION_ROWS_LIMIT = 50;
        boolean applyFreeVersionLimitation = adapter.getContext().getPackageName().equals("biz.velrilix.budgetfree");

        StringBuilder allRowsDataset = new StringBuilder();

        // Start JSON Dataset with a FROM BRACKET [
        allRowsDataset.append("[");

        // формируем запрос
        String selectQuery = getSelectQuery(filterParameters, sortParameters);

        // The base getSelectQuery returns an empty string, not null; only a null query skips the
        // database and yields "[]".
        if (selectQuery != null) {

            Cursor resultSet = null;
            try {

                resultSet = getCursor(adapter, selectQuery, new String[]{});

                // With no rows moveToFirst fails and the output stays "[]". The column count and
                // types are read only once a first row exists.
                if(resultSet.moveToFirst()){

                    // Извлекаем количество колонок
                    mColumnsCount = resultSet.getColumnCount();

                    // Устанавливаем типы колонок
                    setColumnTypes(resultSet);

                    do{

                        // Need a comma before each element apart from the first
                        if(!resultSet.isFirst()){
                            allRowsDataset.append(", \r\n");
                        }

                        String curRowFromResults = getRowFromResultSet(
                                resultSet, adapter, filterParameters);

                        allRowsDataset.append(curRowFromResults);

                        // если это бесплатная версия, ограничиваем размер датасета
                        // 50 строками
                        if ((applyFreeVersionLimitation
                                && resultSet.getPosition() > FREE_VERSION_ROWS_LIMIT) ||
                                !resultSet.moveToNext()) {
                            // The limit is tested after the current row is appended, against its
                            // zero-based position, so the free edition stops after writing the row
                            // at position 51. Otherwise the loop stops when moveToNext finds no
                            // further row.
                            break;
                        }

                    } while (true);

                }

            } catch(Exception e){
                // A failure while reading is only printed; rows already appended stay, and the
                // closing bracket is still added.
                e.printStackTrace();
            } finally {
                // The cursor is closed and the closeDatabase hook runs on every path, including
                // failures.
                if (resultSet != null) {
                    resultSet.close();
                }
                closeDatabase(adapter);
            }
        }
        else{
            System.out.println("SelectQuery is null");
        }

        // Now FINALLY we add the last bracket to the JSON Dataset ]
        allRowsDataset.append("]");

        return allRowsDataset.toString();

    }

    // Переопределяемое инициализация полезных данных для JSON
    protected void initFields(Context context, LinkedHashMap<String, String> fieldsMap){

    }

    /**
     * Writes each entry as "key" : "value" with no escaping, so {name=Name} gives { "name" :
     * "Name" } and an empty map gives "{  }".
     */
    protected void fillFieldsMap(StringBuilder result, LinkedHashMap<String, String> fieldsMap){

        result.append("{ ");

        int i = 0;
        for (Map.Entry<String, String> entry : fieldsMap.entrySet()) {

            if (i > 0) {
                result.append(", ");
            }

            result.append("\"");
            result.append(entry.getKey());
            result.append("\"");
            result.append(" : ");
            result.append("\"");
            result.append(entry.getValue());
            result.append("\"");

            i++;
        }

        result.append(" }");
    }

    // получаем строку с полезными данными по таблице для построения грида
    public String getFieldsMap(Context context){

        String result = "";

        LinkedHashMap<String, String> fieldsMap = new LinkedHashMap<>();
        // The LinkedHashMap keeps fields in the order the initFields hook adds them.
        initFields(context, fieldsMap);

        StringBuilder stringBuilder = new StringBuilder();
        fillFieldsMap(stringBuilder, fieldsMap);
        result = stringBuilder.toString();

        return result;
    }

    // Переопределяемая инициализация фильтров
    protected void initFilters(BZFilters filters){

    }

    /**
     * Elements are joined in order with no separator, and an empty array gives an empty string.
     */
    private String stringArrayToString(String[]stringArray){

        StringBuilder resultString = new StringBuilder();

        for(String str : stringArray){
            resultString.append(str);
        }

        return resultString.toString();
    }

}
