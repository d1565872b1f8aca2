/*
 * Builds up to two status-bar notifications about planned transactions of the active profile, one
 * for expenses and one for incomes. run finds the active profile and sums the planned amounts due
 * today and over the next few days, querying through filters built by createFilter. It closes the
 * database and then posts a notification for each direction whose sums are nonzero. A tap on
 * either notification opens the transactions screen filtered from today to the end of the
 * look-ahead window. No plan query runs when there is no active profile or its payment
 * notifications are off.
 */
package bme.service.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.reports.PlanBriefItem;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Transactions;
import bme.ui.preferences.BZAppPreferences;
import bme.utils.datetime.BZCalendar;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Runnable для сервиса отображения уведомлений по расписанным платежам
 */
public class NotificationRunnable implements Runnable {

    private Context mContext;

    /**
     * Read once from the app preferences in the constructor; concatMessage uses it for every
     * amount.
     */
    private DecimalFormat mMoneyFormat;

    public NotificationRunnable(Context context)
    {
        mContext = context;
        mMoneyFormat = BZAppPreferences.getMoneyFormat(context);
    }

    /**
     * Возвращает подготовленный фильтр для получения списка транзакций по указанным параметрам
     * @param context - контекст
     * @param profileID - не используется
     * @param planned - признак запланированной транзакции (нужен планируемый или фактический)
     * @param periodicallyEnabled - признак уведомления для регулярной транзакции
     * @param fromDateTime - начальная дата для фильтра
     * @param beforeDateTime - конечная дата для фильтра
     * @return - подготовленный фильтр для получения списка транзакций
     */
    private BZFilters createFilter(Context context,
                                   int profileID,
                                   Boolean planned,
                                   Boolean periodicallyEnabled,
                                   Calendar fromDateTime,
                                   Calendar beforeDateTime)
    {
        // Each call builds a fresh filter set. The planned flag and the notify flag of the regular
        // transaction must equal the given values. Each date bound is added only when it is
        // non-null, so passing null leaves that side of the range open.
        BZFilters filters = new BZFilters();

        filters.addFilter("mPlanned", context.getString(R.string.transaction_planned)
                , "Transactions_Planned", "T"
                , true, BZConditions.EQUAL, planned);
        filters.addFilter("mNotify", context.getString(R.string.permanent_transaction_notify)
                , "PermanentTransactions_Notify", "PT"
                , true, BZConditions.EQUAL, periodicallyEnabled);

        if (fromDateTime != null)
            filters.addFilter("mDateTime",  context.getString(R.string.date)
                    , "Transactions_Time", "T"
                    , true, BZConditions.GREATER_OR_EQUAL, fromDateTime);
        // The upper bound targets the same column as the lower bound but is registered under its
        // own key.
        if (beforeDateTime != null)
            filters.addFilter("mDateTime_01", context.getString(R.string.date)
                    , "Transactions_Time", "T"
                    , true, BZConditions.LESS_OR_EQUAL, beforeDateTime);

        return filters;
    }

    /**
     * Отобразить уведомление в шторке
     * @param id - ID уведомления
     * @param title - заголовок уведомления
     * @param text - текст уведомления
     * @param parentFilters - родительский фильтр, в соответствии с которым вызываем окно транзакций при клике по уведомлению
     * @param iconResource - ресурс иконки уведомления
     */
    private void showNotification(int id
            , String title
            , String text
            , BZFilters parentFilters
            , int iconResource
    )
    {
        // Открываем окно Transactions
        Intent intentMain = new Intent(mContext, TransactionsActivity.class);
        // The extras tell TransactionsActivity which object class to list, which filter to apply
        // and which sort query to use. Because the filter travels as an extra, BZFilters has to be
        // a type that Intent.putExtra accepts.
        intentMain.putExtra("className", Transactions.class.getName());
        intentMain.putExtra("parentFilters", parentFilters);
        intentMain.putExtra("queryID", Transactions.QUERY_SORTASC);
        // Request code 1 is used for both notifications, and PendingIntent equality ignores
        // extras. Both therefore share one PendingIntent, and FLAG_UPDATE_CURRENT makes the last
        // call overwrite its extras. Both notifications pass the same filter, so the result is the
        // same either way.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                1,
                intentMain,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext);
        notification.setSmallIcon(iconResource);

        // Auto-cancel removes the notification once it is tapped. The ticker repeats the text for
        // devices that scroll it across the status bar.
        notification.setAutoCancel(true);
        notification.setTicker(text);

        notification.setContentTitle(title);
        notification.setContentText(text);

        notification.setContentIntent(pendingIntent);

        notification.setWhen(System.currentTimeMillis());
        // без звука, вибрации и индикатора по умолчанию
        notification.setDefaults(0);
        Notification n = notification.build();

