package bme.service.sms;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Gathers all visible text of a notification into one string, dropping fragments already contained
 * in longer ones.
 */
public class NotificationTextExtractor
{
    @SuppressLint({"NewApi", "InlinedApi"})
    public static String getText(Context context, Notification notification)
    {
        Bundle extras = null;
        // Before KitKat there are no extras, so the texts are read by inflating the notification's
        // RemoteViews instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            extras = notification.extras;

        ArrayList<String> texts = new ArrayList<>();

        if(extras != null)
        {
            addToTexts(texts, extras, Notification.EXTRA_TITLE);
            addToTexts(texts, extras, Notification.EXTRA_TITLE_BIG);
            addToTexts(texts, extras, Notification.EXTRA_TEXT_LINES);
            addToTexts(texts, extras, Notification.EXTRA_TEXT);
            addToTexts(texts, extras, Notification.EXTRA_SUB_TEXT);
            addToTexts(texts, extras, Notification.EXTRA_INFO_TEXT);
            addToTexts(texts, extras, Notification.EXTRA_SUMMARY_TEXT);

            addToTexts(texts, notification.tickerText);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                addToTexts(texts, extras, Notification.EXTRA_BIG_TEXT);
        }
        else
        {
            addToTexts(texts, notification.tickerText);
            addToTexts(context, texts, notification.contentView);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                addToTexts(context, texts, notification.bigContentView);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                addToTexts(context, texts, notification.headsUpContentView);
        }

        return getMaximalText(texts);
    }

    private static void addToTexts(ArrayList<String> texts, ViewGroup group)
    {
        for(int i=0; i<group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            if(child instanceof ViewGroup)
                addToTexts(texts, (ViewGroup)child);
            else
            {
                if(child instanceof TextView)
                {
                    TextView textView = (TextView)child;
                    String text = textView.getText().toString();
                    if(text != null && !text.isEmpty())
                        texts.add(text);
                }
            }
        }
    }

    private static void addToTexts(Context context, ArrayList<String> texts, RemoteViews remoteViews)
    {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(remoteViews != null)
        {
            if (layoutInflater != null)
            {
                try
                {
                    // The layout is inflated and the remote actions are reapplied to recover the
                    // text shown. Any failure, including a root that is not a ViewGroup, is caught
                    // and only loses that view's text.
                    ViewGroup localView = (ViewGroup)layoutInflater.inflate(remoteViews.getLayoutId(), null);
                    remoteViews.reapply(context, localView);
                    addToTexts(texts, localView);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps each distinct text not contained in another and joins them with " >> ". For example,
     * ["Bank", "Bank: paid 10", "paid 10"] gives "Bank: paid 10". An empty list gives "".
     */
    private static String getMaximalText(ArrayList<String> texts)
    {
        ArrayList<String> maximals = new ArrayList<>();

        for(String text : texts)
        {
            if(!maximals.contains(text) && isTextMaximal(texts, text))
                maximals.add(text);
        }

        StringBuilder result = new StringBuilder();

        for(String text : maximals)
        {
            if(result.length() > 0)
                result.append(" >> ");

            result.append(text);
        }

        return result.toString();
    }

    private static boolean isTextMaximal(ArrayList<String> texts, String text)
    {
        boolean isMaximal = true;

        for(String compared : texts)
        {
            // Equal strings do not rule each other out, so duplicates stay maximal; getMaximalText
            // removes the repeats.
            if(!compared.equals(text) && compared.contains(text))
            {
                isMaximal = false;
                break;
            }
        }
        return isMaximal;
    }

    private static void addToTexts(ArrayList<String> texts, CharSequence text)
    {
        if(text != null && text.length() > 0)
        {
            texts.add(text.toString());
        }
    }

    private static void addToTexts(ArrayList<String> texts, Bundle extras, String extra)
    {
        CharSequence text = extras.getCharSequence(extra);
        if(text != null && text.length() > 0)
            texts.add(text.toString());
    }
}
