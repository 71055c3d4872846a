/*
 * Holds one position's quantity, unrealised profit, liquidation price and entry price, with string
 * getters for display and int getters that default to 0. A null symbol marks an empty position,
 * and the string getters then return "-" placeholders. Prices are formatted with the decimal count
 * BitMEXService gives for the symbol, and the entry price gets one more decimal. update merges
 * later partial data and keeps the stored value for each null argument.
 */
package zenrenia.com.coconut.data;

import zenrenia.com.coconut.core.BitMEXService;

public class BitMEXPosition {

    public static final String KEY = "BitMEXPosition";

    public String symbol = null;
    private Integer amount = null;
    private Integer unrealisedPnl = null;
    public Double liquidationPrice = null;
    private Double entryPrice = null;

    public BitMEXPosition() {
        symbol = null;
        amount = null;
        unrealisedPnl = null;
        liquidationPrice = null;
        entryPrice = null;
    }

    public BitMEXPosition(String symbol, Integer currentQty, Integer unrealisedPnl, Double liquidationPrice, Double entryPrice) {
        this.symbol = symbol;
        this.amount = currentQty;
        this.unrealisedPnl = unrealisedPnl;
        this.liquidationPrice = liquidationPrice;
        this.entryPrice = entryPrice;
    }

    public String getSymbol() {
        return (this.symbol == null) ? "-" : this.symbol;
    }

    public String getAmount() {
        return (this.symbol == null) ? "-" : String.valueOf(this.amount);
    }

    public String getUnrealisedPnl(){
        // Divides the integer PnL by 100,000,000 and shows four decimals, e.g. 12345678 becomes
        // "0.1235 XBT".
        return (this.symbol == null) ? "- XBT" : String.format("%.4f XBT", (float) this.unrealisedPnl / 100000000);
    }

    public String getLiquidationPrice() {
        String format = "%." + BitMEXService.instance().getSymbol(symbol).countFloatingPoints() + "f";
        return (this.symbol == null) ? "-" : String.format(format, this.liquidationPrice);
    }

    public String getEntryPrice() {
        // A symbol count of 1 gives "%.2f" here, which prints 6543.25 as "6543.25".
        String format = "%." + (BitMEXService.instance().getSymbol(symbol).countFloatingPoints() + 1) + "f";
        return (this.symbol == null) ? "-" : String.format(format, this.entryPrice);
    }

    /**
     * Unlike getAmount, this returns 0 instead of a placeholder when the value is missing.
     */
    public int getAmountInt() {
        return amount != null ? amount : 0;
    }

    public int getPnlInt() {
        return unrealisedPnl != null ? unrealisedPnl : 0;
    }

    public void update(Integer currentQty, Integer unrealisedPnl, Double liquidationPrice, Double entryPrice) {
        if (currentQty != null) this.amount = currentQty;
        if (unrealisedPnl != null) this.unrealisedPnl = unrealisedPnl;
        if (liquidationPrice != null) this.liquidationPrice = liquidationPrice;
        if (entryPrice != null) this.entryPrice = entryPrice;
    }

}
