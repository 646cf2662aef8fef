/*
 * Carries one currency's id, name, symbol and image together with its given, prestored and balance
 * amounts and a link label with its URL. Setters store the value exactly as passed, the getters
 * are the read side, and toString exposes just the name.
 */
package app.model;

import app.util.TextHelper;

public class CurrencyInfo {
	/**
	 * currencyId is kept as a string, unlike the numeric long ids used by Address and StationInfo.
	 */
	public String currencyId;
	public String currencyName;
	public String currencySymbol;
	public String imgUrl;
	/**
	 * The three amount fields giveAmount, prestoreAmount and balance are strings, so any
	 * arithmetic on them needs parsing by the caller.
	 */
	public String giveAmount;
	public String prestoreAmount;
	public String balance;
	public String linkName;
	public String linkUrl;

	/**
	 * Every getter here routes its field through TextHelper.orEmpty before returning it.
	 */
	public String getCurrencyId() {
		return TextHelper.orEmpty(currencyId);
	}

	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

	public String getCurrencyName() {
		return TextHelper.orEmpty(currencyName);
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public String getCurrencySymbol() {
		return TextHelper.orEmpty(currencySymbol);
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public String getImgUrl() {
		return TextHelper.orEmpty(imgUrl);
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getGiveAmount() {
		return TextHelper.orEmpty(giveAmount);
	}

	public void setGiveAmount(String giveAmount) {
		this.giveAmount = giveAmount;
	}

	public String getPrestoreAmount() {
		return TextHelper.orEmpty(prestoreAmount);
	}

	public void setPrestoreAmount(String prestoreAmount) {
		this.prestoreAmount = prestoreAmount;
	}

	public String getBalance() {
		return TextHelper.orEmpty(balance);
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getLinkName() {
		return TextHelper.orEmpty(linkName);
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public String getLinkUrl() {
		return TextHelper.orEmpty(linkUrl);
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	/**
	 * Returns only the name, so pickers that render items with toString show the currency name.
	 */
	@Override
	public String toString() {
		return getCurrencyName();
	}

}
