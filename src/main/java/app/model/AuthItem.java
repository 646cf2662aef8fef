/*
 * Describes one authentication entry: key, label, type, value, selectable items, sample image,
 * upload rule and an error flag. Its string getters go through TextHelper.
 */
package app.model;

import app.util.TextHelper;

public class AuthItem {

    public String key;

    public String keyName;

    public String type;

    public String value;

    public String selectItem;

    public String sampleImg;

    public String uploadRule;

    /**
     * This error flag is read and written through isErr and setErr, whose names differ from the
     * field name.
     */
    public boolean errFlag;

    public String getKey() {
        return TextHelper.orEmpty(key);
    }

    /**
     * The other string getters use TextHelper.orEmpty. The label instead uses
     * TextHelper.orDefault, with "NO_DATA" as its fallback argument.
     */
    public String getKeyName() {
        return TextHelper.orDefault(keyName, "NO_DATA");
    }

    public String getSampleImg() {
        return TextHelper.orEmpty(sampleImg);
    }

    public String getSelectItem() {
        return TextHelper.orEmpty(selectItem);
    }

    public String getType() {
        return TextHelper.orEmpty(type);
    }

    public String getUploadRule() {
        return TextHelper.orEmpty(uploadRule);
    }

    public String getValue() {
        return TextHelper.orEmpty(value);
    }

    public boolean isErr() {
        return errFlag;
    }

    public void setErr(boolean errFlag) {
        this.errFlag = errFlag;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setSampleImg(String sampleImg) {
        this.sampleImg = sampleImg;
    }

    public void setSelectItem(String selectItem) {
        this.selectItem = selectItem;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUploadRule(String uploadRule) {
        this.uploadRule = uploadRule;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
