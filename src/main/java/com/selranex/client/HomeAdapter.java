/*
 * Draws home-screen request rows in a RecyclerView using the same dispatch on view type as
 * HistoryAdapter. Each Item reports a type id, onCreateViewHolder inflates a layout for it, and
 * onBindViewHolder casts the row and the holder back and fills them. Pending rows show up to five
 * service icons, and course rows also show a Glide-loaded picture, a name and a state text. The
 * service field holds a JSON array string that each bind parses to decide which of five fixed
 * icons are visible. The caller owns the list and notifies the adapter after changing it, and taps
 * on the whole row go to the ClickListener with the adapter position.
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

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set from the parent in onCreateViewHolder; course bindings pass it to Glide.
     */
    private Context context;
    private ClickListener listener = null;
    /**
     * Overwritten by the constructor with the caller's list.
     */
    private List<Item> items = new ArrayList<>();

    /**
     * Type ids returned by the Item classes and matched by the switches in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final static int PENDING = 1;
    private final static int COURSE = 2;
    private final static int CANCELED = 3;

    public interface Item {
        int getViewType();
        String getType();
        String getAction();
    }

    /**
     * Pending rows carry only the service JSON string and an action, with no picture or name.
     */
    public static class Pending implements Item {
        public String service;
        public String action;

        public Pending(String service, String action) {
            this.service = service;
            this.action = action;
        }

        public String getService() { return this.service; }
        public String getAction() { return this.action; }
        public @Override int getViewType() { return PENDING; }
        public String getType() { return "pending"; }
    }

    public static class Course implements Item {
        public String picture;
        public String name;
        public String state;
        /**
         * A JSON array string such as ["1","3"] or [1,3], parsed on every bind to choose which
         * icons show.
         */
        public String service;
        public String action;

        public Course(String picture, String name, String state, String service, String action) {
            this.picture = picture;
            this.name = name;
            this.state = state;
            this.service = service;
            this.action = action;
        }

        public String getPicture() {
            return this.picture;
        }
        public String getName() {
            return this.name;
        }
        public String getState() {
            return this.state;
        }
        public String getService() {
            return this.service;
        }
        public String getAction() { return this.action; }
        public @Override int getViewType() {
            return COURSE;
        }
        public String getType() { return "course"; }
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
     * Stores the caller's list by reference, so rows the caller adds or clears appear once it
     * notifies the adapter.
     */
    public HomeAdapter(List<Item> list, ClickListener listener) {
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
                // PENDING and COURSE each get their own layout and holder; both holders look up
                // the same five service icon ids.
                return new PendingHolder(inflater.inflate(R.layout.item_home_request_pending, parent, false), listener);
            case COURSE:
                return new CourseHolder(inflater.inflate(R.layout.item_home_request_course, parent, false), listener);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch(getItemViewType(position)) {
            case PENDING:
                Pending pendingItem = (Pending) items.get(position);
                PendingHolder pendingHolder = (PendingHolder) holder;

                try {

                    // Icons are indexed 0 to 4 for service numbers 1 to 5.
                    ImageView services[] = {pendingHolder.service1Icon, pendingHolder.service2Icon, pendingHolder.service3Icon, pendingHolder.service4Icon, pendingHolder.service5Icon};
                    ArrayList<String> array_services = new ArrayList<>();

                    // If the string is not a JSON array, the exception is only printed and this
                    // holder's icons keep the visibility they had before.
                    JSONArray service = new JSONArray(pendingItem.getService());

                    for(int i = 0; i < service.length(); i++) {
                        // Entries are read with getString, so a number such as 3 becomes "3" and
                        // matches just as the string "3" would.
                        array_services.add(service.getString(i));
                    }

                    // Icon i shows when the parsed list holds the string of i + 1. For example,
                    // ["2","5"] shows service2Icon and service5Icon and hides the other three.
                    // Values outside 1 to 5 are ignored and duplicates change nothing. After a
                    // successful parse every icon is set one way or the other, so a recycled
                    // holder keeps no icons from its earlier row.
                    for(int i = 0; i < 5; i++) {
                        if(array_services.contains(String.valueOf(i + 1))) {
                            services[i].setVisibility(View.VISIBLE);
                        } else {
                            services[i].setVisibility(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case COURSE:
                Course courseItem = (Course) items.get(position);
                CourseHolder courseHolder = (CourseHolder) holder;

                // Course rows also show a Glide-loaded picture, a name and a state text before the
                // icons are set.
                Glide.with(context).load(courseItem.getPicture()).into(courseHolder.picture);
                courseHolder.name.setText(courseItem.getName());
                courseHolder.state.setText(courseItem.getState());

                try {

                    // Same icon rule as the pending branch: only the numbers 1 to 5 found in the
                    // service array show their icon.
                    ImageView services[] = {courseHolder.service1Icon, courseHolder.service2Icon, courseHolder.service3Icon, courseHolder.service4Icon, courseHolder.service5Icon};
                    ArrayList<String> array_services = new ArrayList<>();

                    JSONArray service = new JSONArray(courseItem.getService());

                    for(int i = 0; i < service.length(); i++) {
                        array_services.add(service.getString(i));
                    }

                    for(int i = 0; i < 5; i++) {
                        if(array_services.contains(String.valueOf(i + 1))) {
                            services[i].setVisibility(View.VISIBLE);
                        } else {
                            services[i].setVisibility(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes straight from the row object, so both switches see the same value for a
        // given row.
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holder for pending rows; here the whole row view is the click target, not a single button.
     */
    class PendingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView picture;
        private ImageView service1Icon;
        private ImageView service2Icon;
        private ImageView service3Icon;
        private ImageView service4Icon;
        private ImageView service5Icon;
        /**
         * Held weakly, so the holder alone does not keep the listener reachable.
         */
        private WeakReference<ClickListener> listenerRef;

        public PendingHolder(@NonNull View itemView, ClickListener listener) {
            super(itemView);
            listenerRef = new WeakReference<>(listener);

            picture = (ImageView)itemView.findViewById(R.id.picture);
            service1Icon = (ImageView)itemView.findViewById(R.id.service1Icon);
            service2Icon = (ImageView)itemView.findViewById(R.id.service2Icon);
            service3Icon = (ImageView)itemView.findViewById(R.id.service3Icon);
            service4Icon = (ImageView)itemView.findViewById(R.id.service4Icon);
            service5Icon = (ImageView)itemView.findViewById(R.id.service5Icon);

            // Taps anywhere on the row report its current adapter position.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag argument is always null; the listener gets only the position.
            listenerRef.get().onPositionClicked(getAdapterPosition(), null);
        }
    }

    /**
     * The course holder adds name and state text views to the picture and the five icon views.
     */
    class CourseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView picture;
        private ImageView service1Icon;
        private ImageView service2Icon;
        private ImageView service3Icon;
        private ImageView service4Icon;
        private ImageView service5Icon;
        private TextView name;
        private TextView state;
        private WeakReference<ClickListener> listenerRef;

        public CourseHolder(@NonNull View itemView, ClickListener listener) {
            super(itemView);
            listenerRef = new WeakReference<>(listener);

            picture = (ImageView)itemView.findViewById(R.id.picture);
            service1Icon = (ImageView)itemView.findViewById(R.id.service1Icon);
            service2Icon = (ImageView)itemView.findViewById(R.id.service2Icon);
            service3Icon = (ImageView)itemView.findViewById(R.id.service3Icon);
            service4Icon = (ImageView)itemView.findViewById(R.id.service4Icon);
            service5Icon = (ImageView)itemView.findViewById(R.id.service5Icon);
            name = (TextView)itemView.findViewById(R.id.name);
            state = (TextView)itemView.findViewById(R.id.state);

            // As with pending rows, the whole item view takes the click.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listenerRef.get().onPositionClicked(getAdapterPosition(), null);
        }
    }

    /**
     * Row callbacks; the holders in this adapter only ever call onPositionClicked, always with a
     * null tag.
     */
    public interface ClickListener {
        void onPositionClicked(int position, String tag);
        void onLongClicked(int position);
    }
}
