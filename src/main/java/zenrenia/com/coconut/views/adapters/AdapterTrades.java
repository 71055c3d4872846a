/*
 * Lists trades in a RecyclerView as one header row followed by one row per trade, all from the
 * same layout, with the list index shifted by one for the header. The header shows only a time
 * label, and data rows show price, size and time tinted by the trade's side. Colors are resolved
 * into a map in the constructor and only looked up while binding. Data rows alternate two greys by
 * adapter position, while the header is always dark grey.
 */
package zenrenia.com.coconut.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import zenrenia.com.coconut.R;
import zenrenia.com.coconut.data.BitMEXTrade;

import java.util.ArrayList;

public class AdapterTrades extends RecyclerView.Adapter<AdapterTrades.TradeViewHolder> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_DEPTH = 1;

    private ArrayList<BitMEXTrade> trades;
    private View view;
    private SparseIntArray colors = new SparseIntArray();

    public AdapterTrades(Context context, ArrayList<BitMEXTrade> trades) {
        this.colors.put(R.color.colorBackground_DarkGrey, context.getColor(R.color.colorBackground_DarkGrey));
        this.colors.put(R.color.colorBackground_Grey, context.getColor(R.color.colorBackground_Grey));
        this.colors.put(R.color.orderbook_buy_text, context.getColor(R.color.orderbook_buy_text));
        this.colors.put(R.color.orderbook_sell_text, context.getColor(R.color.orderbook_sell_text));
        this.colors.put(R.color.general_text, context.getColor(R.color.general_text));
        this.trades = trades;
    }

    @Override
    public TradeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trading_recyclerview, viewGroup, false);
        return new TradeViewHolder(view, viewType == VIEW_TYPE_HEADER);
    }

    @Override
    public void onBindViewHolder(TradeViewHolder holder, int position) {
        if (holder.isHeader) {
            // The header's time cell gets wrap-content TableLayout parameters in place of those
            // from the layout; header holders are only ever bound as headers, so data rows keep
            // the layout's own parameters.
            holder.itemView.findViewById(R.id.tradinglist_time).setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The price and amount cells are cleared, so the header shows only the time label.
            holder.price.setText("");
            holder.amount.setText("");
            holder.time.setText(R.string.tradinglist_time);
            holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_DarkGrey));
        } else {
            // Adapter position 1 reads list index 0, the first trade.
            BitMEXTrade trade = trades.get(position - 1); // offset by 1 for header
            if (trade == null) {
                // A null trade returns early, so the row keeps the recycled holder's text, colors
                // and background.
                return;
            }
            holder.price.setText(trade.price);
            holder.amount.setText(trade.size);
            holder.time.setText(trade.time);
            // The first data row, at position 1, is grey, position 2 dark grey, and so on.
            if (position % 2 == 0) {
                holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_DarkGrey));
            } else {
                holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_Grey));
            }

            // Any side value other than the buy and sell constants falls to the default branch and
            // gets the general text color in all three cells.
            switch (trade.side) {
                case BitMEXTrade.SIDE_BUY:
                    holder.price.setTextColor(colors.get(R.color.orderbook_buy_text));
                    holder.amount.setTextColor(colors.get(R.color.orderbook_buy_text));
                    holder.time.setTextColor(colors.get(R.color.orderbook_buy_text));
                    break;

                case BitMEXTrade.SIDE_SELL:
                    holder.price.setTextColor(colors.get(R.color.orderbook_sell_text));
                    holder.amount.setTextColor(colors.get(R.color.orderbook_sell_text));
                    holder.time.setTextColor(colors.get(R.color.orderbook_sell_text));
                    break;

                default:
                    holder.price.setTextColor(colors.get(R.color.general_text));
                    holder.amount.setTextColor(colors.get(R.color.general_text));
                    holder.time.setTextColor(colors.get(R.color.general_text));
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one for the header, so an empty trade list still shows the header row.
        return trades.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return VIEW_TYPE_HEADER;
        return VIEW_TYPE_DEPTH;
    }

    public class TradeViewHolder extends RecyclerView.ViewHolder {

        TextView price;
        TextView amount;
        TextView time;
        boolean isHeader;

        public TradeViewHolder(View itemView, boolean isHeader) {
            super(itemView);
            price = itemView.findViewById(R.id.tradinglist_price);
            amount = itemView.findViewById(R.id.tradinglist_amount);
            time = itemView.findViewById(R.id.tradinglist_time);
            this.isHeader = isHeader;
        }
    }
}
