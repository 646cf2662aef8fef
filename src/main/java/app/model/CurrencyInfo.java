package app.model;

import n1.TextHelper;

/**
 * Currency and wallet figures are held as strings exactly as stored. Any numeric parsing or
 * rounding happens in callers.
 */
public class CurrencyInfo {
	public String currencyId;
	public String currencyName;
	public String currencySymbol;
	public String imgUrl;
	public String giveAmount;
	public String prestoreAmount;
	public String balance;
	public String linkName;
	public String linkUrl;

	/**
	 * Every getter here routes its field through TextHelper.b before returning it.
	 */
	public String getCurrencyId() {
		return TextHelper.b(currencyId);
	}

	/**
	 * The parameter name differs from the field, but it is stored straight into currencyId.
	 */
	public void setCurrencyId(String wmCurrencyId) {
		this.currencyId = wmCurrencyId;
	}

	public String getCurrencyName() {
		return TextHelper.b(currencyName);
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public String getCurrencySymbol() {
		return TextHelper.b(currencySymbol);
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public String getImgUrl() {
		return TextHelper.b(imgUrl);
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getGiveAmount() {
		return TextHelper.b(giveAmount);
	}

	public void setGiveAmount(String giveAmount) {
		this.giveAmount = giveAmount;
	}

	public String getPrestoreAmount() {
		return TextHelper.b(prestoreAmount);
	}

	public void setPrestoreAmount(String prestoreAmount) {
		this.prestoreAmount = prestoreAmount;
	}

	public String getBalance() {
		return TextHelper.b(balance);
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getLinkName() {
		return TextHelper.b(linkName);
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public String getLinkUrl() {
		return TextHelper.b(linkUrl);
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

}
