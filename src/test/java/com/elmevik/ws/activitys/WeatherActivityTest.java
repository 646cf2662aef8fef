/*
 * Follows the weather screen's first start on a fresh state. It opens the city chooser for a
 * result; the chooser shows hot cities and searches regions by name, and the picked city's weather
 * is loaded into a WeatherFragment. The test launches the chooser itself and hands its result back
 * by calling onActivityResult directly. It then toggles the temperature unit, checks both the
 * stored setting and the redrawn text, and finally checks that the city is kept as a CityItem row.
 */
package com.elmevik.ws.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.xutils.x;

import java.util.List;

import app.model.CityItem;
import app.ui.WeatherFragment;
import app.util.AppSettings;
import support.AppTest;

public class WeatherActivityTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}";

    /** A device has been up a while: the first load is not taken for a repeat. */
    @org.junit.Before
    public void uptime() {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
    }

    /**
     * One Paris forecast with Celsius (tmp) and Fahrenheit (tmpF) values. The first daily entry,
     * 12 to 20 or 54 to 68, is what the today range shows in each unit.
     */
    static final String WEATHER = "[{\"basic\":{\"city\":\"Paris\",\"cityId\":\"c2\"},"
            + "\"now\":{\"tmp\":\"20\",\"tmpF\":\"68\",\"hum\":\"40\",\"wind\":{\"dir\":\"N\",\"sc\":\"3\"},\"cond\":{\"code\":305,\"txt\":\"Rain\"}},"
            + "\"daily_forecast\":[{\"tmp\":{\"min\":\"12\",\"max\":\"20\"},\"tmpF\":{\"min\":\"54\",\"max\":\"68\"},\"cond\":{\"code_d\":100}},"
            + "{\"tmp\":{\"min\":\"13\",\"max\":\"21\"},\"tmpF\":{\"min\":\"55\",\"max\":\"70\"},\"cond\":{\"code_d\":101}},"
            + "{\"tmp\":{\"min\":\"14\",\"max\":\"22\"},\"tmpF\":{\"min\":\"57\",\"max\":\"72\"},\"cond\":{\"code_d\":400}}]}]";

    /**
     * Returns the first WeatherFragment with weather bound and skips those without it. Null means
     * no fragment has weather yet.
     */
    private WeatherFragment page(WeatherActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof WeatherFragment && ((WeatherFragment) f).weather != null) return (WeatherFragment) f;
        }
        return null;
    }

    @Test
    public void firstCityIsChosenKeptAndItsWeatherShownInBothUnits() throws Exception {
        answerOk("/weather/region/hot", "[{\"cityId\":\"c1\",\"regionName\":\"Tokyo\"}]");
        answerOk("/weather/region/query", "[{\"cityId\":\"c2\",\"regionName\":\"Paris\"}]");
        answerOk("/weather/query", WEATHER);
        WeatherActivity weather = launch(WeatherActivity.class, new Intent(RuntimeEnvironment.getApplication(), WeatherActivity.class));
        // The chooser is started for a result with request code 207, which the test reuses when it
        // delivers the result.
        ShadowActivity.IntentForResult choose = shadowOf(weather).getNextStartedActivityForResult();
        assertEquals(ChooseWeatherCityActivity.class.getName(), choose.intent.getComponent().getClassName());
        assertEquals(207, choose.requestCode);

        // Robolectric does not run a started activity, so the chooser is launched by hand with the
        // very intent the weather screen built.
        ChooseWeatherCityActivity chooser = launch(ChooseWeatherCityActivity.class, choose.intent);
        // The grid fills from the hot-cities answer with its one city.
        waitFor(() -> chooser.gridAdapter.getCount() == 1);
        ((EditText) chooser.findViewById(R.id.et_user_name)).setText("Par");
        waitFor(() -> chooser.listAdapter.getCount() == 1);
        // The typed text goes to the region search as the city parameter.
        assertEquals("city=Par", backend.requests("/weather/region/query").get(0).query);
        ListView list = (ListView) chooser.findViewById(R.id.lv_search);
        list.performItemClick(null, 0, 0);
        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // The chooser's result reaches the weather screen through a direct call with the same
        // request code and RESULT_OK.
        weather.onActivityResult(207, Activity.RESULT_OK, result);
        waitFor(() -> page(weather) != null);
        // The picked cityId c2 becomes the weather query.
        assertEquals("cityId=c2", backend.requests("/weather/query").get(0).query);
        WeatherFragment f = page(weather);
        assertEquals("Paris", f.tvWeatherCity.getText().toString());
        // Celsius is the default. The current 20 shows with a bare degree sign, and today's range
        // from the first daily entry shows with ℃.
        assertEquals("20°", f.tvWeatherTmp.getText().toString());
        assertEquals("12℃~20℃", f.tvTodayTmp.getText().toString());

        // view_change flips the unit setting, and the same fragment redraws from the tmpF fields:
        // 68° now, with 54 to 68 for today.
        weather.findViewById(R.id.view_change).performClick();
        assertTrue(AppSettings.isTempUnit());
        assertEquals("68°", f.tvWeatherTmp.getText().toString());
        assertEquals("54℉~68℉", f.tvTodayTmp.getText().toString());

        // The kept city may be written after the screen updates, so the test polls until exactly
        // one row with id c2 exists.
        waitFor(() -> {
            List<CityItem> kept = x.getDb(AppSettings.daoConfig).selector(CityItem.class).findAll();
            return kept != null && kept.size() == 1 && "c2".equals(kept.get(0).getId());
        });
    }
}
