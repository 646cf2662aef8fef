/*
 * Holds one country entry from a country selection list, with getters that turn missing values
 * into empty strings and plain setters for filling it in.
 */
package app.model;

import app.util.TextHelper;

/**
 * 主要用于请求选取常驻国接口返回列表对象
 */
public class Country
{
    public String countryId;
    public String countryCode;
    public String countryName;
    public String phone;

    public String getCountryCode()
    {
        return TextHelper.orEmpty(countryCode);
    }

    public String getCountryId()
    {
        return TextHelper.orEmpty(countryId);
    }

    public String getCountryName()
    {
        return TextHelper.orEmpty(countryName);
    }

    public String getPhone()
    {
        return TextHelper.orEmpty(phone);
    }

    /**
     * Setters store the value as given, including null; the getters absorb null on read.
     */
    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public void setCountryId(String countryId)
    {
        this.countryId = countryId;
    }

    public void setCountryName(String countryName)
    {
        this.countryName = countryName;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

}
