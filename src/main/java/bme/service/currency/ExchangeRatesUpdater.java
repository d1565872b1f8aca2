/*
 * Loads exchange rates into the database, either from a raw resource bundled with the app or from
 * the sources stored in the database. updateRates lists the sources relevant to the active profile
 * and picks a BaseRatesReader subclass for each one by its address. It reads the rates and passes
 * each successful result to ExchangeRatesWriter, logging every step as an Event and reporting
 * progress through an optional ProgressDialogHandler. The two resource methods read one given
 * reader and either write its rates or add them for the active profile. The checked read
 * exceptions are caught and printed, and a failed read only skips the writing step.
 */
package bme.service.currency;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZObjectsSQLQueryListener;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.ExchangeRatesSource;
import bme.database.sqlobjects.ExchangeRatesSources;
import bme.database.sqlobjects.Profile;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;

/**
 * Обновление курсов из сервисов
 */
public class ExchangeRatesUpdater {

    /**
     * Покажем уведомление
     * @param progressDialogHandler
     * @param messageID
     */
    private void showToast(ProgressDialogHandler  progressDialogHandler,
                           final int messageID)
    {
        // With no handler, as in a run without a dialog, the toast is skipped. What-code 5 carries
        // the string resource ID, boxed as the message object.
        if (progressDialogHandler != null)
        {
            // код 5 - всплывающее сообщение
            Message message = progressDialogHandler.obtainMessage(5
                    , Integer.valueOf(messageID));
            message.sendToTarget();
        }
    }

    /**
     * Формирует подходящий экземпляр ридера для заданного источника
     * @param exchangeRatesSource
     */
    private BaseRatesReader getRatesReaderInstance(ExchangeRatesSource exchangeRatesSource)
    {
        // The reader is chosen by a case-sensitive substring match on the source address. The
        // checks run in the order written and the first match wins. An address that matches none
        // of them returns null, which updateRates reports as an unknown source.
        String exchangeRatesUrl = exchangeRatesSource.getAddress();

        BaseRatesReader result = null;
        if (exchangeRatesUrl.contains("www.ecb.int"))
            result = new RatesReaderEur(exchangeRatesSource);
        else if (exchangeRatesUrl.contains("www.cbr.ru/scripts/XML_daily"))
            result = new RatesReaderRu(exchangeRatesSource);
        else if (exchangeRatesUrl.contains("http://www.cbr.ru/scripts/xml_metall.asp"))
            result = new MetallRatesReaderRu(exchangeRatesSource);
        else if (exchangeRatesUrl.contains("www.nbrb.by"))
            result = new RatesReaderBY(exchangeRatesSource);
        else if (exchangeRatesUrl.contains("www.bank.lv"))
            result = new RatesReaderLV(exchangeRatesSource);
        else if (exchangeRatesUrl.contains("www.nationalbank.kz"))
            result = new RatesReaderKZ(exchangeRatesSource);
        else if (exchangeRatesUrl.contains("www.boi.org.il"))
            result = new RatesReaderIL(exchangeRatesSource);
        else if (exchangeRatesUrl.contains("www.bankofcanada.ca"))
            result = new RatesReaderCA(exchangeRatesSource);
        else if (exchangeRatesUrl.contains("bitpay.com"))
            result = new RatesReaderBitpayBTC(exchangeRatesSource);
        else if (exchangeRatesUrl.contains("btc-e"))
            result = new RatesReaderRUBTCE(exchangeRatesSource);
        else if (exchangeRatesUrl.contains("poloniex"))
            result = new RatesReaderPoloniex(exchangeRatesSource);
        else if (exchangeRatesUrl.contains("bank.gov.ua"))
            result = new RatesReaderUA(exchangeRatesSource);
        return result;
    }

    /**
     * Загружает курсы из указанного в приложении ресурса
     * @param database
     * @param context
     * @param ratesReader
     * @param ratesResourceID
     */
    public Currency loadRatesFromAppResource(SQLiteDatabase database,
                                       Context context,
                                       BaseRatesReader ratesReader,
                                       int ratesResourceID)
    {
        // readSucceeded becomes true only if readExhangeRatesFromResource returns without
        // throwing.
        boolean readSucceeded = false;
        try
        {
            ratesReader.readExhangeRatesFromResource(context, ratesResourceID);
            readSucceeded = true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }

        // Returns whatever writeRates returns, or null when the read failed and nothing was
        // written.
        return readSucceeded ? new ExchangeRatesWriter().writeRates(database, ratesReader) : null;
    }

