/*
 * Shows one row per wallet entry, each with a title, an amount and a bar of three colored
 * segments. The wallet object supplies the row count and every value by adapter position, so there
 * is no header row and no index offset. For each row the wallet returns a list whose first three
 * numbers size the segments and whose next three pick their colors from the map built in the
 * constructor. Rows alternate two greys by position.
 */
package zenrenia.com.coconut.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zenrenia.com.coconut.R;
import zenrenia.com.coconut.data.BitMEXWallet;

import java.util.ArrayList;

public class AdapterWallet extends RecyclerView.Adapter<AdapterWallet.WalletViewHolder> {
    private BitMEXWallet wallet;
    private SparseIntArray colors = new SparseIntArray();

    public AdapterWallet(Context context, BitMEXWallet wallet) {
        this.colors.put(R.color.colorBackground_DarkGrey, context.getColor(R.color.colorBackground_DarkGrey));
        this.colors.put(R.color.colorBackground_Grey, context.getColor(R.color.colorBackground_Grey));
        this.colors.put(R.color.positive_green, context.getColor(R.color.positive_green));
        this.colors.put(R.color.negative_red, context.getColor(R.color.negative_red));
        this.colors.put(R.color.neutral_transparent, context.getColor(R.color.neutral_transparent));
        this.wallet = wallet;
    }

    @Override
    public WalletViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wallet_recyclerview_bar, viewGroup, false);
        return new WalletViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WalletViewHolder holder, int position) {
        Context c = holder.itemView.getContext();
        // The row view's context is passed along with the position; the title text comes entirely
        // from the wallet.
        String title = wallet.getTitle(c, position);
        String amount = wallet.getAmount(position);
        // The list needs at least six entries: indices 0 to 2 are segment weights, and indices 3
        // to 5 are color resource ids used as keys into the color map.
        ArrayList<Integer> graph = wallet.getGraph(position);

        holder.title.setText(title);
        holder.amount.setText(amount);

        // Each segment is 2 pixels high, and the spare width of the bar is shared by weight, so
        // weights 1, 1 and 2 split it into a quarter, a quarter and a half.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        params1.weight = graph.get(0);
        holder.color1.setLayoutParams(params1);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        params2.weight = graph.get(1);
        holder.color2.setLayoutParams(params2);

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        params3.weight = graph.get(2);
        holder.color3.setLayoutParams(params3);

        // A color id that the constructor did not preload maps to 0, which is a fully transparent
        // color.
        holder.color1.setBackgroundColor(colors.get(graph.get(3)));
        holder.color2.setBackgroundColor(colors.get(graph.get(4)));
        holder.color3.setBackgroundColor(colors.get(graph.get(5)));

        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_DarkGrey));
        } else {
            holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_Grey));
        }
    }

    @Override
    public int getItemCount() {
        return wallet.getItemCount();
    }

    public class WalletViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView amount;
        ImageView color1;
        ImageView color2;
        ImageView color3;
        LinearLayout colorLayout;

        public WalletViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.wallet_recycle_title);
            amount = itemView.findViewById(R.id.wallet_recycle_amount);
            color1 = itemView.findViewById(R.id.wallet_color1);
            color2 = itemView.findViewById(R.id.wallet_color2);
            color3 = itemView.findViewById(R.id.wallet_color3);
            colorLayout = itemView.findViewById(R.id.walletcolorlayout);
        }
    }
}
