/*
 * Describes a tradable symbol that Gson reads from the "symbol" and "tickSize" JSON keys, and
 * derives from the tick size how many decimals that symbol's prices are shown with.
 */
package zenrenia.com.coconut.data;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class BitMEXSymbol {

    public static final String KEY = "BitMEXSymbol";

    @SerializedName("symbol")
    public String name;
    @SerializedName("tickSize")
    public double tickSize;

    /**
     * Returns the position of the first non-zero digit after the point plus one: 0.5 gives 1, 0.01
     * and 0.05 give 2, and a whole tick such as 1 ("1.0") gives 1.
     */
    public int countFloatingPoints() {
        String plain = BigDecimal.valueOf(tickSize).toPlainString();
        String[] splitted = plain.split("\\.");
        int digit = 0;
        if (splitted.length > 1) {
            for (int i = 0; i < splitted[1].length(); i++) {
                if (splitted[1].charAt(i) != '0') {
                    digit = i;
                    break;
                }
            }
        }
        return digit + 1;
    }
}
