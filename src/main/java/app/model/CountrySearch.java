/*
 * Row of the xUtils "search" table describing a country or region entry: name, code, open status,
 * type, currency and lowest package price. getStatus turns the status string into an int code, and
 * valid combines that code with a non-empty id. The boolean constructor builds a placeholder row
 * whose status maps to -1.
 */
package app.model;

import android.text.TextUtils;

import org.xutils.BuildConfig;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import app.util.TextHelper;

@Table(name = "search")
public class CountrySearch {

    @Column(name = "id",isId = true)
    public String id;

    @Column(name="name")
    public String countryName;

    @Column(name="code")
    public String countryCode;

    @Column(name = "status")
    public String openStatus;

    /**
     * Defaults to -1, so a row with no type set is neither 0 nor 1, and isRegion returns false for
     * it.
     */
    @Column(name = "type")
    public byte type = -1;

    @Column(name = "currency")
    public String currency;

    @Column(name = "price")
    public String packageLowestPrice;

    public String getCountryCode() {
        return TextHelper.orEmpty(countryCode);
    }

    public String getCountryName() {
        return TextHelper.orEmpty(countryName);
    }

    public String getCurrency() {
        return TextHelper.orEmpty(currency);
    }

    /**
     * Unlike the other getters, returns id as stored, which may be null; valid checks it with
     * TextUtils.isEmpty.
     */
    public String getId() {
        return id;
    }

    public String getLowPrice() {
        return TextHelper.orEmpty(packageLowestPrice);
    }

    public String getOpenStatus(){
        return TextHelper.orEmpty(openStatus);
    }

    public CountrySearch(){
    }

    public String getPackageLowestPrice() {
        return TextHelper.orEmpty(packageLowestPrice);
    }

    public byte getType() {
        return type;
    }

    /**
     * @return 1 是可用 0不可用 -1退出（空壳）
     */
    public int getStatus(){
        // Null or any unlisted status leaves 0. Matching is case-sensitive, so "Yes" gives 0 and
        // only the exact uppercase "EMPTY" gives -1. "ING" or "ing" gives 2.
        int val = 0;
        if(openStatus != null){
            switch (openStatus){
                case "Y":
                case "y":
                    val = 1;
                    break;
                case "N":
                case "n":
                    val = 0;  //unknow,invalid
                    break;
                case "ING":
                case "ing":
                    val = 2;
                    break;
                case "EMPTY":
                    val = -1;
                    break;
            }
        }
        return val;
    }

    public String getUnit() {
        return TextHelper.orEmpty(currency);
    }
    /**
     * 是否一个区域
     */
    public boolean isRegion() {
        return type == 0 || type == 1;
    }

    @Override
    public String toString() {
        // The DEBUG flag read here comes from the xUtils BuildConfig import. When set, every field
        // is printed, with currency and price left out if null; otherwise only the country code
        // from getCountryCode is returned.
        return BuildConfig.DEBUG
                ? "CountrySearch{" +
                "id='" + id + '\'' +
                ", countryName='" + countryName + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", openStatus='" + openStatus + '\'' +
                ", type=" + type +
                (currency == null ? "" : ", currency='" + currency + '\'') +
                (packageLowestPrice != null ? ", packageLowestPrice='" + packageLowestPrice + '\'' : "") +
                '}'
                : getCountryCode();
    }

    /**
     *
     * @return true = open
     */
    public boolean valid() {
        // True only when the id is non-empty and the status is "Y" or "y"; an "ING" entry, status
        // 2, counts as not open.
        return !TextUtils.isEmpty(id) && getStatus() == 1;
    }

    /**
     * The flag argument is not read, so any call gives a row with status "EMPTY". getStatus then
     * returns -1 and valid returns false, and type keeps its default of -1.
     */
    public CountrySearch(boolean empty){
        openStatus = "EMPTY";
    }
}
