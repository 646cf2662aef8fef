/*
 * Holds one coupon's display data in public fields that can be filled directly or through the
 * setters. Text getters pass their field through TextHelper.orEmpty, and getPriceStr formats
 * couponAmount with AppSettings.FLEXIBLE_DECIMAL_FORMAT. Two raw fields are read as flags:
 * couponType 1 means the coupon shows a price, and any positive canUse marks it as usable.
 */
package app.model;

import app.util.TextHelper;
import app.util.AppSettings;

public class Coupon2 {
  public long                       id;
  public String                     couponName;
  public String                     orderLimitAmoutText;
  public double                     couponAmount;
  public String                     couponAmountText;
  public int                        couponType;
  public String                     validityTimeText;
  public String                     useRule;
  /**
   * isEnable treats only values above zero as usable, so both 0 and negative bytes mean not
   * usable.
   */
  public byte                       canUse;
  public String                     currency;
  public String                     tagImg;

  public Coupon2() {
  }

  public String getDate() {
    return TextHelper.orEmpty(validityTimeText);
  }

  public String getDetail() {
    return TextHelper.orEmpty(useRule);
  }

  public void setDetail(String detail) {
    useRule = detail;
  }

  public String getFree() {
    return TextHelper.orEmpty(couponAmountText);
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getLimit() {
    return TextHelper.orEmpty(orderLimitAmoutText);
  }

  public void setLimit(String limit) {
    orderLimitAmoutText = limit;
  }

  public String getName() {
    return TextHelper.orEmpty(couponName);
  }

  public void setName(String name) {
    couponName = name;
  }

  public double getPrice() {
    return couponAmount;
  }

  public String getPriceStr() {
    return AppSettings.FLEXIBLE_DECIMAL_FORMAT.format(couponAmount);
  }

  public String getTagImg() {
    return TextHelper.orEmpty(tagImg);
  }

  /**
   * Falls back to "$" only when currency is null; an empty string is returned unchanged.
   */
  public String getUnit() {
    return currency == null ? "$" : currency;
  }

  public void setUnit(String unit) {
    currency = unit;
  }

  /**
   * Only couponType 1 counts as having a price; every other value returns false.
   */
  public boolean hasPrice() {
    return this.couponType == 1;
  }

  public boolean isEnable() {
    return canUse > 0;
  }

  public void setType(int type) {
    couponType = type;
  }

  public Coupon2(int mode, boolean disableLine) {
  }

  /**
   * IS_LINE is assigned only here; the other constructors leave it at false.
   */
  public Coupon2(boolean disableLine) {
    IS_LINE = disableLine;
  }

  public boolean IS_LINE;
}
