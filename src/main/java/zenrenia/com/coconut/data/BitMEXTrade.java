package zenrenia.com.coconut.data;

import zenrenia.com.coconut.common.Utils;
import zenrenia.com.coconut.core.BitMEXService;

import java.util.Date;

/**
 * One trade row with its price already formatted for display.
 */
public class BitMEXTrade {

    public static final String SIDE_BUY = "SIDE_BUY";
    public static final String SIDE_SELL = "SIDE_SELL";

    public static final String KEY = "BitMEXChat";

    /**
     * Formatted price of the trade
     */
    public String price;
    /**
     * Amount of the trade
     */
    public String size;
    public String side;
    public String time;
    public String symbol;

    /**
     * Construct BitMEXTrade instance
     *
     * @param price #see {@link #price}
     * @param size #see {@link #size}
     */
    public BitMEXTrade(String symbol, String price, String size, String side, Date time) {
        this.symbol = symbol;
        String format = "%." + BitMEXService.instance().getSymbol(this.symbol).countFloatingPoints() + "f";
        // The price must parse as a number. It is reformatted to the symbol's decimal count, e.g.
        // "6500" with tick 0.5 becomes "6500.0". Size is kept exactly as received.
        this.price = String.format(format, Double.parseDouble(price));
        this.size = size;
        this.side = side;
        this.time = Utils.dateToLocaleString(time);
    }

}
