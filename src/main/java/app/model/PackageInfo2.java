/*
 * Holds a package's display data together with the ids of the package, its country and its
 * currency.
 */
package app.model;

import app.util.TextHelper;

public class PackageInfo2 {

    //套餐图片
    public String packageImg;
    //套餐名
    public String packageName;
    //货币符号
    public String currencySymbol;
    //套餐价格
    public String packageDayPrice;
    public String packageId;
    public String countryId;
    public String currencyId;

    /**
     * The three id getters return the raw fields, which may be null. The display getters go
     * through TextHelper.orEmpty.
     */
    public String getCountryId() {
        return countryId;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public String getCurrencySymbol() {
        return TextHelper.orEmpty(currencySymbol);
    }

    /**
     * The day price is kept as text and is not parsed here.
     */
    public String getPackageDayPrice() {
        return TextHelper.orEmpty(packageDayPrice);
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPackageImg() {
        return TextHelper.orEmpty(packageImg);
    }

    public String getPackageName() {
        return TextHelper.orEmpty(packageName);
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
