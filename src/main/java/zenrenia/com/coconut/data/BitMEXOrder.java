/*
 * Holds one order's fields as nullable boxed values and turns them into display text, and every
 * *String getter shows "---" when its value is missing. Prices, stop prices and average prices
 * take their decimal count from BitMEXService for the order's symbol, so the service must know
 * that symbol whenever one of these values is formatted. Times are kept as text already converted
 * by Utils.dateToLocaleString, whether they are set in the constructor, in setTime or in update.
 * The update method merges later partial data into an existing instance.
 */
package zenrenia.com.coconut.data;

import zenrenia.com.coconut.common.Utils;
import zenrenia.com.coconut.core.BitMEXService;

import java.io.Serializable;
import java.util.Date;

public class BitMEXOrder implements Serializable {

    /**
     * getSideString returns these constants in place of the raw "Buy"/"Sell" value; the side field
     * itself keeps the raw value.
     */
    public static final String SIDE_BUY = "SIDE_BUY";
    public static final String SIDE_SELL = "SIDE_SELL";

    public static final String KEY = "BitMEXOrder";

    private String orderID;
    private String symbol;
    private String side;
    private Double price;
    private Double stopPx;
    private String ordStatus;
    private Integer orderQty;
    private Integer cumQty;
    private Double avgPx;
    private String time;

    public BitMEXOrder() {
        orderID = null;
        symbol = null;
        side = null;
        price = null;
        stopPx = null;
        ordStatus = null;
        orderQty = null;
        cumQty = null;
        avgPx = null;
        time = null;
    }

    public BitMEXOrder(String orderID, String symbol, String side, String ordStatus, Double price, Integer orderQty, Double stopPx, Double avgPx, Integer cumQty, Date time) {
        this.orderID = orderID;
        this.symbol = symbol;
        this.side = side;
        this.ordStatus = ordStatus;
        this.price = price;
        this.orderQty = orderQty;
        this.stopPx = stopPx;
        this.avgPx = avgPx;
        this.cumQty = cumQty;
        // The Date is kept only as formatted text, so getTime returns a string, not a Date.
        this.time = Utils.dateToLocaleString(time);
    }

    public String getOrderID() {
        return orderID;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getSymbolString() {
        return (null == symbol) ? "---" : symbol;
    }

    public String getSide() {
        return side;
    }

    public String getSideString() {
        if (null != this.side) {
            switch (this.side) {
                case "Buy": return BitMEXOrder.SIDE_BUY;
                case "Sell": return BitMEXOrder.SIDE_SELL;
            }
        }
        return "---";
    }

    public Double getPrice() {
        return price;
    }

    public String getPriceString() {
        if (null != price) {
            // The decimal count comes from the symbol's tick size, e.g. a count of 1 gives "%.1f"
            // and prints 6543.5 as "6543.5".
            return String.format("%." + BitMEXService.instance().getSymbol(symbol).countFloatingPoints() + "f", price);
        } else {
            // A null price with a known symbol is shown as "Market"; with no symbol the order
            // counts as empty and shows "---".
            return (null == this.symbol) ? "---" : "Market";
        }
    }

    public Double getStopPx() {
        return stopPx;
    }

    public String getStopPxString() {
        String format = "%." + BitMEXService.instance().getSymbol(symbol).countFloatingPoints() + "f";
        return (null != stopPx) ? String.format(format, stopPx) : "---";
    }

    public String getOrdStatus() {
        return ordStatus;
    }

    public String getOrdStatusString() {
        return (null != ordStatus) ? ordStatus : "---";
    }

    public Integer getOrderQty() {
        return orderQty;
    }

    public String getOrderQtyString() {
        return (null != orderQty) ? String.format("%d", orderQty) : "---";
    }

    public Integer getCumQty() {
        return cumQty;
    }

    public String getCumQtyString() {
        return (null != cumQty) ? String.format("%d", cumQty) : "---";
    }

    public Double getAvgPx() {
        return avgPx;
    }

    public String getAvgPxString() {
        String format = "%." + BitMEXService.instance().getSymbol(symbol).countFloatingPoints() + "f";
        return (null != avgPx) ? String.format(format, avgPx) : "---";
    }

    public String getTime() {
        return time;
    }

    public String getTimeString() {
        return (null != time) ? time : "---";
    }

    public void setTime(Date date) {
        this.time = Utils.dateToLocaleString(date);
    }

    /**
     * A null argument keeps the stored value, so an update that carries only ordStatus and cumQty
     * leaves price, side and the other fields unchanged; orderID and symbol cannot be changed
     * here.
     */
    public void update(String side, String ordStatus, Double price, Integer orderQty, Double stopPx, Double avgPx, Integer cumQty, Date time) {
        if (null != side) this.side = side;
        if (null != ordStatus) this.ordStatus = ordStatus;
        if (null != price) this.price = price;
        if (null != orderQty) this.orderQty = orderQty;
        if (null != stopPx) this.stopPx = stopPx;
        if (null != avgPx) this.avgPx = avgPx;
        if (null != cumQty) this.cumQty = cumQty;
        if (null != time) this.time = Utils.dateToLocaleString(time);
    }

}
