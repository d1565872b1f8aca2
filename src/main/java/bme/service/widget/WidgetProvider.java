package bme.service.widget;

/**
 * Provider of the standard actual balance and turnover widget, updated by WidgetUpdater.
 */
public class WidgetProvider extends BZActualWidgetProvider {
}