    public BaseRatesReader instaniateBitpayReader(SQLiteDatabase database)
    {
        ExchangeRatesSource bitpaySource = new ExchangeRatesSource();
        // The source is looked up by a LIKE pattern on its address, and the bitpay reader is built
        // from that source object.
        bitpaySource.findByCondition(database, "ExchangeRatesSources_Address LIKE '%bitpay.com%'");
        return new RatesReaderBitpayBTC(bitpaySource);
    }

    public BaseRatesReader instaniateCBRReader(SQLiteDatabase database)
    {
        ExchangeRatesSource cbrSource = new ExchangeRatesSource();
        // Unlike the pattern above, this condition needs the stored address to equal the text
        // exactly.
        String condition = "ExchangeRatesSources_Address = 'http://www.cbr.ru/scripts/XML_daily.asp'";
        cbrSource.findByCondition(database, condition);
        return new RatesReaderRu(cbrSource);
    }

    /**
     * Загружает курсы из указанного в приложении ресурса и добавляет их для активного профиля
     * @param database
     * @param context
     * @param ratesReader
     * @param ratesResourceID
     */
    public void addRatesFromAppResource(SQLiteDatabase database,
                                        Context context,
                                        BaseRatesReader ratesReader,
                                        int ratesResourceID)
    {
        // This is the same read step as in loadRatesFromAppResource. Only a successful read goes
        // on to the profile lookup.
        boolean readSucceeded = false;
        try
        {
            ratesReader.readExhangeRatesFromResource(context, ratesResourceID);
            readSucceeded = true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }

        if (readSucceeded)
        {
            // 1. определим активный профиль
            final Profile profile = new Profile();
            // Without an active profile, the rates just read are dropped.
            if (profile.findByCondition(database, "Profiles_Active = 1"))
            {
                // 2. установим слушателя, который вытаскивает валюту профиля
                profile.setObjectMappingListener(new BZObjectMappingListener(){

                    @Override
                    public void onMap(BZObject bzObject, Cursor cursor, DatabaseHelper databaseHelper, boolean objectIsNew) {
                        // Вытаскиваем текущую  валюту
                        int columnID = cursor.getColumnIndex("Currencies_ID");
                        if (columnID >= 0)
                            profile.getCurrency().setID(cursor.getLong(columnID));
                    }

                    @Override
                    public void onMapNested(BZObject bzObject, DatabaseHelper databaseHelper, String ownerClassName, BZObject nestedObject, long nestedObjectID, boolean isPrimary) {

                    }
                });

                // 3. вычитаем по идентификатору профиль
                profile.selectID(database, profile.getID());

                // addRates receives the profile with its currency ID filled in by the reload
                // above.
                new ExchangeRatesWriter().addRates(database, ratesReader, profile);
            }

        }
    }

