/*
 * Holds a BitMEX margin snapshot and precomputes six bar-chart series from it. Amounts are
 * integers in a base unit that getters divide by 1e8. The constructor first picks MaxBalance, the
 * full bar length. It then fills each series with three segment sizes followed by three color
 * codes (Green, Red, Transparent), and getters hand these lists out directly.
 */
package zenrenia.com.coconut.data;

import java.util.ArrayList;

public class BitMEXMargin {
    private int walletBalance;
    private int marginBalance;
    private int unrealisedPNL;
    private int maintMargin;
    private int initMargin;
    private int availableMargin;

    private double marginUsedPcnt;
    private double marginLeverage;
    private int MaxBalance;

    // each graph list holds three values followed by their three color codes
    private ArrayList<Integer> graphWalletBalance = new ArrayList<>();

    private ArrayList<Integer> graphUnrealisedPNL = new ArrayList<>();

    private ArrayList<Integer> graphMarginBalance = new ArrayList<>();

    private ArrayList<Integer> graphPositionMargin = new ArrayList<>();

    private ArrayList<Integer> graphOrderMargin = new ArrayList<>();

    private ArrayList<Integer> graphAvailableMargin = new ArrayList<>();


    public static final String KEY = "BitMEXMargin";
    /**
     * Color codes stored in each graph list after its three segment values.
     */
    private int Green = 0;
    private int Red = 1;
    private int Transparent = 2;

    /**
     * Arguments are unboxed into primitive fields, so a null for any of them throws
     * NullPointerException.
     */
    public BitMEXMargin (
            Integer _wallet
            , Integer _unrealised
            , Integer _marginBal
            , Integer _maintMargin
            , Integer _initMargin
            , Integer _availableMargin
            , Double _pcntUsed, Double _marginLeverage
            ) {

        walletBalance = _wallet;
        unrealisedPNL = _unrealised;
        marginBalance = _marginBal;
        maintMargin = _maintMargin;
        initMargin = _initMargin;
        availableMargin = _availableMargin;
        marginUsedPcnt = _pcntUsed;
        marginLeverage = _marginLeverage;

        // MaxBalance must be set before the graph setters below, which subtract from it. Wallet
        // 1000 with PNL 200 picks 1000; margin balance 950 with PNL -50 picks 950.
        if ( unrealisedPNL >= 0)
            MaxBalance = _wallet;
        else
            MaxBalance = _marginBal;

        setGraphAvailableMargin();
        setGraphMarginBalance();
        setGraphOrderMargin();
        setGraphPositionMargin();
        setGraphUnrealisedPNL();
        setGraphWalletBalance();
    }


    public float getWalletBalance () { return walletBalance / (float)1E8; }
    public float getUnrealisedPNL () { return unrealisedPNL / (float)1E8; }
    public float getMarginBalance () { return marginBalance / (float)1E8; }
    public float getMaintMargin () { return maintMargin / (float)1E8; }
    public float getInitMargin(){ return initMargin / (float)1E8; }
    public float getAvailableMargin () { return availableMargin / (float)1E8; }
    /**
     * Stored as a fraction and returned as a percentage: 0.25 gives 25.0.
     */
    public double getMarginUsedPcnt () { return marginUsedPcnt * 100; }
    public double getMarginLeverage () { return marginLeverage; }

    private void setGraphWalletBalance () {

        // Clearing lets the setter be re-run without piling up entries; when called from the
        // constructor the list is still empty.
        if (!graphWalletBalance.isEmpty())
            graphWalletBalance.clear();

        // A gain splits the bar into wallet minus gain and the gain, e.g. wallet 1000 with PNL 200
        // gives 800, 200, 0; a loss shows a fixed full green bar of 100, 0, 0.
        if (unrealisedPNL >= 0) {
            graphWalletBalance.add(MaxBalance - unrealisedPNL);
            graphWalletBalance.add(unrealisedPNL);
        } else {
            graphWalletBalance.add(100);
            graphWalletBalance.add(0);
        }
        graphWalletBalance.add(0);

        graphWalletBalance.add(Green);
        graphWalletBalance.add(Transparent);
        graphWalletBalance.add(Transparent);
    }

