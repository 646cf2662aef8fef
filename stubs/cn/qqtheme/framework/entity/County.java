// Stand-in for the AndroidPicker library (cn.qqtheme.framework): the area entity the address
// picker and its callers use, read by Gson from the bundled or downloaded city JSON.
package cn.qqtheme.framework.entity;

public class County {
    public String areaId;
    public String areaName;

    public String getAreaId() {
        return areaId;
    }

    public String getAreaName() {
        return areaName;
    }
}
