/*
 * An SMS template extended with sender addresses and country codes, serialized through Simple XML
 * annotations, with logic to merge an incoming shared template into a matching local one.
 * fillAddresses collects sender addresses from messages whose body matches recent transaction
 * texts. synchronize looks for the local counterpart, first by extern ID and then by address
 * overlap. Before each insert or update, joinWithLocalSMSTune adopts that counterpart's ID and
 * merges the keyword lists. isUpdated compares extern versions with the local template.
 */
package bme.service.share;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bme.database.adapters.DatabaseHelper;
import bme.database.contentobjects.ShortMessage;
import bme.database.contentobjects.ShortMessages;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.SMSTunes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.ElementList;

public class ShareableSMSTune extends SMSTune {

    /** Адреса отправителей SMS, используются для поиска в списке */

    @ElementList(name = "mAddresses", inline = false, required = false)
    private ArrayList<String> mAddresses;

    /**
     * required=false lets XML without this list load. The field is then null.
     */
    @ElementList(name = "mCountryCodes", inline = false, required = false)
    private ArrayList<String> mCountryCodes;

    /**
     * Adds each message address only once and reports whether the lookup found any message at all.
     */
    private boolean fillAddresses(ShortMessages shortMessages) {
        for (BZObject bzObject : shortMessages.getObjects()) {
            ShortMessage shortMessage = (ShortMessage) bzObject;
            if (!mAddresses.contains(shortMessage.getAddress())) {
                mAddresses.add(shortMessage.getAddress());
            }
        }
        return shortMessages.getCount() > 0;
    }

    /**
     * The list is reset so that repeated calls do not accumulate addresses from earlier runs.
     */
    public void fillAddresses(DatabaseHelper db) {
        if (mAddresses == null) {
            mAddresses = new ArrayList<>();
        } else {
            mAddresses.clear();
        }

        SimpleDateFormat sdf_date = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date now = new Date();

        Calendar calendar = Calendar.getInstance();
        // This window is six months, narrower than the twelve months used to choose which
        // templates are shared.
        calendar.add(Calendar.MONTH, -6);

        ShortMessages contentObjects = new ShortMessages();
        // A single parameter array is reused for each message-body lookup.
        String[] params = new String[1];
        params[0] = "";
        // Newest transactions come first, so the address collection stops on the most recent
        // texts.
        Cursor cursor = getCursor(db, " SELECT T.Transactions_ShortMessage "
                + "  FROM Transactions T "
                + "   	JOIN Accounts A  "
                + " 		ON A.Accounts_ID = T.Accounts_ID "
                + " WHERE A.SMSTunes_ID = "
                + getID()
                + " 	AND T.Transactions_ShortMessage <> '' "
                + "	AND T.Transactions_Date BETWEEN "
                + sdf_date.format(calendar.getTimeInMillis())
                + " AND "
                + sdf_date.format(now.getTime())
                + " "
                + "ORDER BY T.Transactions_Time DESC", new String[0]
        );
        // The loop stops once counter reaches 11. At most eleven transactions that match messages
        // are used, and transactions whose text matches no message do not count toward this.
        if (cursor != null && cursor.moveToFirst()) {
            int counter = 0;
            do {
                params[0] = cursor.getString(0);
                // Looks up messages whose body equals this transaction's SMS text.
                contentObjects.getObjects(db, "body = ?", params);
                if (fillAddresses(contentObjects)) {
                    counter++;
                }
            } while (counter <= 10 && cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        closeDatabase(db);
    }

    public ArrayList<String> getCountryCodes() {
        return mCountryCodes;
    }

    /** IMPORTING */

    private SMSTune mLocalSMSTune;
    private boolean mIsExtern;

    public void synchronize(ShareablePackageSMSTunes shareablePackageSMSTunes, DatabaseHelper db, SMSTunes localSMSTunes) {

        // A local template previously imported from this shared one stores the shared ID in
        // SMSTunes_ExternID.
        localSMSTunes.getSimpleObjects(db, "SMSTunes_ExternID = " + getID());

        if (localSMSTunes.getCount() > 0) {
            mLocalSMSTune = (SMSTune) localSMSTunes.getObject(0);
        }

        // When no earlier import is found, any local template with an overlapping sender address
        // is taken as the counterpart.
        if (mLocalSMSTune == null) {
            mLocalSMSTune = shareablePackageSMSTunes.findByAddresses(mAddresses);
        }

        // Marks the template as incoming so that the merge runs before it is saved.
        mIsExtern = true;

    }

    public void setExtern(boolean isExtern) {
        mIsExtern = isExtern;
    }

    /**
     * Both save paths merge with the local counterpart before writing.
     */
    @Override
    protected void beforeInsertORUpdate(SQLiteDatabase db, ArrayList<String> addedChilds) {
        joinWithLocalSMSTune();
    }

    @Override
    protected void beforeInsertORUpdate(DatabaseHelper db, ContentResolver contentResolver, ArrayList<String> addedChilds) {
        joinWithLocalSMSTune();
    }

    private String joinKeywords(String keywords1, String keywords2) {
        BZKeywords keywordsObj = new BZKeywords();
        keywordsObj.addCommaList(keywords1);
        keywordsObj.addCommaList(keywords2);
        String joinedKeywords = keywordsObj.getMinimum();
        return joinedKeywords;
    }

    public void joinWithLocalSMSTune() {
        if (!mIsExtern) {
            return;
        }
        // The shared ID is kept as the extern ID before getID is overwritten below, so later
        // synchronizations can find this template again.
        if (getExternID() <= 0) {
            setExternID(getID());
        }

        // With no counterpart, the ID is set to -1.
        if (mLocalSMSTune == null) {
            setID(-1);
        } else if (getID() != mLocalSMSTune.getID()) {
            setID(mLocalSMSTune.getID());

            setIncomeWords(joinKeywords(mLocalSMSTune.getIncomeWords(), getIncomeWords()));
            setOutcomeWords(joinKeywords(mLocalSMSTune.getOutcomeWords(), getOutcomeWords()));
            setFailWords(joinKeywords(mLocalSMSTune.getFailWords(), getFailWords()));
            setTransferWords(joinKeywords(mLocalSMSTune.getTransferWords(), getTransferWords()));
            setNoBalanceWords(joinKeywords(mLocalSMSTune.getNoBalanceWords(), getNoBalanceWords()));
            setOnlyBalanceWords(joinKeywords(mLocalSMSTune.getOnlyBalanceWords(), getOnlyBalanceWords()));
            setSources(joinKeywords(mLocalSMSTune.getSources(), getSources()));
        }
    }

    /**
     * One shared address is enough for a match. A null list on either side gives false.
     */
    public boolean isAddressesEqual(ArrayList<String> addresses) {
        boolean result = false;
        if (mAddresses != null && addresses != null) {
            for (String address : addresses) {
                if (mAddresses.contains(address)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public SMSTune getLocalSMSTune() {
        return mLocalSMSTune;
    }

    /**
     * The template counts as updated only when a counterpart exists and the incoming extern
     * version is strictly higher.
     */
    public boolean isUpdated() {
        return (mLocalSMSTune != null) && (getExternVersion() > mLocalSMSTune.getExternVersion());
    }

    /**
     * Copies the BZNamedObject-level fields from the local counterpart found by synchronize.
     */
    public void prepareForBackup() {
        copyFrom(mLocalSMSTune, BZNamedObject.class);
    }

}
