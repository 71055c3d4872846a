/*
 * Limit-order entry form for one symbol and side, finished through OrderActivity. Arguments from
 * getInstance give the side, symbol and a starting price, and onCreateView colours the form and
 * wires the button through order(). A click parses price and amount, sends a "Limit" order with
 * BitMEXService.createOrder, and handles the reply on the main looper. On success a confirmation
 * dialog appears, and its handler logs an Answers event and finishes the activity; errors show a
 * toast. The button is disabled while a request is in progress and is re-enabled after local input
 * errors and error or fail replies.
 */
package zenrenia.com.coconut.views.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import zenrenia.com.coconut.R;
import zenrenia.com.coconut.common.Utils;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.data.BitMEXOrder;
import zenrenia.com.coconut.views.MainActivity;
import zenrenia.com.coconut.views.OrderActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class TabOrderLimit extends Fragment {
    private static TabOrderLimit fragment;
    /**
     * Keeps one static instance and reuses it, so every caller gets the same object with its
     * arguments replaced by the latest call.
     */
    public static synchronized TabOrderLimit getInstance(Bundle args) {
        if (fragment == null) { fragment = new TabOrderLimit(); }
        fragment.setArguments(args);
        return fragment;
    }

    private TextView ordersymbol;
    private Button orderbutton;
    private EditText orderprice;
    private EditText orderamount;
    private double price;
    private String priceStr;
    private boolean isBuy;
    private String symbol;
    private View v;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments or an orderType, the fields keep their defaults: isBuy false, and
        // symbol and priceStr null.
        if (getArguments() != null) {
            String orderType = getArguments().getString("orderType");
            if (orderType != null) {
                // Any orderType other than ORDER_TYPE_LONG is treated as a sell.
                isBuy = orderType.equals(MainActivity.ORDER_TYPE_LONG);
                symbol = getArguments().getString("symbol");
                priceStr = getArguments().getString("price");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.tab_order_limit, container, false);

        ordersymbol = v.findViewById(R.id.orderlimit_symbol_edit);
        ordersymbol.setText(symbol);
        orderprice = v.findViewById(R.id.orderlimit_price_edit);
        // Pre-fills the price from the arguments; the user can still edit it before ordering.
        orderprice.setText(priceStr);
        orderbutton = v.findViewById(R.id.orderlimit_button);
        orderbutton.setEnabled(true);
        orderamount = v.findViewById(R.id.orderlimit_amount_edit);

        // Green with "Buy" for long and red with "Sell" otherwise; the colour filter tints the
        // amount field's background.
        if (isBuy) {
            orderamount.getBackground().setColorFilter(getResources().getColor(R.color.positive_green), PorterDuff.Mode.SRC_ATOP);
            orderbutton.setText(R.string.Order_Buy);
            orderbutton.setBackgroundResource(R.color.positive_green);
        } else {
            orderamount.getBackground().setColorFilter(getResources().getColor(R.color.negative_red), PorterDuff.Mode.SRC_ATOP);
            orderbutton.setText(R.string.Order_Sell);
            orderbutton.setBackgroundResource(R.color.negative_red);
        }
        // Only installs the click listener; no order is sent from here.
        order();

        return v;
    }

    private void order() {
        orderbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabled first so a second tap cannot send a duplicate order while this one is
                // pending.
                orderbutton.setEnabled(false);

                String side;
                // These defaults only remain when parsing is skipped or fails, and those paths
                // never send an order.
                double price = 0;
                int amount = 0;
                side = isBuy ? "Buy" : "Sell";

                Boolean proceed = true;
                Boolean isErr = false;
                String orderprice_s = orderprice.getText().toString();
                String orderquantity_s = orderamount.getText().toString();
                // Limit 매수, 매도 주문
                if (!orderprice_s.matches("") && !orderquantity_s.matches("")) {

                    try {
                        price = Double.parseDouble(orderprice.getText().toString());
                        // The amount must be a whole number; for example, "1.5" throws here and
                        // the toast reports a price or amount error.
                        amount = Integer.parseInt(orderamount.getText().toString());

                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), getContext().getString(R.string.Order_Toast_Fail)
                                + "\nError Message: Price or Amount Error", Toast.LENGTH_LONG).show();
                        orderbutton.setEnabled(true);
                        proceed = false;
                        isErr = true;
                    }

                } else {
                    Toast.makeText(getContext(), getString(R.string.Order_Toast_Fail) + "\nError Message: No Price or Amount", Toast.LENGTH_SHORT).show();
                    orderbutton.setEnabled(true);
                    proceed = false;
                }

                // A parse error shows two toasts: the detailed one from the catch and the generic
                // one in this check's else branch.
                if(isErr==false) {
                    // proceed is false with isErr false only for empty fields; nothing is sent and
                    // the button was already re-enabled.
                    if (proceed) {
                        BitMEXService service = BitMEXService.instance();
                        // Callback codes: success with a serialized BitMEXOrder under
                        // "successMsg"; error and failure with text under "ErrMsg". Other codes
                        // leave the button disabled.
                        service.createOrder(symbol, side, amount, price, "Limit", new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case BitMEXService.RESP_SUCCESS: {
                                        // Read before the context check, so it is fetched even
                                        // when the dialog is then skipped.
                                        BitMEXOrder order = (BitMEXOrder) msg.getData().getSerializable("successMsg");
                                        // If the reply arrives after the fragment has detached,
                                        // the dialog is skipped and the button stays disabled.
                                        if (getContext() == null) break; // the screen is gone
                                        Utils.showAlertOrderSuccess(getContext(), order, new Handler(Looper.getMainLooper()) {
                                            @Override public void handleMessage(Message msg) {
                                                // The event is logged only when the dialog's handler
                                                // fires, and then the activity is finished; the cast
                                                // assumes the host is OrderActivity.
                                                Answers.getInstance().logCustom(new CustomEvent("Limit Order"));
                                                OrderActivity activity = (OrderActivity) getActivity();
                                                if (activity != null) activity.finish();
                                            }
                                        });
                                        break;
                                    }
                                    case BitMEXService.RESP_ERROR:
                                    case BitMEXService.RESP_FAIL: {
                                        String errormessage = msg.getData().getString("ErrMsg");
                                        // Uses the clicked view's context rather than
                                        // getContext(), and appends the service's error text after
                                        // the fixed prefix.
                                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.Order_Toast_Fail) + "\nError Message:" + errormessage, Toast.LENGTH_LONG).show();
                                        // Re-enabled so the user can correct the input and try
                                        // again.
                                        orderbutton.setEnabled(true);
                                        break;
                                    }
                                }
                            }
                        });
                    }
                } else {Toast.makeText(getContext(), R.string.Order_Toast_Fail, Toast.LENGTH_SHORT).show(); orderbutton.setEnabled(true);}
            }
        });
    }
}
