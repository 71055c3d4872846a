/*
 * Holds one nullable Boolean flag, reverse, null when not set.
 */
package zenrenia.com.coconut.core.params;

public class ApiKeyParams {
    public Boolean reverse;
}
