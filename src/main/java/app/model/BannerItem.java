/*
 * Models a banner with image, link and title, plus a nested BannerType. BannerType gives the link
 * kind (internal, external or login-gated) and, for internal links, whether the target is a
 * country or a package.
 */
package app.model;

import app.util.TextHelper;

public class BannerItem {

    public int id;
    public String imgUrl;
    public String imgLinkUrl;
    public String title;
    public BannerType type;

    /**
     * Sets id to -1 rather than 0 for a banner whose id is never assigned.
     */
    public BannerItem() {
        id = -1;
    }

    public String getExtUrl() {
        return TextHelper.orEmpty(imgLinkUrl);
    }

    public int getId() {
        return id;
    }

    public String getImgUrl() {
        return TextHelper.orEmpty(imgUrl);
    }

    public String getTitle() {
        return TextHelper.orEmpty(title);
    }

    public BannerType getType() {
        return type;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * This is a non-static inner class, so creating one with new needs an enclosing BannerItem
     * instance.
     */
    public class BannerType {
        public static final String TYPE_IN = "IN";//内部链接
        public static final String TYPE_EX = "EX";//外部链接
        public static final String TYPE_NEED_LOGIN = "ACT";//需要登录激活功能

        /**
         * 判断内部链接分类的常量
         */
        public static final String SECTION_PACKAGES = "PACKAGES";//套餐类
        public static final String SECTION_COUNTRY = "COUNTRY";//国家类

        /**
         * 数据类型(区分是国家还是套餐)
         */
        public String section;

        /**
         * 链接类型，外部/内部
         */
        public String type;


        /**
         * section == COUNTRY  ,,,-> countryId
         * section == PACKAGES ,,,-> packageId
         */
        public String id;
        /**
         * 当SECTION == PACKAGES时才有
         */
        public String countryId;

        public String countryName;

        public byte countryType = -1;

        /**
         * Chooses a value by section: COUNTRY returns id, PACKAGES returns countryId, and any
         * other section passes null to orEmpty. The match ignores case, so "country" also counts.
         */
        public String getCountryId() {
            return TextHelper.orEmpty(isSectionCountry() ? id : isSectionPackage() ? countryId : null);
        }

        public String getCountryName() {
            return TextHelper.orEmpty(countryName);
        }

        public String getPackageId() {
            // Only a PACKAGES section gives an id here. Any other section gives "" without reading
            // id.
            return SECTION_PACKAGES.equalsIgnoreCase(section) ? TextHelper.orEmpty(id) : "";
        }

        /**
         * Upper-cases the stored type, so "ex" compares equal to TYPE_EX. A null type gives "".
         */
        public String getType() {
            return type == null ? "" : type.toUpperCase();
        }

        public boolean isSectionCountry() {
            return SECTION_COUNTRY.equalsIgnoreCase(section);
        }

        public boolean isSectionPackage() {
            return SECTION_PACKAGES.equalsIgnoreCase(section);
        }

        /**
         * 是否支持跳转
         */
        public boolean isSupportJump() {
            // countryType starts at -1, so jumping stays off until 0 or 1 is assigned.
            return countryType == 0 || countryType == 1;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

}
