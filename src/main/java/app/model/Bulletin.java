/*
 * Carries one bulletin: title, text or image content, a link with its type, a display rule and a
 * login flag. String getters pass each field through TextHelper.orEmpty, and setters store values
 * as given. The type and rule are plain ints whose named values are the constants declared at the
 * top, and no setter checks them against those constants.
 */
package app.model;

import app.util.TextHelper;

public class Bulletin {

    /**
     * Values for bulletinType: 0x1 is text and 0x2 is image, matching the note on that field.
     */
    public static final int Type_Text = 0x1;
    public static final int Type_Image = 0x2;

    /**
     * Values for displayRule; nothing in this class reads or applies them.
     */
    public static final int Rule_First = 0x1;
    public static final int Rule_Every = 0x2;
    public String id;
    public String title;
    /**
     * 1 文字 2 图片
     */
    public int bulletinType;
    public String linkAddress;
    public int displayRule;
    public String imageContent;
    public String textContent;
    public String linkType;
    /**
     * Any nonzero byte means login is needed, as read by isNeedLogin; no setter writes this field.
     */
    public byte needLoginFlag;

    public int getBulletinType() {
        return bulletinType;
    }

    public int getDisplayRule() {
        return displayRule;
    }

    public String getId() {
        return TextHelper.orEmpty(id);
    }

    public String getImageContent() {
        return TextHelper.orEmpty(imageContent);
    }

    public String getLinkAddress() {
        return TextHelper.orEmpty(linkAddress);
    }

    public String getLinkType() {
        return TextHelper.orEmpty(linkType);
    }

    public String getTextContent() {
        return TextHelper.orEmpty(textContent);
    }

    public String getTitle() {
        return TextHelper.orEmpty(title);
    }

    public boolean isNeedLogin() {
        return needLoginFlag != 0;
    }

    public void setBulletinType(int bulletinType) {
        this.bulletinType = bulletinType;
    }

    public void setDisplayRule(int displayRule) {
        this.displayRule = displayRule;
    }

    public void setImageContent(String imageContent) {
        this.imageContent = imageContent;
    }

    public void setLinkAddress(String linkAddress) {
        this.linkAddress = linkAddress;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
