/*
 * Maps database table names to string resources so a table can be shown by a localized title, and
 * maps those resources back to table names. Unknown input is handled differently by each method:
 * the raw name comes back, an exception is thrown, or an empty string is returned.
 */
package bme.database.virtualobjects;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import java.util.HashMap;
import java.util.Map;

public class BZTables {

    /**
     * All values are distinct, so getTableName finds one table per mapped resource whatever the
     * iteration order.
     */
    private static final HashMap<String,Integer> TABLESMAP = new HashMap<>();
    static {
        TABLESMAP.put("Accounts", R.string.bz_accounts);
        TABLESMAP.put("BudgetItems", R.string.bz_budget_items);
        TABLESMAP.put("Budgets", R.string.bz_budgets);
        TABLESMAP.put("BudgetTypes", R.string.bz_budget_types);
        TABLESMAP.put("Contractors", R.string.bz_contractors);
        TABLESMAP.put("Currencies", R.string.bz_currencies);
        TABLESMAP.put("Events", R.string.bz_events);
        TABLESMAP.put("ExchangeRatesSources", R.string.bz_exchange_rates_sources);
        TABLESMAP.put("PermanentTransactions", R.string.bz_permanent_transactions);
        TABLESMAP.put("PermanentTypes", R.string.bz_permanent_types);
        TABLESMAP.put("Profiles", R.string.bz_profiles);
        TABLESMAP.put("Projects", R.string.bz_projects);
        TABLESMAP.put("SMSTunes", R.string.bz_sms_tunes);
        TABLESMAP.put("Transactions", R.string.bz_transactions);
        TABLESMAP.put("Units", R.string.bz_units);
        TABLESMAP.put("ListViewSettings",R.string.bz_listviewsettings);
        TABLESMAP.put("Actions",R.string.bz_actions);
        TABLESMAP.put("Envelopes",R.string.bz_envelopes);
        TABLESMAP.put("Nodes",R.string.bz_nodes);
        TABLESMAP.put("Scopes",R.string.bz_scopes);
        TABLESMAP.put("ConnectedTransactions", R.string.bz_connected_transactions);
    }

    public static String getLocalName(Context context,String table){
        Integer resId = TABLESMAP.get(table);
        // For example "Units" gives the localized units title, while an unmapped "Foo" comes back
        // as "Foo".
        return (resId != null) ? context.getString(resId) : table;
    }

    public static int getResourceId(String table){
        // Only mapped names may be passed. For any other name, the null from get cannot unbox to
        // int and a NullPointerException is thrown.
        return TABLESMAP.get(table);
    }

    public static String getTableName(int resourceId){
        for (Map.Entry<String, Integer> entry: TABLESMAP.entrySet()) {
            // Returns "" when no table uses the resource.
            if (entry.getValue() == resourceId){
                return entry.getKey();
            }
        }
        return "";
    }
}
