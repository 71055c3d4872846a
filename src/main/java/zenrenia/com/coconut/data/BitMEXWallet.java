/*
 * Keeps the account's margin figures as nullable integers and doubles and turns them into display
 * data for six wallet items. Display strings live in amounts, keyed by the TYPE_ constants, and
 * bar data lives in graphs, keyed by 0 to 5 only. setData merges new values, recomputes
 * maxBalance, then rebuilds every string and graph from the stored fields, and clear() puts
 * everything back to placeholders. Each graph list holds three segment values followed by three
 * colour resource ids, one for each segment.
 */
package zenrenia.com.coconut.data;

import android.content.Context;
import android.util.SparseArray;

import zenrenia.com.coconut.R;

import java.util.ArrayList;

public class BitMEXWallet {

    /**
     * Colour resource ids, stored as the fourth to sixth entries of each graph list.
     */
    public final static int GREEN = R.color.positive_green;
    public final static int RED = R.color.negative_red;
    public final static int TRANSPARENT = R.color.neutral_transparent;

    /**
     * Types 0 to 5 key both amounts and graphs and line up with titles; the negative types are
     * used only as keys in amounts.
     */
    public final static int TYPE_WALLET_BALANCE = 0;
    public final static int TYPE_UNREAL_PNL = 1;
    public final static int TYPE_MARGIN_BALANCE = 2;
    public final static int TYPE_POSITION_MARGIN = 3;
    public final static int TYPE_MARGIN_ORDER = 4;
    public final static int TYPE_AVAILABLE = 5;
    public final static int TYPE_MARGIN_USED_PCNT = -1;
    public final static int TYPE_MARGIN_LEVERAGE = -2;

    /**
     * Maps a TYPE_ constant to its display string, such as "1.5000" or the "- XBT" placeholder.
     */
    private SparseArray<String> amounts = new SparseArray<>();
    private SparseArray<ArrayList<Integer>> graphs = new SparseArray<>();

    /**
     * The total that the bar segments are measured against: walletBalance when the stored PnL is
     * zero or positive, otherwise marginBalance, and 0 if that field is null.
     */
    private int maxBalance;

    private Integer walletBalance;
    private Integer unrealisedPnl;
    private Integer marginBalance;
    private Integer maintMargin;
    private Integer initMargin;
    private Integer availableMargin;
    private Double marginUsedPcnt;
    private Double marginLeverage;

    /**
     * Title resources run in the order TYPE_WALLET_BALANCE to TYPE_AVAILABLE, so getTitle(context,
     * type) matches getAmount(type).
     */
    private int[] titles = {
            R.string.wallet_walletbalance,
            R.string.wallet_unrealisedprofit,
            R.string.wallet_marginbalance,
            R.string.wallet_positionmargin,
            R.string.wallet_marginorder,
            R.string.wallet_availablebalance
    };

    public BitMEXWallet() {
        // Only keys 0 to 5 are filled here, so getAmount with a negative type returns null until
        // the first setData.
        int[] indices = {TYPE_WALLET_BALANCE, TYPE_UNREAL_PNL, TYPE_MARGIN_BALANCE, TYPE_POSITION_MARGIN, TYPE_MARGIN_ORDER, TYPE_AVAILABLE};
        // All six keys share this one placeholder list; initGraphWalletBalance later clears and
        // refills the list under key 0, which is this shared one, while the other five keys get
        // new lists in the same setData call.
        ArrayList<Integer> dummy = new ArrayList<>();
        dummy.add(1); dummy.add(1); dummy.add(1); dummy.add(2); dummy.add(2); dummy.add(2);
        for (int index : indices) {
            amounts.put(index, "- XBT");
            graphs.put(index, dummy);
        }
    }

