/*
 * Holds a data package offer: its pricing, SIM card details, activation and pick-up windows, and
 * lease phone details, mostly in public fields with getters. copy merges another instance into
 * this one. It overwrites most fields, keeps the ids when the source's are empty, and clears or
 * takes over the lease phone depending on the package type. Several getters derive values. A
 * missing end time becomes the start plus 2592000000 ms, which is 30 days. A small start time is
 * replaced by the current time and stored. The count-based fee getters multiply by the count, and
 * the warning getters split text into lines only when the show flag is set.
 */
package app.model;

import android.text.TextUtils;

import app.util.TextHelper;

/**
 * 流量包信息
 */
public class SimPackage {
  public String   countryId;         // "CD" ,//国家ID
  public String   countryName;       // "刚果（金）" ,//国家名称
  public String   packageId;         // "0", //流量包ID
  /**
   * Starts at -1. copy takes the source's phone only while this value is 0 or below.
   */
  public long     phoneId    = -1;   // "0", //租约电话ID
  public String   phone;             // "0", //手机号码
  public String   packagesName;      // "流量包1", //流量包名字
  public String   packagesImg;       // "流量包图片", //流量包图片
  public char     packagesType;      // 'L', //流量包类型（C：常规流量包;L：长效流量包）
  public byte     packagesMode;      // 0:not need active date 1:need active date
  public int      giftcardCount;     // 抵用礼卡数量
  public double   giftcardFee;
  public int      couponCount;       // 优惠券数量
  public String   currency;          // "currency": "$", //货币类型
  public String   cardNum;           // "sim卡编号", //sim卡编号
  public String   operatorName;      // "Orange", //运营商名称
  public double   totalFee;          // 订单总金额
  public double   simCardFee;        // sim卡金额
  public double   cardDepositFee;    // 押金金额
  public double   packagesFee;       // 套餐金额
  public double   discountFee;       // 优惠金额
  public double   postFee;           // 邮寄费用
  public double   selfPostFee;       // 空邮费用
  public double   paymentFee;        // 交易手续费
  public double   numberFee;         // 租约金额
  public long     activeStartTime;   // 套餐激活开始时间
  public long     activeEndTime;     // 套餐激活结束时间
  public long     selfGetStartTime;  // 取卡开始时间
  public long     selfGetEndTime;    // 取卡结束时间
  public int      selfgetFlag;       // 是否支持自取(0 不支持，1 支持)
  public int      shipFlag;          // 是否支持发卡(0 不支持，1 支持)
  public byte     simFlag;           // 是否有SIM,(0=没有SIM卡，1=有SIM卡，2=需要到寄件地址取卡)
  public Address  address;
  public int      tripIntervalMaxTime; // max hire days
  public byte     activeOrderShowWarn;
  public String   activeOrderWarnInfo;
  public byte     shipOrderShowWarn;
  public String   shipOrderWarnInfo;
  public String   cardName;
  public String   cardImg;
  public String   hireAgreement;
  public int      maxPackagesNum;    // 最大购买数量

