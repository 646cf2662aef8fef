/*
 * Describes one menu entry with its type, link, icon and flags. The boolean constructor stores
 * needLogin as byte 1 or 0, and isNeedLogin treats any nonzero byte as true.
 */
package app.model;

import app.util.TextHelper;

/**
 * 菜单项
 */
public class MenuItem2 {

    public String type;
    public long id;
    public String menuName;
    public String menuIcon;
    public String newFlagImg;

    public String link;
    public byte needLogin = 0;
    public int newFlag;

    public MenuItem2() {
    }

    // the arguments are ignored
    public MenuItem2(String name, String type, String link) {
    }

    public MenuItem2(boolean needLogin, String type, String link) {
        this.needLogin = needLogin? (byte)1:(byte)0;
        this.type = type;
        this.link = link;
    }

    public long getId()
    {
        return id;
    }

    /**
     * Returns an empty string in place of a missing link.
     */
    public String getLink()
    {
        return TextHelper.orDefault(link, "");
    }

    public String getMenuIcon()
    {
        return TextHelper.orEmpty(menuIcon);
    }

    public String getMenuName()
    {
        return TextHelper.orEmpty(menuName);
    }

    public String getNewFlagImg()
    {
        return TextHelper.orEmpty(newFlagImg);
    }

    /**
     * Upper-cases the type so "web" and "WEB" compare equal; a missing type gives an empty string.
     */
    public String getType()
    {
        return TextHelper.orEmpty(type).toUpperCase();
    }

    public boolean isNeedLogin()
    {
        return needLogin != 0;
    }

    /**
     * Only a newFlag of 1 shows the item as new, while setNewFlag accepts any int.
     */
    public boolean isNewFlag()
    {
        return newFlag == 1;
    }

    public void setNewFlag(int newFlag)
    {
        this.newFlag = newFlag;
    }

    public void setNewFlagImg(String newFlagImg)
    {
        this.newFlagImg = newFlagImg;
    }

    @Override
    public String toString() {
        return "";
    }

}
