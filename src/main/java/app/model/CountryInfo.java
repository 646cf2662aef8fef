/*
 * Describes one country: its id, its name, and the URL and version of its address data. Getters
 * pass each field through TextHelper.orEmpty, and setters store values as given with no checks.
 */
package app.model;

import app.util.TextHelper;

public class CountryInfo {
    public String countryAddressUrl;
    public String countryAddressVersion;
    public String countryId;
    public String countryName;

    public String getCountryAddressUrl() {
        return TextHelper.orEmpty(countryAddressUrl);
    }

    public String getCountryAddressVersion() {
        return TextHelper.orEmpty(countryAddressVersion);
    }

    public String getCountryId() {
        return TextHelper.orEmpty(countryId);
    }

    public String getCountryName() {
        return TextHelper.orEmpty(countryName);
    }

    public void setCountryAddressUrl(String countryAddressUrl) {
        this.countryAddressUrl = countryAddressUrl;
    }

    public void setCountryAddressVersion(String countryAddressVersion) {
        this.countryAddressVersion = countryAddressVersion;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * String conversion yields only the name, not a dump of the fields, so the object reads as a
     * plain country name wherever it is shown as text.
     */
    @Override
    public String toString() {
        return TextHelper.orEmpty(countryName);
    }
}
