/*
 * RecyclerView adapter that draws a caller-owned list of Item objects as two kinds of row: card
 * rows with an icon and number, and add rows. getItemViewType takes each item's own view type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only card rows. Taps
 * on either kind go to a ClickListener that each holder keeps weakly, and report the row's adapter
 * position with a null tag.
 */
package com.selranex.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's cards, each with its icon and number, and the row that adds a card.
 */
public class PayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ClickListener listener = null;
    private List<Item> items = new ArrayList<>();

    /**
     * These are the view type codes that items return and that onCreateViewHolder matches. Any
     * code other than CARD gets an add row.
     */
    private final static int CARD = 1;
    private final static int ADD = 2;

    /**
     * Each item picks its own row kind through getViewType. This adapter never reads getType or
     * getAction.
     */
    public interface Item {
        int getViewType();
        String getType();
        String getAction();
    }

    public static class Card implements Item {
        public String icon;
        public String number;
        public String action;

        public Card(String icon, String number, String action) {
            this.icon = icon;
            this.number = number;
            this.action = action;
        }

        public String getIcon() { return this.icon; }
        public String getNumber() { return this.number; }
        public String getAction() { return this.action; }
        public @Override int getViewType() { return CARD; }
        public String getType() { return "card"; }
    }

    /**
     * Add carries no data, so its row needs no binding and its action is null.
     */
    public static class Add implements Item {
        public String getAction() { return null; }
        public @Override int getViewType() { return ADD; }
        public String getType() { return "add"; }
    }

    /**
     * The list is stored as given rather than copied. Changes the caller makes appear once it
     * calls a notify method.
     */
    public PayAdapter(List<Item> list, ClickListener listener) {
        this.listener = listener;
        items = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Only CARD gets the card layout; every other view type, ADD included, inflates the add
        // row.
        if (viewType == CARD) {
            return new CardHolder(inflater.inflate(R.layout.item_pay_card, parent, false), listener);
        }
        return new AddHolder(inflater.inflate(R.layout.item_pay_add, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Add rows have nothing to bind, so only card positions are filled. Among the items
        // defined here, only Card reports CARD, which is what makes the cast hold.
        if (getItemViewType(position) == CARD) {
            Card cardItem = (Card) items.get(position);
            CardHolder cardHolder = (CardHolder) holder;
            Context context = holder.itemView.getContext();

            // The icon is a drawable name; an unknown name shows the grey card, as in Request.
            int icon = context.getResources().getIdentifier(cardItem.getIcon(), "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name. A miss is therefore looked
            // up again as ic_card_grey before the image is set.
            if (icon == 0) icon = context.getResources().getIdentifier("ic_card_grey", "drawable", context.getPackageName());
            cardHolder.icon.setImageResource(icon);
            cardHolder.number.setText(cardItem.getNumber());
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holder for a card row. It finds its two views once and reports taps by adapter position.
     */
    class CardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private TextView number;
        /**
         * The listener is held weakly, so the holder alone does not keep it reachable.
         */
        private WeakReference<ClickListener> listenerRef;

        public CardHolder(@NonNull View itemView, ClickListener listener) {
            super(itemView);
            listenerRef = new WeakReference<>(listener);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            number = (TextView) itemView.findViewById(R.id.number);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index, so the listener can look it up in
            // the same list the adapter reads. This holder always passes a null tag.
            listenerRef.get().onPositionClicked(getAdapterPosition(), null);
        }
    }

    class AddHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private WeakReference<ClickListener> listenerRef;

        public AddHolder(@NonNull View itemView, ClickListener listener) {
            super(itemView);
            listenerRef = new WeakReference<>(listener);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The add row reports its position the same way, so the listener tells the two kinds
            // apart by the item at that position.
            listenerRef.get().onPositionClicked(getAdapterPosition(), null);
        }
    }

    /**
     * onLongClicked is part of the interface, but no holder here calls it.
     */
    public interface ClickListener {
        void onPositionClicked(int position, String tag);
        void onLongClicked(int position);
    }
}