        // список уведомлений
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // показать уведомление
        nm.notify(id, n);
    }

    /**
     * Appends the caption and the formatted amount only when the amount is nonzero, with a comma
     * separator only if the message already has text. Example: an empty message, the caption Today
     * and -150 give "Today" plus -150 formatted by mMoneyFormat. A following call with the caption
     * Soon and 0 returns that text unchanged.
     */
    private String concatMessage(String message, CharSequence caption, double money)
    {
        if (money != 0)
        {
            if (!message.isEmpty()) message += ", ";
            message += caption.toString() + " " + mMoneyFormat.format(money);
        }
        return message;
    }

    @Override
    public void run() {

        // The helper is closed right after the queries, before any notification is built.
        // Everything after the close works only with objects already loaded.
        DatabaseHelper databaseHelper = new DatabaseHelper(mContext);

        // The profile and both plan items are created before the check so that the code after the
        // database block can read them even when no active profile is found. In that case
        // currentFilter stays null.
        Profile profile = new Profile();
        BZFilters currentFilter = null;
        PlanBriefItem planCurrent = new PlanBriefItem();
        PlanBriefItem planIncome = new PlanBriefItem();
        if (profile.findByCondition(databaseHelper, "Profiles_Active = 1")
                && profile.getUsePaymentNotifications()) // 1. найден активный профиль и 2. включены уведомления о плановых платежах
        {
            Calendar dateStartToday = BZCalendar.getStartOfCurrentDay();
            Calendar dateEndToday = BZCalendar.getEndOfCurrentDay();
            // Today's window covers planned transactions whose regular-payment notify flag is set,
            // from the start to the end of the current day.
            BZFilters todayFilter = createFilter(mContext, 0, true, true, dateStartToday, dateEndToday);

            planCurrent.setCurrency(profile.getCurrency());
            // Today's sums are computed in the profile's currency.
            planCurrent.findByCondition(databaseHelper, todayFilter.getConditions(mContext, true));

             // A look-ahead of N days runs from the start of tomorrow to the end of day N,
             // counting tomorrow as day 1. For example, N = 3 covers tomorrow and the two days
             // after it, because the end of tomorrow is moved forward by N - 1 = 2 days.
             if (profile.getPaymentNotificationsDays() > 0)
             {
                Calendar dateStartTomorrow = BZCalendar.getStartOfNextDay();
                Calendar dateEndTomorrow = BZCalendar.getEndOfNextDay();
                // до конца следующего дня + (число дней пользователя - 1)
                dateEndTomorrow.add(Calendar.DAY_OF_YEAR, profile.getPaymentNotificationsDays() - 1);
                // фильтр для окна транзакций охватывает и ближайшие дни
                dateEndToday = dateEndTomorrow;
                BZFilters tomorrowFilter = createFilter(mContext, 0, true, true, dateStartTomorrow, dateEndTomorrow);

                planIncome.setCurrency(profile.getCurrency());
                // This second plan item holds the upcoming-days sums of both expense and income
                // planned values, and both notifications below read it.
                planIncome.findByCondition(databaseHelper, tomorrowFilter.getConditions(mContext, true));
             }
            // Built last so that its end bound is the extended one when a look-ahead is set, and
            // the end of today otherwise. This is the filter attached to both notifications.
            currentFilter = createFilter(mContext, 0, true, true, dateStartToday, dateEndToday);
        }
        databaseHelper.close();

        // Определим код валюты
        String currencyCode = profile.getCurrency().getName();
        // A non-empty currency name gets a comma and a space in front so it can be appended
        // directly to the title. An empty name adds nothing.
        if (!currencyCode.isEmpty()) currencyCode = ", " + currencyCode;

        // -------------------- Расходы ---------------------------------------------------------

        if (planCurrent.getOutcomePlannedValue() < 0
                || planIncome.getOutcomePlannedValue() < 0)
        {
            // Сообщения для шторки
            String messageContent = "";
            // The expense notification is raised when either expense sum is below zero. The income
            // one below requires a sum above zero. Within the message, each period is included
            // only if its sum is nonzero.
            messageContent = concatMessage(messageContent, mContext.getText(R.string.notifications_caption_planned_payments_today), planCurrent.getOutcomePlannedValue());
            messageContent = concatMessage(messageContent, mContext.getText(R.string.notifications_caption_planned_payments_soon), planIncome.getOutcomePlannedValue());

            // Заголовок - расходы
            String messageTitle = mContext.getText(R.string.notifications_caption_planned_payments_expenses)
                    .toString().concat(currencyCode);
            // Id 1 is reserved for expenses. Posting the same id again replaces the earlier
            // notification, so repeated runs update the entry instead of stacking new ones.
            showNotification(1
                    , messageTitle
                    , messageContent
                    , currentFilter
                    , R.drawable.ic_stat_action_minus
            );
        }

        // -------------------- Доходы ----------------------------------------------------------

        if (planCurrent.getIncomePlannedValue() > 0
                || planIncome.getIncomePlannedValue() > 0)
        {
            // Сообщения для шторки
            String messageContent = "";
            // Incomes are handled independently of expenses, so both notifications, one of them or
            // neither can be shown.
            messageContent = concatMessage(messageContent, mContext.getText(R.string.notifications_caption_planned_payments_today), planCurrent.getIncomePlannedValue());
            messageContent = concatMessage(messageContent, mContext.getText(R.string.notifications_caption_planned_payments_soon), planIncome.getIncomePlannedValue());

            // заголовок, доходы
            String messageTitle = mContext.getText(R.string.notifications_caption_planned_payments_incomes)
                    .toString().concat(currencyCode);
            // Id 2 keeps the income notification apart from the expense one while it is replaced
            // in the same way on later runs.
            showNotification(2
                    , messageTitle
                    , messageContent
                    , currentFilter
                    , R.drawable.ic_stat_action_plus
            );
        }
    }
}