    /**
     * Собственно, чтение курсов из интернета
     * @param context
     * @param progressDialogHandler
     */
    public void updateRates(Context context, ProgressDialogHandler progressDialogHandler)
    {
        // Read once here; the free-version check in the loop below compares against it.
        String packageName = context.getPackageName();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        final Profile profile = new Profile();
        // Without an active profile no source is read, and the helper is still closed at the end.
        if (profile.findByCondition(databaseHelper, "Profiles_Active = 1"))
        {
            final ExchangeRatesSources exchangeRatesSources = new ExchangeRatesSources();
            // создаем слушателя SQL (для сортировки приоритетного источника сверху)
            exchangeRatesSources.setSQLQueryListener(
                    new BZObjectsSQLQueryListener(){
                        @Override
                        public String createSelectQuery(BZObjects bzObjects, String conditions) {

                            // The list is limited to sources flagged as secondary plus the
                            // profile's own source. The ORDER BY below puts the profile's own
                            // source first and the rest by name.
                            String query = "SELECT "
                                    + " \tE.ExchangeRatesSources_ID, "
                                    + " \tE.ExchangeRatesSources_Name, "
                                    + " \tE.ExchangeRatesSources_Address, "
                                    + "  E.ExchangeRatesSources_IsSecondary "
                                    + "FROM ExchangeRatesSources E "
                                    + "WHERE "
                                    + "\tE.ExchangeRatesSources_IsSecondary = 1"
                                    + "\tOR E.ExchangeRatesSources_ID = " + profile.getExchangeRatesSource().getID()
                                    ;
                            if (conditions != null && !conditions.isEmpty())
                                query += " WHERE (" + conditions + ")";
                            // CASE gives the profile's source key 0 and every other source key 1.
                            // For example, own source B with others A and C comes out as B, A, C.
                            query += " ORDER BY "
                                + " CASE WHEN E.ExchangeRatesSources_ID = " + profile.getExchangeRatesSource().getID()
                                + " \tTHEN 0 "
                                + " \tELSE 1 "
                                + " END, "
                                + " E.ExchangeRatesSources_Name";
                            return query;
                        }
                    });

            exchangeRatesSources.getObjects(databaseHelper);

            String messageText = (String) context.getText(R.string.message_rates_reading);

            // Обновим все источники курсов, по очереди
            ExchangeRatesWriter exchangeRatesWriter = new ExchangeRatesWriter(databaseHelper);
            // One writer, bound to the open helper, serves every source. Sources are read one at a
            // time in the query's order.
            for (int i=0; i < exchangeRatesSources.getCount(); i++)
            {
                ExchangeRatesSource exchangeRatesSource = (ExchangeRatesSource)exchangeRatesSources.getObject(i);

                // What-code 6 updates the dialog's status line with the reading message followed
                // by the source name.
                if (progressDialogHandler != null)
                {
                    // код 6 - строка состояния
                    Message message = progressDialogHandler.obtainMessage(6,
                            messageText.concat(" ").concat(exchangeRatesSource.getName()));
                    message.sendToTarget();
                }

                // Sources not flagged as selected from the database are reloaded by ID, so the
                // reader gets the full row and not only the listed columns.
                if (!exchangeRatesSource.getSelectedFromDB())
                    exchangeRatesSource.selectID(databaseHelper, exchangeRatesSource.getID());

                // создадим ридер, в зависимости от источника
                BaseRatesReader baseRatesReader = getRatesReaderInstance(exchangeRatesSource);
                // For the package name checked at the end of this branch, the loop stops after the
                // first source that has a reader, whether its read worked or not. Because the
                // profile's own source is ordered first, that is the source read.
                if (baseRatesReader != null)
                {

                    Event.write(databaseHelper, R.string.events_start_reading, exchangeRatesSource.getName(), Event.EVENT_RATES_READER);

                    boolean readSucceeded = false;
                    try
                    {
                        // readExhangeRates builds the URL, fetches it and parses it. A failure of
                        // any kind is shown as a toast, printed and logged, and the loop then
                        // continues with the next source.
                        baseRatesReader.readExhangeRates();
                        readSucceeded = true;
                    } catch (MalformedURLException e)
                    {
                        // A malformed address, unavailable I/O and parse errors each map to their
                        // own toast text.
                        showToast(progressDialogHandler, R.string.message_rates_source_mailformed);
                        e.printStackTrace();
                        Event.write(databaseHelper, e);
                    } catch (SAXException e)
                    {
                        showToast(progressDialogHandler, R.string.message_rates_source_format_unknown);
                        e.printStackTrace();
                        Event.write(databaseHelper, e);
                    } catch (IOException e)
                    {
                        showToast(progressDialogHandler, R.string.message_rates_source_unavailable);
                        e.printStackTrace();
                        Event.write(databaseHelper, e);
                    } catch (JSONException e)
                    {
                        showToast(progressDialogHandler, R.string.message_rates_source_format_unknown);
                        e.printStackTrace();
                        Event.write(databaseHelper, e);
                    } catch (DOMException e)
                    {
                        showToast(progressDialogHandler, R.string.message_rates_source_format_unknown);
                        e.printStackTrace();
                        Event.write(databaseHelper, e);
                    } catch (Exception e) {
                        // This catch-all follows the specific catches, so a runtime error inside a
                        // reader is reported like a format error and does not end the loop.
                        showToast(progressDialogHandler, R.string.message_rates_source_format_unknown);
                        e.printStackTrace();
                        Event.write(databaseHelper, e);
                    }

                    // Обновим курсы
                    if (readSucceeded)
                    {
                        // Rates are written only after a successful read, between start and done
                        // events logged for this source.
                        Event.write(databaseHelper, R.string.events_start_writing, exchangeRatesSource.getName(), Event.EVENT_RATES_READER);

                        exchangeRatesWriter.writeRates(baseRatesReader, profile);

                        Event.write(databaseHelper, R.string.successfully_done, exchangeRatesSource.getName(), Event.EVENT_RATES_READER);
                    }

                    // если бесплатная версия - то сразу выходим
                    if (packageName.equals("biz.velrilix.budgetfree"))
                        break;
                }
                else
                {                    // неизвестный источник курсов
                        // An address with no reader gets a toast and a log entry with the source
                        // name, and the loop moves on.
                        showToast(progressDialogHandler, R.string.message_rates_source_unknown);
                        Event.write(databaseHelper, R.string.message_rates_source_unknown, exchangeRatesSource.getName(), Event.EVENT_RATES_READER);
                }
            }
        }
        // Reached on the normal path whether or not an active profile was found.
        databaseHelper.close();
    }
}
