/*
 * Chat tab. refresh() refills the message list from the service on the main thread and scrolls to
 * the newest message only when the user was already within a few rows of the bottom. Pressing Done
 * in the input sends the text through the service, then logs an event on success or shows a toast
 * with the server's message on failure, and the field is cleared either way. A tap on the input is
 * reported to MainActivity along with this fragment.
 */
package zenrenia.com.coconut.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import zenrenia.com.coconut.R;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.data.BitMEXChat;
import zenrenia.com.coconut.views.CocoFragment;
import zenrenia.com.coconut.views.MainActivity;
import zenrenia.com.coconut.views.adapters.AdapterChats;
import zenrenia.com.coconut.views.adapters.NPALayoutManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;

public class TabTrollBox extends CocoFragment implements TextView.OnEditorActionListener {

    public static final int ID = 1;

    private RecyclerView recyclerView;
    private AdapterChats adapterChats;
    /**
     * The adapter is given this same list, so it is refilled in place and never replaced;
     * onDestroyView empties it so the next view starts blank until a refresh.
     */
    private ArrayList<BitMEXChat> chats = new ArrayList<>();

    private EditText userInput;

    private Handler handler = new Handler(Looper.getMainLooper());

    public static TabTrollBox getInstance() {
        return new TabTrollBox();
    }

    @Override
    public void refresh() {
        updateChats();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tab_trollbox, container, false);

        // edittext
        userInput = view.findViewById(R.id.user_input);
        userInput.setOnEditorActionListener(this);
        // Taps are passed to the activity along with this fragment.
        userInput.setOnClickListener(view1 -> {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.onTrollInputClicked(this);
            }
        });

        adapterChats = new AdapterChats(inflater.getContext(), chats);
        recyclerView = view.findViewById(R.id.troll_recycler);
        recyclerView.setLayoutManager(new NPALayoutManager(getActivity()));
        recyclerView.setAdapter(adapterChats);

        // Runs while the view is being built, to keep the keyboard down.
        hideInputMethod();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        chats.clear();
    }

    // Logic
    public void updateChats() {
        // Posted to the main thread, so callers on any thread can trigger it.
        handler.post(() -> {
            if (!isAdded() || isHidden()) return;

            // Only auto-scrolls if the user is already near the bottom, so reading older messages
            // is not interrupted; checked before the refill, while the list matches the layout.
            boolean autoScroll = isAutoScroll();
            chats.clear();
            chats.addAll(BitMEXService.instance().getChats());
            adapterChats.notifyDataSetChanged();

            scrollToBottom(autoScroll);
        });
    }

    // TextViewListener
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action sends; any other action skips straight to return false.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String message = userInput.getText().toString();

            if (!TextUtils.isEmpty(message)) {
                // The reply arrives on the main looper; success logs a Chat event and shows
                // nothing.
                BitMEXService.instance().sendChat(message, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case BitMEXService.RESP_SUCCESS:
                                Answers.getInstance().logCustom(new CustomEvent("Chat"));
                                break;
                            case BitMEXService.RESP_FAIL:
                            case BitMEXService.RESP_ERROR:
                                // Both are failures; the server message is shown after
                                // the username notice.
                                String errMsg = msg.getData().getString("ErrMsg");
                                errMsg = v.getContext().getString(R.string.trollbox_toast_username) + "\nError Message: "+ errMsg;
                                Toast.makeText(v.getContext(), errMsg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
            } else {
                // Toast user does not input msg
                Toast.makeText(v.getContext(), R.string.trollbox_toast_Nomessage, Toast.LENGTH_SHORT).show();
            }
            // Cleared right away, before any reply and even when the text was empty, so a failed
            // message has to be retyped.
            userInput.setText("");
        }

        // Returning false lets the editor's default handling of the action continue.
        return false;
    }

    public void hideInputMethod() {
        // userInput must already be set, so this is called only after onCreateView has found it.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(userInput.getWindowToken(), 0);
        }
    }

    public void scrollToBottom(boolean forced) {
        // Scrolls when the caller asks or when a fresh check also finds the user near the bottom;
        // the target is the last index, chats.size() - 1.
        if (isAutoScroll() || forced) {
            recyclerView.scrollToPosition(chats.size() - 1);
        }
    }

    private boolean isAutoScroll() {
        NPALayoutManager manager = (NPALayoutManager) recyclerView.getLayoutManager();
        // Counts the rows below the last fully visible one. With 100 items and row 96 the last
        // fully shown, 100 - 1 - 96 = 3, which is under 5, so it scrolls; with row 90 the gap is 9
        // and it does not.
        int diff = adapterChats.getItemCount() - 1 - manager.findLastCompletelyVisibleItemPosition();
        return diff < 5;
    }

    @Override
    public int getFragmentID() {
        // Fixed id 1; the order book tab uses 0.
        return ID;
    }
}