    /**
     * Drops every stored figure so that the next setData starts from nothing instead of merging
     * with old values, and restores the placeholder strings and graphs.
     */
    public void clear() {
        walletBalance = null;
        unrealisedPnl = null;
        marginBalance = null;
        maintMargin = null;
        initMargin = null;
        availableMargin = null;
        marginUsedPcnt = null;
        marginLeverage = null;
        maxBalance = 0;

        int[] indices = {TYPE_WALLET_BALANCE, TYPE_UNREAL_PNL, TYPE_MARGIN_BALANCE, TYPE_POSITION_MARGIN, TYPE_MARGIN_ORDER, TYPE_AVAILABLE};
        ArrayList<Integer> dummy = new ArrayList<>();
        dummy.add(1); dummy.add(1); dummy.add(1); dummy.add(2); dummy.add(2); dummy.add(2);
        for (int index : indices) {
            amounts.put(index, "- XBT");
            graphs.put(index, dummy);
        }
    }

    /**
     * Merge: null arguments keep the previous values. maxBalance reads the stored PnL, so an update
     * without PnL keeps the total that the current PnL gives.
     */
    public void setData(Integer walletBalance, Integer unrealisedPnl, Integer marginBalance, Integer maintMargin, Integer initMargin, Integer availableMargin, Double marginUsedPcnt, Double marginLeverage) {
        if (null != walletBalance) this.walletBalance = walletBalance;
        if (null != unrealisedPnl) this.unrealisedPnl = unrealisedPnl;
        if (null != marginBalance) this.marginBalance = marginBalance;
        if (null != maintMargin) this.maintMargin = maintMargin;
        if (null != initMargin) this.initMargin = initMargin;
        if (null != availableMargin) this.availableMargin = availableMargin;
        if (null != marginUsedPcnt) this.marginUsedPcnt = marginUsedPcnt;
        if (null != marginLeverage) this.marginLeverage = marginLeverage;

        // Example: walletBalance 1000, marginBalance 900 and PnL -100 give a maxBalance of 900;
        // with PnL 200 it would be 1000.
        if (null != this.unrealisedPnl && this.unrealisedPnl >= 0) {
            this.maxBalance = (null != this.walletBalance) ? this.walletBalance : 0;
        } else {
            this.maxBalance = (null != this.marginBalance) ? this.marginBalance : 0;
        }

        // Strings and graphs are rebuilt only after maxBalance is set, because the graph builders
        // subtract from it.
        this.initAmountWalletBalance();
        this.initAmountUnrealisedPNL();
        this.initAmountMarginBalance();
        this.initAmountMaintMargin();
        this.initAmountInitMargin();
        this.initAmountAvailableMargin();
        this.initAmountMarginUsedPcnt();
        this.initAmountMarginLeverage();

        this.initGraphWalletBalance();
        this.initGraphUnrealisedPnl();
        this.initGraphMarginBalance();
        this.initGraphPositionMargin();
        this.initGraphOrderMargin();
        this.initGraphAvailableMargin();
    }

    public void setData(BitMEXWallet data) {
        // Passes another wallet's stored fields through the merge, so any field that is null in
        // data leaves this wallet's value as it is.
        this.setData(data.walletBalance, data.unrealisedPnl, data.marginBalance, data.maintMargin, data.initMargin, data.availableMargin, data.marginUsedPcnt, data.marginLeverage);
    }

    private void initAmountWalletBalance() {
        if (null == this.walletBalance) {
            amounts.put(TYPE_WALLET_BALANCE, "- XBT");
        } else {
            // Integer amounts are divided by 100,000,000 and shown with four decimals, e.g.
            // 150000000 becomes "1.5000"; the PnL, margin balance, maintenance, initial and
            // available margin methods below convert the same way.
            double walletBalance = (float) this.walletBalance / 100000000;
            amounts.put(TYPE_WALLET_BALANCE, String.format("%.4f", walletBalance));
        }
    }

    private void initAmountUnrealisedPNL() {
        if (null == this.unrealisedPnl) {
            amounts.put(TYPE_UNREAL_PNL, "- XBT");
        } else {
            double unrealisedPnl = (float) this.unrealisedPnl / 100000000;
            amounts.put(TYPE_UNREAL_PNL, String.format("%.4f", unrealisedPnl));
        }
    }

