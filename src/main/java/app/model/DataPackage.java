/*
 * Describes a purchasable data package: size, names, country and operator, prices, discount
 * display and several tip URLs. Identity is the id compared without regard to case, and hashCode
 * folds each character the same way so equal packages hash equally. String getters route through
 * TextHelper.orEmpty, except name and summary, which go through TextHelper.orDefault with
 * "NO_DATA" as fallback.
 */
package app.model;

import android.support.annotation.Nullable;

import java.util.List;

import app.util.TextHelper;

// 流量套餐信息
public class DataPackage {
    public int netNum;
    public String id;
    public String packageName;


    public List<Object> getContainItems() {
        return containItems;
    }

    public List<Object> containItems;

    public String packageSummary;

    public String getUrlTipForLease() {
        return TextHelper.orEmpty(leaseTipsUrl);
    }

    public String getUrlTipForBuy() {
        return TextHelper.orEmpty(buyTipsUrl);
    }

    public String getUrlUserExplain() {
        return TextHelper.orEmpty(useExplainUrl);
    }
    public String leaseTipsUrl;
    public String buyTipsUrl;
    public String useExplainUrl;
    public String packagePicUrl;
    public String packageUrl;

    public String countryId;
    public String countryName;

    public double packagePrice;
    public String operatorId;
    public String currency;
    public int talkTime;
    public String discountTitle;
    public byte showDiscount;

    public double purchasePrice;

    public String getPackageUrl() {
        return TextHelper.orEmpty(packageUrl);
    }
    public int getTalkTime() {
        return talkTime;
    }

    public String getPackageSummary() {
        return TextHelper.orDefault(packageSummary, "NO_DATA");
    }

    public String getPackageName() {
        return TextHelper.orDefault(packageName, "NO_DATA");
    }

    public String getPackageImg() {
        return TextHelper.orEmpty(packagePicUrl);
    }

    /**
     * Any nonzero byte shows the discount, not only 1, unlike the byte flags compared against 1 in
     * AccountFlags.
     */
    public boolean isShowDiscount() {
        return showDiscount != 0;
    }

    public String getDiscountTitle() {
        return TextHelper.orEmpty(discountTitle);
    }

    public int getDataFlow() {
        return netNum;
    }

    public String getCountryName() {
        return TextHelper.orEmpty(countryName);
    }

    public String getCountryId() {
        return TextHelper.orEmpty(countryId);
    }

    public String getOperatorId() {
        return TextHelper.orEmpty(operatorId);
    }

    public String getCurrency() {
        return TextHelper.orEmpty(currency);
    }

    public double getPackagePrice() {
        return packagePrice;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    /**
     * True when the two prices differ by at least 0.01 either way; 10.00 against 9.50 differs by
     * 0.5 and shows the purchase price, while 10.00 against 10.004 stays hidden.
     */
    public boolean showPurchase() {
        return Math.abs(purchasePrice - packagePrice) >= 0.01;
    }

    public void setId(String id) { this.id = id;}

    public String getId() { return id;}

    public void setPackagePrice(double price) { this.packagePrice = price; }

    public void setPurchasePrice(double price) { this.purchasePrice = price; }

    public void setPackageUrl(String url) { this.packageUrl = url;

    }

    public void setPackageName(String name) { this.packageName = name;}

    public void setPackageSummary(String summary) { this.packageSummary = summary; }

    @Override
    public boolean equals(@Nullable Object obj) {
        // A null id on either side makes the result false, so a package without an id equals
        // nothing; otherwise ids match ignoring case, so "AB" equals "ab".
        return id != null && obj != null
                && obj instanceof DataPackage
                && ((DataPackage) obj).id != null
                && id.equalsIgnoreCase(((DataPackage) obj).id);
    }

    @Override
    public int hashCode() {
        if (id == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            // Upper- then lower-casing each character follows the per-character rule of
            // equalsIgnoreCase; "AB" and "ab" both give 31*97+98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return h;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
