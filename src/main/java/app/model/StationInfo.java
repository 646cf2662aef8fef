/*
 * Holds a card id, place ids and names, a site name and a date range. The range getters repair
 * values on read: getDataMin replaces small values with the current time, and getDataMax moves an
 * end that lies before the start to thirty days after it, writing the repaired value back into the
 * field.
 */
package app.model;

import app.util.TextHelper;

public class StationInfo {
    public String cardID;
    public long getId() {
        return id;
    }
    public long id = -1;

    public long getCountryId() {
        return countryId;
    }
    public long countryId = -1;
    public long cityId = -1;
    public String countryName;
    public String cityName;
    public String siteName;

    public void setDataMax (long dm) {
        // Compares with the current dataMin, so call setDataMin first; 30*24*3600*1000L is
        // 2,592,000,000 ms, thirty days, and the trailing L makes the last multiply long so the
        // product does not overflow int.
        if (dm < dataMin) dataMax = dataMin + 30 * 24 * 3600 * 1000L;
        else dataMax = dm;
    }
    public long dataMax;

    public void setDataMin (long dm) {
        dataMin = dm;
    }
    public long dataMin;
    public long takeDate;

    public long getCityId() {
        return cityId;
    }

    public String getCountryName() {
        return TextHelper.orEmpty(countryName);
    }

    public String getCityName() {
        return TextHelper.orEmpty(cityName);
    }

    public String getSiteName() {
        return TextHelper.orEmpty(siteName);
    }

    public String getAddressDetail() {
        return String.format("%s %s %s",
                TextHelper.orEmpty(countryName), TextHelper.orEmpty(cityName),
                TextHelper.orEmpty(siteName));
    }

    public String getCardID() {
        return TextHelper.orEmpty(cardID);
    }

    public long getDataMax() {
        // Reads the dataMin field directly rather than getDataMin, so an unrepaired dataMin feeds
        // this check.
        if (dataMax < dataMin) dataMax = dataMin + 30 * 24 * 3600 * 1000L;
        return dataMax;
    }

    public long getDataMin() {
        // Any value below 2147483647, which is Integer.MAX_VALUE, including the default 0, is
        // replaced by the current time.
        if (dataMin < 2147483647L) dataMin = System.currentTimeMillis();
        return dataMin;
    }

    public long getTakeDate() {
        return takeDate;
    }

    public String getName() {
        // Picks the country name first, then the city, then the site name, which may itself be
        // null.
        return countryName == null ? (cityName == null ? siteName : cityName) : countryName;
    }

    public void setId (long aid) {
        id = aid;
    }

    @Override
    public String toString() {
        return getName();
    }

    public void setCityId(long cid) {
        cityId = cid;
    }


    public void setCountryId(long country) {
        countryId = country;
    }

    public void setCountryName(String name) {
        countryName = name;
    }

    public void setCityName(String name) {
        cityName = name;
    }

    public void setSiteName(String name) {
        siteName = name;
    }

    public void setCardID(String id) {
        cardID = id;
    }

    public void setTakeDate(long date) {
        takeDate = date;
    }
}
