package bme.database.reports;

import android.database.DatabaseUtils;

import bme.database.contentobjects.ShortMessages;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;

/**
 * One conversation of BriefShortMessages: the thread id is its id and the sender address its
 * name. Its children are the messages of its sender.
 */
public class BriefShortMessage extends BZExpandableItem<ShortMessages> {

    public BriefShortMessage() {
        super();
        setTableName("content://sms/inbox");
        setIdFieldName("thread_id");
        setNameFieldName("address");
    }

    @Override
    protected ShortMessages instaniateChildren() {
        return new ShortMessages();
    }

    /**
     * The messages of this sender that also pass the list condition. The inbox and
     * AppNotifications' query both give the sender as address.
     */
    @Override
    protected String getChildrenCondition(BZExpandableItems master, String condition) {
        String result = "address = " + DatabaseUtils.sqlEscapeString(getName());
        if (condition != null && !condition.isEmpty()) {
            result = condition + " AND " + result;
        }
        return result;
    }
}
