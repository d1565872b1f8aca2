package bme.database.cursor;

/**
 * Adds the transaction columns and the names of the joined objects to the fields inherited from
 * BZNamedObjectIndexes; they read 0 until assigned.
 */
public class TransactionIndexes extends BZNamedObjectIndexes {
    public int Time;
    public int Value;
    public int Note;
    public int Planned;
    public int Eliminable;
    public int IsForeign;
    public int Total;
    public int CurrencyValue;
    public int CurrencyRate;
    public int CurrencyName;
    public int Account;
    public int AccountName;
    public int AccountIcon;
    public int AccountIconColor;
    public int AccountCurrencyName;
    public int BudgetItem;
    public int BudgetItemName;
    public int BudgetItemIsHidden;
    public int Project;
    public int ProjectName;
    public int ProjectIsHidden;
    public int Contractor;
    public int ContractorName;
    public int ContractorIsHidden;
    public int Unit;
    public int UnitName;
    public int UnitIsHidden;
    public int Node;
    public int NodeName;
    public int PermanentTransactionsId;
    public int ConnectedTransactionsId;
    public int TransactionDetailsId;
}
