/*
 * Body for createOrder; price travels as text, quantity as nullable Integer.
 */
package zenrenia.com.coconut.core.params;

public class OrderParams {
    public Integer orderQty;
    public String price;
    public String side;
    public String symbol;
}
