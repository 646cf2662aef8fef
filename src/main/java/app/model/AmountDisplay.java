/*
 * Formats a duration, a currency symbol and an amount into one string, using a format held in a
 * static field that every instance shares.
 */
package app.model;

public class AmountDisplay {

    public static String formatString;

    public String duration;

    public String id;

    public String symbol;

    public double amount;

    public static void init(String format) {
        formatString = format;
    }

    public double getAmount() {
        return amount;
    }

    public String getDuration() {
        return duration;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return toString();
    }

    @Override
    public String toString() {
        // With no init call, this default is stored for later calls too. For example, duration
        // "30d", symbol "$" and amount 9.5 give "30d $9.5".
        if (formatString == null) formatString = "%s %s%s";
        return String.format(formatString, duration, symbol, amount);
    }
}
