/*
 * Stores one operator's parameter text in the "net_operator" table, keyed by operator id.
 * paramIndex holds the version number used to check it. The text is kept as a single string;
 * getData splits it into lines when asked, and replaceAll rewrites it in place.
 */
package app.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import app.util.TextHelper;

/*
 *设备运营商参数列表
 */
@Table(name = "net_operator")
public class OperatorData {
    /**
     * 参数文件版本序号
     */
    @Column(name = "index")
    public String paramIndex;
    /**
     * 参数本身
     */
    @Column(name = "data")
    public String param;
    @Column(name = "id", isId = true)
    public String operatorId;

    public String[] getData() {
        // Trims first so that leading or trailing line breaks add no empty items; for example
        // "a\nb\n" gives ["a","b"], and null gives an empty array.
        return param == null ? new String[0] : param.trim().split("\n");
    }

    /**
     * 运营商唯一标识
     *
     * @return 运营商ID表示
     */
    public String getId() {
        return TextHelper.nullToEmpty(operatorId);
    }

    /**
     * 版本号,检查用它
     *
     * @return 版本号
     */
    public String getIndex() {
        return TextHelper.nullToEmpty(paramIndex);
    }

    /**
     * 版本号,检查用它
     *
     * @return 版本号
     */
    public String getParamIndex() {
        return TextHelper.nullToEmpty(paramIndex);
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(param);
    }

    public void replaceAll(@NonNull String str1, @NonNull String str2) {
        // str1 is a regular expression and str2 a replacement pattern, so characters such as '.'
        // or '$' act as regex syntax.
        param = this.param.replaceAll(str1, str2);
    }

    public void setId(String id) {
        this.operatorId = id;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setParamIndex(String index) {
        this.paramIndex = index;
    }

    @Override
    public String toString() {
        // Shows only the length and at most the first 32 characters of the parameter text; a
        // 100-character param prints len=100 and its first 32 characters.
        return OperatorData.class.getCanonicalName() + "{" +
                "id=" + operatorId +
                ",index=" + paramIndex +
                ",len=" + (param == null ? 0 : param.length()) +
                ",data=" + (param == null ? 0 : param.substring(0, Math.min(32, param.length()))) +
                '}';
    }
}