    private void initAmountMarginBalance() {
        if (null == this.marginBalance) {
            amounts.put(TYPE_MARGIN_BALANCE, "- XBT");
        } else {
            double marginBalance = (float) this.marginBalance / 100000000;
            amounts.put(TYPE_MARGIN_BALANCE, String.format("%.4f", marginBalance));
        }
    }

    private void initAmountMaintMargin() {
        if (null == this.maintMargin) {
            // maintMargin fills the TYPE_POSITION_MARGIN slot, and initMargin below fills
            // TYPE_MARGIN_ORDER.
            amounts.put(TYPE_POSITION_MARGIN, "- XBT");
        } else {
            double maintMargin = (float) this.maintMargin / 100000000;
            amounts.put(TYPE_POSITION_MARGIN, String.format("%.4f", maintMargin));
        }
    }

    private void initAmountInitMargin() {
        if (null == this.initMargin) {
            amounts.put(TYPE_MARGIN_ORDER, "- XBT");
        } else {
            double initMargin = (float) this.initMargin / 100000000;
            amounts.put(TYPE_MARGIN_ORDER, String.format("%.4f", initMargin));
        }
    }

    private void initAmountAvailableMargin() {
        if (null == this.availableMargin) {
            amounts.put(TYPE_AVAILABLE, "- XBT");
        } else {
            double availableMargin = (float) this.availableMargin / 100000000;
            amounts.put(TYPE_AVAILABLE, String.format("%.4f", availableMargin));
        }
    }

    private void initAmountMarginUsedPcnt() {
        if (null == this.marginUsedPcnt) {
            amounts.put(TYPE_MARGIN_USED_PCNT, "- XBT");
        } else {
            // Turns the stored fraction into a percentage, e.g. 0.2534 becomes "25.3400".
            double marginUsedPcnt = this.marginUsedPcnt * 100;
            amounts.put(TYPE_MARGIN_USED_PCNT, String.format("%.4f", marginUsedPcnt));
        }
    }

    private void initAmountMarginLeverage() {
        if (null == this.marginLeverage) {
            amounts.put(TYPE_MARGIN_LEVERAGE, "- XBT");
        } else {
            amounts.put(TYPE_MARGIN_LEVERAGE, String.format("%.4f", this.marginLeverage));
        }
    }

    /**
     * Initialize a graph as Wallet Balance.
     */
    private void initGraphWalletBalance() {
        // Reuses the list already stored under key 0, or a new list if none is stored.
        ArrayList<Integer> list = this.graphs.get(TYPE_WALLET_BALANCE, new ArrayList<Integer>());
        if (!list.isEmpty()) list.clear();
        Integer value = (unrealisedPnl != null) ? unrealisedPnl : 0;
        // PnL 200 with maxBalance 1000 gives segments 800 and 200; a negative PnL gives the fixed
        // segments 100 and 0.
        if (value >= 0) {
            list.add(maxBalance - value);
            list.add(value);
        } else {
            list.add(100);
            list.add(0);
        }
        list.add(0);
        list.add(GREEN);
        list.add(TRANSPARENT);
        list.add(TRANSPARENT);
        this.graphs.put(TYPE_WALLET_BALANCE, list);
    }

    private void initGraphUnrealisedPnl() {
        ArrayList<Integer> list = new ArrayList<>();
        Integer value = (unrealisedPnl != null) ? unrealisedPnl : 0;
        list.add(maxBalance - value);
        list.add(value);
        list.add(0);
        list.add(TRANSPARENT);
        // The middle colour belongs to the PnL segment and is green only for a positive PnL; a
        // zero or negative PnL shows red.
        list.add(value > 0 ? GREEN : RED);
        list.add(TRANSPARENT);
        graphs.put(TYPE_UNREAL_PNL, list);
    }

