/*
 * Renders a list of positions in a RecyclerView as one header row at adapter position 0 followed
 * by one row per list entry, all inflated from the same layout. The holder's header flag, fixed
 * from the view type when it is created, decides whether binding writes the label strings or one
 * position's values. Colors are resolved once in the constructor, so binding only does map
 * lookups. The item count and the index into the list are both shifted by one for the header.
 * Every row, the header included, alternates between two greys by its adapter position.
 */
package zenrenia.com.coconut.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import zenrenia.com.coconut.R;
import zenrenia.com.coconut.data.BitMEXPosition;

import java.util.ArrayList;

public class AdapterPositions extends RecyclerView.Adapter<AdapterPositions.PositionViewHolder> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_DEPTH = 1;

    private ArrayList<BitMEXPosition> positions;
    /**
     * Keyed by color resource id, holding the resolved ARGB value; looking up an id that the
     * constructor did not put here returns 0.
     */
    private SparseIntArray colors = new SparseIntArray();

    public AdapterPositions(Context context, ArrayList<BitMEXPosition> positions) {
        this.colors.put(R.color.colorBackground_DarkGrey, context.getColor(R.color.colorBackground_DarkGrey));
        this.colors.put(R.color.colorBackground_Grey, context.getColor(R.color.colorBackground_Grey));
        this.colors.put(R.color.neutral_transparent, context.getColor(R.color.neutral_transparent));
        this.colors.put(R.color.general_text, context.getColor(R.color.general_text));
        this.colors.put(R.color.positive_green, context.getColor(R.color.positive_green));
        this.colors.put(R.color.negative_red, context.getColor(R.color.negative_red));
        this.positions = positions;
    }

    @Override
    public PositionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.position_recyclerview, viewGroup, false);
        // Only position 0 reports the header type, and RecyclerView recycles holders by view type,
        // so a holder built as a header is never rebound to a data row or the reverse.
        return new PositionViewHolder(view, viewType == VIEW_TYPE_HEADER);
    }

    @Override
    public void onBindViewHolder(PositionViewHolder holder, int position) {
        if (holder.isHeader) {
            holder.symbol.setText(R.string.position_symbol);
            holder.amount.setText(R.string.position_amount);
            holder.pnl.setText(R.string.position_unrealisedprofit);
            holder.entryPrice.setText(R.string.position_startprice);
            holder.liquidPrice.setText(R.string.position_liquidationprice);
            // The header resets its color strip and text colors to neutral values, so none of the
            // green or red used by data rows shows in it.
            holder.imageColor.setBackgroundColor(colors.get(R.color.neutral_transparent));
            holder.amount.setTextColor(colors.get(R.color.general_text));
            holder.pnl.setTextColor(colors.get(R.color.general_text));
        } else {
            // Adapter position 3, for example, reads list index 2.
            BitMEXPosition item = positions.get(position - 1); // offset by 1 for header
            if (item == null) {
                // A null entry returns before any setter runs, so the row keeps whatever text and
                // colors the recycled holder had and also skips the background shading below.
                return;
            }
            holder.symbol.setText(item.getSymbol());
            holder.amount.setText(item.getAmount());
            holder.pnl.setText(item.getUnrealisedPnl());
            holder.entryPrice.setText(item.getEntryPrice());
            holder.liquidPrice.setText(item.getLiquidationPrice());
            // A zero amount counts as non-negative, so it gets green like a long position; only a
            // negative amount turns the strip red.
            holder.imageColor.setBackgroundColor(item.getAmountInt() >= 0 ? colors.get(R.color.positive_green) : colors.get(R.color.negative_red));
            holder.amount.setTextColor(item.getAmountInt() >= 0 ? colors.get(R.color.positive_green) : colors.get(R.color.negative_red));
            // The profit column is colored by its own sign, independent of the amount's color.
            holder.pnl.setTextColor(item.getPnlInt() >= 0 ? colors.get(R.color.positive_green) : colors.get(R.color.negative_red));
        }
        // The header at 0 is dark grey, row 1 grey, row 2 dark grey, and so on.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_DarkGrey));
        } else {
            holder.itemView.setBackgroundColor(colors.get(R.color.colorBackground_Grey));
        }
    }

    @Override
    public int getItemCount() {
        return positions.size() + 1; // offset by 1 for header
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return VIEW_TYPE_HEADER;
        return VIEW_TYPE_DEPTH;
    }

    public class PositionViewHolder extends RecyclerView.ViewHolder {

        TextView symbol;
        TextView amount;
        TextView pnl;
        TextView entryPrice;
        TextView liquidPrice;
        ImageView imageColor;
        boolean isHeader;

        public PositionViewHolder(View itemView, boolean isHeader) {
            super(itemView);
            symbol = itemView.findViewById(R.id.position_symbol);
            amount = itemView.findViewById(R.id.position_amount);
            pnl = itemView.findViewById(R.id.position_notrealprofit);
            entryPrice = itemView.findViewById(R.id.position_start);
            liquidPrice = itemView.findViewById(R.id.position_liquidationprice);
            imageColor = itemView.findViewById(R.id.position_color);
            this.isHeader = isHeader;
        }
    }
}
