/*
 * Describes recharge options: a list of preset RechargeItem amounts, bounds for a custom amount,
 * an agreement text and a flag that allows custom amounts. The byte flags count as true only when
 * they equal 1. valid checks only that both bounds are present.
 */
package app.model;

import android.text.TextUtils;

import java.util.List;

import app.util.TextHelper;

/**
 * 充值配置
 */
public class RechargeConfig {

    public static class RechargeItem {
        public String actImg;

        public String donationPrice;

        public String item;

        public String itemName;

        public String price;

        /**
         * Stored as a byte. isShowActFlag treats only 1 as true, so 2 or -1 read as false.
         */
        public byte showActFlag;

        public String getActImg() {
            return TextHelper.orEmpty(actImg);
        }

        public String getDonationPrice() {
            return TextHelper.orEmpty(donationPrice);
        }

        public String getItem() {
            return TextHelper.orEmpty(item);
        }

        public String getItemName() {
            return TextHelper.orEmpty(itemName);
        }

        public String getPrice() {
            return TextHelper.orEmpty(price);
        }

        public boolean isShowActFlag() {
            return showActFlag == 1;
        }

        public void setActImg(String actImg) {
            this.actImg = actImg;
        }

        public void setDonationPrice(String donationPrice) {
            this.donationPrice = donationPrice;
        }

        public void setItem(String item) {
            this.item = item;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public void setShowActFlag(boolean showActFlag) {
            // Writes 1 or 0, the values that isShowActFlag reads back.
            this.showActFlag = showActFlag ? (byte) 1 : (byte) 0;
        }
    }

    public String currency;//货币简写

    public String currencyName;//货币名称

    public String imgUrl;

    public List<RechargeItem> items;

    public String maxAmount;//可充值的最大金额

    public String minAmount;//可充值的最小金额

    public String rechargeAgreement;//充值协议

    /**
     * Byte flag; in isSupportCustomPrice only the value 1 enables custom amounts.
     */
    public byte supportCustomPrice;//支持自定义充值金额

    public String getCurrency() {
        return TextHelper.orEmpty(currency);
    }

    public String getCurrencyName() {
        return TextHelper.orEmpty(currencyName);
    }

    public String getImgUrl() {
        return TextHelper.orEmpty(imgUrl);
    }

    /**
     * Returns the stored list as is, which may be null, unlike the string getters.
     */
    public List<RechargeItem> getItems() {
        return items;
    }

    public String getMaxAmount() {
        return TextHelper.orEmpty(maxAmount);
    }

    public String getMinAmount() {
        return TextHelper.orEmpty(minAmount);
    }

    public String getRechargeAgreement() {
        return TextHelper.orEmpty(rechargeAgreement);
    }

    public boolean isSupportCustomPrice() {
        return supportCustomPrice == 1;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setItems(List<RechargeItem> items) {
        this.items = items;
    }

    public void setRechargeAgreement(String rechargeAgreement) {
        this.rechargeAgreement = rechargeAgreement;
    }

    public boolean valid() {
        // Checks only that both bounds are non-empty text. The values are neither parsed nor
        // compared, so "abc" passes.
        return !TextUtils.isEmpty(minAmount) && !TextUtils.isEmpty(maxAmount);
    }
}
