/*
 * Tests the currency exchange screen. It loads the currency list, asks for the rate of the chosen
 * pair, and shows amount times rate as the user types. Swapping the pair asks for the reverse
 * rate. With a single currency no rate is requested and the rate is 1.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;

import support.AppTest;

public class ExchangeFragmentTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}";

    /** A device has been up a while: the first load is not taken for a repeat. */
    @org.junit.Before
    public void uptime() {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void amountTimesRateAndSwapAsksTheOtherWay() throws Exception {
        answerOk("/currency/list", "[{\"code\":\"USD\",\"name\":\"Dollar\"},{\"code\":\"EUR\",\"name\":\"Euro\"},{\"code\":\"CNY\",\"name\":\"Yuan\"}]");
        // Stubbed before opening, so the first rate request gets 0.1385.
        answerOk("/currency/rate", "[{\"exchangeValue\":\"0.1385\"}]");
        FragmentActivity a = openDetail(ExchangeFragment.class, null);
        waitForRequest("/currency/rate");
        // CNY is the default source, the second entry the target
        assertTrue(backend.requests("/currency/rate").get(0).query.contains("from=CNY&to=EUR"));
        TextView rate = (TextView) a.findViewById(R.id.tv_content);
        waitFor(() -> rate.getText().toString().contains("0.1385"));
        EditText amount = (EditText) a.findViewById(R.id.tv_price);
        TextView result = (TextView) a.findViewById(R.id.tv_price_2);
        amount.setText("100");
        // 100 × 0.1385 shows as 13.85, and 12.34 × 0.1385 = 1.70909 shows as 1.7091. Both fit at
        // most four decimals with trailing zeros dropped, and an empty amount shows 0.
        assertEquals("13.85", result.getText().toString());
        amount.setText("12.34");
        assertEquals("1.7091", result.getText().toString());
        amount.setText("");
        assertEquals("0", result.getText().toString());

        // The next rate answer is 7.2, so after the swap 3 × 7.2 shows as 21.6.
        answerOk("/currency/rate", "[{\"exchangeValue\":\"7.2\"}]");
        amount.setText("3");
        a.findViewById(R.id.iv_btn_swap).performClick();
        waitFor(() -> backend.requests("/currency/rate").size() == 2);
        // The swapped request asks from EUR to CNY.
        assertTrue(backend.requests("/currency/rate").get(1).query.contains("from=EUR&to=CNY"));
        waitFor(() -> "21.6".equals(result.getText().toString()));
    }

    @Test
    public void singleCurrencyShowsRateOne() throws Exception {
        answerOk("/currency/list", "[{\"code\":\"CNY\",\"name\":\"Yuan\"}]");
        FragmentActivity a = openDetail(ExchangeFragment.class, null);
        waitForRequest("/currency/list");
        TextView rate = (TextView) a.findViewById(R.id.tv_content);
        // The one currency is both source and target, so the rate text is 1 to 1 and the amount is
        // copied unchanged.
        waitFor(() -> "1Yuan = 1Yuan".equals(rate.getText().toString()));
        EditText amount = (EditText) a.findViewById(R.id.tv_price);
        amount.setText("5");
        assertEquals("5", ((TextView) a.findViewById(R.id.tv_price_2)).getText().toString());
        assertTrue(backend.requests("/currency/rate").isEmpty());
    }
}
