/*
 * Holds a postal address with country, province, city and county ids and names, plus contact
 * details and postage figures. String getters route fields through TextHelper.orEmpty, while
 * setters store values as given. getAddressDetail joins the place names and street into one
 * display line.
 */
package app.model;

import app.util.TextHelper;

public class Address {
    /**
     * Starts at -1, as do countryId, cityId and countyId, while provinceId starts at 0.
     */
    public long id = -1;

    public String getAccountId() {
        return TextHelper.orEmpty(accountId);
    }

    public String accountId;
    public long provinceId;
    public String provinceName;
    public long countryId = -1;
    public String countryName;
    public long cityId = -1;
    public String cityName;
    public long countyId = -1;
    public String countyName;
    public String address;
    public String contact;
    public String phone;
    /**
     * postData and postFee have getters but no setters, unlike postDays, so they are written only
     * through the public fields.
     */
    public long postData;
    public int postDays;
    public double postFee;
    public char actStatus;

    public long getProvinceId() {
        return provinceId;
    }

    public String getProvinceName() {
        return TextHelper.orEmpty(provinceName);
    }

    public long getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return TextHelper.orEmpty(countryName);
    }

    public long getCityId() {
        return cityId;
    }

    public String getCityName() {
        return TextHelper.orEmpty(cityName);
    }

    public long getCountyId() {
        return countyId;
    }

    public String getCountyName() {
        return TextHelper.orEmpty(countyName);
    }

    public String getAddress() {
        return TextHelper.orEmpty(address);
    }

    public String getContact() {
        return TextHelper.orEmpty(contact);
    }

    public String getPhone() {
        return TextHelper.orEmpty(phone);
    }

    public long getPostData() {
        return postData;
    }

    public int getPostDays() {
        return postDays;
    }

    public double getPostFee() {
        return postFee;
    }

    public char getActStatus() {
        return actStatus;
    }

    public long getId() {
        return id;
    }

    /**
     * Joins country, province, city, county and street with single spaces, then trims only the
     * ends; if only country "X" and street "Y" come back non-empty, the empty middle parts leave
     * "X    Y" with four spaces between them.
     */
    public String getAddressDetail() {
        return String.format("%s %s %s %s %s", TextHelper.orEmpty(countryName),
                TextHelper.orEmpty(provinceName), TextHelper.orEmpty(cityName),
                TextHelper.orEmpty(countyName), TextHelper.orEmpty(address)).trim();
    }

    public void setActStatus (char sta) {
        actStatus = sta;
    }

    public void setAddress (String addr) {
        address = addr;
    }

    public void setContact (String cont) {
        contact = cont;
    }

    public void setPhone (String phon) {
        phone = phon;
    }

    public void setCountryName (String name) {
        countryName = name;
    }

    public void setCountyName (String name) {
        countyName = name;
    }

    public void setCityName (String name) {
        cityName = name;
    }

    public void setProvinceName (String name) {
        provinceName = name;
    }

    public void setProvinceId (long provi) {
        provinceId = provi;
    }

    public void setCountryId (long country) {
        countryId = country;
    }

    public void setCountyId (long county) {
        countyId = county;
    }

    public void setCityId (long city) {
        cityId = city;
    }

    public void setPostDays (int days) {
        postDays = days;
    }

    public void setId (long aid) {
        id = aid;
    }

    /**
     * Falls back to Object.toString, the class name plus identity hash, not a readable address.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
