/*
 * Binds depth rows for the book, each showing the price, amount and running total strings held by
 * its Depth object. Text colour comes from the row's side, and the background alternates by
 * position. Five colours are resolved once in the constructor and cached by resource id, so
 * onBindViewHolder does not resolve them on each bind.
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
import zenrenia.com.coconut.data.Depth;

import java.util.ArrayList;

/**
 * RecyclerView adapter for the book: one row per depth, asks then bids, coloured by side.
 */
public class AdapterOrderbook extends RecyclerView.Adapter<AdapterOrderbook.DepthViewHolder> {
    /**
     * Held by reference and never copied or sorted here, so row order is the list's order.
     */
    private ArrayList<Depth> depths;
    private SparseIntArray colors = new SparseIntArray();

    public AdapterOrderbook(Context context, ArrayList<Depth> depths) {
        this.colors.put(R.color.colorBackground_DarkGrey, context.getColor(R.color.colorBackground_DarkGrey));
        this.colors.put(R.color.colorBackground_Grey, context.getColor(R.color.colorBackground_Grey));
        this.colors.put(R.color.orderbook_buy_text, context.getColor(R.color.orderbook_buy_text));
        this.colors.put(R.color.orderbook_sell_text, context.getColor(R.color.orderbook_sell_text));
        this.colors.put(R.color.general_text, context.getColor(R.color.general_text));
        this.depths = depths;
    }

    @Override
    public DepthViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.orderbook_recyclerview, viewGroup, false);
        return new DepthViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DepthViewHolder holder, int position) {
        Depth depth = depths.get(position);
        holder.price.setText(depth.price);
        holder.amount.setText(depth.amount);
        holder.total.setText(depth.total);

        // Starts from the general colour. A side equal to neither constant, including null, keeps
        // it, because equals is called on the constant and not on the side.
        int color = colors.get(R.color.general_text);
        if (Depth.SIDE_SELL.equals(depth.side)) {
            color = colors.get(R.color.orderbook_sell_text);
        } else if (Depth.SIDE_BUY.equals(depth.side)) {
            color = colors.get(R.color.orderbook_buy_text);
        }
        // All three cells share the colour, so a whole row reads as one side.
        holder.price.setTextColor(color);
        holder.amount.setTextColor(color);
        holder.total.setTextColor(color);

        // Stripes go by adapter position, so position 5 is grey and position 6 dark grey.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_DarkGrey));
        } else {
            holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_Grey));
        }
    }

    @Override
    public int getItemCount() {
        return depths.size();
    }

    /**
     * Looks up the three cells once per inflated view, so later binds reuse them.
     */
    public class DepthViewHolder extends RecyclerView.ViewHolder {

        TextView price;
        TextView amount;
        TextView total;

        public DepthViewHolder(View itemView) {
            super(itemView);
            price = itemView.findViewById(R.id.orderbook_price);
            amount = itemView.findViewById(R.id.orderbook_amount);
            total = itemView.findViewById(R.id.orderbook_total);
        }
    }
}
