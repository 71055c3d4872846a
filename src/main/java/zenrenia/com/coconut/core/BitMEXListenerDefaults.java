/*
 * Static no-op targets for BitMEXListener's default methods; each takes the listener first and
 * ignores all arguments, so an unoverridden callback does nothing.
 */
package zenrenia.com.coconut.core;

import zenrenia.com.coconut.data.BitMEXMargin;

// empty default implementations of the BitMEXListener callbacks
public abstract class BitMEXListenerDefaults {

    public static void onReceiveTrading (BitMEXListener l){}
    public static void onReceivePosition (BitMEXListener l) {}
    public static void onReceiveOrder (BitMEXListener l) {}
    public static void onReceiveMargin (BitMEXListener l, BitMEXMargin margin) {}
    public static void onReceiveChat (BitMEXListener l) {}

    public static void onChannelChanged (BitMEXListener l) {}
    public static void onCurrencyChanged (BitMEXListener l) {}
    public static void onAuthenticationChanged (BitMEXListener l, int task, boolean success) {}
}
