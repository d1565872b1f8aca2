/*
 * Keeps a fixed two-way mapping between small stable integers and string resource IDs: 1 to 19
 * name the data tables and 20 to 25 the plan-versus-fact period tabs. A lookup in either direction
 * returns 0 when nothing matches.
 */
package bme.database.virtualobjects;

import biz.velrilix.budgetlib.R;

import java.util.HashMap;
import java.util.Map;

public class BZStableIds {

    /**
     * Every value is distinct, so getStableId has exactly one answer for a mapped resource, and
     * the map's iteration order does not matter.
     */
    private static final HashMap<Integer,Integer> IDSMAP = new HashMap<>();
    static {
        IDSMAP.put(1, R.string.bz_accounts);
        IDSMAP.put(2, R.string.bz_budget_items);
        IDSMAP.put(3, R.string.bz_budgets);
        IDSMAP.put(4, R.string.bz_budget_types);
        IDSMAP.put(5, R.string.bz_contractors);
        IDSMAP.put(6, R.string.bz_currencies);
        IDSMAP.put(7, R.string.bz_events);
        IDSMAP.put(8, R.string.bz_exchange_rates_sources);
        IDSMAP.put(9, R.string.bz_permanent_transactions);
        IDSMAP.put(10, R.string.bz_permanent_types);
        IDSMAP.put(11, R.string.bz_profiles);
        IDSMAP.put(12, R.string.bz_projects);
        IDSMAP.put(13, R.string.bz_sms_tunes);
        IDSMAP.put(14, R.string.bz_transactions);
        IDSMAP.put(15, R.string.bz_units);
        IDSMAP.put(16, R.string.bz_actions);
        IDSMAP.put(17, R.string.bz_envelopes);
        IDSMAP.put(18, R.string.bz_nodes);
        IDSMAP.put(19, R.string.bz_scopes);

        IDSMAP.put(20, R.string.tab_planfact_days);
        IDSMAP.put(21, R.string.tab_planfact_weeks);
        IDSMAP.put(22, R.string.tab_planfact_months);
        IDSMAP.put(23, R.string.tab_planfact_quarters);
        IDSMAP.put(24, R.string.tab_planfact_six_months);
        IDSMAP.put(25, R.string.tab_planfact_years);
    }

    public static int getResourceId(int stableId){
        // For example getResourceId(15) gives R.string.bz_units, while getResourceId(26) gives 0.
        return IDSMAP.containsKey(stableId) ? IDSMAP.get(stableId) : 0;
    }

    public static int getStableId(int resourceId){
        // This is a linear scan. The Integer value unboxes for the int comparison, so
        // getStableId(R.string.bz_units) returns 15.
        for (Map.Entry<Integer, Integer> entry: IDSMAP.entrySet()) {
            if (entry.getValue() == resourceId){
                return entry.getKey();
            }
        }
        return 0;
    }
}
