/*
 * Holds an order book ladder for display: one list of Depth rows with asks on top and bids below,
 * plus the best bid and ask as numbers and as the original strings.
 */
package zenrenia.com.coconut.data;

import java.util.ArrayList;
import java.util.Collections;

public class BitMEXBook {

    private ArrayList<Depth> depths;
    /**
     * -1 here and empty strings below mean no book data has arrived yet.
     */
    private double bid = -1;
    private double ask = -1;
    private String bidStr = "";
    private String askStr = "";

    /**
     * Placeholder ladder of twelve rows: the same sell Depth object six times, then the same buy
     * Depth object six times.
     */
    public BitMEXBook() {
        Depth sell = new Depth (Depth.SIDE_SELL);
        Depth buy = new Depth (Depth.SIDE_BUY);

        depths = new ArrayList<>();
        depths.add(sell);
        depths.add(sell);
        depths.add(sell);
        depths.add(sell);
        depths.add(sell);
        depths.add(sell);
        depths.add(buy);
        depths.add(buy);
        depths.add(buy);
        depths.add(buy);
        depths.add(buy);
        depths.add(buy);
    }

    public BitMEXBook (ArrayList<Depth> _asks, ArrayList<Depth> _bids) {
        ask = Double.parseDouble(_asks.get(0).price);
        bid = Double.parseDouble(_bids.get(0).price);
        askStr = _asks.get(0).price;
        bidStr = _bids.get(0).price;

        // Both lists must be non-empty with the best price first. Asks are reversed in place, so
        // the caller's list changes: asks 100.5, 101, 101.5 become rows 101.5, 101, 100.5, with
        // the bids after them.
        Collections.reverse(_asks);
        depths = new ArrayList<>();
        depths.addAll(_asks);
        depths.addAll(_bids);
    }

    public void setData (ArrayList<Depth> _asks, ArrayList<Depth> _bids) {
        ask = Double.parseDouble(_asks.get(0).price);
        bid = Double.parseDouble(_bids.get(0).price);
        askStr = _asks.get(0).price;
        bidStr = _bids.get(0).price;

        Collections.reverse(_asks);
        // Refills the existing list, so anyone holding the list from getDepths sees the new rows.
        depths.clear();
        depths.addAll(_asks);
        depths.addAll(_bids);
    }

    public ArrayList<Depth> getDepths (){
        return depths;
    }

    public double getBid (){
        return bid;
    }

    public double getAsk () {
        return ask;
    }

    public String getBidStr () { return bidStr; }

    public String getAskStr () { return askStr; }
}
