/*
 * Row of the xUtils "history" table holding a country id and name, stamped with a time in epoch
 * milliseconds. The CountrySearch constructor copies the id and name and stamps the current time,
 * and update restamps an existing record.
 */
package app.model;

import android.text.TextUtils;

import org.xutils.BuildConfig;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import app.util.TextHelper;

@Table(name = "history")
public class HistoryRecord {
    @Column(name = "id",isId = true)
    public String id;
    @Column(name = "name")
    public String countryName;
    @Column(name = "date")
    public long date;

    public HistoryRecord() {
    }

    public HistoryRecord(CountrySearch search){
        // Copies getId as returned, which may be null, so valid can be false for a record built
        // this way.
        this.id = search.getId();
        this.countryName = search.getCountryName();
        this.date = System.currentTimeMillis();
    }

    public String getCountryName() {
        return TextHelper.orEmpty(countryName);
    }

    public long getDate() {
        return date;
    }

    public String getId() {
        return TextHelper.orEmpty(id);
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    @Override
    public String toString() {
        return BuildConfig.DEBUG ? "history{" +
                "id='" + id + '\'' +
                ", countryName='" + countryName + '\'' +
                ", date=" + date +
                '}'
                : getCountryName();
    }

    /**
     * Only date changes, reset to the current epoch milliseconds; id and name stay as they are.
     */
    public void update() {
        this.date = System.currentTimeMillis();
    }

    /**
     * Rests on the id alone; an empty name still counts as valid.
     */
    public boolean valid() {
        return !TextUtils.isEmpty(id);
    }
}
