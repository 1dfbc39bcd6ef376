/*
 * Shows one saved payment card loaded from the server and lets the user delete it after a
 * confirmation. onCreate needs a non-empty extras bundle carrying "cid". It wires the views and
 * calls getCard, whose response fills the title, number and expiration and hides the loading
 * overlay; any failure there closes the screen. Deleting goes from the remove button to
 * confirmationDialog to removeCard, which posts the same uid/token/cid fields. On success
 * removeCard resets the locally stored payment choice (the "PAY" preferences read by getPay and
 * written by setPay) if it pointed to this card, broadcasts Pay.UPDATE_CHANNEL and closes.
 */
package com.selranex.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayGet extends AppCompatActivity
{
    private UserDB userDB;
    private Toolbar toolbar;

    private Animation fadeIn, fadeOut;
    /**
     * Loading overlay covering the card details; getCard only ever hides it, so it is visible at
     * first only if the layout starts it that way.
     */
    private RelativeLayout load;
    private TextView number, expiration;
    private LinearLayout remove;
    /**
     * Card id taken from the launching intent; read later by the dialog's positive button and
     * compared with the stored payment id after a delete.
     */
    private String CID;
    private AlertDialog confirmationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        // Without extras there is no card to show, so the activity closes before any layout is
        // inflated.
        if(extras != null && !extras.isEmpty())
        {
            setContentView(R.layout.activity_pay_get);

            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {getSupportActionBar().setDisplayHomeAsUpEnabled(true);}

            initAnimation();
            // Null if the bundle lacks the key; the value goes straight into getCard's request
            // parameters.
            CID = extras.getString("cid");
            userDB = new UserDB(getApplicationContext());
            load = findViewById(R.id.load);
            number = findViewById(R.id.number);
            expiration = findViewById(R.id.expiration);
            remove = findViewById(R.id.remove);
            remove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    confirmationDialog();
                }
            });

            getCard(CID);
        }
        else {finish();}
    }

    /**
     * Builds the 150 ms fades shared by showLoad and hideLoad; it must run before either is
     * called. The fade-in slows toward its end and the fade-out speeds up.
     */
    private void initAnimation()
    {
        fadeIn = new AlphaAnimation(0.0f , 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(150);

        fadeOut = new AlphaAnimation(1.0f , 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(150);
    }

    /**
     * The visibility check makes repeated calls harmless: a second call while the overlay is
     * already visible does not restart the fade.
     */
    private void showLoad()
    {
        if(load.getVisibility() == View.GONE)
        {
            load.startAnimation(fadeIn);
            load.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of showLoad; it acts only when the overlay is VISIBLE, so calling it twice in a row
     * is a no-op the second time.
     */
    private void hideLoad()
    {
        if(load.getVisibility() == View.VISIBLE)
        {
            load.startAnimation(fadeOut);
            load.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the user's UID and TOKEN plus the card id. On success the server's "card" object
     * supplies the toolbar title, number and expiration. A true "error" flag, malformed JSON or a
     * network error all show a toast and finish the activity, so the user never sees a half-filled
     * card.
     */
    private void getCard(final String cid)
    {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/app/pay/card/get.php", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException when "error" is missing, which lands in the
                    // catch below and also closes the screen.
                    if(!jsonObject.getBoolean("error"))
                    {
                        // Replaces the outer object with the nested card, so the following reads
                        // take name, number and expiration from inside "card".
                        jsonObject = jsonObject.getJSONObject("card");
                        if (getSupportActionBar() != null) {getSupportActionBar().setTitle(jsonObject.getString("name"));}
                        number.setText(jsonObject.getString("number"));
                        expiration.setText(jsonObject.getString("expiration"));
                        hideLoad();
                    }
                    else
                    {
                        Toast.makeText(PayGet.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                catch (JSONException e)
                {
                    Toast.makeText(PayGet.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Toast.makeText(PayGet.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                finish();
            }
        })
        {
            // Volley calls this when it builds the POST body, so UID and TOKEN are read from
            // UserDB at send time, not when the request object is created.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> map = new HashMap<>();
                map.put("uid", userDB.get("UID"));
                map.put("token", userDB.get("TOKEN"));
                map.put("cid", cid);
                return map;
            }
        };
        // Enqueued on the shared request queue; Volley delivers the listener callbacks on the main
        // thread, which is why they can touch views directly.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Asks before deleting. With setCancelable(false), touching outside or pressing back does not
     * dismiss it; only "Si" (runs removeCard with CID) or "No" (just closes the dialog) does.
     */
    private void confirmationDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(PayGet.this, R.style.AlertDialogCustom);
        builder.setTitle("Eliminar tarjeta");
        builder.setMessage("¿Estás seguro?");
        builder.setCancelable(false);
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                removeCard(CID);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                /* Do nothing */
            }
        });
        // show() builds and displays the dialog in one call; the returned instance is kept in the
        // field.
        confirmationDialog = builder.show();
    }

    /**
     * Shows the overlay first so it covers the screen while the delete is in flight. On failure it
     * hides the overlay and keeps the activity open so the user can try again; on success the
     * activity finishes.
     */
    private void removeCard(final String cid)
    {
        showLoad();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/app/pay/card/delete.php", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean("error"))
                    {
                        // Keeps the stored payment choice from pointing at a deleted card.
                        // Example: stored id "42" and CID "42" are rewritten to cash with the same
                        // defaults getPay uses, while stored id "cash" is left alone.
                        if (getPay().getString("id").equals(CID)) {setPay("cash", "ic_base_cash", "Efectivo");}
                        // Tells whatever listens on Pay.UPDATE_CHANNEL that the card list changed;
                        // this intent has no package set.
                        sendBroadcast(new Intent(Pay.UPDATE_CHANNEL));
                        finish();
                    }
                    else
                    {
                        Toast.makeText(PayGet.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                        hideLoad();
                    }
                }
                catch(JSONException e)
                {
                    Log.e("Logs", e.toString());
                    Toast.makeText(PayGet.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                    hideLoad();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e("Logs", error.toString());
                Toast.makeText(PayGet.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                hideLoad();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> map = new HashMap<>();
                map.put("uid", userDB.get("UID"));
                map.put("token", userDB.get("TOKEN"));
                map.put("cid", cid);
                return map;
            }
        };
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Rebuilds the current payment choice from the "PAY" preferences, falling back to cash,
     * "ic_base_cash" and "Efectivo" for unset keys. The object is created before the puts, so a
     * put that throws still returns it partly filled.
     */
    private JSONObject getPay()
    {
        SharedPreferences preferences = getSharedPreferences("PAY", MODE_PRIVATE);
        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject();
            jsonObject.put("id", preferences.getString("id", "cash"));
            jsonObject.put("icon", preferences.getString("icon", "ic_base_cash"));
            jsonObject.put("text", preferences.getString("text", "Efectivo"));
        }
        catch (JSONException e) {Log.e("Logs", e.toString());}
        return jsonObject;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getPay that follows right away already sees the new values.
     */
    public void setPay(String id, String icon, String text)
    {
        SharedPreferences.Editor editor = getSharedPreferences("PAY", MODE_PRIVATE).edit();
        editor.putString("id", id);
        editor.putString("icon", icon);
        editor.putString("text", text);
        editor.apply();
    }

    /**
     * The toolbar's up arrow closes this activity; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
