/*
 * Request body for sendChat: target channel number and message text.
 */
package zenrenia.com.coconut.core.params;

public class ChatParams {
    public int channelID;
    public String message;
}