  /**
   * A null source leaves this object unchanged. giftcardCount, giftcardFee, couponCount and
   * maxPackagesNum are never copied, and numberFee moves only together with the phone.
   */
  public void copy(SimPackage simp) {
    if (simp == null) {
      return;
    }
    this.simFlag = simp.simFlag;
    this.cardNum = simp.cardNum;
    this.packagesName = simp.packagesName;
    this.packagesImg = simp.packagesImg;
    this.packagesType = simp.packagesType;
    this.operatorName = simp.operatorName;
    this.countryName = simp.countryName;
    this.totalFee = simp.totalFee;
    this.simCardFee = simp.simCardFee;
    this.cardDepositFee = simp.cardDepositFee;
    this.packagesFee = simp.packagesFee;
    this.discountFee = simp.discountFee;
    this.postFee = simp.postFee;
    this.selfPostFee = simp.selfPostFee;
    this.paymentFee = simp.paymentFee;
    this.activeStartTime = simp.activeStartTime;
    this.activeEndTime = simp.activeEndTime;
    this.selfGetStartTime = simp.selfGetStartTime;
    this.selfGetEndTime = simp.selfGetEndTime;
    this.packagesMode = simp.packagesMode;
    this.selfgetFlag = simp.selfgetFlag;
    this.shipFlag = simp.shipFlag;
    this.address = simp.address;
    // A null or empty source id does not overwrite the current one, so blank ids in the source
    // keep this object's values.
    if (!TextUtils.isEmpty(simp.packageId)) {
      this.packageId = simp.packageId;
    }
    if (!TextUtils.isEmpty(simp.countryId)) {
      this.countryId = simp.countryId;
    }
    // isLongPackage reads packagesType, which was already taken from the source above, so the
    // source's type decides this branch. A non-long package drops its phone and sets phoneId to 0,
    // not -1. A long package takes the source's phone only when the source's id is at least 0 and
    // this one is 0 or below, so a phone that is already assigned is kept.
    if (!isLongPackage()) {
      this.phoneId = 0;
      this.phone = null;
    } else if (simp.phoneId >= 0 && this.phoneId <= 0) {
      this.phoneId = simp.phoneId;
      this.phone = simp.phone;
      this.numberFee = simp.numberFee;
    }
    this.currency = simp.currency;
    this.tripIntervalMaxTime = simp.tripIntervalMaxTime;
    this.activeOrderShowWarn = simp.activeOrderShowWarn;
    this.activeOrderWarnInfo = simp.activeOrderWarnInfo;
    this.shipOrderShowWarn = simp.shipOrderShowWarn;
    this.shipOrderWarnInfo = simp.shipOrderWarnInfo;
    this.cardName = simp.cardName;
    this.cardImg = simp.cardImg;
    this.hireAgreement = simp.hireAgreement;
  }

  public long getActiveEndTime() {
    // Uses the raw start field. For example, a start of 1000 with an end of 0 gives 1000 +
    // 2592000000. Call getActiveStartTime first so that an unset start is replaced before this
    // derives an end from it.
    return activeEndTime < activeStartTime ? activeStartTime + 2592000000L : activeEndTime;
  }

  public String[] getActiveOrderWarnInfo() {
    if (activeOrderShowWarn == 0) {
      return null;
    }
    // A flag of 0 gives null whatever the text holds. Otherwise, "a\nb" becomes ["a", "b"].
    return activeOrderWarnInfo != null ? activeOrderWarnInfo.split("\n") : null;
  }

  public long getActiveStartTime() {
    // Any value below Integer.MAX_VALUE counts as unset and is replaced by the current time. The
    // new value is stored, so later calls return that same first time instead of a fresh one.
    if (this.activeStartTime < Integer.MAX_VALUE) {
      this.activeStartTime = System.currentTimeMillis();
    }
    return this.activeStartTime;
  }

  public Address getAddress() {
    return address;
  }

  public String getCardImg() {
    return TextHelper.orEmpty(cardImg);
  }

  public String getCardName() {
    return TextHelper.orEmpty(cardName);
  }

  /** 流量包所属国家ID */
  public String getCountryId() {
    return TextHelper.orEmpty(countryId);
  }

  /** 流量包所属国家名称 */
  public String getCountryName() {
    return TextHelper.orEmpty(countryName);
  }

  public int getCouponCount() {
    return couponCount;
  }

  public String getCurrency() {
    return TextHelper.orEmpty(currency);
  }

  public double getDiscountFee() {
    return this.discountFee;
  }

  public int getGiftcardCount() {
    return giftcardCount;
  }

  public long getMaxHireDays() {
    return tripIntervalMaxTime;
  }

  /**
   * get max buy number of this package
   */
  public int getMaxPkgNum() {
    // Zero or a negative value means no limit, reported as Integer.MAX_VALUE.
    return maxPackagesNum <= 0 ? Integer.MAX_VALUE : maxPackagesNum;
  }

  public double getNumberFee() {
    return this.numberFee;
  }

  public String getOperatorName() {
    return TextHelper.orEmpty(operatorName);
  }

  /**
   * 流量包ID
   */
  public String getPackageId() {
    return TextHelper.orEmpty(packageId);
  }

  public double getPackagesFee() {
    return packagesFee;
  }

  /**
   * A count of zero or less gives 0. Otherwise, for example, a packagesFee of 5.5 with count 3
   * gives 16.5.
   */
  public double getPackagesFee(int count) {
    if (count <= 0) {
      return 0;
    }
    return this.packagesFee * count;
  }

