package app.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** P6: how Coupon.PaymentSelection.trySelect spreads gift card balances over an order. */
public class PaymentSelectionTest {

    static Coupon card(String id, String balance) {
        Coupon c = new Coupon();
        c.id = id;
        c.balance = balance;
        c.canUse = 1;
        return c;
    }

    static Coupon.PaymentSelection order(double price) {
        Coupon.PaymentSelection s = new Coupon.PaymentSelection();
        s.setCurrency("€");
        s.setOrderPrice(price);
        return s;
    }

    @Test
    public void smallerCardIsUsedUpAndLeavesTheRest() {
        Coupon.PaymentSelection s = order(30);
        assertEquals(Coupon.PaymentSelection.ST_EXHAUST_ADD, s.trySelect(card("a", "20")));
        assertEquals(10, s.getLeftPrice(), 0.001);
        assertEquals(20, s.getDeductiblePrice(card("a", "20")), 0.001);
        assertEquals(20, s.getGiftcardPay(), 0.001);
        assertEquals("a", s.getExhaustId());
        assertEquals("€10.00", s.getLeftPriceStr());
    }

    @Test
    public void exactBalanceIsUsedUpAndCoversTheOrder() {
        Coupon.PaymentSelection s = order(25.5);
        assertEquals(Coupon.PaymentSelection.ST_EXHAUST_ADD, s.trySelect(card("a", "25.5")));
        assertEquals(0, s.getLeftPrice(), 0.001);
        assertEquals("", s.getPartId());
        assertEquals(Coupon.PaymentSelection.ST_SELECT_FULL, s.trySelect(card("b", "5")));
        assertEquals(0, s.getDeductiblePrice(card("b", "5")), 0.001);
    }

    @Test
    public void largerCardPaysOnlyWhatIsLeft() {
        Coupon.PaymentSelection s = order(30);
        assertEquals(Coupon.PaymentSelection.ST_PART_ADD, s.trySelect(card("a", "50")));
        assertEquals(30, s.getDeductiblePrice(card("a", "50")), 0.001);
        assertEquals("a", s.getPartId());
        assertEquals("", s.getExhaustId());
        assertEquals(Coupon.PaymentSelection.ST_SELECT_FULL, s.trySelect(card("b", "1")));
        // Tapping it again gives the whole amount back.
        assertEquals(Coupon.PaymentSelection.ST_PART_DEL, s.trySelect(card("a", "50")));
        assertEquals(30, s.getLeftPrice(), 0.001);
        assertEquals(0, s.getGiftcardPay(), 0.001);
    }

    @Test
    public void severalCardsAndDeselectingOneMovesThePartialCard() {
        Coupon.PaymentSelection s = order(100);
        assertEquals(Coupon.PaymentSelection.ST_EXHAUST_ADD, s.trySelect(card("a", "60")));
        assertEquals(Coupon.PaymentSelection.ST_EXHAUST_ADD, s.trySelect(card("b", "15")));
        assertEquals(Coupon.PaymentSelection.ST_PART_ADD, s.trySelect(card("c", "40")));
        assertEquals(25, s.getDeductiblePrice(card("c", "40")), 0.001);
        assertEquals(100, s.getGiftcardPay(), 0.001);

        // Dropping a: 60 comes back, c's whole 40 now fits, so it is counted as used up.
        assertEquals(Coupon.PaymentSelection.ST_EXHAUST_DEL, s.trySelect(card("a", "60")));
        assertEquals(45, s.getLeftPrice(), 0.001);
        assertEquals("", s.getPartId());
        assertEquals(40, s.getDeductiblePrice(card("c", "40")), 0.001);
        assertEquals(0, s.getDeductiblePrice(card("a", "60")), 0.001);
    }

    @Test
    public void cardWithoutIdIsRefused() {
        Coupon.PaymentSelection s = order(10);
        assertEquals(Coupon.PaymentSelection.ST_ERROR, s.trySelect(card("", "5")));
        assertEquals(Coupon.PaymentSelection.ST_ERROR, s.trySelect(null));
        assertEquals(10, s.getLeftPrice(), 0.001);
    }
}
