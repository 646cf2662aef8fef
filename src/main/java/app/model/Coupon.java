/*
 * Represents a gift card offered against an order. The nested PaymentSelection tracks how card
 * balances cover an order price. setOrderPrice sets the total and resets the remaining price.
 * trySelect toggles one card per call, moving amounts between leftPrice and two maps, and the
 * getters read totals, deductions and comma-joined id lists from that shared state. A fully spent
 * card sits in exhaustList at its balance. A card that covers only the remainder sits in partList
 * at the amount taken, with its full balance kept in partBalance.
 */
package app.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import app.util.TextHelper;

public class Coupon {

    public static class PaymentSelection {

        public static final int ST_ERROR = -1;//错误
        public static final int ST_NOT_FOUND = 0;//未找到指定id的礼品卡
        public static final int ST_EXHAUST_ADD = 1;//礼品卡全部使用
        public static final int ST_SELECT_FULL = -2;//已经付款完毕
        public static final int ST_EXHAUST_DEL = 2;//取消全部使用的礼品卡
        public static final int ST_PART_ADD = 4;
        public static final int ST_PART_DEL = 5;


        public double orderPrice;//订单实际需要的金额

        public double leftPrice;//还剩下的待付金额

        public HashMap<String, Double> exhaustList = new HashMap<>();//使用完的礼品卡金额
        public HashMap<String, Double> partList = new HashMap<>(1);//使用了一部份的礼品卡金额

        /**
         * Full balance of each partially used card, keyed by id. A later deselection uses it to
         * decide whether that card now fits entirely.
         */
        private final HashMap<String, Double> partBalance = new HashMap<>(1);

        public String phoneId;
        public String packageId;
        public String countryId;
        public String addressId;
        public String airplaneId;
        public String couponId;
        public String currency = "";

        public String getAddressId() {
            return TextHelper.orEmpty(addressId);
        }

        public String getAirplaneId() {
            return TextHelper.orEmpty(airplaneId);
        }

        public String getCountryId() {
            return TextHelper.orEmpty(countryId);
        }

        public String getCouponId() {
            // Returns "0" rather than "" when no coupon id is set.
            return couponId == null ? "0" : couponId;
        }


        /**
         * Returns -1 for a null coupon or an empty id. Otherwise it returns the partial amount if
         * the card is in partList, else its exhausted balance, else 0.
         */
        public double getDeductiblePrice(Coupon coupon) {//获取可抵扣金额
            if (coupon == null) return -1;
            String id = coupon.getId();
            if (TextUtils.isEmpty(id)) return -1;
            Double _d = partList.get(id);
            if (_d == null) _d = exhaustList.get(id);
            return _d == null ? 0 : _d;
        }

        public String getExhaustId() {//获取已全部使用的礼品卡
            StringBuilder builder = new StringBuilder(128);
            Iterator<String> iterator = exhaustList.keySet().iterator();
            while (iterator.hasNext()) {
                builder.append(iterator.next());
                builder.append(",");
            }

            // Drops the trailing comma. With no keys the length is 0, index is -1 and "" is
            // returned. Key order follows HashMap iteration, which is unspecified.
            int index = builder.length() - 1;
            if (index > 0) {
                builder = builder.deleteCharAt(index);
                return builder.toString();
            }

            return "";
        }

        public double getGiftcardPay() {//获得礼品卡抵扣的金额
            // Amount covered by cards, e.g. an order of 100 with 40 left gives 60. The result is
            // clamped at 0.
            double money = orderPrice - leftPrice;
            return money <= 0 ? 0 : money;
        }

        public double getLeftPrice() {//还剩下多少钱需要支付
            return leftPrice < 0 ? 0 : leftPrice;
        }

        public String getLeftPriceStr() {
            // Uses the raw, unclamped leftPrice with two decimals, e.g. currency "$" and 12.5 give
            // "$12.50".
            return String.format("%s%.2f", currency, leftPrice);
        }

        public double getOrderPrice() {
            return orderPrice < 0 ? 0 : orderPrice;
        }

        public String getPackageId() {
            return TextHelper.orEmpty(packageId);
        }

        public String getPartId() {//获取未完全使用的礼品卡
            StringBuilder builder = new StringBuilder(128);
            Iterator<String> iterator = partList.keySet().iterator();
            while (iterator.hasNext()) {
                builder.append(iterator.next());
                builder.append(",");
            }

            // Same trailing-comma trim as getExhaustId, applied to the partList keys.
            int index = builder.length() - 1;
            if (index > 0) {
                builder = builder.deleteCharAt(index);
                return builder.toString();
            }

            return "";
        }

        public String getPhoneId() {
            return TextHelper.orEmpty(phoneId);
        }

        public void setAddressId(String addressId) {
            this.addressId = addressId;
        }

        public void setAirplaneId(String airplaneId) {
            this.airplaneId = airplaneId;
        }

        public void setCountryId(String countryId) {
            this.countryId = countryId;
        }

