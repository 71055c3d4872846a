package zenrenia.com.coconut.core.params;

/**
 * Order request body. A field left null stays unset.
 */
public class OrderParams {
    public String symbol;
    public String side;
    public Integer orderQty;
    public String price;
}
