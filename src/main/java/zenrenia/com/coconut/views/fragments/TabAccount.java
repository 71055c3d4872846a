/*
 * Shows the account tab: wallet figures, open positions and orders, each in a RecyclerView. Each
 * list is backed by a field that its adapter holds and that this class refills in place. Two
 * Timers fire every 2 seconds and post work to a main-looper Handler, which copies the wallet and
 * positions from the BitMEXService singleton. Orders refresh only when refresh or updateOrders is
 * called. Every refresh returns early while the fragment is not added or is hidden, and an emptied
 * list gets a placeholder so it keeps one row. The timers start in onCreateView and are cancelled
 * in onDestroyView; clicks on the register button and on cancellable orders are passed up to
 * MainActivity.
 */
package zenrenia.com.coconut.views.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import zenrenia.com.coconut.CoconutApplication;
import zenrenia.com.coconut.R;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.data.BitMEXOrder;
import zenrenia.com.coconut.data.BitMEXPosition;
import zenrenia.com.coconut.data.BitMEXWallet;
import zenrenia.com.coconut.iap.IAPManager;
import zenrenia.com.coconut.views.CocoFragment;
import zenrenia.com.coconut.views.MainActivity;
import zenrenia.com.coconut.views.adapters.AdapterOrders;
import zenrenia.com.coconut.views.adapters.AdapterPositions;
import zenrenia.com.coconut.views.adapters.AdapterWallet;
import zenrenia.com.coconut.views.adapters.NPALayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TabAccount extends CocoFragment implements AdapterOrders.OnOrderClickListener {
    public static final int ID = 2;
    /**
     * Returns a new fragment on every call; no instance is shared.
     */
    public static synchronized TabAccount getInstance() { return new TabAccount(); }
    @Override public int getFragmentID() { return ID; }
    /**
     * Only orders refresh on demand; the wallet and positions follow their timers.
     */
    @Override public void refresh() { updateOrders(); }

    private ScrollView scrollView;
    private AdapterWallet adapterWallet;
    private AdapterPositions adapterPositions;
    private AdapterOrders adapterOrders;
    /**
     * These lists and the wallet object are handed to the adapters by reference, so each refresh
     * changes them in place and then notifies the adapter instead of replacing them.
     */
    private ArrayList<BitMEXPosition> positions = new ArrayList<>();
    private ArrayList<BitMEXOrder> orders = new ArrayList<>();
    private BitMEXWallet wallet = new BitMEXWallet();
    private TextView leverageView;
    private Button apiRegisterButton;
    /**
     * Placeholder objects shown as the single row when a refresh finds nothing to list; reusing
     * the same object avoids an allocation on each tick.
     */
    private BitMEXPosition defaultPosition = new BitMEXPosition();
    private BitMEXOrder defaultOrder = new BitMEXOrder();

    private IAPManager mIAPManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_account, container, false);

        scrollView = view.findViewById(R.id.Account_scroll);

        leverageView = view.findViewById(R.id.wallet_leverage);
        adapterWallet = new AdapterWallet(inflater.getContext(), wallet);
        RecyclerView walletRecycler = view.findViewById(R.id.wallet_recycler);
        NPALayoutManager layoutManager = new NPALayoutManager(inflater.getContext());
        walletRecycler.setLayoutManager(layoutManager);
        walletRecycler.setAdapter(adapterWallet);

        // Seeds a blank row so the list is not empty before the first timer tick; onDestroyView
        // clears the list, so a recreated view seeds it again.
        if (positions.isEmpty())
            positions.add(new BitMEXPosition());
        adapterPositions = new AdapterPositions(inflater.getContext(), positions);
        RecyclerView positionRecycler = view.findViewById(R.id.position_recycler);
        NPALayoutManager layoutManager2 = new NPALayoutManager(inflater.getContext());
        positionRecycler.setLayoutManager(layoutManager2);
        positionRecycler.setAdapter(adapterPositions);

        if (orders.isEmpty())
            orders.add(new BitMEXOrder());
        adapterOrders = new AdapterOrders(inflater.getContext(), orders, this);
        RecyclerView orderRecycler = view.findViewById(R.id.orderlist_recycler);
        NPALayoutManager layoutManager3 = new NPALayoutManager(inflater.getContext());
        orderRecycler.setLayoutManager(layoutManager3);
        orderRecycler.setAdapter(adapterOrders);

        apiRegisterButton = view.findViewById(R.id.KeyRegister_Button);
        apiRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                MainActivity activity = (MainActivity) getActivity();
                // The manager is fetched on each click, so the subscription check uses the state
                // at click time.
                mIAPManager = ((CoconutApplication)getActivity().getApplication()).getIapManager();
                //결제버튼을 눌렀다: 결제 여부를 판단한다.
                if(mIAPManager.userPurchased("subscribe_1month") || mIAPManager.userPurchased("subscribe_1year")) {
                    if (activity != null) {
                        activity.onApiKeyUpdated();
                    }
                }else{
                    if (activity != null) {
                        activity.onInAppButtonClicked(getContext());
                    }
                }

            }
        });

        //API 키 등록 버튼 텍스트 지정(인증 상태에 따른)
        invalidateApiRegisterButtonText();

        //ui task
        walletTimer.schedule(walletTask, 0, 2000);
        // A delay of 0 runs the first refresh at once and then every 2000 ms; the tasks run on
        // Timer threads and only post to the handler, so all view work happens on the main thread.
        positionTimer.schedule(positionTask, 0, 2000);
        return view;
    }

    /**
     * Runs on creation and after every API update; once authenticated, the button is hidden, so
     * the "No" text is set but not visible.
     */
    private void invalidateApiRegisterButtonText() {
        BitMEXService service = BitMEXService.instance();
        if (service.isAuthenticated()) {
            apiRegisterButton.setText(R.string.RegisterKey_Alert_BTN_APIKey_No);
            apiRegisterButton.setVisibility(View.GONE);
        } else {
            apiRegisterButton.setText(R.string.RegisterKey_Alert_BTN_APIKey_Ok);
            apiRegisterButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel stops further runs and purge drops the cancelled tasks; a runnable already posted
        // to the handler can still run, and its isAdded check makes it return early.
        if(walletTimer != null){ walletTimer.cancel();walletTimer.purge(); }
        if(positionTimer != null){ positionTimer.cancel(); positionTimer.purge(); }

        // Clearing the shared lists makes the next onCreateView seed its placeholder rows again.
        positions.clear();
        orders.clear();
    }


    private Timer walletTimer = new Timer();
    private TimerTask walletTask = new TimerTask() {
        @Override
        public void run() {
            // The handler field is declared after the tasks, but the tasks only run once
            // onCreateView schedules them, after construction has set it; the check returns
            // without work otherwise.
            if (handler == null) return;
            handler.post(() -> {
                // Checked on the main thread when the runnable runs, because the fragment may be
                // detached or hidden between posting and running.
                if (!isAdded() || isHidden()) return;
                try {
                    BitMEXWallet data = BitMEXService.instance().getWallet();
                    // Refreshed in place because AdapterWallet was constructed with this same
                    // object.
                    wallet.clear();
                    wallet.setData(data);


                    leverageView.setText(wallet.getLeverageText(getContext()));
                    adapterWallet.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    };

    private Timer positionTimer = new Timer();
    private TimerTask positionTask = new TimerTask() {
        @Override
        public void run() {
            if (handler == null) return;
            handler.post(() -> {
                if (!isAdded() || isHidden()) return;
                try {
                    HashMap<String, BitMEXPosition> data = BitMEXService.instance().getPositions();
                    positions.clear();
                    for (BitMEXPosition position : data.values()) {
                        // Positions with no liquidation price or a zero amount are skipped; for
                        // example, entries with amounts 5, 0 and 10, all with a liquidation price,
                        // leave two rows.
                        if (position.liquidationPrice == null || position.getAmountInt() == 0) continue;
                        positions.add(position);
                    }
                    if (positions.isEmpty())
                        positions.add(defaultPosition);

                    adapterPositions.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    };

    private Handler handler = new Handler(Looper.getMainLooper());

    //api update....
    public void onUpdateApi(int task, boolean success) {
        // The button is updated first, for both tasks and whatever the outcome.
        invalidateApiRegisterButtonText();
        switch (task) {
            case BitMEXService.AuthenticationTask.TASK_REGISTER: {
                if (success)
                    Toast.makeText(getContext(), R.string.RegisterKey_Alert_Toast_Ok, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), R.string.RegisterKey_Alert_Toast_No, Toast.LENGTH_SHORT).show();
                break;
            }
            case BitMEXService.AuthenticationTask.TASK_UNREGISTER: {
                // For unregistering, only a failure shows a toast; success is silent.
                if (!success)
                    Toast.makeText(getContext(), R.string.RegisterKey_Alert_Toast_APIKey_Delete, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    public void updateOrders() {
        // Posted to the main looper so callers on any thread can trigger it.
        handler.post(() -> {
            if (!isAdded() || isHidden()) return;
            LinkedHashMap<String, BitMEXOrder> data = BitMEXService.instance().getOrders();
            orders.clear();
            orders.addAll(data.values());
            // Reverses the insertion order of the service's LinkedHashMap, so orders A, B, C
            // display as C, B, A.
            Collections.reverse(orders);
            if (orders.isEmpty())
                orders.add(defaultOrder);
            adapterOrders.notifyDataSetChanged();
        });
    }

    public void onCancelOrder(boolean isOk, String reason) {
        if (isOk)
            Toast.makeText(getContext(), R.string.Alert_Order_Success, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getContext(), reason, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClickOrder(BitMEXOrder order) {
        String status = order.getOrdStatus();
        // Orders with no status are ignored.
        if (status == null) return;
        switch (status) {
            // Only New and Partially Filled orders go to MainActivity's cancel flow; other
            // statuses do nothing on click.
            case "New":
            case "Partially Filled": {
                MainActivity activity = (MainActivity)getActivity();
                if(activity != null) activity.onOrderCancel(this, order);
                break;
            }
        }
    }


    public void scrollToBottom() {
        // Needs onCreateView to have run, since that is where scrollView is assigned.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

}
