/*
 * Lists the user's saved payment cards from the server, with a trailing entry for adding a new
 * one. createBody posts the stored uid and token, rebuilds the adapter's items from the "list"
 * array and keeps that array so clicks can read each card's fields. In callback mode a tapped card
 * is saved to preferences and announced by broadcast, and the screen closes. Otherwise a card
 * opens PayGet and the last entry opens PayAdd. A broadcast on UPDATE_CHANNEL reloads the list at
 * any time while the activity exists.
 */
package com.selranex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

import androidx.annotation.NonNull;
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

public class Pay extends AppCompatActivity {
    /**
     * Broadcast action that makes this screen fetch the card list again.
     */
    public static final String UPDATE_CHANNEL = "HELP_HOUSE_PAY_UPDATE_CHANNEL";
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayout;
    private PayAdapter adapter;
    /**
     * Shared with the adapter; cards come first, in the same order as list, and the add entry is
     * last.
     */
    private List<PayAdapter.Item> items =  new ArrayList<>();
    private RelativeLayout load;
    private Animation fadeIn, fadeOut;
    private BroadcastReceiver updateReceiver;
    private UserDB userDB;
    /**
     * True when the caller passed "callback", meaning a card is picked and returned rather than
     * opened.
     */
    private boolean callback = false;
    /**
     * Replaced on each successful load; click handling indexes it by adapter position.
     */
    private JSONArray list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null && !bundle.isEmpty()) {
            callback = bundle.getBoolean("callback", false);
        }
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                createBody();
            }
        };
        // Registered here and unregistered in onDestroy, so reloads can happen even while another
        // screen is on top.
        registerReceiver(updateReceiver, new IntentFilter(UPDATE_CHANNEL));
        userDB = new UserDB(getApplicationContext());
        initAnimation();
        load = findViewById(R.id.load);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle("Pago");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Ends a fling as soon as the finger lifts, so the list never coasts.
                if(newState == RecyclerView.SCROLL_STATE_SETTLING) recyclerView.stopScroll();
            }
        });
        setRecyclerView();
    }

    private void initAnimation() {
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(150);
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(150);
    }

    private void showLoad() {
        // The visibility check keeps repeated calls from restarting the fade.
        if(load.getVisibility() == View.GONE) {
            load.startAnimation(fadeIn);
            load.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoad() {
        if(load.getVisibility() == View.VISIBLE) {
            load.startAnimation(fadeOut);
            load.setVisibility(View.GONE);
        }
    }

    private void setRecyclerView() {
        // One span, so the grid shows a single column.
        gridLayout = new GridLayoutManager(getApplicationContext(),1);
        recyclerView.setLayoutManager(gridLayout);
        PayAdapter.ClickListener listener = new PayAdapter.ClickListener() {
            @Override
            public void onPositionClicked(int position, String value) {
                String action = items.get(position).getAction();
                switch (items.get(position).getType()) {
                    case "card":
                        if(callback) {
                            try {
                                // Position matches list because cards were added in list order at
                                // indexes 0 to limit - 1; the add entry is never of type "card".
                                setPay(list.getJSONObject(position).getString("id"),list.getJSONObject(position).getString("icon"),list.getJSONObject(position).getString("number"));
                                // Passes the chosen card to the screen that asked for it. The
                                // second broadcast sends only the card id on the detail channel.
                                sendBroadcast(new Intent("HELP_HOUSE_REQUEST_PAY_CHANNEL").setPackage(getPackageName()).putExtra("icon",list.getJSONObject(position).getString("icon")).putExtra("number",list.getJSONObject(position).getString("number")).putExtra("id",list.getJSONObject(position).getString("id")));
                                sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_PAY_REJECTED_CHANNEL").setPackage(getPackageName()).putExtra("pay",list.getJSONObject(position).getString("id")));
                            } catch (JSONException e) {
                                Log.e("Logs",e.toString());
                            }
                            finish();
                        } else {
                            // A card's action value is passed on as "cid".
                            startActivity(new Intent(getApplicationContext(), PayGet.class).putExtra("cid", action));
                        }
                        break;
                    case "add":
                        startActivity(new Intent(getApplicationContext(), PayAdd.class));
                        break;
                }
            }

            @Override
            public void onLongClicked(int position) {}
        };
        adapter = new PayAdapter(items,listener);
        recyclerView.setAdapter(adapter);
        // Starts the first load once the adapter is attached, so the response has something to
        // notify.
        createBody();
    }

    private void createBody() {
        showLoad();
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.example/app/pay/card/list.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Removal is announced before the clear, while the old size is still known.
                    if(items.size() > 0) {
                        adapter.notifyItemRangeRemoved(0,items.size());
                        items.clear();
                    }
                    // A true "error" flag from the server leaves the list empty; the old rows were
                    // already removed above.
                    if(!json.getBoolean("error")) {
                        list = json.getJSONArray("list");
                        int limit = list.length();
                        if(limit > 0) {
                            for (int i = 0; i < limit; i++) {
                                // Each card reads the "icon", "number" and "id" fields; if one is
                                // missing, the JSONException skips the rest of the build and shows
                                // toast 202.
                                items.add(new PayAdapter.Card(list.getJSONObject(i).getString("icon"),list.getJSONObject(i).getString("number"),list.getJSONObject(i).getString("id")));
                            }
                        }
                        items.add(new PayAdapter.Add());
                        // the cards plus the trailing "add" entry
                        if(limit > 0) {
                            adapter.notifyItemRangeInserted(0,limit + 1);
                        } else {
                            adapter.notifyItemRangeInserted(0,1);
                        }
                        hideLoad();
                    } else {
                        // Toasts 201, 202 and 203 tell apart a network failure, an unreadable
                        // response and a server-reported error.
                        Toast.makeText(Pay.this,"Ocurrió un error (203)",Toast.LENGTH_SHORT).show();
                        hideLoad();
                    }
                } catch (JSONException e) {
                    Log.e("Logs",e.toString());
                    Toast.makeText(Pay.this,"Ocurrió un error (202)",Toast.LENGTH_SHORT).show();
                    hideLoad();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Logs",error.toString());
                Toast.makeText(Pay.this,"Ocurrió un error (201)",Toast.LENGTH_SHORT).show();
                hideLoad();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                // Sends the stored session uid and token as form parameters of the POST.
                params.put("uid",userDB.get("UID"));
                params.put("token",userDB.get("TOKEN"));
                return params;
            }
        };
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Stores the chosen card in the private "PAY" preferences; the card number goes under the key
     * "text". apply writes in the background and does not report failure.
     */
    public void setPay(String id,String icon,String text) {
        SharedPreferences.Editor nowEditor = getSharedPreferences("PAY", Context.MODE_PRIVATE).edit();
        nowEditor.putString("id",id);
        nowEditor.putString("icon",icon);
        nowEditor.putString("text",text);
        nowEditor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
