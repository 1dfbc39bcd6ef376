/*
 * Shows a one-column list of the signed-in client's past requests, fetched from a server with a
 * Volley POST and drawn by HistoryAdapter. onCreate registers a receiver on UPDATE_CHANNEL, builds
 * the fade animations, the user store, the toolbar and the list. setRecyclerView ends by calling
 * get(), so the first fetch needs all of those set up first. Each get() clears the shared items
 * list, shows the loading overlay and posts uid and token. The reply becomes Pending, Finished or
 * Canceled rows by state, while an error reply, parse failure or network error shows a toast and
 * closes the screen. Tapping a row opens Detail with the row's id as "code".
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History extends AppCompatActivity {

    /**
     * Action string for the receiver registered in onCreate; any broadcast with this action while
     * the activity lives triggers a full reload through get().
     */
    public static final String UPDATE_CHANNEL = "HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL";
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it lives no longer than
     * the activity.
     */
    private BroadcastReceiver updateReceiver;

    /**
     * Source of the "UID" and "TOKEN" values sent with every list request.
     */
    private UserDB userDB;

    private RecyclerView list;
    /**
     * Shared by reference with the adapter, which keeps this same list. get() changes it in place
     * and then notifies the adapter, so assigning a new list here would leave the adapter showing
     * the old one.
     */
    private List<HistoryAdapter.Item> items = new ArrayList<>();
    private HistoryAdapter adapter;

    /**
     * Loading overlay; its VISIBLE or GONE state is what showPreload and hidePreload check before
     * animating.
     */
    private RelativeLayout preload;
    private Animation fadeIn;
    private Animation fadeOut;

    private GridLayoutManager gridLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // Any broadcast on UPDATE_CHANNEL reruns get(), which empties and refetches the whole list
        // rather than patching single rows.
        updateReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                get();
            }
        };
        registerReceiver(updateReceiver, new IntentFilter(History.UPDATE_CHANNEL));

        initAnimation();

        userDB = new UserDB(getApplicationContext());

        preload = (RelativeLayout) findViewById(R.id.preload);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Historial");
        }

        list = (RecyclerView) findViewById(R.id.list);
        setRecyclerView();
    }

    /**
     * Both animations are built once here and reused by every show and hide of the overlay.
     */
    private void initAnimation() {
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(150);

        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(150);
    }

    /**
     * Acts only when the overlay is GONE, so two calls in a row do not restart the fade-in, and an
     * INVISIBLE overlay is left as it is.
     */
    private void showPreload() {
        if(preload.getVisibility() == View.GONE) {
            preload.startAnimation(fadeIn);
            preload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of showPreload: only a VISIBLE overlay is faded out and set to GONE, so repeated
     * calls do nothing.
     */
    private void hidePreload() {
        if(preload.getVisibility() == View.VISIBLE) {
            preload.startAnimation(fadeOut);
            preload.setVisibility(View.GONE);
        }
    }

    private void setRecyclerView() {
        // A single-span grid stacks rows vertically like a plain list.
        gridLayout = new GridLayoutManager(getApplicationContext(), 1);
        list.setLayoutManager(gridLayout);

        // The click callback looks the row up in items by adapter position and reads its type and
        // action; the tag argument is not used.
        adapter = new HistoryAdapter(items, new HistoryAdapter.ClickListener() {
            @Override public void onPositionClicked(int pos, String tag) {

                String type = items.get(pos).getType();
                String action = items.get(pos).getAction();

                // Each of the three known types opens Detail with the row's action as the "code"
                // extra. A type not listed here is ignored.
                switch (type) {
                    case "pending":
                        startActivity(new Intent(getApplicationContext(), Detail.class).putExtra("code", action));
                        break;
                    case "finished":
                        startActivity(new Intent(getApplicationContext(), Detail.class).putExtra("code", action));
                        break;
                    case "canceled":
                        startActivity(new Intent(getApplicationContext(), Detail.class).putExtra("code", action));
                        break;
                }
            }

            @Override public void onLongClicked(int position) {
            }
        });

        // The adapter must be attached before the first get(), because get() calls
        // notifyDataSetChanged on it straight away.
        list.setAdapter(adapter);
        get();
    }

    /**
     * Reloads the whole list. The list is emptied and the overlay shown at once, then the POST
     * runs through Volley. Volley delivers both listeners on the main thread, which is why they
     * can change items and views directly.
     */
    private void get() {
        showPreload();
        // Emptying before the request removes the old rows while the overlay shows. Notifying
        // right after keeps the RecyclerView in step with the now empty list.
        items.clear();
        adapter.notifyDataSetChanged();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/app/client/list.php",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject requestResponse = new JSONObject(response);

                        // The body must be a JSON object with a boolean "error". A missing key or
                        // a non-JSON body throws JSONException and lands in the catch below.
                        if (!requestResponse.getBoolean("error")) {
                            JSONArray getItems = requestResponse.getJSONArray("list");
                            int length = getItems.length();
                            // A reply to an earlier request still in flight may have filled the list.
                            items.clear();
                            adapter.notifyDataSetChanged();

                            if (length > 0) {
                                for(int i = 0; i < length; i++) {
                                    // The state code picks the row kind. 1 becomes Canceled, 5 and
                                    // 6 become Finished, and any other value, such as 0 or 2,
                                    // becomes Pending. Each entry must carry user.picture,
                                    // user.name, time and id, or the parse throws.
                                    int state = getItems.getJSONObject(i).getInt("state");

                                    switch (state) {
                                        case 1:
                                            // The entry's "id" is stored as the row's action,
                                            // which the click handler later passes to Detail as
                                            // "code".
                                            items.add(new HistoryAdapter.Canceled(getItems.getJSONObject(i).getJSONObject("user").getString("picture"), getItems.getJSONObject(i).getJSONObject("user").getString("name"), getItems.getJSONObject(i).getString("time"), getItems.getJSONObject(i).getString("id")));
                                            break;
                                        case 5:
                                        case 6:
                                            items.add(new HistoryAdapter.Finished(getItems.getJSONObject(i).getJSONObject("user").getString("picture"), getItems.getJSONObject(i).getJSONObject("user").getString("name"), getItems.getJSONObject(i).getString("time"), getItems.getJSONObject(i).getString("id")));
                                            break;
                                        default:
                                            items.add(new HistoryAdapter.Pending(getItems.getJSONObject(i).getJSONObject("user").getString("picture"), getItems.getJSONObject(i).getJSONObject("user").getString("name"), getItems.getJSONObject(i).getString("time"), getItems.getJSONObject(i).getString("id")));
                                            break;
                                    }
                                }

                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty list is only logged; the screen stays open with no rows
                                // and the overlay is hidden below.
                                Log.e("Logs", "EMPTY");
                            }

                            // The overlay is hidden only on a successful reply; every error path
                            // closes the activity instead.
                            hidePreload();
                        } else {
                            // The server answered with error set to true, so the user sees a short
                            // toast and the screen closes.
                            Toast.makeText(History.this, "Ocurrió un error (201)", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        Log.e("Logs", e.toString());
                        Toast.makeText(History.this, "Ocurrió un error (202)", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley routes network failures, timeouts and HTTP error statuses here, and
                    // all of them close the screen.
                    Log.e("Logs", error.toString());
                    Toast.makeText(History.this, "Ocurrió un error (203)", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> parameters  = new HashMap<>();

                    parameters.put("uid", userDB.get("UID"));
                    parameters.put("token", userDB.get("TOKEN"));

                    return parameters;
                }
            };

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home and simply closes this screen.
            case android.R.id.home:
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate so the receiver is removed together with the
        // activity.
        if(updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
    }
}
