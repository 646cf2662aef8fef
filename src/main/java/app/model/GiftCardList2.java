/*
 * Wraps a list of GiftCard records together with a guide link. The getters pass strings through
 * TextHelper and the list through TextHelper.orEmptyList. Each GiftCard stores a card's balance,
 * binding flag, currency, creation time, number, password and total as text.
 */
package app.model;

import android.text.TextUtils;

import java.util.List;

import app.util.TextHelper;

/**
 * 用户设备礼品卡列表
 */
public class GiftCardList2 {

    public static class GiftCard {

        public String balance;

        public String bindingFlag;

        public String currency;

        public String generateTime;

        public String giftNumber;//礼品卡卡号

        public String giftPassWord;

        public int id;

        public String totalAmount;

        public String getBalance() {
            return TextHelper.orEmpty(balance);
        }

        public String getBindingFlag() {
            return TextHelper.orEmpty(bindingFlag);
        }

        public String getCurrency() {
            return TextHelper.orEmpty(currency);
        }

        public String getGenerateTime() {
            return TextHelper.orEmpty(generateTime);
        }

        public String getGiftNumber() {
            return TextHelper.orEmpty(giftNumber);
        }

        public String getGiftPassWord() {
            return TextHelper.orEmpty(giftPassWord);
        }

        public int getId() {
            return id;
        }

        public String getTotalAmount() {
            return TextHelper.orEmpty(totalAmount);
        }

        public String getTotalAmountString() {
            // Writes the fallbacks back into the fields, so after this call currency is not null.
            // A null totalAmount also becomes "xx" for later getTotalAmount calls. For example,
            // currency "USD" with a null totalAmount returns "USDxx".
            if (currency == null) currency = "";
            if (totalAmount == null) totalAmount = "xx";
            return currency + totalAmount;
        }

        public boolean isBinding() {
            // True only for the exact text "1". TextUtils.equals accepts a null bindingFlag and
            // then gives false.
            return TextUtils.equals("1",bindingFlag);
        }

        public void setBalance(String balance) {
            this.balance = balance;
        }

        public void setBindingFlag(String bindingFlag) {
            this.bindingFlag = bindingFlag;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public void setGenerateTime(String generateTime) {
            this.generateTime = generateTime;
        }

        public void setGiftNumber(String giftNumber) {
            this.giftNumber = giftNumber;
        }

        public void setGiftPassWord(String giftPassWord) {
            this.giftPassWord = giftPassWord;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setTotalAmount(String totalAmount) {
            this.totalAmount = totalAmount;
        }
    }

    public List<GiftCard> giftCards;

    public String guideLink;

    /**
     * The list getter goes through TextHelper.orEmptyList, while setGiftCards stores whatever it
     * is given, null included.
     */
    public List<GiftCard> getGiftCards() {
        return TextHelper.orEmptyList(giftCards);
    }

    public String getGuideLink() {
        return TextHelper.orEmpty(guideLink);
    }

    public void setGiftCards(List<GiftCard> giftCards) {
        this.giftCards = giftCards;
    }

    public void setGuideLink(String guideLink) {
        this.guideLink = guideLink;
    }
}
