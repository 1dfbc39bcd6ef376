/*
 * Renders chat rows in a RecyclerView with one layout for sent messages and another for received
 * ones. Each Item reports its own view type; getItemViewType forwards it and onCreateViewHolder
 * inflates the matching holder. onBindViewHolder then casts the item and holder back to copy the
 * message and time into two TextViews.
 */
package com.selranex.client;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks for a row tap, with an action string, and a long press, each given the adapter
     * position.
     */
    public interface ClickListener {
        void onPositionClicked(int position, String action);
        void onLongClicked(int position);
    }

    /**
     * The view types of FromMe and ToMe.
     */
    private final static int FROM_ME = 1;
    private final static int TO_ME = 2;

    private List<Item> items;
    private ClickListener listener = null;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Items must report FROM_ME or TO_ME; those are the only view types given a holder.
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        switch (viewType) {
            case FROM_ME:
                // attachToRoot is false so the parent's layout params apply while RecyclerView
                // attaches the row itself.
                holder = new FromMeHolder(inflater.inflate(R.layout.item_chat_from_me, viewGroup, false));
                break;
            case TO_ME:
                holder = new ToMeHolder(inflater.inflate(R.layout.item_chat_to_me, viewGroup, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        // The type is read again from the item to pick which pair of casts applies.
        int viewType = getItemViewType(i);


        switch (viewType) {
            case FROM_ME:

                // The cast relies on the view type and the item class agreeing: an item reporting
                // FROM_ME must be a FromMe, and one reporting TO_ME must be a ToMe.
                ChatAdapter.FromMe fromMe = (ChatAdapter.FromMe) items.get(i);

                FromMeHolder fromMeHolder = (FromMeHolder) viewHolder;

                fromMeHolder.text.setText(fromMe.getMessage());
                fromMeHolder.time.setText(fromMe.getTime());
                break;

            case TO_ME:
                ChatAdapter.ToMe toMe = (ChatAdapter.ToMe) items.get(i);

                ToMeHolder toMeHolder = (ToMeHolder) viewHolder;

                toMeHolder.text.setText(toMe.getMessage());
                toMeHolder.time.setText(toMe.getTime());
                break;
        }
    }

    /**
     * itemList itself is kept, not a copy of it, so changes made by the caller show through.
     */
    public ChatAdapter(List<Item> itemList, ClickListener listener) {
        this.listener = listener;

        this.items = itemList;
    }

    @Override
    public int getItemViewType(int position) {

        // Delegates to the item, so a new kind of Item needs its own view type and a case in both
        // switches.
        Item item = this.items.get(position);

        return item.getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Both implementations return null from getAction and getType.
     */
    public interface Item {
        int getViewType();
        String getAction();
        String getType();
    }

    /**
     * Holds the text and time views found once at creation, so rebinding only sets text.
     */
    class FromMeHolder extends RecyclerView.ViewHolder {

        private TextView text, time;

        public FromMeHolder(@NonNull View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.text);
            time = itemView.findViewById(R.id.time);
        }
    }

    class ToMeHolder extends RecyclerView.ViewHolder {

        private TextView text, time;

        public ToMeHolder(@NonNull View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.text);
            time = itemView.findViewById(R.id.time);
        }
    }

    /**
     * Row for messages from this user: Chat builds it for local sends and for history rows with
     * sender "1".
     */
    public static class FromMe implements ChatAdapter.Item {

        public String message, time;

        public FromMe(String message, String time) {
            this.message = message;
            this.time = time;
        }

        public String getMessage() {
            return this.message;
        }

        public String getTime() {
            return this.time;
        }

        @Override
        public int getViewType() {
            return FROM_ME;
        }

        @Override
        public String getAction() {
            return null;
        }

        @Override
        public String getType() {
            return null;
        }
    }

    /**
     * Row for messages to this user: Chat builds it for matching broadcasts and for history rows
     * with sender "0".
     */
    public static class ToMe implements ChatAdapter.Item {

        public String message, time;

        public ToMe(String message, String time) {
            this.message = message;
            this.time = time;
        }

        public String getMessage() {
            return this.message;
        }

        public String getTime() {
            return this.time;
        }

        @Override
        public int getViewType() {
            return TO_ME;
        }

        @Override
        public String getAction() {
            return null;
        }

        @Override
        public String getType() {
            return null;
        }
    }
}
