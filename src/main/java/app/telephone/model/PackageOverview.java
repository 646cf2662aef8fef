/*
 * Carries a package listing: a currency symbol and two text fields for the whole listing, plus a
 * list of PackageItem offers. Every field is public and has a matching getter and setter that do
 * no checks or conversion, so values come back exactly as they were set.
 */
package app.telephone.model;

import java.util.List;

public class PackageOverview {
    public String currencySymbol;
    public String packagesExplaint;
    public String packagesText;
    /**
     * Null until set; getTrustedItems returns this same list reference, so changes made through it
     * show up here.
     */
    public List<PackageItem> trustedItems;

    /**
     * One offer with an id, name, description, tips and sell price, all kept as strings. Nothing
     * here parses or rounds the price, and the symbol is held separately in the outer
     * currencySymbol.
     */
    public static class PackageItem {
        public String id;
        public String packageDesc;
        public String packageName;
        /**
         * Text as given, not a number, so values such as "9.90" keep their exact formatting.
         */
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

        public void setId(String id) {
            this.id = id;
        }

        public void setPackageDesc(String packageDesc) {
            this.packageDesc = packageDesc;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setSellPrice(String sellPrice) {
            this.sellPrice = sellPrice;
        }

        public void setTips(String tips) {
            this.tips = tips;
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

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public void setPackagesExplaint(String packagesExplaint) {
        this.packagesExplaint = packagesExplaint;
    }

    public void setPackagesText(String packagesText) {
        this.packagesText = packagesText;
    }

    public void setTrustedItems(List<PackageItem> trustedItems) {
        this.trustedItems = trustedItems;
    }
}
