/*
 * Screen for placing a market order on one symbol. Its arguments give the side, symbol and
 * starting price, and the side sets the amount field's tint and the button's label and color.
 * While the user types an amount, each key press replaces the shown price with the current best
 * ask (buy) or bid (sell) from the shared order book. The button checks the amount and price text
 * and sends a "Market" order through the exchange service. On success it shows a confirmation
 * whose callback logs an event and closes the hosting order activity. The button stays disabled
 * from the click until a check fails or a failure response comes back.
 */
package zenrenia.com.coconut.views.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import zenrenia.com.coconut.R;
import zenrenia.com.coconut.common.Utils;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.data.BitMEXBook;
import zenrenia.com.coconut.data.BitMEXOrder;
import zenrenia.com.coconut.views.MainActivity;
import zenrenia.com.coconut.views.OrderActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class TabOrderMarket extends Fragment {
    /**
     * Held statically, so once it exists every getInstance call returns this same fragment.
     */
    private static TabOrderMarket fragment = null;

    private boolean isBuy;
    private String symbol;
    private double price;
    /**
     * Price text exactly as passed in the arguments, shown unparsed in the price field until a key
     * press replaces it.
     */
    private String priceStr;

    private View view;
    private TextView ordersymbol;
    private TextView orderprice;
    private EditText orderamount;
    private Button orderbutton;

    /**
     * Synchronized so two callers can't both see null and build two fragments; each call replaces
     * the arguments, which onCreate reads the next time it runs.
     */
    public static synchronized TabOrderMarket getInstance(Bundle arguments) {
        if (fragment == null) {
            fragment = new TabOrderMarket();
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String orderType = getArguments().getString("orderType");
            if(orderType != null) {
                // Any orderType other than exactly ORDER_TYPE_LONG is treated as a sell, and
                // symbol and price stay null when orderType is missing.
                isBuy = orderType.equals(MainActivity.ORDER_TYPE_LONG);

                symbol = getArguments().getString("symbol");
                priceStr = getArguments().getString("price");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.tab_order_market, container, false);

        // initialize symbol edittext
        ordersymbol = view.findViewById(R.id.ordermarket_symbol_edit);
        ordersymbol.setText(symbol);

        // initialize price edittext
        orderprice = view.findViewById(R.id.ordermarket_price_edit);
        orderprice.setText(priceStr);

        // initialize order button
        orderbutton = view.findViewById(R.id.ordermarket_button);
        orderbutton.setEnabled(true);

        // initialize amount edittext
        orderamount = view.findViewById(R.id.ordermarket_amount_edit);

        // Green for buy, red for sell; SRC_ATOP tints only the amount field's background drawable
        // and keeps its shape.
        if(isBuy) {
            orderamount.getBackground().setColorFilter(getResources().getColor(R.color.positive_green), PorterDuff.Mode.SRC_ATOP);
            orderbutton.setText(R.string.Order_Buy);
            orderbutton.setBackgroundResource(R.color.positive_green);
        } else {
            orderamount.getBackground().setColorFilter(getResources().getColor(R.color.negative_red), PorterDuff.Mode.SRC_ATOP);
            orderbutton.setText(R.string.Order_Sell);
            orderbutton.setBackgroundResource(R.color.negative_red);
        }

        // Both only attach listeners, so they need the views found above and must run after them.
        getBook();
        order();

        return view;
    }

    private void getBook() {
        orderamount.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one press refreshes the price once instead of
                // twice; returning false at the end lets the EditText still take the typed
                // character.
                if(event.getAction() != KeyEvent.ACTION_DOWN) return false;

                // Reads the service's latest book at the moment of the key press; a buy fills
                // against asks and a sell against bids, so each side shows the price it would
                // meet.
                BitMEXBook orderbook = BitMEXService.instance().getOrderbook();
                if(isBuy) {
                    orderprice.setText(orderbook.getAskStr());
                } else {
                    orderprice.setText(orderbook.getBidStr());
                }

            return false;
            }
        });
    }



    private void order() {
        orderbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Disabled first so repeat taps can't send a second order while this one is
                // pending; the failure paths below turn it back on.
                orderbutton.setEnabled(false);

                Boolean canOrder = true;
                String orderSide = isBuy ? "Buy" : "Sell";

                double Price = -1;
                int Amount = 0;
                boolean hasError = false;

                // matches("") is true only for exactly empty text; text made of spaces falls
                // through to the parse and fails there as an amount error.
                if(orderamount.getText().toString().matches("")) {
                    Toast.makeText(getContext(), getString(R.string.Order_Toast_Fail)+"\nError Message: No Amount", Toast.LENGTH_SHORT).show();
                    orderbutton.setEnabled(true);
                } else {
                    try {
                        // Price is parsed first, so bad price text also ends in the "Amount Error"
                        // toast. Amount must be a whole number: "100" gives 100, while "1.5"
                        // throws. For example, price "6500.5" and amount "100" on the buy side
                        // send Buy, 100, 6500.5.
                        Price = Double.parseDouble(orderprice.getText().toString());
                        Amount = Integer.parseInt(orderamount.getText().toString());
                    } catch (NumberFormatException e) {
                        hasError = true;
                        Toast.makeText(getContext(), getContext().getString(R.string.Order_Toast_Fail)+"\nError Message: Amount Error", Toast.LENGTH_LONG).show();
                        orderbutton.setEnabled(true);
                    }

                    if (!hasError) {
                        if(canOrder) {
                            // The response handler runs on the main looper, so it can show toasts
                            // and dialogs directly.
                            BitMEXService.instance().createOrder(symbol, orderSide, Amount, Price, "Market", new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    switch (msg.what) {
                                        // On success the created order is read from the
                                        // "successMsg" entry.
                                        case BitMEXService.RESP_SUCCESS:
                                            BitMEXOrder order = (BitMEXOrder) msg.getData().getSerializable("successMsg");
                                            if (getContext() == null) break; // the screen is gone

                                            // This inner handler runs from the success alert's
                                            // callback; it logs a Market Order event and closes
                                            // the order activity if one is still attached.
                                            Utils.showAlertOrderSuccess(getContext(), order, new Handler(Looper.getMainLooper()) {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    Answers.getInstance().logCustom(new CustomEvent("Market Order"));
                                                    OrderActivity activity = (OrderActivity) getActivity();
                                                    if(activity != null) activity.finish();
                                                }
                                            });

                                            break;
                                        // Failure and error both carry "ErrMsg"; any other
                                        // code leaves the button disabled.
                                        case BitMEXService.RESP_FAIL:
                                        case BitMEXService.RESP_ERROR:
                                            String errMsg = msg.getData().getString("ErrMsg");
                                            Toast.makeText(v.getContext(), v.getContext().getString(R.string.Order_Toast_Fail)+"\nError Message:"+errMsg, Toast.LENGTH_LONG).show();
                                            orderbutton.setEnabled(true);
                                            break;
                                    }
                                }
                            });
                        }
                    } else {
                        // Reached only after a parse failure, so this short toast follows the
                        // longer one from the catch block.
                        Toast.makeText(getContext(), R.string.Order_Toast_Fail, Toast.LENGTH_SHORT).show();
                        orderbutton.setEnabled(true);
                    }
                }
            }
        });
    }
}