        public void setCouponId(String couponId) {
            this.couponId = couponId;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        /**
         * Resets leftPrice only when the price really changes. The maps are cleared, so
         * earlier selections are dropped while leftPrice returns to the full price.
         */
        public void setOrderPrice(double orderPrice) {
            if (this.orderPrice != orderPrice) {
                this.orderPrice = orderPrice;
                this.leftPrice = orderPrice;
                exhaustList.clear();
                partList.clear();
            }
        }

        public void setPackageId(String packageId) {
            this.packageId = packageId;
        }

        public void setPhoneId(String phoneId) {
            this.phoneId = phoneId;
        }

        /**
         * 选择或取消选择礼品卡，返回 ST_* 状态
         */

        public int trySelect(Coupon coupon) {

            if (coupon == null) {
                return ST_ERROR;
            }

            String id = coupon.getId();
            // getBalance parses the balance text, so a null or non-numeric balance throws here.
            Double balance = coupon.getBalance();

            if (TextUtils.isEmpty(id)) {
                return ST_ERROR;
            }

            // A card already in either map is being deselected; otherwise it is being added.
            boolean in_part = partList.containsKey(id);
            boolean in_exha = exhaustList.containsKey(id);

            if (in_part || in_exha) {
                if (in_part) {
                    // Puts the partial amount back into leftPrice and empties partList. A partial
                    // selection sets leftPrice to 0 and further adds are refused, so that card is
                    // the only partList entry.
                    leftPrice = leftPrice + partList.remove(id);
                    partList.clear();
                    return ST_PART_DEL;
                }
                // Puts the card's full balance back, then checks each partial card against the
                // freed amount, as the example below traces.
                leftPrice = leftPrice + exhaustList.remove(id);

                // Example: order 100, A 60 full (left 40), B balance 50 partial 40 (left 0).
                // Deselecting A leaves 60, so B moves to exhaustList at 50 and 50 is left.
                Iterator<String> iterator = partList.keySet().iterator();
                while (iterator.hasNext()) {
                    String id0 = iterator.next();
                    Double l0 = partList.get(id0);
                    Double b0 = partBalance.get(id0);
                    leftPrice = leftPrice + l0;
                    // If the card fits in the new remainder, its full balance from partBalance
                    // moves it to exhaustList. Otherwise it takes the whole remainder again.
                    if (b0 <= leftPrice) {
                        leftPrice = leftPrice - b0;
                        partList.remove(id0);
                        exhaustList.put(id0, b0);
                    } else {
                        partList.put(id0, leftPrice);
                        leftPrice = 0;
                    }
                }

                return ST_EXHAUST_DEL;

            } else {
                // Nothing is left to pay, e.g. after a partial selection set leftPrice to 0. The
                // card is not recorded.
                if (leftPrice <= 0) {
                    return ST_SELECT_FULL;//不能选择该礼品卡
                }

                // An equal balance counts as full use: 50 left with a balance of 50 moves the card
                // to exhaustList and leaves 0.
                if (leftPrice >= balance) {
                    exhaustList.put(id, balance);
                    leftPrice = leftPrice - balance;
                    return ST_EXHAUST_ADD;//礼品卡足以支付订单
                }

                // The card exceeds the remainder. For example, 30 left and a balance of 50 store
                // 50 in partBalance and 30 in partList, and leftPrice becomes 0.
                partBalance.put(id, balance);
                partList.put(id, leftPrice);//礼品卡不足以支付订单
                leftPrice = 0;
                return ST_PART_ADD;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Only the boolean constructor sets this; the other constructors leave it false.
     */
    public boolean IS_LINE;

    public String id;

    public String giftName;

    public byte canUse;

    public String currency;

    public String balance;

    public String totalAmount;

    public String giftNumber;

    public long expireTime;

    public String tagImg;

    public String giftDesc;

    public Coupon(boolean is_line) {
        this.IS_LINE = is_line;
    }

    public Coupon() {
    }

    public Coupon(String text, boolean flag) {
    }

    /**
     * Parses the balance text with Double.valueOf, which throws NullPointerException on null and
     * NumberFormatException on non-numeric text.
     */
    public Double getBalance() {
        return Double.valueOf(balance);
    }

    /**
     * Returns "" only when balance is null. A null currency is left out.
     */
    public String getBalanceStr() {
        return balance == null ? "" : getCurrency() + balance;
    }

    public String getCurrency() {
        return TextHelper.orEmpty(currency);
    }

    public long getDate() {
        return expireTime;
    }

    public String getDetail() {
        return TextHelper.orEmpty(giftDesc);
    }

    public String getId() {
        return id;
    }

    public String getImg() {
        return TextHelper.orEmpty(tagImg);
    }

    public String getName() {
        return TextHelper.orEmpty(giftName);
    }

    public String getNumber() {
        return TextHelper.orEmpty(giftNumber);
    }

    public String getTotalAmount() {
        // Follows the getBalanceStr rule: "" only for a null totalAmount, otherwise the currency
        // followed by the amount.
        return totalAmount == null ? "" : getCurrency() + totalAmount;
    }

    public boolean isEnable() {
        // Any positive canUse enables the card; 0 and negative byte values do not.
        return canUse > 0;
    }

}
