/*
 * Immutable BitMEX chat message with display helpers: getSpannableMessage prefixes the user name,
 * colored by a hue derived from the name's hash, and toString gives a one-line log form.
 */
package zenrenia.com.coconut.data;

import android.support.v4.graphics.ColorUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.Date;

public class BitMEXChat {

    private String id;
    private Date time;
    private String user;
    private String message;
    private String html;
    private boolean fromBot;
    private int channelID;

    public static final String KEY = "BitMEXChat";

    public BitMEXChat(String _id, Date _time, String _user, String _message, String _html, boolean _fromBot, int _channelID) {
        id = _id;
        time = _time;
        user = _user;
        message = _message;
        html = _html;
        fromBot = _fromBot;
        channelID = _channelID;
    }

    public String getId () { return id; }
    public Date getTime () { return time; }
    public String getUser () { return user; }
    public String getMessage () { return message; }
    public String getHtml () { return html; }
    public boolean isFromBot () { return fromBot; }
    public int getChannelID () { return channelID; }


    /**
     * Remainders can be negative, hence Math.abs; saturation and lightness land in 0.3 to under
     * 1.0, and equal names always get equal colors. For hash 12345: r = 105 and g = 154, giving
     * hue 105, saturation 0.3 + 154/360*0.7 ≈ 0.60 and lightness 0.3 + 105/360*0.7 ≈ 0.50.
     */
    private int getNameColor () {
        int hash = getUser().hashCode();
        int r = hash % 360, g = (hash/10) % 360, b = r;
        float s = Math.abs(g), l = Math.abs(b);
        s = s / 360f;
        l = l / 360f;

        return ColorUtils.HSLToColor(new float[]{Math.abs(r), 0.3f + (s * 0.7f), 0.3f + (l * 0.7f)});
    }

    /**
     * user 이름에 해당하는 부분만 색깔을 입힌 메시지 텍스트
     */
    public Spannable getSpannableMessage () {
        String msg = getUser() + ": " + getMessage();

        Spannable span = new SpannableString(msg);
        // The span covers only the first user-length characters, leaving ": " and the message
        // uncolored.
        span.setSpan(new ForegroundColorSpan(getNameColor()), 0, getUser().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    @Override
    public String toString() {
        return "[" + channelID + "]" + getUser() + " " + getMessage() + "@" + getTime().toString();
    }
}
