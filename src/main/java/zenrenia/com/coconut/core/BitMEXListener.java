package zenrenia.com.coconut.core;

import zenrenia.com.coconut.data.BitMEXMargin;

/**
 * Callbacks for data and state changes. Only the margin callback carries its payload.
 */
public interface BitMEXListener {

    void onReceiveTrading ();
    void onReceivePosition ();
    void onReceiveOrder ();
    void onReceiveMargin (BitMEXMargin margin);
    void onReceiveChat ();

    void onChannelChanged ();
    void onCurrencyChanged ();
    void onAuthenticationChanged (int index, boolean isAutomatic);
}
