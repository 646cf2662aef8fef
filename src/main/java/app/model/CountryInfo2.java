package app.model;

/**
 * The app's current price unit (currency), as /default/currency returns it and AppSettings keeps
 * it as JSON. App.currentMember holds it; its id is the currencyId sent to the list queries.
 */
public class CountryInfo2 {
    public String id;
    public String chineseName;
    public String englishName;
    public String traditionalName;
    /** 1 shows the price unit entry in the settings. */
    public int showManage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
