/*
 * Binds a list of chat entries to rows inflated from chat_recyclerview, showing each entry's
 * spannable message and striping rows by position. Two background colours are resolved once in the
 * constructor and cached in a SparseIntArray keyed by their resource ids, so binding only looks
 * them up.
 */
package zenrenia.com.coconut.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import zenrenia.com.coconut.R;
import zenrenia.com.coconut.data.BitMEXChat;

import java.util.ArrayList;

/**
 * RecyclerView adapter for the chat lines of a channel, each with its coloured user name.
 */
public class AdapterChats extends RecyclerView.Adapter<AdapterChats.ChatViewHolder> {
    private ArrayList<BitMEXChat> chats;
    private SparseIntArray colors = new SparseIntArray();

    /**
     * The list is kept by reference, so changes to it show only after the owner notifies the
     * adapter.
     */
    public AdapterChats(Context context, ArrayList<BitMEXChat> chats) {
        this.colors.put(R.color.colorBackground_DarkGrey, context.getColor(R.color.colorBackground_DarkGrey));
        this.colors.put(R.color.colorBackground_Grey, context.getColor(R.color.colorBackground_Grey));
        this.chats = chats;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_recyclerview, viewGroup, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        BitMEXChat chat = chats.get(position);
        // A null entry returns before any text or colour is set.
        if (chat == null) {
            return;
        }
        holder.message.setText(chat.getSpannableMessage());

        // Even positions get dark grey and odd ones grey, so position 0 is dark, 1 grey and 2
        // dark.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_DarkGrey));
        } else {
            holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_Grey));
        }
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder {

        TextView message;

        public ChatViewHolder(View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.chat_message);
        }
    }
}
