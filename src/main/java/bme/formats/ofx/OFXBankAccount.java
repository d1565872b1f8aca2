/*
 * Holds the bank, branch and account identifiers from an OFX account element. Only the account
 * number can be set or read, and it is the only value used for matching.
 */
package bme.formats.ofx;

import org.simpleframework.xml.Element;

public class OFXBankAccount {

	@Element(name = "BANKID", required = false)
	private String mBankID;
	@Element(name = "BRANCHID", required = false)
	private String mBranchID;
	@Element(name = "ACCTID", required = false)
	private String mAccountNumber;

	/**
	 * Only methods below. All fields private.
	 */
	public void setAccountNumber(String Number) {
		mAccountNumber = Number;
	}

	public String getAccountNumber() {
		return mAccountNumber;
	}

	public boolean isAccountEquals(String fileAccount) {
		// A missing account number never matches, even when fileAccount is null too.
		return mAccountNumber != null ? mAccountNumber.equals(fileAccount) : false; 
	}

}
