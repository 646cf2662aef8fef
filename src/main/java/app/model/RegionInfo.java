/*
 * Holds a region lookup result with a status code and an optional location.
 */
package app.model;

import app.util.TextHelper;

public class RegionInfo {

    public int code;
    public Location2 data;

    public String getData() {
        return (data == null) ? "" : data.toString();
    }

    public static class Location2 {
        public String sp;
        public String province;
        public String city;

        public Location2() {
        }

        @Override
        public String toString() {
            // Joins province and city with a space and leaves out sp; province "A" with no city
            // yields "A ".
            return String.format("%s %s", TextHelper.orEmpty(province), TextHelper.orEmpty(city));
        }
    }

}
