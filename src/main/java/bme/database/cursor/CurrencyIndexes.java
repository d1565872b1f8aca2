package bme.database.cursor;

/**
 * Adds Rate, Date, Presentation, FullName and FractionDigits to the fields inherited from
 * BZCodedObjectIndexes; they read 0 until assigned.
 */
public class CurrencyIndexes extends BZCodedObjectIndexes {
    public int Rate;
    public int Date;
    public int Presentation;
    public int FullName;
    public int FractionDigits;
    public int ExchangeSource;
}
