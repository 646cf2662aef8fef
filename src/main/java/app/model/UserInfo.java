/*
 * Aggregates an account summary: profile, auth state, latest order, currency, unread and unpaid
 * flags, gift card and coupon counts, username and update flag. Object getters return references
 * as stored.
 */
package app.model;

import app.util.TextHelper;

public class UserInfo {
	public UserProfile getProfile() {
		return profile;
	}

	public UserProfile profile;
    public int authStatus;
    public byte authFlag;
    public OrderSummary.OrderItem order;
	public CurrencyInfo currency;
	public boolean hasNoPaymentOrders;
	public boolean hasNoReadMessage;
    /**
     * giftCardNum and couponNum are strings routed through TextHelper.orEmpty, not numbers.
     */
    public String giftCardNum;
	public String couponNum;
	public String username;
	public boolean hasUpdateVersion;
    /**
     * Defaults to "n", and getReceiveFlag returns it raw, without TextHelper.
     */
    public String receiveFlag = "n";

	public int getAuthStatus() {
        return authStatus;
    }

    public String getGiftCardNum() { return TextHelper.orEmpty(giftCardNum);}

	public boolean isHasNoPaymentOrders() {
		return hasNoPaymentOrders;
	}

	public boolean isHasNoReadMessage() {
		return hasNoReadMessage;
	}

	public CurrencyInfo getCurrency() {
		return currency;
	}

	public String getUsername() {
		return TextHelper.orEmpty(username);
	}

	public OrderSummary.OrderItem getOrder() {
		return order;
	}

	/**
	 * True only when authFlag is exactly 1; authStatus is separate and returned as its raw int.
	 */
	public boolean isShowAuth() {
		return authFlag == 1;
	}

	public boolean isHasUpdateVersion() {
		return hasUpdateVersion;
	}

	public String getCouponNum() {
		return TextHelper.orEmpty(couponNum);
	}

	public String getReceiveFlag() {
		return receiveFlag;
	}

	public void setCurrency(CurrencyInfo currency){
		this.currency = currency;
	}

	public void setReceiveFlag(String flag){
		this.receiveFlag = flag;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
