package app.model;

/**
 * A phone number offered by /trade/number/choose/v2, with its price.
 */
public class PhoneNumberItem {
    public long id;
    public String phone;
    public String currency;
    public double price;

    public long getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getCurrency() {
        return currency;
    }

    public double getPrice() {
        return price;
    }
}