    private void setGraphUnrealisedPNL () {
        if (!graphUnrealisedPNL.isEmpty())
            graphUnrealisedPNL.clear();

        // With a loss of -50 and MaxBalance 950, the values are 1000, -50, 0; the middle segment
        // is green only for a gain, and red for zero or a loss.
        graphUnrealisedPNL.add(MaxBalance - unrealisedPNL);
        graphUnrealisedPNL.add(unrealisedPNL);
        graphUnrealisedPNL.add(0);

        graphUnrealisedPNL.add(Transparent);
        if (unrealisedPNL > 0)
            graphUnrealisedPNL.add(Green);
        else
            graphUnrealisedPNL.add(Red);
        graphUnrealisedPNL.add(Transparent);
    }

    private void setGraphMarginBalance () {
        if (!graphMarginBalance.isEmpty())
            graphMarginBalance.clear();

        // Mirror of the wallet series: a full 100 bar on a gain, and MaxBalance minus PNL, then
        // PNL, on a loss.
        if (unrealisedPNL >= 0) {
            graphMarginBalance.add(100);
            graphMarginBalance.add(0);
        } else {
            graphMarginBalance.add(MaxBalance - unrealisedPNL);
            graphMarginBalance.add(unrealisedPNL);
        }
        graphMarginBalance.add(0);

        graphMarginBalance.add(Green);
        graphMarginBalance.add(Transparent);
        graphMarginBalance.add(Transparent);
    }

    private void setGraphPositionMargin () {
        if (!graphPositionMargin.isEmpty())
            graphPositionMargin.clear();

        // Maintenance margin is the red middle segment; the rest is transparent.
        graphPositionMargin.add (MaxBalance - maintMargin);
        graphPositionMargin.add (maintMargin);
        graphPositionMargin.add (0);

        graphPositionMargin.add(Transparent);
        graphPositionMargin.add(Red);
        graphPositionMargin.add(Transparent);
    }

    private void setGraphOrderMargin () {
        if (!graphOrderMargin.isEmpty())
            graphOrderMargin.clear();
        // Segments are free space, initial margin in red, then maintenance margin: MaxBalance
        // 1000, maint 100 and init 50 give 850, 50, 100.
        graphOrderMargin.add (MaxBalance - maintMargin - initMargin);
        graphOrderMargin.add (initMargin);
        graphOrderMargin.add (maintMargin);

        graphOrderMargin.add(Transparent);
        graphOrderMargin.add(Red);
        graphOrderMargin.add(Transparent);
    }

    private void setGraphAvailableMargin () {
        if (!graphAvailableMargin.isEmpty())
            graphAvailableMargin.clear();
        // Same values as the order-margin series, but only the free segment is colored, in green.
        graphAvailableMargin.add (MaxBalance - maintMargin - initMargin);
        graphAvailableMargin.add (initMargin);
        graphAvailableMargin.add (maintMargin);

        graphAvailableMargin.add(Green);
        graphAvailableMargin.add(Transparent);
        graphAvailableMargin.add(Transparent);
    }

    /**
     * Getters return the internal lists themselves, so a caller's edits change this object.
     */
    public ArrayList<Integer> getGraphWalletBalance () {
        return graphWalletBalance;
    }
    public ArrayList<Integer> getGraphUnrealisedPNL () { return graphUnrealisedPNL; }
    public ArrayList<Integer> getGraphMarginBalance () { return graphMarginBalance; }
    public ArrayList<Integer> getGraphPositionMargin () { return graphPositionMargin; }
    public ArrayList<Integer> getGraphOrderMargin() { return graphOrderMargin; }
    public ArrayList<Integer> getGraphAvailableMargin () { return graphAvailableMargin; }

}
