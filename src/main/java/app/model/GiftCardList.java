/*
 * Groups gift card items under one currency symbol and image URL; each item holds an id, face
 * price, selling price and name, all as strings.
 */
package app.model;

import java.util.List;

import app.util.TextHelper;

public class GiftCardList {
    public String currencySymbol;

    public String getCurrencySymbol() {
        return TextHelper.orEmpty(currencySymbol);
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    /**
     * Returns the list as stored, null until setGiftCardItems or a direct field write assigns it,
     * so callers need a null check.
     */
    public List<GiftCardItem> getGiftCardItems() {
        return giftCardItems;
    }

    public void setGiftCardItems(List<GiftCardItem> giftCardItems) {
        this.giftCardItems = giftCardItems;
    }

    /**
     * The image URL belongs to the whole list; items carry no image field of their own.
     */
    public String getImgUrl() {
        return TextHelper.orEmpty(imgUrl);
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public List<GiftCardItem> giftCardItems;
    public String imgUrl;

    public static class GiftCardItem {

        /**
         * Item getters route through TextHelper.orEmpty, while the list getter returns the raw list.
         */
        public String getId() {
            return TextHelper.orEmpty(id);
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * price and sellPrice are both strings, so comparing or summing them needs parsing by the
         * caller.
         */
        public String getPrice() {
            return TextHelper.orEmpty(price);
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getSellPrice() {
            return TextHelper.orEmpty(sellPrice);
        }

        public void setSellPrice(String sellPrice) {
            this.sellPrice = sellPrice;
        }

        public String getGiftCardName() {
            return TextHelper.orEmpty(giftCardName);
        }

        public void setGiftCardName(String giftCardName) {
            this.giftCardName = giftCardName;
        }

        public String id;
        public String price;
        public String sellPrice;
        public String giftCardName;
    }
}
