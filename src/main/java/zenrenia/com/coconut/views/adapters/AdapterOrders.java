/*
 * Both view types inflate the same row layout: the header fills it with label strings and order
 * rows with the order's values. Colours are resolved once in the constructor and cached by
 * resource id. Each bind picks a side colour for order rows and a stripe colour for every row.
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
import zenrenia.com.coconut.data.BitMEXOrder;

import java.util.ArrayList;

/**
 * RecyclerView adapter for the orders list, with a header row at position 0 followed by one row
 * per order at index position - 1. A tap on an order row hands that order to the listener.
 */
public class AdapterOrders extends RecyclerView.Adapter<AdapterOrders.OrderViewHolder> {
    /**
     * View types returned by getItemViewType. RecyclerView only recycles a holder into a position
     * of the same type, so a header holder is never rebound as an order.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ORDER = 1;

    /**
     * Called from the row's click listener with the order that was bound to that row at its last
     * bind.
     */
    public interface OnOrderClickListener {
        void onClickOrder(BitMEXOrder order);
    }

    private ArrayList<BitMEXOrder> orders;
    private OnOrderClickListener listener;
    private SparseIntArray colors = new SparseIntArray();

    public AdapterOrders(Context context, ArrayList<BitMEXOrder> orders, OnOrderClickListener listener) {
        this.colors.put(R.color.colorBackground_DarkGrey, context.getColor(R.color.colorBackground_DarkGrey));
        this.colors.put(R.color.colorBackground_Grey, context.getColor(R.color.colorBackground_Grey));
        this.colors.put(R.color.orderbook_buy_text, context.getColor(R.color.orderbook_buy_text));
        this.colors.put(R.color.orderbook_sell_text, context.getColor(R.color.orderbook_sell_text));
        this.colors.put(R.color.general_text, context.getColor(R.color.general_text));
        this.orders = orders;
        this.listener = listener;
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.orderlist_recyclerview, viewGroup, false);
        // Whether a holder is the header is fixed here from the view type, not from the position
        // at bind time.
        return new OrderViewHolder(view, viewType == VIEW_TYPE_HEADER);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        // Header holders only get the label texts, and no click listener is set on them.
        if (holder.isHeader) {
            holder.symbol.setText(R.string.orderlist_symbol);
            holder.orderPrice.setText(R.string.orderlist_orderprice);
            holder.orderAmount.setText(R.string.orderlist_orderamount);
            holder.tradePrice.setText(R.string.orderlist_tradeprice);
            holder.tradeAmount.setText(R.string.orderlist_tradeamount);
        } else {
            // With three orders the count is 4, and position 2 binds orders.get(1); position 0
            // never reaches here.
            BitMEXOrder order = orders.get(position - 1); // offset by 1 for header
            // A null order returns before colour, click listener or stripe is set.
            if (order == null) {
                return;
            }
            holder.symbol.setText(order.getSymbolString());
            holder.orderPrice.setText(order.getPriceString());
            holder.orderAmount.setText(order.getOrderQtyString());
            holder.tradePrice.setText(order.getAvgPxString());
            holder.tradeAmount.setText(order.getCumQtyString());

            // Sides other than the two constants keep the general text colour.
            int color = colors.get(R.color.general_text);
            switch (order.getSideString()) {
                case BitMEXOrder.SIDE_BUY:
                    color = colors.get(R.color.orderbook_buy_text);
                    break;
                case BitMEXOrder.SIDE_SELL:
                    color = colors.get(R.color.orderbook_sell_text);
                    break;
            }
            holder.symbol.setTextColor(color);
            holder.orderPrice.setTextColor(color);
            holder.orderAmount.setTextColor(color);
            holder.tradePrice.setTextColor(color);
            holder.tradeAmount.setTextColor(color);
            // The lambda captures this bind's order, so after a rebind the tap goes to the new
            // order.
            holder.itemView.setOnClickListener(v -> listener.onClickOrder(order));
        }
        // Stripes count the header, so the header is dark grey and the first order row grey.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_DarkGrey));
        } else {
            holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_Grey));
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still yields 1, so the header shows with no orders.
        return orders.size() + 1; // offset by 1 for header
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return VIEW_TYPE_HEADER;
        return VIEW_TYPE_ORDER;
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder {

        TextView symbol;
        TextView orderPrice;
        TextView orderAmount;
        TextView tradePrice;
        TextView tradeAmount;
        boolean isHeader;

        public OrderViewHolder(View itemView, boolean isHeader) {
            super(itemView);
            symbol = itemView.findViewById(R.id.orderlist_symbol);
            orderPrice = itemView.findViewById(R.id.orderlist_orderprice);
            orderAmount = itemView.findViewById(R.id.orderlist_orderamount);
            tradePrice = itemView.findViewById(R.id.orderlist_tradeprice);
            tradeAmount = itemView.findViewById(R.id.orderlist_tradeamount);
            this.isHeader = isHeader;
        }
    }
}
