/*
 * Callback interface for BitMEX events: trading, position, order, margin and chat updates, plus
 * channel, currency and authentication changes. Every method has a default that forwards to
 * BitMEXListenerDefaults, so implementers override only what they need.
 */
package zenrenia.com.coconut.core;

import zenrenia.com.coconut.data.BitMEXMargin;

public interface BitMEXListener {

    default void onReceiveTrading () { BitMEXListenerDefaults.onReceiveTrading(this); }
    default void onReceivePosition () { BitMEXListenerDefaults.onReceivePosition(this); }
    default void onReceiveOrder () { BitMEXListenerDefaults.onReceiveOrder(this); }
    default void onReceiveMargin (BitMEXMargin margin) { BitMEXListenerDefaults.onReceiveMargin(this, margin); }
    default void onReceiveChat () { BitMEXListenerDefaults.onReceiveChat(this); }

    default void onChannelChanged () { BitMEXListenerDefaults.onChannelChanged(this); }
    default void onCurrencyChanged () { BitMEXListenerDefaults.onCurrencyChanged(this); }
    default void onAuthenticationChanged (int task, boolean success) { BitMEXListenerDefaults.onAuthenticationChanged(this, task, success); }
}