    private void initGraphMarginBalance() {
        ArrayList<Integer> list = new ArrayList<>();
        Integer value = (unrealisedPnl != null) ? unrealisedPnl : 0;
        // With no PnL yet the segments are 0, 0, 100; a zero or positive PnL gives 100, 0, 0; a
        // negative PnL gives maxBalance minus PnL and the PnL itself, e.g. 900 and -100 give 1000
        // and -100.
        if (unrealisedPnl == null) {
            list.add(0);
            list.add(0);
            list.add(100);
        } else {
            if (value >= 0) {
                list.add(100);
                list.add(0);
            } else {
                list.add(maxBalance - value);
                list.add(value);
            }
            list.add(0);
        }
        list.add(GREEN);
        list.add(TRANSPARENT);
        list.add(TRANSPARENT);
        graphs.put(TYPE_MARGIN_BALANCE, list);
    }

    private void initGraphPositionMargin() {
        ArrayList<Integer> list = new ArrayList<>();
        Integer value = (maintMargin != null) ? maintMargin : 0;
        list.add(maxBalance - value);
        list.add(value);
        list.add(0);
        list.add(TRANSPARENT);
        list.add(RED);
        list.add(TRANSPARENT);
        graphs.put(TYPE_POSITION_MARGIN, list);
    }

    private void initGraphOrderMargin() {
        ArrayList<Integer> list = new ArrayList<>();
        Integer value = (maintMargin != null) ? maintMargin : 0;
        Integer value2 = (initMargin != null) ? initMargin : 0;
        // The segments are the remainder, initMargin and maintMargin: maxBalance 1000, maintMargin
        // 100 and initMargin 50 give 850, 50 and 100.
        list.add(maxBalance - value - value2);
        list.add(value2);
        list.add(value);
        list.add(TRANSPARENT);
        list.add(RED);
        list.add(TRANSPARENT);
        graphs.put(TYPE_MARGIN_ORDER, list);
    }

    private void initGraphAvailableMargin() {
        ArrayList<Integer> list = new ArrayList<>();
        Integer value = (maintMargin != null) ? maintMargin : 0;
        Integer value2 = (initMargin != null) ? initMargin : 0;
        list.add(maxBalance - value - value2);
        list.add(value2);
        list.add(value);
        // The values match the order margin graph; only the colours differ, and here the first
        // segment, the remainder, is coloured.
        list.add(GREEN);
        list.add(TRANSPARENT);
        list.add(TRANSPARENT);
        graphs.put(TYPE_AVAILABLE, list);
    }

    public double getMarginUsedPcnt() {
        // Stored as a fraction and returned as a percentage, or 0 when unknown.
        if (null == this.marginUsedPcnt) return 0;
        return this.marginUsedPcnt * 100;
    }

    public double getMarginLeverage() {
        if (null == this.marginLeverage) return 0;
        return this.marginLeverage;
    }

    public String getAmount(int type) {
        // Returns null for a type that has no entry.
        return amounts.get(type);
    }

    public ArrayList<Integer> getGraph(int type) {
        return graphs.get(type);
    }

    public String getTitle(Context context, int position) {
        // position must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
        return context.getString(titles[position]);
    }

    public String getLeverageText(Context context) {
        // Only a missing walletBalance selects the fallback text.
        if (walletBalance == null) {
            return context.getString(R.string.account_leverage_null);
        } else {
            double marginUsedPcnt = getMarginUsedPcnt();
            double marginLeverage = getMarginLeverage();
            // The percentage is rounded to a whole number and the leverage to two decimals, e.g.
            // 0.253 and 3.456 give "25" and "3.46" around the label resources.
            return String.format("%.0f", marginUsedPcnt) + context.getString(R.string.account_leverage_margin) + " " + String.format("%.2f", marginLeverage) + context.getString(R.string.account_leverage_multi);
        }
    }

    public int getItemCount() {
        // graphs only ever holds keys 0 to 5, so this returns 6.
        return graphs.size();
    }

}
