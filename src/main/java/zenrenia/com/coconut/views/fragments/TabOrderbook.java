/*
 * Market tab with a price chart in a WebView, a depth list refreshed every two seconds from the
 * shared order book, and a trade list refreshed whenever refresh() is called. A Timer runs on its
 * own thread and posts each tick to a main-thread Handler. That handler refills the depth list in
 * place, notifies its adapter and relabels the buy and sell buttons with the best ask and bid.
 * Those buttons hand the side and matching price to MainActivity. The register link checks a
 * stored referral code with the service before opening a browser. onDestroyView stops the timer
 * and empties both lists, and onCreateView starts a new timer.
 */
package zenrenia.com.coconut.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import zenrenia.com.coconut.R;
import zenrenia.com.coconut.core.BitMEXListener;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.data.BitMEXBook;
import zenrenia.com.coconut.data.BitMEXTrade;
import zenrenia.com.coconut.data.Depth;
import zenrenia.com.coconut.views.CocoFragment;
import zenrenia.com.coconut.views.MainActivity;
import zenrenia.com.coconut.views.adapters.AdapterOrderbook;
import zenrenia.com.coconut.views.adapters.AdapterTrades;
import zenrenia.com.coconut.views.adapters.NPALayoutManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TabOrderbook extends CocoFragment implements BitMEXListener {

    public static final int ID = 0;
    private WebView webView;

    /**
     * The adapters are given these same list objects, so the lists are changed only in place
     * (clear, then addAll) and never replaced.
     */
    private ArrayList<Depth> depths = new ArrayList<>();
    private ArrayList<BitMEXTrade> trades = new ArrayList<>();

    private AdapterOrderbook adapterOrderbook;
    private AdapterTrades adapterTrades;

    private Timer orderbookTimer;
    /**
     * Called from the Timer thread; it touches no views itself and posts the real work to the main
     * thread.
     */
    private Runnable orderbookTask = new Runnable() {
        @Override
        public void run() {
            if (handler == null) return;

            handler.post(() -> {
                // Skips ticks while the fragment is not added or is hidden.
                if (!isAdded() || isHidden()) return;
                try {
                    BitMEXBook book = BitMEXService.instance().getOrderbook();
                    depths.clear();
                    depths.addAll(book.getDepths());
                    adapterOrderbook.notifyDataSetChanged();

                    // The price line is added only when the price is positive. A bid of 6500.5
                    // gives the sell label, a newline and "@6500.5", while a bid of 0 leaves just
                    // the label.
                    String shortStr = getString(R.string.Order_Sell) + (book.getBid() > 0 ? ("\n@" + book.getBidStr()) : "");
                    String longStr = getString(R.string.Order_Buy) + (book.getAsk() > 0 ? ("\n@" + book.getAskStr()) : "");

                    orderShortButton.setText(shortStr);
                    orderLongButton.setText(longStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    };

    private String referralCode;

    private Button orderLongButton;
    private Button orderShortButton;
    private Button bitmexLinkView;

    /**
     * Main-looper handler shared by the timer task and updateTrades, so all list and adapter
     * changes happen on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each call returns a new fragment; nothing is cached.
     */
    public static TabOrderbook getInstance() {
        return new TabOrderbook();
    }

    @Override
    public void refresh() {
        // Only trades are pulled here; the depth list has its own timer.
        updateTrades();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_orderbook, container, false);

        // Seeds the depth list so it isn't empty during the 100 ms before the timer's first run.
        depths.addAll(BitMEXService.instance().getOrderbook().getDepths());

        // init webview
        initializeChartView(view);

        // init adapters

        adapterOrderbook = new AdapterOrderbook(inflater.getContext(), depths);
        RecyclerView orderbookView = view.findViewById(R.id.orderbook);
        orderbookView.setLayoutManager(new NPALayoutManager(getActivity()));
        orderbookView.setAdapter(adapterOrderbook);

        adapterTrades = new AdapterTrades(inflater.getContext(), trades);
        RecyclerView tradeListView = view.findViewById(R.id.tradelist);
        tradeListView.setLayoutManager(new NPALayoutManager(getActivity()));
        tradeListView.setAdapter(adapterTrades);

        // init ui
        orderLongButton = view.findViewById(R.id.order_long);
        orderLongButton.setOnClickListener(v -> {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                // Long passes the ask and short the bid, the prices a buy and a sell would meet.
                activity.onOrderButtonClicked (
                    MainActivity.ORDER_TYPE_LONG,
                    BitMEXService.instance().getOrderbook().getAskStr()
                );
            }
        });

        orderShortButton = view.findViewById(R.id.order_short);
        orderShortButton.setOnClickListener(v -> {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.onOrderButtonClicked (
                    MainActivity.ORDER_TYPE_SHORT,
                    BitMEXService.instance().getOrderbook().getBidStr()
                );
            }
        });

        // Yields the string "null" when no code was stored or the read failed, which
        // goToBitmexLink tests for.
        referralCode = this.getUtmValue(view.getContext(), "utm_source");
        Log.d("referrer code: ", referralCode);

        bitmexLinkView = view.findViewById(R.id.text_link);
        // set underline
        bitmexLinkView.setPaintFlags(bitmexLinkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        goToBitmexLink();

        // timers: a cancelled Timer and a scheduled TimerTask can't be scheduled again, so each
        // view gets new ones
        orderbookTimer = new Timer();
        // First run after 100 ms, then every 2000 ms counted from when the previous run actually
        // started, since Timer.schedule uses fixed-delay timing.
        orderbookTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                orderbookTask.run();
            }
        }, 100, 2 * 1000);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A cancelled Timer cannot be scheduled again, so onCreateView makes a new one.
        if (orderbookTimer != null) {
            // cancel stops future runs; purge then drops the cancelled task from the timer's
            // queue.
            orderbookTimer.cancel();
            orderbookTimer.purge();
        }

        // Emptied so the next onCreateView, which appends the current book, doesn't stack it on
        // stale rows.
        depths.clear();
        trades.clear();

        // Releases the WebView; the next onCreateView finds and loads a new one.
        webView.destroy();
    }

    // UI
    private void initializeChartView(View view) {
        webView = view.findViewById(R.id.chart);

        // Width is the root view's raw layout value, which may be a constant such as MATCH_PARENT
        // rather than pixels, and height is fixed at 200. With currency C the symbol reads
        // "BITMEX:C", and all three fill the chart_widget format string.
        int w = view.getLayoutParams().width;
        int h = 200;
        String s = "BITMEX:" + BitMEXService.instance().getCurrentCurrency();

        String data = getString(R.string.chart_widget, w, h, s);

        // JavaScript is switched on before loadData so any scripts in the page run when it loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadData(data, "text/html", "UTF-8");
    }

    private String getUtmValue(final Context context, final String value){
        String referrerValue = "null";
        try {
            // Mode 0 is Context.MODE_PRIVATE; a missing key and any exception both give the string
            // "null".
            SharedPreferences prefs = context.getSharedPreferences("utm_campaign", 0);
            referrerValue = prefs.getString(value, "null");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return referrerValue;
    }

    // logic
    public void updateTrades() {
        // Posted to the main looper so it can be called from any thread; it is skipped when the
        // fragment is not added or is hidden.
        handler.post(() -> {
            if (!isAdded() || isHidden()) return;

            trades.clear();
            trades.addAll(BitMEXService.instance().getTrades());
            adapterTrades.notifyDataSetChanged();
        });
    }

    public void goToBitmexLink() {
        bitmexLinkView.setOnClickListener(view -> {
            // A stored code is checked first; success opens the register page with that code, and
            // failure or error open the default link.
            if (!this.referralCode.equals("null")) {
                // The check is asynchronous, so the browser opens only when the main-thread
                // handler gets the reply.
                BitMEXService.instance().checkReferral(referralCode, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case BitMEXService.RESP_FAIL:
                            case BitMEXService.RESP_ERROR:
                                // default link
                                Uri uri = Uri.parse("https://www.bitmex.com/register/YOUR_REFERRAL_CODE");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                Answers.getInstance().logCustom(new CustomEvent("Bitmex Link"));
                                break;
                            case BitMEXService.RESP_SUCCESS:
                                // uri and intent are the variables declared in the case above,
                                // since all cases of a switch share one scope.
                                uri = Uri.parse("https://www.bitmex.com/register/" + TabOrderbook.this.referralCode);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                Answers.getInstance().logCustom(new CustomEvent("Bitmex Link others"));
                                break;
                        }
                    }
                });

            } else {
                // default link
                Uri uri = Uri.parse("https://www.bitmex.com/register/YOUR_REFERRAL_CODE");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

                Answers.getInstance().logCustom(new CustomEvent("Bitmex Link"));
            }
        });
    }

    public void updateChart() {
        // Rebuilds the same chart page as initializeChartView for the currently selected currency
        // and reuses the WebView's settings; webView is set only in onCreateView, so this needs a
        // live view.
        int w = webView.getLayoutParams().width;
        int h = 200;
        String s = "BITMEX:" + BitMEXService.instance().getCurrentCurrency();

        String data = getString(R.string.chart_widget, w, h, s);
        webView.loadData(data, "text/html", "UTF-8");
    }

    @Override
    public int getFragmentID() {
        // Fixed id 0; the chat tab uses 1.
        return ID;
    }
}
