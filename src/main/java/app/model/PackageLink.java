/*
 * Describes where a link points, to a country, a destination or a package. linkType is compared
 * case-insensitively against the three type constants, and the string getters go through
 * TextHelper.orEmpty.
 */
package app.model;

import app.util.TextHelper;

public class PackageLink {
    public static final String LINK_TYPE_COUNTRY     = "COUNTRY";
    public static final String LINK_TYPE_DESTIONATION   = "DESTINATION";
    public static final String LINK_TYPE_PACKAGE     = "PACKAGE";

    public String          countryName;
    public String          packageId;
    public String          countryId;
    public int             countryType;
    public String          linkType;

    public String getCountryId() {
        return TextHelper.orEmpty(countryId);
    }

    public String getCountryName() {
        return TextHelper.orEmpty(countryName);
    }

    public String getPackageId() {
        return TextHelper.orEmpty(packageId);
    }

    public String getType() {
        return TextHelper.orEmpty(linkType);
    }

    /**
     * is region: countryType 0 or 1
     */
    public boolean isRegion() {
        // Only countryType 0 or 1 counts as a region; every other value, including negatives,
        // returns false.
        return countryType == 0 || countryType == 1;
    }

    public boolean isTypeCountry() {
        return LINK_TYPE_COUNTRY.equalsIgnoreCase(linkType);
    }

    public boolean isTypePackage() {
        return LINK_TYPE_PACKAGE.equalsIgnoreCase(linkType);
    }

    public boolean isTypePackageList() {
        // A package list covers the PACKAGE and COUNTRY types but not DESTINATION. A null linkType
        // gives false.
        return LINK_TYPE_PACKAGE.equalsIgnoreCase(linkType) || LINK_TYPE_COUNTRY.equalsIgnoreCase(linkType);
    }
}
