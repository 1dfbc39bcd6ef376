/*
 * Shows the signed-in user's first name, last name and email, fetched from the server. onCreate
 * sets up the toolbar and views, then posts the UID and TOKEN stored in UserDB. A successful reply
 * fills the three text views and hides the loading overlay. A true "error" flag, malformed JSON or
 * a network failure shows a toast and finishes the activity, so the screen never stays open with
 * empty fields.
 */
package com.selranex.client;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

public class Profile extends AppCompatActivity
{
    private UserDB userDB;

    private TextView firstName, lastName, email;
    private RelativeLayout load;

    private Animation fadeIn, fadeOut;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Runs before any showLoad or hideLoad call because both use the animations built here.
        initAnimation();
        userDB = new UserDB(getApplicationContext());
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Tu perfil");
        }
        load = findViewById(R.id.load);
        firstName = findViewById(R.id.first_name);
        lastName = findViewById(R.id.last_name);
        email = findViewById(R.id.email);

        get(userDB.get("UID"), userDB.get("TOKEN"));
    }

    /**
     * Builds two 150 ms alpha fades: the fade-in decelerates and the fade-out accelerates.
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
     * Acts only when the overlay is GONE, so repeated calls don't restart the fade.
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
     * Acts only when the overlay is VISIBLE; the response handler relies on this to hide it once
     * after the fields are filled.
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
     * uid and token are final so the anonymous getParams below can capture them; unlike PayGet,
     * they are read from UserDB once in onCreate, not at send time.
     */
    private void get(final String uid, final String token)
    {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/app/client/profile.php", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing "error" key throws JSONException, which leads to the same
                    // toast-and-finish path as a true flag.
                    if(!jsonObject.getBoolean("error"))
                    {
                        firstName.setText(jsonObject.getString("first_name"));
                        lastName.setText(jsonObject.getString("last_name"));
                        email.setText(jsonObject.getString("email"));
                        hideLoad();
                    }
                    else
                    {
                        Toast.makeText(Profile.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                catch (JSONException e)
                {
                    Log.e("Logs", e.toString());
                    Toast.makeText(Profile.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network failures are logged at debug level, while JSON failures above use error
                // level.
                Log.d("Logs", error.toString());
                Toast.makeText(Profile.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                finish();
            }
        })
        {
            // Sent as form fields of the POST body; Volley calls this when it builds the request.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> map = new HashMap<>();
                map.put("uid", uid);
                map.put("token", token);
                return map;
            }
        };
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * The up arrow closes the profile; other items go to the default handling.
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
