/*
 * Shows one chat thread, chosen by the "code" extra, as a scrolling list of sent and received
 * messages. onCreate registers a non-exported broadcast receiver that appends incoming messages
 * for this thread and wires the send button. It then calls setRecyclerView, which builds the
 * adapter and starts getChat to load the history over HTTP. Sent messages are appended at once and
 * published to the PubNub "CLIENT_CHAT" channel by sendChat. The items list is shared by reference
 * with ChatAdapter, so every change to it is followed by an adapter notify on the main thread.
 */
package com.selranex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonObject;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends AppCompatActivity {

    /**
     * load is the loading overlay shown and hidden with a fade; send is the tappable send control.
     */
    private RelativeLayout load, send;
    private RecyclerView list;
    private EditText text;

    private UserDB userDB;
    private PubNub pubnub;
    private GridLayoutManager gridLayout;

    /**
     * Written by the receiver, the send click handler and the history response, all on the main
     * thread, and read by the adapter.
     */
    private List<ChatAdapter.Item> items = new ArrayList<>();
    private ChatAdapter adapter;

    private Animation fadeIn, fadeOut;

    /**
     * Intent action for incoming messages; the receiver reads the "code", "message", "date" and
     * "time" extras from it.
     */
    public static final String CHAT_CHANNEL = "HELP_HOUSE_CLIENT_CHAT_CHANNEL";
    private BroadcastReceiver chatReceiver;

    /**
     * Thread identifier from the launching intent, used to filter broadcasts, as the "code" form
     * field of the history request, and as "request" in published messages.
     */
    private String CODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getIntent().getExtras();

        // Without extras there is no thread code, so the activity closes instead of building its
        // views.
        if (extra != null && !extra.isEmpty()) {
            setContentView(R.layout.activity_chat);

            chatReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    Bundle data = intent.getExtras();

                    if (data != null && !data.isEmpty()) {

                        // Broadcasts must carry a "code" extra; only those matching this thread
                        // are shown, as ToMe rows whose time is date and time joined by a space.
                        if(data.getString("code").equals(CODE)) {

                            items.add(new ChatAdapter.ToMe(data.getString("message"), data.getString("date") + " " + data.getString("time")));

                            // The new row is the last index, so it is both announced and scrolled
                            // into view there.
                            adapter.notifyItemInserted(items.size() - 1);
                            list.scrollToPosition(items.size() - 1);
                        }
                    }
                }
            };

            // RECEIVER_NOT_EXPORTED limits deliveries to broadcasts from inside the app; onDestroy
            // unregisters it.
            ContextCompat.registerReceiver(this, chatReceiver, new IntentFilter(CHAT_CHANNEL), ContextCompat.RECEIVER_NOT_EXPORTED);

            initAnimation();

            // Shared client that sendChat publishes through.
            pubnub = PubnubSingleton.getInstance(getApplicationContext()).getPub();

            CODE = extra.getString("code");

            // Supplies UID and TOKEN for both the history request and the published payload.
            userDB = new UserDB(getApplicationContext());

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("Mensajes");
            }

            load = findViewById(R.id.load);
            list = findViewById(R.id.list);
            text = findViewById(R.id.text);
            send = findViewById(R.id.send);

            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String message = text.getText().toString();

                    // Taken before the add, so it equals the new row's index: with 4 rows, the
                    // message lands at index 4.
                    int last = items.size();

                    // Local send time; history and incoming rows instead use the server's date and
                    // time joined by a space.
                    String datetime = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());

                    items.add(new ChatAdapter.FromMe(message, datetime));

                    adapter.notifyItemInserted(last);
                    list.scrollToPosition(last);

                    // The row is already shown; publishing runs asynchronously and its outcome
                    // does not change the list.
                    sendChat(message);

                    text.setText("");
                }
            });

            // Must follow the findViewById calls, since it uses list and triggers the history
            // load.
            setRecyclerView();

        } else {
            finish();
        }
    }

    /**
     * Both fades last 150 ms; fade-in slows towards the end, fade-out speeds up.
     */
    private void initAnimation() {
        fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(150);

        fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(150);
    }

    /**
     * Animates only on a real change from GONE, so repeated calls don't restart the fade.
     */
    private void showLoad() {

        if (load.getVisibility() == View.GONE) {
            load.startAnimation(fadeIn);
            load.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoad() {

        if (load.getVisibility() == View.VISIBLE) {
            load.startAnimation(fadeOut);
            load.setVisibility(View.GONE);
        }
    }

    private void setRecyclerView() {
        // A one-column grid lays rows out as a plain vertical list.
        gridLayout = new GridLayoutManager(getApplicationContext(), 1);
        list.setLayoutManager(gridLayout);

        // Both click callbacks are empty, so tapping or long-pressing a row has no effect here.
        adapter = new ChatAdapter(items, new ChatAdapter.ClickListener() {
            @Override
            public void onPositionClicked(int position, String action) {

            }

            @Override
            public void onLongClicked(int position) {

            }
        });
        list.setAdapter(adapter);

        // Runs after setAdapter because the response handler notifies the adapter.
        getChat();
    }

    /**
     * Loads the thread with a form POST of uid, token and code. Rows with sender "0" become ToMe
     * and "1" become FromMe; any other sender is skipped. History rows go before the messages sent
     * or received while it loaded. When "error" is true, parsing fails or the request fails, the
     * overlay is hidden and a toast tells of the error.
     */
    private void getChat() {
        // Volley delivers both listeners on the main thread, so they may change items and views
        // directly.
        StringRequest sr = new StringRequest(Request.Method.POST, "https://service.example/app/client/chat.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);

                            if (!jo.getBoolean("error")) {
                                // This local array shadows the field, hence Chat.this.items for
                                // the adapter's list.
                                JSONArray items = jo.getJSONArray("list");
                                // Insertion index for history rows: with live rows [L1, L2] and
                                // history [H1, H2, H3], the list becomes H1, H2, H3, L1, L2.
                                int first = 0;

                                for (int i = 0, il = items.length(); i < il; i++) {
                                    // A missing "sender", "message", "date" or "time" throws
                                    // JSONException and ends in the catch below.
                                    switch (items.getJSONObject(i).getString("sender")) {
                                        case "0":
                                            Chat.this.items.add(first++, new ChatAdapter.ToMe(items.getJSONObject(i).getString("message"), items.getJSONObject(i).getString("date") + " " + items.getJSONObject(i).getString("time")));
                                            break;

                                        case "1":
                                            Chat.this.items.add(first++, new ChatAdapter.FromMe(items.getJSONObject(i).getString("message"), items.getJSONObject(i).getString("date") + " " + items.getJSONObject(i).getString("time")));
                                            break;
                                    }
                                }

                                // A whole-set notify covers the many rows added in one pass.
                                adapter.notifyDataSetChanged();
                                list.scrollToPosition(Chat.this.items.size() - 1);

                                hideLoad();
                            } else {
                                Log.e("Logs", "none");
                                hideLoad();
                                Toast.makeText(Chat.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            Log.e("Logs", e.toString());
                            hideLoad();
                            Toast.makeText(Chat.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Logs", error.toString());
                        hideLoad();
                        Toast.makeText(Chat.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("uid", userDB.get("UID"));
                params.put("token", userDB.get("TOKEN"));

                params.put("code", CODE);

                return params;
            }
        };

        // Queued on the shared Volley queue; the listeners fire later.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(sr);
    }

    private void sendChat(String message) {
        // Payload shape: {"type":"client_chat","data":{uid, token, request: CODE, message}}.
        JsonObject json = new JsonObject();
        json.addProperty("type", "client_chat");

        JsonObject data = new JsonObject();
        data.addProperty("uid", userDB.get("UID"));
        data.addProperty("token", userDB.get("TOKEN"));

        data.addProperty("request", CODE);
        data.addProperty("message", message);

        json.add("data", data);

        // The callback is empty, so the publish result and status are not inspected.
        pubnub.publish().message(json).channel("CLIENT_CHAT").async(new PNCallback<PNPublishResult>() {
            @Override
            public void onResponse(PNPublishResult result, PNStatus status) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the chat.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True between onStart and onStop; being static, it follows whichever instance started or
     * stopped last.
     */
    static boolean active = false;
    @Override
    protected void onStart() {
        active = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        active = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // chatReceiver is null when onCreate finished early without extras, and then nothing was
        // registered.
        if (chatReceiver != null)
            unregisterReceiver(chatReceiver);
    }
}