  public String getPackagesImg() {
    return TextHelper.orEmpty(packagesImg);
  }

  public String getPackagesName() {
    return TextHelper.orEmpty(packagesName);
  }

  public double getPaymentFee() {
    return this.paymentFee;
  }

  public long getPhoneId() {
    return this.phoneId;
  }

  public String getPhoneNumber() {
    return phone;
  }

  public double getPostAirFee() {
    return selfPostFee;
  }

  public long getPostDate() {
    // With an address, the date comes from that address; without one, it is the current time.
    if (address != null) {
      return address.getPostData();
    }
    return System.currentTimeMillis();
  }

  public double getPostFee() {
    return postFee;
  }

  public long getSelfGetEndTime() {
    // Follows the same 30-day rule as getActiveEndTime and also reads the raw start field, so call
    // getSelfGetStartTime first.
    return selfGetEndTime < selfGetStartTime ? selfGetStartTime + 2592000000L : selfGetEndTime;
  }

  public long getSelfGetStartTime() {
    // Follows the same unset rule as getActiveStartTime and stores the replacement time.
    if (this.selfGetStartTime < Integer.MAX_VALUE) {
      this.selfGetStartTime = System.currentTimeMillis();
    }
    return this.selfGetStartTime;
  }

  public String[] getShipOrderWarnInfo() {
    if (shipOrderShowWarn == 0) {
      return null;
    }
    return shipOrderWarnInfo != null ? shipOrderWarnInfo.split("\n") : null;
  }

  public double getSimCardFee() {
    return simCardFee;
  }

  public double getSimCardFee(int count) {
    if (count <= 0) {
      return 0;
    }
    return simCardFee * count;
  }

  public double getSimDepositFee() {
    return cardDepositFee;
  }

  public String getSimId() {
    return cardNum;
  }

  /**
   * Follows the same count rule as getPackagesFee(int): a count of zero or less gives 0.
   */
  public double getSimDepositFee(int count) {
    if (count <= 0) {
      return 0;
    }
    return cardDepositFee * count;
  }

  public double getTotalFee() {
    return this.totalFee;
  }

  /**
   * @return true:需要SIM卡
   */
  public boolean hasSim() {
    // Any non-zero simFlag, including 2, counts as needing a SIM card.
    return this.simFlag != 0;
  }

  public boolean isEmpty() {
    // Depends only on packageId; the other fields may be set while this still reports empty.
    return TextUtils.isEmpty(packageId);
  }

  public boolean isLongPackage() {
    // Only 'L' or 'l' marks a long package, and this decides copy's handling of the lease phone.
    return 'l' == packagesType || 'L' == packagesType;
  }

  /** true: need activeDate is setup */
  public boolean isNeedActiveDate() {
    return packagesMode != 0;
  }

  /**
   * 是否支持自取
   */
  public boolean isSupportSelfget() {
    return this.selfgetFlag != 0;
  }

  public boolean isSupportSendCard() {
    return shipFlag != 0;
  }

  public void setAddress(Address address) {
    this.address = address;
  }

  public void setCountryId(String countryId) {
    this.countryId = countryId;
  }

  public void setCouponCount(int couponCount) {
    this.couponCount = couponCount;
  }

  public void setGiftcardCount(int giftcardCount) {
    this.giftcardCount = giftcardCount;
  }

  /**
   * 设置长效套餐类型
   */
  public void setLongPackageType(char type) {
    this.packagesType = type;
  }

  /**
   * 设置流量包租约金额
   */
  public void setNumberFee(double numberFee) {
    this.numberFee = numberFee;
  }

  public void setPackagesId(String packageId) {
    this.packageId = packageId;
  }

  public void setPackagesMode(byte mode) {
    this.packagesMode = mode;
  }

  public void setPhoneId(long phoneId) {
    this.phoneId = phoneId;
  }

  public void setPhoneNumber(String number) {
    this.phone = number;
  }

  /**
   * 是否支持自取
   */
  public void setSelfgetFlag(int selfgetFlag) {
    this.selfgetFlag = selfgetFlag;
  }

  @Override
  public String toString() {
    return super.toString();
  }
}
