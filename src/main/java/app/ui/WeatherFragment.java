/*
 * Shows the current weather and a three-day forecast for one city, whose id and name come from the
 * fragment arguments. load posts a query built from cityId, keeps the first result in weather and
 * calls updateWeatherViews to map it onto the views. Ranges of the condition code choose the large
 * icon, the background and the mask, and the same ranges choose the small icons for today,
 * tomorrow and the day after. The temperature-unit setting decides between the Fahrenheit and
 * Celsius fields and the unit symbol. The button handler only logs, then redraws from the stored
 * data.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.WeatherResponse;
import app.util.AppSettings;
import app.util.PayRequests;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.item_weather)
public class WeatherFragment extends BaseFragment implements View.OnClickListener {

  @SuppressWarnings("unused") @ViewInject(R.id.tv_weather_name) public TextView tvWeatherName;
  @SuppressWarnings("unused") @ViewInject(R.id.tv_weather_city) public TextView tvWeatherCity;
  @SuppressWarnings("unused") @ViewInject(R.id.iv_weather_icon) public ImageView ivWeatherIcon;
  @SuppressWarnings("unused") @ViewInject(R.id.tv_weather_tmp) public TextView tvWeatherTmp;
  @SuppressWarnings("unused") @ViewInject(R.id.tv_weather_wind) public TextView tvWeatherWind;
  @SuppressWarnings("unused") @ViewInject(R.id.tv_weather_humidity) public TextView tvWeatherHumidity;

  /**
   * Forecast slots 0, 1 and 2 are today, tomorrow and the day after; each shows a min~max range
   * and a small icon.
   */
  @SuppressWarnings("unused") @ViewInject(R.id.tv_weather_tmp_0) public TextView tvTodayTmp;
  @SuppressWarnings("unused") @ViewInject(R.id.iv_weather_icon_0) public ImageView ivTodayIcon;

  @SuppressWarnings("unused") @ViewInject(R.id.tv_weather_tmp_1) public TextView tvTomorrowTmp;
  @SuppressWarnings("unused") @ViewInject(R.id.iv_weather_icon_1) public ImageView ivTomorrowIcon;

  @SuppressWarnings("unused") @ViewInject(R.id.tv_weather_tmp_2) public TextView tvAfterTomorrowTmp;
  @SuppressWarnings("unused") @ViewInject(R.id.iv_weather_icon_2) public ImageView ivAfterTomorrowIcon;

  /**
   * Label for the day after tomorrow; it is replaced by a weekday name only when the app language
   * is en_us.
   */
  @SuppressWarnings("unused") @ViewInject(R.id.tv_after_tomorrow) public TextView tvAfterTomorrow;

  /**
   * Backdrop and bottom mask, both chosen from the current condition code.
   */
  @SuppressWarnings("unused") @ViewInject(android.R.id.background) public View backgroundView;
  @SuppressWarnings("unused") @ViewInject(R.id.view_mask) public View maskView;


  /**
   * City id from the city_id argument, appended to the query URL; it is empty when the bundle
   * lacks that key.
   */
  public String cityId;
  /**
   * First result of the last successful query. It stays null until one arrives, and while it is
   * null updateWeatherViews draws nothing.
   */
  public WeatherResponse weather;
  /**
   * Weekday formatter shared by all instances, built once with the locale that is current at first
   * use.
   */
  public static DateFormat dateFormat;

  @Override public int getStatsIdRes() {
    return 144;
  }

  @Override public void initViews(View view) {
    Bundle args = getArguments();
    if (args != null) {
      cityId = args.getString("city_id", "");
    }
    super.initViews(view);
  }

  @Override public void load(HttpManager http) {
    http.post(PayRequests.buildPayParams("https://api.shop.example/weather/query?cityId=" + cityId),
            new JsonCallback(null, "https://api.shop.example/weather/query?cityId=" + cityId) {
              @Override public void onSuccess(String s) {
                super.onSuccess(s);
                ApiResult<WeatherResponse> apiResult = gson.fromJson(s, new TypeToken<ApiResult<WeatherResponse>>() {
                }.getType());

                // Only status 1 counts as success; the first entry of the results is kept and the
                // views are redrawn.
                if (apiResult != null && apiResult.status == 1) {
                  weather = apiResult.getResults().get(0);
                  updateWeatherViews();
                } else {
                  super.onSuccessFail(apiResult);
                }
              }
            }
    );
  }

  public void updateWeatherViews() {
    // Returns without drawing when no data has arrived or the fragment has no Activity, which
    // guards the getResources and getString calls below.
    if (weather != null) {

      Activity activity = getActivity();

      if (activity != null) {
        if (dateFormat == null) {
          dateFormat = new SimpleDateFormat("EEEE", getResources().getConfiguration().locale);
        }
        Calendar instance = Calendar.getInstance();
        // Two days ahead gives the weekday for the after-tomorrow slot. Example: on a Monday, with
        // pattern EEEE in an English locale, the label reads Wednesday.
        instance.add(Calendar.DAY_OF_YEAR, 2);

        if (TextUtils.equals(App.language, "en_us")) {
          tvAfterTomorrow.setText(dateFormat.format(instance.getTime()));
        }

        // true selects Fahrenheit (the tmpF fields and ℉); false selects the tmp fields and ℃.
        boolean tmpUnit = AppSettings.isTempUnit();
        String unitStr = tmpUnit ? "℉" : "℃";

        tvWeatherCity.setText(weather.basic.city);

        boolean isDay =weather. basic.isDay();
        tvWeatherName.setText(weather.now.cond.txt);
        int code = weather.now.cond.code;
        // Codes map by range: up to 100 sunny, 101 to 299 cloudy, 300 to 304 thunder-rain, 305 to
        // 399 rain, 400 to 499 snow, 500 to 509 fog. Codes of 510 and above change nothing, so the
        // previous icon and backdrop stay. Example: code 101 by day shows the cloudy-day icon on
        // the sunny backdrop.
        if (code < 300) {
          LogUtil.d("cloudy or sundy");
          if (isDay) {
            if (code <= 100) {
              ivWeatherIcon.setImageResource(R.drawable.weather_sunny_day_big);
            } else {
              ivWeatherIcon.setImageResource(R.drawable.weather_cloudy_day_big);
            }

            backgroundView.setBackgroundResource(R.drawable.weather_bg_sunny);
            maskView.setBackgroundResource(R.drawable.weather_bg_bottom_sunny);
          } else {
            if (code <= 100) {
              ivWeatherIcon.setImageResource(R.drawable.weather_sunny_night_big);
            } else {
              ivWeatherIcon.setImageResource(R.drawable.weather_cloudy_night_big);
            }

            // At night both the sunny and cloudy codes use the cloudy backdrop; only the icon
            // differs.
            backgroundView.setBackgroundResource(R.drawable.weather_bg_cloudy);
            maskView.setBackgroundResource(R.drawable.weather_bg_bottom_cloudy);
          }
        } else if (code < 305) {
          LogUtil.d("rain_thunder");
          backgroundView.setBackgroundResource(R.drawable.weather_bg_rain);
          maskView.setBackgroundResource(R.drawable.weather_bg_bottom_rain);
          ivWeatherIcon.setImageResource(R.drawable.weather_thunder_rain_big);

        } else if (code < 400) {
          LogUtil.d("rain");
          backgroundView.setBackgroundResource(R.drawable.weather_bg_rain);
          maskView.setBackgroundResource(R.drawable.weather_bg_bottom_rain);
          ivWeatherIcon.setImageResource(R.drawable.weather_rain_big);
        } else if (code < 500) {
          LogUtil.d("snow");
          backgroundView.setBackgroundResource(R.drawable.weather_bg_snow);
          maskView.setBackgroundResource(R.drawable.weather_bg_bottom_snow);
          ivWeatherIcon.setImageResource(R.drawable.weather_snow_big);

        } else if (code < 510) {
          LogUtil.d("fog");
          backgroundView.setBackgroundResource(R.drawable.weather_bg_fog);
          maskView.setBackgroundResource(R.drawable.weather_bg_bottom_fog);
          ivWeatherIcon.setImageResource(R.drawable.weather_fog_big);
        }

        if (tmpUnit) {
          // The current temperature shows the degree sign alone, without the unit letter.
          tvWeatherTmp.setText(weather.now.tmpF + "°");
        } else {
          tvWeatherTmp.setText(weather.now.tmp + "°");
        }
        // Wind direction and scale fill the weather_wind format string.
        tvWeatherWind.setText(getString(R.string.weather_wind, weather.now.wind.dir,
                weather.now.wind.sc));
        tvWeatherHumidity.setText(getString(R.string.weather_hum, weather.now.hum));


        List<WeatherResponse.DailyForecast> forecasts = weather.daily_forecast;


        // At least three daily entries are needed. A null or shorter list leaves every forecast
        // slot unchanged and logs the list.
        if (forecasts != null && forecasts.size() >= 3) {
          WeatherResponse.DailyForecast today = forecasts.get(0);

          if (tmpUnit) {
            tvTodayTmp.setText(today.tmpF.min + unitStr + "~" + today.tmpF.max + unitStr);
          } else {
            tvTodayTmp.setText(today.tmp.min + unitStr + "~" + today.tmp.max + unitStr);
          }

          // Today's small icon follows the current condition code, not the first forecast entry,
          // so it agrees with the large icon. Here 100 or less always gets the day icon.
          int todayCode = weather.now.cond.code;
          if (todayCode <= 100) {
            ivTodayIcon.setImageResource(R.drawable.weather_sunny_day_small);
          } else if (todayCode < 300) {
            ivTodayIcon.setImageResource(R.drawable.weather_cloudy_small);
          } else if (todayCode < 305) {
            ivTodayIcon.setImageResource(R.drawable.weather_thunder_rain_small);
          } else if (todayCode < 400) {
            ivTodayIcon.setImageResource(R.drawable.weather_rain_small);
          } else if (todayCode < 500) {
            ivTodayIcon.setImageResource(R.drawable.weather_snow_small);
          } else if (todayCode < 510) {
            ivTodayIcon.setImageResource(R.drawable.weather_fog_small);
          }


          WeatherResponse.DailyForecast tomorrow = forecasts.get(1);

          if (tmpUnit) {
            tvTomorrowTmp.setText(tomorrow.tmpF.min + unitStr + "~" + tomorrow.tmpF.max + unitStr);
          } else {
            tvTomorrowTmp.setText(tomorrow.tmp.min + unitStr + "~" + tomorrow.tmp.max + unitStr);
          }

          // Later days use the daytime code of their forecast entry with the same bands; example:
          // code_d 302 picks the thunder-rain icon.
          code = tomorrow.cond.code_d;
          if (code <= 100) {
            ivTomorrowIcon.setImageResource(R.drawable.weather_sunny_day_small);
          } else if (code < 300) {
            ivTomorrowIcon.setImageResource(R.drawable.weather_cloudy_small);
          } else if (code < 305) {
            ivTomorrowIcon.setImageResource(R.drawable.weather_thunder_rain_small);
          } else if (code < 400) {
            ivTomorrowIcon.setImageResource(R.drawable.weather_rain_small);
          } else if (code < 500) {
            ivTomorrowIcon.setImageResource(R.drawable.weather_snow_small);
          } else if (code < 510) {
            ivTomorrowIcon.setImageResource(R.drawable.weather_fog_small);
          }

          WeatherResponse.DailyForecast afterTomorrow = forecasts.get(2);

          if (tmpUnit) {
            tvAfterTomorrowTmp.setText(afterTomorrow.tmpF.min + unitStr + "~" + afterTomorrow.tmpF.max + unitStr);
          } else {
            tvAfterTomorrowTmp.setText(afterTomorrow.tmp.min + unitStr + "~" + afterTomorrow.tmp.max + unitStr);
          }


          code = afterTomorrow.cond.code_d;
          if (code <= 100) {
            ivAfterTomorrowIcon.setImageResource(R.drawable.weather_sunny_day_small);
          } else if (code < 300) {
            ivAfterTomorrowIcon.setImageResource(R.drawable.weather_cloudy_small);
          } else if (code < 305) {
            ivAfterTomorrowIcon.setImageResource(R.drawable.weather_thunder_rain_small);
          } else if (code < 400) {
            ivAfterTomorrowIcon.setImageResource(R.drawable.weather_rain_small);
          } else if (code < 500) {
            ivAfterTomorrowIcon.setImageResource(R.drawable.weather_snow_small);
          } else if (code < 510) {
            ivAfterTomorrowIcon.setImageResource(R.drawable.weather_fog_small);
          }
        } else {
          LogUtil.e("list err:" + forecasts);
        }
      }
    }
  }

  /**
   * Shows the city name from the arguments right away; the name from the response replaces it once
   * updateWeatherViews runs.
   */
  @Override public void initData() {
    super.initData();
    Bundle arguments = getArguments();
    if (arguments != null) {
      tvWeatherCity.setText(arguments.getString("city_name"));
    }
  }

  /**
   * Each known button only logs its tag. An unknown id skips the logging, and every click then
   * redraws from the stored data.
   */
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_0:
        LogUtil.d("btn.today");
        break;
      case R.id.btn_1:
        LogUtil.d("btn.tomorrow");

        break;
      case R.id.btn_2:
        LogUtil.d("btn.afterTomorrow");

        break;
    }

    updateWeatherViews();
  }
}
