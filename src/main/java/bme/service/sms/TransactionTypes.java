package bme.service.sms;

/**
 * Kind of a transaction made from a message: an ordinary one, a transfer between accounts, a
 * balance correction or a bank commission.
 */
public enum TransactionTypes {
    Normal,
    Transfer,
    Correction,
    Commission
}
