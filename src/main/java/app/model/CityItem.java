/*
 * Maps a weather city to the xUtils table weather_city keyed by cityId; equals and hashCode use
 * only the id.
 */
package app.model;

import android.text.TextUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "weather_city")
public class CityItem {
    @Column(name = "cityId", isId = true)
    public String cityId;
    @Column(name = "region_name")
    public String regionName;

    public CityItem() {

    }

    public CityItem(String cid, String name) {
        cityId = cid;
        regionName = name;
    }

    public String getId() {
        return cityId;
    }

    public String getName() {
        return regionName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CityItem)) return false;
        // TextUtils.equals is null-safe, so two items with null ids compare equal, and hashCode
        // returns 0 for both to stay consistent.
        return TextUtils.equals(cityId, ((CityItem) obj).cityId);
    }

    @Override
    public int hashCode() {
        return cityId == null ? 0 : cityId.hashCode();
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
