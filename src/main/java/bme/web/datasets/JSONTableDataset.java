/*
 * Rewrites the field map as an array of grid column descriptors. Each entry becomes an object with
 * an id and a header whose text is wrapped in a span carrying the same text as a title. Optional
 * content, sort, css and format properties are supplied by the overridable getColumnPropertyValue.
 * Keys are unquoted, so the output is JavaScript object-literal text rather than strict JSON.
 */
package bme.web.datasets;

import java.util.LinkedHashMap;
import java.util.Map;

// Универсальный класс для данных, которые будут использованы для построения JSON таблицы
// в ней появляются дополнительные свойства колонок (по сравнению с JSONDataset):
// content, sort, css и format
public class JSONTableDataset extends JSONDataset {

    // получение значения свойства колонки (null - свойство не задано)
    protected String getColumnPropertyValue(String columnName, String property){
        return null;
    }

    /**
     * Every property value is quoted except format, which is written as bare script.
     */
    protected boolean getColumnIsStringValue(String columnName, String property){
        return (! property.equals("format"));
    }

    // добавляет свойство колонки, если для него задано значение
    private void addColumnProperty(StringBuilder result, String columnName, String property, boolean asMap){
        String sortNameValue = getColumnPropertyValue(columnName, property);
        boolean isStringValue = getColumnIsStringValue(columnName, property);
        // A null value skips the property. Otherwise it gets a leading comma and a trailing CRLF,
        // and asMap wraps it in braces, so content set to x gives ,{content: "x"} inside the
        // header array.
        if (sortNameValue != null) {
            result.append(",");
            if(asMap){
                result.append("{");
            }
            result.append(property);
            result.append(": ");
            if(isStringValue){
                result.append("\"");
            }
            result.append(sortNameValue);
            if(isStringValue){
                result.append("\"");
            }
            if(asMap){
                result.append("}");
            }
            result.append("\r\n");
        }
    }

    @Override
    protected void fillFieldsMap(StringBuilder result, LinkedHashMap<String, String> fieldsMap){

        result.append("[ ");

        int i = 0;
        for (Map.Entry<String, String> entry : fieldsMap.entrySet()) {

            if (i > 0) {
                result.append(", ");
            }

            result.append("{ id: ");

            result.append("\"");
            result.append(entry.getKey());
            result.append("\"");

            result.append(", header: [");
            result.append("\"");

            String headerTextValue = entry.getValue();
            // The pair sum/Sum with no properties set becomes { id: "sum", header: ["<span
            // title='Sum'>Sum</span>"]} .
            headerTextValue = "<span title='" + headerTextValue + "'>"+ headerTextValue + "</span>";

            result.append(headerTextValue);
            result.append("\"");

            addColumnProperty(result, entry.getKey(), "content", true);

            result.append("]");

            addColumnProperty(result, entry.getKey(), "sort", false);
            addColumnProperty(result, entry.getKey(), "css", false);
            addColumnProperty(result, entry.getKey(), "format", false);

            result.append("} ");

            i++;

        }

        result.append(" ]");
    }

}
