/*
 * Turns a list of history rows into RecyclerView items with three layouts: pending, finished and
 * canceled. Each row object reports an int view type, and getItemViewType passes it on.
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder casts the row
 * and the holder back to the same kind, then fills the picture (loaded with Glide), name and time.
 * The list belongs to the caller, which adds or clears rows and then calls notifyDataSetChanged.
 * In each row only the detail button reports clicks, sending the row's adapter position to the
 * ClickListener given at construction.
 */
package com.selranex.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder and used by Glide in onBindViewHolder;
     * RecyclerView creates a holder before it binds one, so it is set before any bind.
     */
    private Context context;
    private ClickListener listener = null;
    /**
     * Replaced by the constructor with the caller's list, so this initial empty list is never
     * read.
     */
    private List<Item> items = new ArrayList<>();

    /**
     * View-type ids. Each Item class returns one from getViewType, and onCreateViewHolder and
     * onBindViewHolder switch on the same values, so a new row kind needs a new id in all three
     * places.
     */
    private final static int PENDING = 1;
    private final static int FINISHED = 2;
    private final static int CANCELED = 3;

    /**
     * Row contract. getViewType picks the layout, getType is the string the activity's click
     * handler switches on, and getAction carries the row's id.
     */
    public interface Item {
        int getViewType();
        String getType();
        String getAction();
    }

    /**
     * Pending, Finished and Canceled hold the same four strings and differ only in the type values
     * they report.
     */
    public static class Pending implements Item {
        public String picture;
        public String name;
        public String time;
        public String action;

        public Pending(String picture, String name, String time, String action) {
            this.picture = picture;
            this.name = name;
            this.time = time;
            this.action = action;
        }

        public String getPicture() { return this.picture; }
        public String getName() { return this.name; }
        public String getTime() { return this.time; }
        public String getAction() { return this.action; }
        public @Override int getViewType() { return PENDING; }
        public String getType() { return "pending"; }
    }

    public static class Finished implements Item {
        public String picture;
        public String name;
        public String time;
        public String action;

        public Finished(String picture, String name, String time, String action) {
            this.picture = picture;
            this.name = name;
            this.time = time;
            this.action = action;
        }

        public String getPicture() {
            return this.picture;
        }
        public String getName() {
            return this.name;
        }
        public String getTime() {
            return this.time;
        }
        public String getAction() { return this.action; }
        public @Override int getViewType() {
            return FINISHED;
        }
        public String getType() { return "finished"; }
    }

    public static class Canceled implements Item {
        public String picture;
        public String name;
        public String time;
        public String action;

        public Canceled(String picture, String name, String time, String action) {
            this.picture = picture;
            this.name = name;
            this.time = time;
            this.action = action;
        }

        public String getPicture() { return this.picture; }
        public String getName() { return this.name; }
        public String getTime() { return this.time; }
        public String getAction() { return this.action; }
        public @Override String getType() { return "canceled"; }
        public @Override int getViewType() {
            return CANCELED;
        }
    }

    /**
     * Keeps the given list by reference instead of copying it, so the caller's changes appear once
     * the caller notifies the adapter.
     */
    public HistoryAdapter(List<Item> list, ClickListener listener) {
        this.listener = listener;
        items = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        context = parent.getContext();

        switch (viewType) {
            case PENDING:
                // attachToRoot is false because RecyclerView adds the view itself; the parent is
                // still passed so the item XML's layout params apply.
                return new PendingHolder(inflater.inflate(R.layout.item_history_pending, parent, false), listener);
            case FINISHED:
                return new FinishedHolder(inflater.inflate(R.layout.item_history_finished, parent, false), listener);
            case CANCELED:
                return new CanceledHolder(inflater.inflate(R.layout.item_history_canceled, parent, false), listener);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Switching on getItemViewType keeps the casts below in step with the holder chosen in
        // onCreateViewHolder. For example, a Finished row at position 2 yields FINISHED, and
        // FINISHED was inflated as a FinishedHolder.
        switch(getItemViewType(position)) {
            case PENDING:
                Pending pendingItem = (Pending) items.get(position);
                PendingHolder pendingHolder = (PendingHolder) holder;
                // Glide loads the picture asynchronously into the ImageView and replaces the image
                // a recycled holder was showing.
                Glide.with(context).load(pendingItem.getPicture()).into(pendingHolder.picture);
                pendingHolder.name.setText(pendingItem.getName());
                pendingHolder.time.setText(pendingItem.getTime());
                break;
            case FINISHED:
                Finished finishedItem = (Finished) items.get(position);
                FinishedHolder finishedHolder = (FinishedHolder) holder;
                Glide.with(context).load(finishedItem.getPicture()).into(finishedHolder.picture);
                finishedHolder.name.setText(finishedItem.getName());
                finishedHolder.time.setText(finishedItem.getTime());
                break;
            case CANCELED:
                Canceled canceledItem = (Canceled) items.get(position);
                CanceledHolder canceledHolder = (CanceledHolder) holder;
                Glide.with(context).load(canceledItem.getPicture()).into(canceledHolder.picture);
                canceledHolder.name.setText(canceledItem.getName());
                canceledHolder.time.setText(canceledItem.getTime());
                break;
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
     * Holder for pending rows; the three holders are the same apart from the layout they are
     * created with.
     */
    class PendingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView picture;
        private TextView name;
        private TextView time;
        private Button detail;
        /**
         * The listener is held weakly, so the holder alone does not keep it reachable.
         */
        private WeakReference<ClickListener> listenerRef;

        public PendingHolder(@NonNull View itemView, ClickListener listener) {
            super(itemView);
            listenerRef = new WeakReference<>(listener);

            picture = (ImageView) itemView.findViewById(R.id.picture);
            name = (TextView) itemView.findViewById(R.id.name);
            time = (TextView) itemView.findViewById(R.id.time);
            detail = (Button) itemView.findViewById(R.id.detail);

            // Only the detail button reports clicks; a tap elsewhere on the row does nothing.
            detail.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index in the list, which the listener
            // uses to find the Item. The tag is always null here.
            listenerRef.get().onPositionClicked(getAdapterPosition(), null);
        }
    }

    class FinishedHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView picture;
        private TextView name;
        private TextView time;
        private Button detail;
        private WeakReference<ClickListener> listenerRef;

        public FinishedHolder(@NonNull View itemView, ClickListener listener) {
            super(itemView);
            listenerRef = new WeakReference<>(listener);

            picture = (ImageView) itemView.findViewById(R.id.picture);
            name = (TextView) itemView.findViewById(R.id.name);
            time = (TextView) itemView.findViewById(R.id.time);
            detail = (Button) itemView.findViewById(R.id.detail);

            detail.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listenerRef.get().onPositionClicked(getAdapterPosition(), null);
        }
    }

    class CanceledHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView picture;
        private TextView name;
        private TextView time;
        private Button detail;
        private WeakReference<ClickListener> listenerRef;

        public CanceledHolder(@NonNull View itemView, ClickListener listener) {
            super(itemView);
            listenerRef = new WeakReference<>(listener);

            picture = (ImageView) itemView.findViewById(R.id.picture);
            name = (TextView) itemView.findViewById(R.id.name);
            time = (TextView) itemView.findViewById(R.id.time);
            detail = (Button) itemView.findViewById(R.id.detail);

            detail.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listenerRef.get().onPositionClicked(getAdapterPosition(), null);
        }
    }

    /**
     * Row callbacks; the holders in this adapter only ever call onPositionClicked.
     */
    public interface ClickListener {
        void onPositionClicked(int position, String tag);
        void onLongClicked(int position);
    }
}
