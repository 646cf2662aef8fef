// Stand-in for the AndroidPicker library (cn.qqtheme.framework): the area entity the address
// picker and its callers use, read by Gson from the bundled or downloaded city JSON.
package cn.qqtheme.framework.entity;

import java.util.ArrayList;
import java.util.List;

public class City {
    public String areaId;
    public String areaName;
    public List<County> counties = new ArrayList<>();

    public String getAreaId() {
        return areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public List<County> getCounties() {
        return counties == null ? new ArrayList<County>() : counties;
    }
}
