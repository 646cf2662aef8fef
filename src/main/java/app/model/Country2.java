/*
 * Describes one country or region offer: names in several languages, images, lowest price and
 * currency, and flags for hot, new and open state. Only id, name, initial, code and imgS are
 * mapped to columns of the "country" table. compareTo orders a list by open status first and by
 * initial second. Both comparison methods replace a null initial on this object with a single
 * space before comparing. Most string getters turn null into "".
 */
package app.model;

import android.text.TextUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import app.util.TextHelper;

@Table(name = "country")
public class Country2 implements java.lang.Comparable<Country2> {
    /**
     * A space sorts before letters and digits, so on a tie a country with no initial comes before
     * one with an initial.
     */
    public static final String EMPTY = " ";

    /**
     * 国家编号(唯一标识符)
     */
    @Column(name = "id", isId = true)
    public String id;
    /**
     * 国家名称(未翻译)
     */
    @Column(name = "name")
    public String countryName;
    /**
     * 国家首字母(参与排序)
     */
    @Column(name = "initial")
    public String initial;
    /**
     * 当前国家开通的最低价格,如果有的话
     */
    public String packageLowestPrice;
    /**
     * 国家在线状态描述
     */
    public char registerStatus;
    /**
     * 开通套餐状态描述
     */
    public String openStatus;
    /**
     * 国家代码
     */
    @Column(name = "code")
    public String countryCode;
    /**
     * 中文名称
     */
    public String chineseName;
    public String traditionalName;
    /**
     * 英文名称
     */
    public String englishName;
    /**
     * 国家大图
     */
    public String imgL;
    /**
     * 国家中图
     */
    public String imgM;
    /**
     * 国家小图
     */
    @Column(name = "imgS")
    public String imgS;
    /**
     * 当前国家开通的最低价格单位,如果有的话
     */
    public String currency;
    /**
     * 套餐有效天数
     */
    public int postDays;
    /**
     * 是否热门
     */
    public int hotFlag = 0;

    /**
     * 新上架
     */
    public int newFlag;

    /**
     * 国家类型,-1为默认,0或1为区域
     */
    public byte type = -1;

    /**
     * Orders by initial only and ignores open status.
     */
    public int compare(Country2 o) {
        if (initial == null) {
            initial = EMPTY;
        }
        return initial.compareTo(o.initial);
    }

    public String getCountryName() {
        return TextHelper.nullToEmpty(countryName);
    }

    public String getCountryCode() {
        return TextHelper.nullToEmpty(countryCode);
    }

    public String getCurrency() {

        return TextHelper.nullToEmpty(currency);
    }

    /**
     * 是否为热门国家
     *
     * @return 是热门国家返回TRUE
     */
    public boolean getHotFlag() {
        // Any nonzero value counts as hot, for example 2 as well as 1; getNewFlag reads newFlag
        // the same way.
        return hotFlag != 0;
    }

    public String getId() {
        return id;
    }

    public String getImgL() {
        return TextHelper.nullToEmpty(imgL);
    }

    public String getImgM() {
        return TextHelper.nullToEmpty(imgM);
    }

    public String getImgS() {
        return TextHelper.nullToEmpty(imgS);
    }

    public String getInitial() {
        return TextHelper.nullToEmpty(initial);
    }

    /**
     * getLowPrice and getPackageLowestPrice return the same field, as do getCurrency and getUnit,
     * and getName and getCountryName.
     */
    public String getLowPrice() {
        return TextHelper.nullToEmpty(packageLowestPrice);
    }

    public String getName() {
        return TextHelper.nullToEmpty(countryName);
    }

    public boolean getNewFlag() {
        return newFlag != 0;
    }

    public String getPackageLowestPrice() {
        return TextHelper.nullToEmpty(packageLowestPrice);
    }

    public int getPostDays() {
        return postDays;
    }

    public char getRegisterStatus() {
        return registerStatus;
    }

    /**
     * 获得币种
     *
     * @return 币种信息
     */
    public String getUnit() {
        return TextHelper.nullToEmpty(currency);
    }

    /**
     * 国家套餐开通状态,{@code true}后台开通才能浏览。{@code false}后台关闭不能够浏览
     *
     * @return 套餐开通状态
     */
    public boolean isOpenStatus() {
        // Only "y" or "Y" counts as open; null or any other value counts as closed.
        return "y".equalsIgnoreCase(openStatus);
    }

    /**
     * 是否区域
     *
     * @return {@code true} 区域
     */
    public boolean isRegion() {
        // type defaults to -1, so a country counts as a region only after type has been set to 0
        // or 1.
        return type == 0 || type == 1;
    }

    public boolean isShowLowPrice() {
        // The lowest price is shown only when a currency is set; packageLowestPrice itself is not
        // checked.
        return !TextUtils.isEmpty(currency);
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setHotFlag(int hotFlag) {
        this.hotFlag = hotFlag;
    }

    public void setNewFlag(int newFlag) {
        this.newFlag = newFlag;
    }

    public void setPackageLowestPrice(String packageLowestPrice) {
        this.packageLowestPrice = packageLowestPrice;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo(Country2 country) {
        // The default is written into this object's own fields, so sorting a list can leave null
        // initial and openStatus values replaced afterwards.
        if (initial == null) {
            initial = EMPTY;
        }
        // 直接按openStatus排序，y排在最前面
        if (openStatus == null) {
            openStatus = "";
        }
        // Sorts by openStatus in descending order, so "y" comes before "n" and both come before
        // "". Ties fall back to ascending initial. The other object's null openStatus and initial
        // are read as "" and " " without changing it.
        int r = (country.openStatus == null ? "" : country.openStatus).compareTo(openStatus);
        return r == 0 ? initial.compareTo(country.initial == null ? EMPTY : country.initial) : r;
    }
}
