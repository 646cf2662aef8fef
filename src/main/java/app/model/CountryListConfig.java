/*
 * Wraps the list-wide display settings for country selection and turns their string flags into
 * booleans.
 */
package app.model;

/**
 * 主要用于请求选取常驻国接口返回列表对象-global配置项
 */
public class CountryListConfig
{
    public String showInitial;
    public String showHotCountry;
    public int openedCountryNum;

    public int getOpenedCountryNum()
    {
        return openedCountryNum;
    }

    /**
     * Only "y" or "Y" counts as true; null or any other value gives false.
     */
    public boolean isShowHotCountry()
    {
        return "y".equalsIgnoreCase(showHotCountry);
    }

    public boolean isShowInitial()
    {
        return "y".equalsIgnoreCase(showInitial);
    }

}
