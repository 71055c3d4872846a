/*
 * Static helpers shared by the UI: parsing UTC ISO 8601 timestamps and formatting times, reading
 * the saved trollbox channel and currency from PrefService with fallbacks, and building
 * AlertDialogs. The dialogs report back in two ways: some post a Message to the caller's Handler,
 * either empty or with the entered API key and secret in its Bundle; others call BitMEXService
 * directly to cancel an order, change the currency or change the channel. The channel numbers that
 * getPrefChannelId picks by country are the same 1 to 7 values that the channel picker offers.
 * Both date formatters are static and reused on every call.
 */
package zenrenia.com.coconut.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import zenrenia.com.coconut.R;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.core.PrefService;
import zenrenia.com.coconut.data.BitMEXOrder;
import zenrenia.com.coconut.data.BitMEXSymbol;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils
{
    /**
     * Read once when the class loads, so a later change of system locale does not affect
     * df_dateToLocale.
     */
    private static final Locale default_locale = Resources.getSystem().getConfiguration().locale;

    // cache date formatters
    private static final DateFormat df_convertTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Time-only pattern, e.g. 14:05:09; the date part of the value is dropped.
     */
    private static final DateFormat df_dateToLocale = new SimpleDateFormat("HH:mm:ss", default_locale);

    /**
     * Convert timestamp string to date object
     * @param stringTime: time in ISO 8601 format
     * @return Date object, the current date time if stringTime is null or cannot be parsed
     */
    public static Date convertTimestamp(String stringTime)
    {
        if (stringTime == null)
            return new Date();

        // The 'Z' in the pattern is a quoted literal that carries no zone, so UTC must be set
        // here; otherwise the text would be read in the formatter's default zone.
        df_convertTimestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        try
        {
            date =  df_convertTimestamp.parse(stringTime);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Format date object to locale date string
     * @param date: date
     * @return formatted string
     */
    public static String dateToLocaleString(Date date)
    {
        return df_dateToLocale.format(date);
    }

    /**
     * get preference trollbox channel
     * @return channel id in integer value
     */
    public static int getPrefChannelId()
    {
        // Values of zero or below count as unset and are replaced by a default chosen from the
        // locale; that default is returned but not saved.
        int channel = PrefService.instance().getInt(PrefService.Key.TROLL_CHANNEL);
        // if not defined
        if (channel <= 0)
        {
            // set default channel based on the locale setting
            switch (Locale.getDefault().getCountry())
            {
                case "ES":
                    channel = 6;
                    break;
                case "JP":
                    channel = 5;
                    break;
                case "KR":
                    channel = 4;
                    break;
                case "RU":
                    channel = 3;
                    break;
                case "FR":
                    channel = 7;
                    break;
                case "CN":
                    channel = 2;
                    break;

                default:
                    channel = 1;
                    break;
            }
        }

        return channel;
    }

    /**
     * get preference currency
     * @return currency symbol name String
     */
    public static String getPrefCurrency()
    {
        // The saved name is checked through BitMEXService, and the symbol's name is returned only
        // when it is non-empty; an unset preference or an empty name gives XBTUSD.
        String currency = PrefService.instance().getString(PrefService.Key.CURRENCY);
        if (currency != null)
        {
            BitMEXSymbol symbol = BitMEXService.instance().getSymbol(currency);
            if (symbol.name != null && !TextUtils.isEmpty(symbol.name))
                return symbol.name;
        }

        return "XBTUSD";
    }





    /**
     * Information-only dialog with no buttons set.
     */
    public static void showAlertWarningMessage(Context context)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.RegisterKey_Alert_Title);
        dialog.setMessage(R.string.RegisterKey_Alert_Message);
        dialog.show();
    }

    public static void showAlertUnregisterAPIKey(Context context, Handler handler)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.unregister_key_alert_title);
        dialog.setMessage(R.string.unregister_key_alert_message);

        // OK posts an empty Message, which is the caller's only sign of confirmation; Cancel sends
        // nothing.
        dialog.setPositiveButton(R.string.RegisterKey_Alert_BTN_Ok, (dialogInterface, which) ->
        {
            handler.obtainMessage().sendToTarget();
            dialogInterface.cancel();
        });

        dialog.setNegativeButton(R.string.RegisterKey_Alert_BTN_Cancel, (dialogInterface, which) ->
        {
            dialogInterface.cancel();
        });

        dialog.show();
    }

    /**
     * Collects an API key and secret in two text fields and passes them to the handler in a
     * Message Bundle; nothing is stored here.
     */
    public static void showAlertRegisterAPIKey(Context context, Handler handler)
    {
        // set alert with custom view
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.RegisterKey_Alert_KeyTitle);
        dialog.setMessage(R.string.RegisterKey_Alert_KeyMessage);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView tv01 = new TextView(context);
        tv01.setText(R.string.RegisterKey_Alert_APIKey);
        layout.addView(tv01);

        EditText et01 = new EditText(context);
        layout.addView(et01);

        TextView tv02 = new TextView(context);
        tv02.setText(R.string.RegisterKey_Alert_SecretKey);
        layout.addView(tv02);

        EditText et02 = new EditText(context);
        layout.addView(et02);

        // setPadding takes raw pixels, so the side margin is 60 px whatever the screen density.
        layout.setPadding(60, 0, 60, 0);

        dialog.setView(layout);

        // Both values are trimmed, and the Bundle carries them under the keys apiKey and
        // apiSecret; if either is empty after trimming, no Message is sent and the fields are not
        // cleared.
        dialog.setPositiveButton(R.string.RegisterKey_Alert_BTN_Ok, (dialogInterface, which) ->
        {
            String apiKey = et01.getText().toString().trim();
            String apiSecret = et02.getText().toString().trim();
            if (!TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(apiSecret))
            {
                Bundle bundle = new Bundle();
                bundle.putString("apiKey", apiKey);
                bundle.putString("apiSecret", apiSecret);

                Message msg = handler.obtainMessage();
                msg.setData(bundle);
                msg.sendToTarget();

                et01.setText("");
                et02.setText("");
                dialogInterface.cancel();
            }
        });

        dialog.setNegativeButton(R.string.RegisterKey_Alert_BTN_Cancel, (dialogInterface, which) ->
        {
            et01.setText("");
            et02.setText("");
            dialogInterface.cancel();
        });

        dialog.show();
    }

    /**
     * Asks the user to confirm cancelling the given order; order must be non-null, because its ID
     * is read when OK is pressed.
     */
    public static void showAlertOrderCancel(Context context, BitMEXOrder order, Handler handler)
    {
        // set alert with custom view
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.Alert_Order_Title);
        dialog.setMessage(R.string.Alert_Order_Message);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(60, 0, 60, 0);
        dialog.setView(layout);

        dialog.setPositiveButton(R.string.RegisterKey_Alert_BTN_Ok, (dialogInterface, which) ->
        {
            // cancel order
            BitMEXService.instance().cancelOrder(order.getOrderID(), handler);
            // close dialog
            dialogInterface.cancel();
        });

        dialog.setNegativeButton(R.string.RegisterKey_Alert_BTN_Cancel, (dialogInterface, which) ->
        {
            dialogInterface.cancel();
        });

        dialog.show();
    }
    
    /**
     * Shows the details of a placed order and notifies the handler only when OK is pressed.
     */
    public static void showAlertOrderSuccess(Context context, BitMEXOrder order, Handler handler)
    {
        // set alert with custom view
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.Alert_OrderSuccess_Title);
        // Each line after the first is a label and a value joined by a colon, e.g. the symbol line
        // ends in :XBTUSD, taken from the order's string getters.
        dialog.setMessage(
                context.getString(R.string.Alert_OrderSuccess_Message) + "\n" +
                context.getString(R.string.orderlist_symbol) + ":" +  order.getSymbol() + "\n" +
                context.getString(R.string.orderlist_orderprice) + ":" + order.getPriceString() + "\n" +
                context.getString(R.string.orderlist_orderamount) + ":" + order.getOrderQtyString() + "\n" +
                context.getString(R.string.orderlist_tradeprice) + ":" + order.getAvgPxString() + "\n" +
                context.getString(R.string.orderlist_tradeamount) + ":" + order.getCumQtyString()
        );

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(60, 0, 60, 0);
        dialog.setView(layout);

        dialog.setPositiveButton(R.string.RegisterKey_Alert_BTN_Ok, (dialogInterface, which) ->
        {
            // close dialog
            dialogInterface.cancel();
            // Runs after the dialog is cancelled and posts an empty Message with no order data.
            handler.obtainMessage().sendToTarget();
        });

        dialog.show();
    }

    /**
     * Lists every symbol from BitMEXService and applies the picked one through changeCurrency;
     * nothing is written to PrefService here.
     */
    public static void showCurrencyPickerDialog(Context context)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.symbols);

        ArrayList<String> listItems = new ArrayList<>();
        // Names are collected in the order BitMEXService returns them and then sorted in place.
        for (BitMEXSymbol s : BitMEXService.instance().getSymbols())
        {
            listItems.add(s.name);
        }
        // XBTUSD first, then XBT, ETH, EOS and BCH symbols, then the rest
        Collections.sort(listItems, new Comparator<String>()
        {
            @Override
            public int compare(String o1, String o2)
            {
                if (o1.contains("XBTUSD"))
                    return -1;
                else if (o2.contains("XBTUSD"))
                    return 1;

                // Each group test puts names holding the token before names without it, and orders
                // two names from the same group alphabetically; e.g. ETHUSD against XBTZ19 returns
                // 1, so XBTZ19 comes first, and ETHXBT lands in the XBT group because that test
                // runs before the ETH test.
                if (o1.contains("XBT"))
                    if (o2.contains("XBT"))
                        return o1.compareTo(o2);
                    else
                        return -1;
                else if (o2.contains("XBT"))
                    return 1;

                if (o1.contains("ETH"))
                    if (o2.contains("ETH"))
                        return o1.compareTo(o2);
                    else
                        return -1;
                else if (o2.contains("ETH"))
                    return 1;

                if (o1.contains("EOS"))
                    if (o2.contains("EOS"))
                        return o1.compareTo(o2);
                    else
                        return -1;
                else if (o2.contains("EOS"))
                    return 1;

                if (o1.contains("BCH"))
                    if (o2.contains("BCH"))
                        return o1.compareTo(o2);
                    else
                        return -1;
                else if (o2.contains("BCH"))
                    return 1;

                // Names in none of the groups fall back to plain String order.
                return o1.compareTo(o2);
            }
        });

        // Built from the sorted list, so the clicked index which maps back to the same entry in
        // listItems.
        CharSequence items[] = listItems.toArray(new CharSequence[listItems.size()]);

        // show list
        dialog.setItems(items, (dialogInterface, which) ->
        {
            // set currency
            BitMEXService.instance().changeCurrency(listItems.get(which));
        });

        dialog.show();
    }

    /**
     * Offers seven fixed channels and applies the choice through BitMEXService.changeChannel.
     */
    public static void showChannelPickerDialog(Context context)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.channels);

        CharSequence items[] = {
                "English",
                "中文",
                "Русский",
                "한국어",
                "日本語",
                "Español",
                "Français"};

        // Index-aligned with items, so which picks the matching number, e.g. the fifth label gives
        // 5, the same value getPrefChannelId picks for country JP.
        int channels[] = {1, 2, 3, 4, 5, 6, 7};

        // show list
        dialog.setItems(items, (dialogInterface, which) ->
        {
            // set channel
            BitMEXService.instance().changeChannel(channels[which]);
        });

        dialog.show();
    }
}
