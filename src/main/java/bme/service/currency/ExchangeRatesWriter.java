/*
 * Fetched exchange rates are stored in the currency table, relative to a chosen base currency.
 * Every rate from a BaseRatesReader is divided by the reader's rate for that base, so the base
 * itself ends up at 1. Existing rows are found with an SQL condition that matches on name or code.
 * The writeRates overloads that use mDatabaseHelper update rates on those rows. The SQLiteDatabase
 * overloads insert the currencies that have no row yet. The updatedIDs list is shared across
 * calls, so a row is rewritten at most once per writer instance.
 */
package bme.service.currency;

import android.database.sqlite.SQLiteDatabase;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Profile;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class ExchangeRatesWriter {

    private DatabaseHelper mDatabaseHelper;
    /**
     * IDs of currency rows whose rate this writer has already saved. A row that matches a later
     * reader entry is skipped, so the first matching entry wins for as long as this instance
     * lives.
     */
    private ArrayList<Long> updatedIDs;
    
    public ExchangeRatesWriter(DatabaseHelper databaseHelper){
        mDatabaseHelper = databaseHelper;
        updatedIDs = new ArrayList<Long>();
    }

    /**
     * Leaves both fields null. writeRates(SQLiteDatabase, ...) touches neither field, but
     * updateCurrency and the other writeRates overloads need the helper constructor.
     */
    public ExchangeRatesWriter(){
        mDatabaseHelper = null;
        updatedIDs = null;
    }

    /**
     * Uses the profile currency's rate from the reader as the divisor, so stored rates are
     * expressed against the profile currency. Example: the reader gives the profile currency 2 and
     * another currency 6, so 6 / 2 = 3 is stored for the other one.
     */
    public void writeRates(BaseRatesReader ratesReader, Profile profile){

        Currency profileCurrency = profile.getCurrency();
        
        String profileCurrencyCode = profileCurrency.getCode();
        
        double baseCurrencyRate = ratesReader.getCurrencyRate(profileCurrencyCode);
        
        //если курса нет в выборке, то берём курс профиля относительно базовой валюты источника
        if (baseCurrencyRate == 0){
            // Falls back to the profile currency's stored rate against the reader's base currency.
            // If that is also 0, the overload below returns without writing anything.
            baseCurrencyRate = profileCurrency.getRate(mDatabaseHelper, ratesReader.getBaseCurrencyCode());
        }
        
        writeRates(ratesReader, profileCurrencyCode, baseCurrencyRate);

    }
    
    /**
     * Matches rows whose upper-cased name equals the given name, or whose code, padded with
     * spaces, contains the name as a whole space-separated word. Example: "USD" matches the code
     * "USD" but not "USDT".
     */
    private String getSameCurrenciesCondition(String currencyName){
        //экранируем кавычки, чтобы имя валюты не меняло SQL-условие
        String escapedName = currencyName.replace("'", "''");
        return "UPPER(Currencies_Name) = " + "'" + escapedName + "'"
               + " OR " + "' ' || Currencies_Code || ' '" + " LIKE " 
               + "'% " + escapedName + " %'";
    }

    /**
     * Reloads the shared Currencies instance with the rows matching this name. Each row not
     * written yet gets the new rate, the current time and the source ID. It is then saved with the
     * given field list and its ID is recorded.
     */
    private void updateCurrency(Currencies currencies, ArrayList<String> objFieldsToSave, String currencyName, double currencyRate, long sourceID){
        currencies.getObjects(mDatabaseHelper, getSameCurrenciesCondition(currencyName));
        for (BZObject object : currencies.getObjects()) {
            if (!updatedIDs.contains(object.getID())){
                Currency currency = (Currency)object; 
                currency.setRate(currencyRate);
                currency.setDate(new Date(System.currentTimeMillis()));
                currency.setExchangeRatesSourceId(sourceID);
                // Only the fields named in objFieldsToSave are passed to save.
                currency.save(mDatabaseHelper, objFieldsToSave);
                updatedIDs.add(object.getID());
            }
        }
    }
    
    /**
     * A zero base rate returns at once, which prevents division by zero below. Every reader entry
     * is rescaled by baseCurrencyRate and written to each matching row through updateCurrency.
     */
    public void writeRates(BaseRatesReader ratesReader, String baseCurrencyCode, double baseCurrencyRate){

        if (baseCurrencyRate == 0){
            return;
        }
        
        long sourceID = ratesReader.getExchangeSourceId();
        
        ArrayList<String> objFieldsToSave = new ArrayList<String>();
        // These names restrict save to the rate and the timestamp.
        objFieldsToSave.add("mRate");
        objFieldsToSave.add("mDateTime");
        final Currencies currencies = new Currencies();
        
        Iterator<Entry<String, BZCurrency>> exchangeRates = ratesReader.getExchangeRates().entrySet().iterator();
        while(exchangeRates.hasNext()) {
            Map.Entry<String, BZCurrency> exchangeRate = exchangeRates.next();
            // Keys are upper-cased so they line up with the UPPER(Currencies_Name) comparison in
            // the match condition.
            String currencyName = exchangeRate.getKey().toUpperCase(Locale.getDefault());
            BZCurrency bzCurrency = exchangeRate.getValue();
            double currencyRate = bzCurrency.getRate();
            
            //Перераховуємо курс відносно базової валюти
            currencyRate = currencyRate / baseCurrencyRate; 
            
            //Оновлюємо курс валюти
            updateCurrency(currencies, objFieldsToSave, currencyName, currencyRate, sourceID);
        }
    }
    
    /**
     * Inserts every currency for which isExist reports no row under its name. Rates are taken
     * relative to the default currency code, and a missing default rate counts as 1, which stores
     * reader rates unchanged. The returned Currency has its ID set only if the base currency was
     * inserted during this call; otherwise it is a fresh object.
     */
    public Currency writeRates(SQLiteDatabase db, BaseRatesReader ratesReader){

        String baseCurrencyCode = BZCurrencyUtil.getDefaultCurrencyCode(); 
        
        double baseCurrencyRate = ratesReader.getCurrencyRate(baseCurrencyCode);
        
        if (baseCurrencyRate == 0){
            baseCurrencyRate = 1;
        }

        
        Date curDate = new Date(System.currentTimeMillis());
        
        Iterator<Entry<String, BZCurrency>> exchangeRates = ratesReader.getExchangeRates().entrySet().iterator();
        Currency baseCurrency = new Currency();
        Currency curCurrency = new Currency();
        while(exchangeRates.hasNext()) {
            Map.Entry<String, BZCurrency> exchangeRate = exchangeRates.next();
            BZCurrency bzCurrency = exchangeRate.getValue();
            String currencyName = exchangeRate.getKey().toUpperCase(Locale.getDefault());
            double currencyRate = bzCurrency.getRate();
            
            if (!curCurrency.isExist(db, currencyName)){
                
                // A single Currency instance is reused, so its ID is reset to -1 before refilling;
                // without this, the ID from the previous iteration would carry over into this
                // save.
                curCurrency.setID(-1);
                curCurrency.setName(currencyName);
                curCurrency.setCode(BZCurrencyUtil.getCode(currencyName));
                curCurrency.setPresentation(BZCurrencyUtil.getSign(currencyName));
                curCurrency.setRate(currencyRate / baseCurrencyRate);
                curCurrency.setDate(curDate);
                curCurrency.setFullName(bzCurrency.getFullName());
                curCurrency.setExchangeRatesSourceId(ratesReader.getExchangeSourceId());
                curCurrency.setSystemFractionDigits();
                curCurrency.save(db);
                // The default code is compared with the upper-cased reader key. When they are
                // equal, the new row's ID is copied into the returned object.
                if (baseCurrencyCode.equals(currencyName))
                    baseCurrency.setID(curCurrency.getID());

            }
        }
        return baseCurrency;
    }

    /**
     * Inserts currencies that have no matching row. For rows that already match, only the full
     * name is saved, since fieldsToSave lists only mFullName; their rates are left
     * unchanged.
     */
    public void addRates(SQLiteDatabase db, BaseRatesReader ratesReader, Profile profile){

        Currency profileCurrency = profile.getCurrency();
        // Refreshes the profile currency from db using its ID before its code is read.
        profileCurrency.selectID(db, profileCurrency.getID());
        
        String profileCurrencyCode = profileCurrency.getCode();
        
        double baseCurrencyRate = ratesReader.getCurrencyRate(profileCurrencyCode);
        
        //если курса нет в выборке, то проверяем, чтобы база рассчиталась (например, если загружаем из BTC, а нужна USD).
        if (baseCurrencyRate == 0){
            baseCurrencyRate = profileCurrency.getRate(mDatabaseHelper, ratesReader.getBaseCurrencyCode());
        }
        
        // Both the reader and the stored profile rate gave 0, so nothing is inserted; dividing by
        // zero would otherwise produce infinite rates.
        if (baseCurrencyRate == 0){
            return;
        }
        
        Date curDate = new Date(System.currentTimeMillis());

        Currency curCurrency = new Currency();
        
        ArrayList<String> fieldsToSave = new ArrayList<String>();
        fieldsToSave.add("mFullName");
        // One Currencies instance is reused and reloaded by getObjects for each reader entry.
        Currencies curCurrencies = new Currencies();
        Iterator<Entry<String, BZCurrency>> exchangeRates = ratesReader.getExchangeRates().entrySet().iterator();
        while(exchangeRates.hasNext()) {
            Map.Entry<String, BZCurrency> exchangeRate = exchangeRates.next();
            BZCurrency bzCurrency = exchangeRate.getValue();
            String currencyName = exchangeRate.getKey().toUpperCase(Locale.getDefault());
            double currencyRate = bzCurrency.getRate();
            
            curCurrencies.getObjects(db, getSameCurrenciesCondition(currencyName));
            
            // No existing row matches, so a new one is inserted. Example: a reader rate of 50
            // against a base rate of 2 stores 25.
            if (curCurrencies.getCount() == 0){
                curCurrency.setID(-1);
                curCurrency.setName(currencyName);
                curCurrency.setCode(BZCurrencyUtil.getCode(currencyName));
                curCurrency.setPresentation(BZCurrencyUtil.getSign(currencyName));
                curCurrency.setRate(currencyRate / baseCurrencyRate);
                curCurrency.setDate(curDate);
                curCurrency.setFullName(bzCurrency.getFullName());
                curCurrency.setExchangeRatesSourceId(ratesReader.getExchangeSourceId());
                curCurrency.setSystemFractionDigits();
                
                curCurrency.save(db);
                
            } else {
                // Every matching row gets the reader's full name and source ID, but is saved with
                // fieldsToSave only.
                for (BZObject object : curCurrencies.getObjects()) {
                    Currency currency = (Currency)object;
                    currency.setFullName(bzCurrency.getFullName());
                    currency.setExchangeRatesSourceId(ratesReader.getExchangeSourceId());
                    currency.save(db, fieldsToSave);
                }
            }
        }
    }
}
