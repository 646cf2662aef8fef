package app.model;

/**
 * The "buy a card" banner of the home screen.
 */
public class BuyCardInfo {
    public boolean showFlag;
    public String icon;
    public String title;
    public String desc;
    public int buyCount;
    public String link;

    public boolean getShowFlag() {
        return showFlag;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public int getBuyCount() {
        return buyCount;
    }

    public String getLink() {
        return link;
    }
}
