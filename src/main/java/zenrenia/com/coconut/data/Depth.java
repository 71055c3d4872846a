package zenrenia.com.coconut.data;

import zenrenia.com.coconut.core.BitMEXService;

import java.util.Locale;

public class Depth {

    public static final String SIDE_BUY = "SIDE_BUY";
    public static final String SIDE_SELL = "SIDE_SELL";

    public String symbol;
    public String price;
    public String amount;
    public String total;
    public String side;

    /**
     * The price uses the symbol's decimal count, with a point in any locale, as the book parses it.
     * Amount and total are rounded to whole numbers, e.g. 1234.6 becomes "1235".
     */
    public Depth(String symbol, double price, double amount, double total, String side) {
        this.symbol = symbol;
        this.price = String.format(Locale.US, "%." + BitMEXService.instance().getSymbol(this.symbol).countFloatingPoints() + "f", price);
        this.amount = String.format("%.0f", amount);
        this.total = String.format("%.0f", total);
        this.side = side;
    }

    /**
     * Placeholder row that shows "-". The symbol stays null.
     */
    public Depth(String side) {
        this.price = "-";
        this.amount = "-";
        this.total = "-";
        this.side = side;
    }

}
