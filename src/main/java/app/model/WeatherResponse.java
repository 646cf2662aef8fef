/*
 * Models a weather reply: basic location info, the current reading and a list of daily forecasts.
 * WindInfo and ConditionInfo are shared by the current and daily parts, and measurements stay
 * unparsed strings.
 */
package app.model;

import java.util.List;

public class WeatherResponse {
    public BasicInfo basic;
    public NowWeather now;
    public List<DailyForecast> daily_forecast;

    public static class BasicInfo {
        public String city;
        public String cityId;
        public String country;

        public String lat;
        public String lon;
        public char nowFlag;
        public UpdateTime updateTime;

        public static class UpdateTime {
            public String loc;
            public String utc;
        }

        public boolean isDay() {
            // A nowFlag of 0, the char default when unset, counts as day, as do 'd' and 'D'; any
            // other value, such as 'n', means night.
            return nowFlag == 0 || nowFlag == 'd' || nowFlag == 'D';
        }
    }

    public static class NowWeather {
        public String tmp;
        public String fl;
        public String tmpF;
        public String hum;
        public String vis;
        public String pres;
        public WindInfo wind;
        public ConditionInfo cond;
    }

    public static class WindInfo {
        public String dir;
        public String deg;
        public String sc;
        public String spd;
    }

    public static class ConditionInfo {
        /**
         * Shared by NowWeather.cond and DailyForecast.cond, so a field added here appears in both.
         */
        public int code;
        public String txt;

        public int code_d;
        public String txt_d;
        public int code_n;
        public String txt_n;
    }

    public static class DailyForecast {
        public String date;
        public SunTimes astro;
        public TempRange tmp;
        public TempRange tmpF;

        public String pres;
        public String vis;
        public String hum;
        public WindInfo wind;
        public ConditionInfo cond;

        public static class SunTimes {
            public String sr;
            public String ss;
        }

        public static class TempRange {
            public String max;
            public String min;
        }
    }
}
