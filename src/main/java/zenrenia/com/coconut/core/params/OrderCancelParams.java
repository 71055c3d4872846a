/*
 * Body for deleteOrder, naming the order to cancel by ID.
 */
package zenrenia.com.coconut.core.params;

public class OrderCancelParams {
    public String orderID;
}
