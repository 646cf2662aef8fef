package app.telephone.model;

import java.util.List;

/**
 * Plain data holder. The getters return the stored references, so getTrustedItems hands back the
 * same list that was set, or null if none was set.
 */
public class PackageOverview {
    public String currencySymbol;
    public String packagesExplaint;
    public String packagesText;
    public List<PackageItem> trustedItems;

    /**
     * One purchasable item. sellPrice is kept as a string, so nothing here checks that it is a
     * number.
     */
    public static class PackageItem {
        public String id;
        public String packageDesc;
        public String packageName;
        public String sellPrice;
        public String tips;

        public String getId() {
            return this.id;
        }

        public String getPackageDesc() {
            return this.packageDesc;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public String getSellPrice() {
            return this.sellPrice;
        }

        public String getTips() {
            return this.tips;
        }

        public void setId(String str) {
            this.id = str;
        }

        public void setPackageDesc(String str) {
            this.packageDesc = str;
        }

        public void setPackageName(String str) {
            this.packageName = str;
        }

        public void setSellPrice(String str) {
            this.sellPrice = str;
        }

        public void setTips(String str) {
            this.tips = str;
        }
    }

    public String getCurrencySymbol() {
        return this.currencySymbol;
    }

    public String getPackagesExplaint() {
        return this.packagesExplaint;
    }

    public String getPackagesText() {
        return this.packagesText;
    }

    public List<PackageItem> getTrustedItems() {
        return this.trustedItems;
    }

    public void setCurrencySymbol(String str) {
        this.currencySymbol = str;
    }

    public void setPackagesExplaint(String str) {
        this.packagesExplaint = str;
    }

    public void setPackagesText(String str) {
        this.packagesText = str;
    }

    /**
     * Stores the reference as given. Later changes to the caller's list show through
     * getTrustedItems.
     */
    public void setTrustedItems(List<PackageItem> list) {
        this.trustedItems = list;
    }
}
