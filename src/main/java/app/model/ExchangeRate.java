/*
 * Describes one currency conversion rate whose code, name, rate, source and target currencies and
 * update time are all kept as strings, with xUtils column annotations naming the stored columns.
 * Equality and hash code depend only on code, so two rates with the same code compare equal
 * whatever their values. toString returns the display name, which defaults to "$" when name is
 * null.
 */
package app.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.xutils.db.annotation.Column;

import app.util.TextHelper;

/**
 *
 *    货币转换类
 *      属性：
 *          int   _id       id
 *          String code        货币代号
 *          String name        货币名称
 *          String  updateTime  更新时间
 *
 */
public class ExchangeRate {

  @Column(isId = true, name = "_id")
  public int    _id;
  public String code;                          // 货币代号
  public String name;
  @Column(name = "exchange")
  public String exchangeValue;                 //兑换率
  @Column(name = "curreny_f")
  public String currencyF;                     //源货币
  @Column(name = "curreny_t")
  public String currencyT;                     //目标货币
  @Column(name = "update_time")
  public String updateTime;                    //更新时间

  public String getCode() {
    return TextHelper.orEmpty(code);
  }

  public String getCurrencyF() {
    return TextHelper.orEmpty(currencyF);
  }

  public String getCurrencyT() {
    return TextHelper.orEmpty(currencyT);
  }

  /**
   * Concatenates the raw fields, so a null field prints as "null". For example, currencyF "USD",
   * exchangeValue "6.8" and currencyT "CNY" give "1USD=6.8CNY".
   */
  public String getDetail() {
    return "1" + currencyF + "=" + exchangeValue + currencyT;
  }

  public String getExchangeValue() {
    return TextHelper.orEmpty(exchangeValue);
  }

  public String getName() {
    return name == null ? "$" : name;
  }

  public String getUpdateTime() {
    return TextHelper.orEmpty(updateTime);
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setCurrencyF(String currencyF) {
    this.currencyF = currencyF;
  }

  public void setCurrencyT(String currencyT) {
    this.currencyT = currencyT;
  }

  public void setExchangeValue(String exchangeValue) {
    this.exchangeValue = exchangeValue;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setUpdateTime(String updateTime) {
    this.updateTime = updateTime;
  }

  @Override
  public boolean equals(@Nullable Object other) {
    if (!(other instanceof ExchangeRate)) {
      return false;
    }
    ExchangeRate o = (ExchangeRate) other;
    if (o == null) {
      return false;
    }
    // TextUtils.equals counts two null codes as equal, so two rates without a code match each
    // other.
    return TextUtils.equals(code, o.code);
  }

  @Override
  public int hashCode() {
    // Kept in step with equals: a null code hashes to 0, so rates that equals treats as the same
    // always share a hash.
    return code == null ? 0 : code.hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }
}
