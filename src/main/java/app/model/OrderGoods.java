/*
 * Describes one ordered item and the part chosen for refund: price and counts, the card numbers
 * picked for return, and a reduced copy built for submission.
 */
package app.model;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.util.TextHelper;

public class OrderGoods {

    public String goodsId;
    public String goodsName;
    public String goodsImg;
    public int count;
    public int refundCount;
    public double price;
    public String goodsType;
    public List<HireCard> cardNums;

    public String countryId;
    public String countryName;

    public OrderGoods() {
    }

    public OrderGoods(String goodsId, String goodsType, int count) {
        this.goodsId = goodsId;
        this.goodsType = goodsType;
        this.count = count;
    }

    /**
     * The copy carries only goodsId, goodsType and selectRefundCount, which becomes its count.
     * Name, price, image, card list and country fields stay at their defaults.
     */
    public OrderGoods copyForSubmit() {
        return new OrderGoods(goodsId, goodsType, selectRefundCount);
    }


    /**
     * Marked transient, so Java serialization skips it. It is set by setRefundSelectCard or
     * setRefundSelectCount.
     */
    public transient int selectRefundCount;

    public List<HireCard> getCardNums() {
        return cardNums;
    }

    public int getCount() {
        return count;
    }

    public String getCountryId() {
        // countryId is returned only when goodsType is "package", ignoring case. Any other type,
        // null included, gives null.
        return "package".equalsIgnoreCase(goodsType) ? countryId : null;
    }

    public String getCountryName() {
        return TextHelper.orEmpty(countryName);
    }

    public String getGoodsId() {
        return goodsId;
    }

    public String getGoodsImg() {
        return goodsImg;
    }

    public String getGoodsName() {
        return TextHelper.orEmpty(goodsName);
    }

    public String getGoodsType() {
        return TextHelper.orEmpty(goodsType);
    }

    public double getPrice() {
        return price;
    }

    public double getPriceAll() {
        // Price times count, e.g. 2.5 and 3 give 7.5. refundCount plays no part.
        return price * count;
    }

    public int getRefundCount() {
        return refundCount;
    }

    public int getSelectRefundCount() {
        return selectRefundCount;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String simCardNums;//退货的卡号


    public void setRefundSelectCard(HashSet<HireCard> cards) {
        if (cards == null) {
            // A null set resets both the selected count and the card-number text.
            selectRefundCount = 0;
            simCardNums = null;
        } else {
            // Card numbers are joined with commas in HashSet iteration order, which is
            // unspecified, e.g. "111,222".
            selectRefundCount = cards.size();
            int index;
            StringBuilder builder = new StringBuilder();
            Iterator<HireCard> iterator = cards.iterator();
            while (iterator.hasNext()) {
                builder.append(iterator.next().getCardNum());
                builder.append(",");
            }

            index = builder.length();//去除尾部
            // Removes the trailing comma. An empty set leaves simCardNums as it was, while the
            // count drops to 0.
            if (index > 1) {
                simCardNums = builder.deleteCharAt(index - 1).toString();
            }
        }

    }

    public void setRefundSelectCount(int count) {
        // Changes only the count; simCardNums keeps its last value.
        this.selectRefundCount = count;
    }

    @Override
    public String toString() {
        return "Goods{" +
                "goodsId='" + goodsId + '\'' +
                ", goodsName='" + goodsName + '\'' +
                ", goodsImg='" + goodsImg + '\'' +
                ", count=" + count +
                ", refundCount=" + refundCount +
                ", price=" + price +
                ", simCardNums='" + simCardNums + '\'' +
                '}';
    }
}
