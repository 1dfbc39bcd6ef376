/*
 * Form screen that posts a new card's holder name, number and expiration, together with the stored
 * uid and token. The save button reads the three fields and calls addCard. addCard shows a fading
 * load overlay and sends a Volley POST through the shared queue. A reply whose error flag is false
 * broadcasts Pay.UPDATE_CHANNEL and closes the screen. Any other outcome hides the overlay and
 * shows a toast.
 */
package com.selranex.client;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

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

/**
 * Screen for adding a card: the holder's name, the number and the expiration go to the server.
 * Once it is saved, Pay is told to reload its list and this screen closes.
 */
public class PayAdd extends AppCompatActivity
{
    /**
     * Supplies the uid and token; they are read only when Volley builds the form body.
     */
    private UserDB userDB;

    /**
     * Both animations are built once in initAnimation and reused by showLoad and hideLoad, so
     * initAnimation must run before either of them.
     */
    private Animation fadeIn, fadeOut;
    private RelativeLayout load;
    private EditText name, number, expiration;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_add);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Nueva tarjeta");
        }

        // The animations are ready before any tap can reach showLoad.
        initAnimation();
        userDB = new UserDB(getApplicationContext());
        load = findViewById(R.id.load);
        name = findViewById(R.id.name);
        number = findViewById(R.id.number);
        expiration = findViewById(R.id.expiration);
        Button save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The field text is read at tap time, so everything typed up to that moment is
                // sent.
                addCard(name.getText().toString(), number.getText().toString(), expiration.getText().toString());
            }
        });
    }

    private void initAnimation()
    {
        fadeIn = new AlphaAnimation(0.0f , 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(150);

        fadeOut = new AlphaAnimation(1.0f , 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(150);
    }

    private void showLoad()
    {
        // The visibility check means a second call while the overlay is already showing starts no
        // new fade-in.
        if(load.getVisibility() == View.GONE)
        {
            load.startAnimation(fadeIn);
            load.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoad()
    {
        // Mirrors showLoad: the overlay fades out only if it is currently visible, so repeated
        // failures do not replay the animation.
        if(load.getVisibility() == View.VISIBLE)
        {
            load.startAnimation(fadeOut);
            load.setVisibility(View.GONE);
        }
    }

    /**
     * A server error flag, unparsable JSON or a network failure show a toast and keep the form,
     * so the user can correct it and retry.
     */
    private void addCard(final String holder, final String cardNumber, final String cardExpiration)
    {
        // The overlay goes up before the request is queued. It stays until a failure path hides it
        // or the screen finishes.
        showLoad();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/app/pay/card/add.php", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException when "error" is missing or cannot be read as
                    // a boolean. That case ends in the catch below, the same as text that is not
                    // JSON.
                    if (!jsonObject.getBoolean("error"))
                    {
                        // The broadcast is sent before finish. The overlay is left up because the
                        // screen is closing anyway.
                        sendBroadcast(new Intent(Pay.UPDATE_CHANNEL));
                        finish();
                    }
                    else
                    {
                        Toast.makeText(PayAdd.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                        hideLoad();
                    }
                }
                catch (JSONException e)
                {
                    Log.e("Logs", e.toString());
                    Toast.makeText(PayAdd.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                    hideLoad();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e("Logs", error.toString());
                Toast.makeText(PayAdd.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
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
                map.put("name", holder);
                map.put("number", cardNumber);
                map.put("expiration", cardExpiration);
                return map;
            }
        };
        // The request joins the process-wide queue. Volley delivers its callbacks on the main
        // thread, where the toast and view changes must run.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow simply closes the form; nothing typed is kept.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
