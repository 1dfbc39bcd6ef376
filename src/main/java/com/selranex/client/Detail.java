/*
 * Shows one client request, chosen by the "code" extra, and swaps between panels according to the
 * request's numeric state. That state comes from two places: get() asks the server and branches on
 * the returned state, and a broadcast on STATE_CHANNEL carries the same state numbers for the same
 * code. Both paths call the same show methods, and each one fades in its own panel and calls
 * hideStep to fade out the rest. In state 3 the map is set up and a self-reposting runnable polls
 * positions every 2000 ms, moving markers through MarkerAnimation. Rating, cancelling and
 * pay-change broadcasts send further requests and update the local store and other screens.
 */
package com.selranex.client;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for a single request. Every view field is bound in onCreate before get() runs. Server
 * responses, broadcasts and handler posts all arrive later on the main thread, so they always find
 * the views bound.
 */
public class Detail extends AppCompatActivity {

    /**
     * Action of the in-app broadcast that pushes state changes. Its extras are "code", "state"
     * and, depending on the state, "count", "picture" and "name".
     */
    public static final String STATE_CHANNEL = "HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL";
    /**
     * Action of the in-app broadcast sent when a payment is rejected. Its "pay" extra is forwarded
     * in the change message.
     */
    public static final String PAY_REJECTED_CHANNEL = "HELP_HOUSE_CLIENT_DETAIL_PAY_REJECTED_CHANNEL";

    private UserDB userDB;
    private WorkDB workDB;

    /**
     * Request code taken from the launching intent. It is sent as the "code" parameter with every
     * request, and incoming state broadcasts are matched against it.
     */
    private String CODE;

    private RelativeLayout preload;
    private RelativeLayout load;
    private RelativeLayout general;
    private LinearLayout option;
    private ImageView picture;
    private TextView name;
    private RelativeLayout service1;
    private RelativeLayout service2;
    private RelativeLayout service3;
    private RelativeLayout service4;
    private RelativeLayout service5;
    /**
     * Service panels in server order. A server service number n shows services[n - 1], so the
     * numbers 1 to 5 map to indices 0 to 4.
     */
    private RelativeLayout[] services;
    private ImageView maper;
    /**
     * Request location. It is set only by get() in states 1, 2 and 6, the states that show the
     * general panel holding the map image that opens it.
     */
    private LatLng position;
    private TextView date;
    private TextView duration;
    private TextView amount1;
    private TextView amount2;
    private TextView amount3;
    private TextView amount4;
    private RelativeLayout omniBox;
    private RelativeLayout stateBox;
    private TextView state;
    private Button cancel;
    private Button chat;
    private RelativeLayout main;
    private RelativeLayout step1;
    private Button step1Cancel;
    private TextView step1Text;

    private RelativeLayout step3;
    private ImageView step3Picture;
    private TextView step3Name;
    private RelativeLayout step3Chat;

    private RelativeLayout step4;

    private RelativeLayout step5;

    private RelativeLayout thumbDown;
    private ImageView thumbDownIcon;
    private TextView thumbDownText;
    private RelativeLayout thumbUp;
    private ImageView thumbUpIcon;
    private TextView thumbUpText;

    /**
     * The thumb arrays share one index scheme: 0 is the thumb-down control and 1 is the thumb-up
     * control.
     */
    private RelativeLayout[] thumb;
    private ImageView[] thumbIcon;
    private TextView[] thumbText;

    /**
     * Selection flags, with the same indices as thumb. animateThumb clears the other flag before
     * setting its own, so at most one is true.
     */
    private boolean[] thumbs = {false, false};

    private CardView saveRate;

    /**
     * Last positive measured height of main, in pixels. showSaveRate uses it as the starting
     * offset of its slide-up, so the card enters from the bottom edge.
     */
    private int windowSize = 0;

    private RelativeLayout step7;
    private Button step7Change;

    /**
     * positionMarker and positionUid are parallel lists. The marker at index i belongs to the uid
     * at index i, so every add or remove must touch both lists at the same index.
     */
    private List<Marker> positionMarker =  new ArrayList<>();
    private List<String> positionUid = new ArrayList<>();

    /**
     * Position and bearing of the first entry in the last non-empty position list received for a
     * code.
     */
    private LatLng DRIVER_POSITION;
    private float DRIVER_BEARING;

    private GoogleMap gMap;
    private MapView mMapView;

    /**
     * Created during construction, so it is bound to the main thread's looper. Everything posted
     * to it runs on the UI thread.
     */
    private Handler handler = new Handler();

    private Animation fadeIn;
    private Animation fadeOut;
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver payRejectedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen needs a code to work with. Without extras the activity finishes at once and
        // binds no views.
        final Bundle extras = getIntent().getExtras();

        if (extras != null && !extras.isEmpty()) {
            CODE = extras.getString("code");

            setContentView(R.layout.activity_detail);

            // Receiver for live state pushes. It uses the same state numbers as get(), but for
            // states 0, 3, 4, 5 and 7 it takes its data from the broadcast extras instead of
            // asking the server.
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final Bundle extras = intent.getExtras();
                    if (extras != null && !extras.isEmpty()) {
                        final String request_code = extras.getString("code");

                        // Broadcasts for other requests are ignored.
                        if (request_code.equals(CODE)) {
                            final int state = extras.getInt("state");
                            switch (state) {
                                case 0:
                                    // "count" is the number of helpers still being asked. A count
                                    // of 1 uses the singular text; for example, 3 gives "Esperando
                                    // respuesta de 3 helpers".
                                    final int candidate = extras.getInt("count");
                                    if (candidate == 1) {
                                        step1Text.setText("Esperando respuesta de 1 helper");
                                    } else {
                                        step1Text.setText("Esperando respuesta de " + candidate + " helpers");
                                    }
                                    showStep1();
                                    break;
                                case 1:
                                // States 1, 2 and 6 need the full detail (services, amounts,
                                // location), which the broadcast does not carry, so the request is
                                // fetched again with get().
                                case 2:
                                case 6:
                                    get();
                                    break;
                                // Same path as state 3 in get(), except that the helper's picture
                                // and name come from the broadcast extras.
                                case 3:
                                    try {
                                        // Initialization comes before getMapAsync so that map
                                        // helpers such as the marker icon factory can be used
                                        // inside the callback. A failure is only printed and does
                                        // not stop the flow.
                                        MapsInitializer.initialize(getApplicationContext());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    mMapView.getMapAsync(new OnMapReadyCallback() {
                                        @Override
                                        public void onMapReady(GoogleMap googleMap) {
                                            gMap = googleMap;
                                            gMap.getUiSettings().setMyLocationButtonEnabled(false);

                                            try {
                                                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.base_map_style));
                                            } catch (Resources.NotFoundException e) {
                                                Log.e("Logs", e.toString());
                                            }

                                            // The camera starts on the device's own last location,
                                            // at zoom 14, using the first two entries as latitude
                                            // and longitude. Marker updates from polling move it
                                            // later.
                                            double[] gps = FastLocation.getInstance(getApplicationContext()).get();
                                            LatLng position = new LatLng(gps[0], gps[1]);
                                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14));

                                            // The map callback can arrive after the panel was
                                            // shown, so it hides the overlay and shows step 3
                                            // again once the map is usable.
                                            hideLoad();
                                            showStep3();

                                            // Removing before posting keeps a single polling chain
                                            // alive, even when state 3 arrives several times from
                                            // broadcasts and get().
                                            handler.removeCallbacks(getPositionCode);
                                            handler.post(getPositionCode);
                                        }
                                    });

                                    Glide.with(getApplicationContext()).load(extras.getString("picture")).into(step3Picture);
                                    step3Name.setText(extras.getString("name"));
                                    // Shows the panel right away with the helper's name and
                                    // picture. The map fills in when its callback runs.
                                    showStep3();
                                    break;
                                case 4:
                                    showStep4();
                                    break;
                                case 5:
                                    showStep5();
                                    break;
                                case 7:
                                    showStep7();
                                    break;
                            }
                        }
                    }
                }
            };
            // Not exported, so only broadcasts sent from inside this app reach the receiver.
            ContextCompat.registerReceiver(this, stateReceiver, new IntentFilter(STATE_CHANNEL), ContextCompat.RECEIVER_NOT_EXPORTED);

            // Receiver for rejected payments. It tells the payment side, through a PubNub message,
            // which pay option to switch to, then shows step 4.
            payRejectedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final Bundle extras = intent.getExtras();

                    if (extras != null && !extras.isEmpty()) {
                        // Message shape: {"type":"change","data":{"uid","token","code","pay"}}.
                        // uid and token come from the local user store.
                        JsonObject nm = new JsonObject();

                        nm.addProperty("type", "change");

                        JsonObject data = new JsonObject();
                        data.addProperty("uid", userDB.get("UID"));
                        data.addProperty("token", userDB.get("TOKEN"));

                        data.addProperty("code", CODE);
                        data.addProperty("pay", extras.getString("pay"));
                        nm.add("data", data);

                        // Publishes on the "PAY" channel with an empty callback, so the result is
                        // not checked. Step 4 is shown without waiting for delivery.
                        PubnubSingleton.getInstance(getApplicationContext()).getPub()
                                .publish().message(nm).channel("PAY").async(new PNCallback<PNPublishResult>() {
                            @Override
                            public void onResponse(PNPublishResult result, PNStatus status) {
                            }
                        });

                        showStep4();
                    }
                }
            };
            ContextCompat.registerReceiver(this, payRejectedReceiver, new IntentFilter(PAY_REJECTED_CHANNEL), ContextCompat.RECEIVER_NOT_EXPORTED);

            // Must run before anything that shows or hides a panel, since every show and hide
            // method starts fadeIn or fadeOut.
            initAnimation();

            // Both stores are created after the receivers are registered. Broadcasts are delivered
            // on the main thread only after onCreate returns, so the receivers find userDB set.
            userDB = new UserDB(getApplicationContext());
            workDB = new WorkDB(getApplicationContext());

            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("Detalles");
            }

            preload = findViewById(R.id.preload);
            load = findViewById(R.id.load);
            picture = findViewById(R.id.picture);
            name = findViewById(R.id.name);

            service1 = findViewById(R.id.service1);
            service2 = findViewById(R.id.service2);
            service3 = findViewById(R.id.service3);
            service4 = findViewById(R.id.service4);
            service5 = findViewById(R.id.service5);
            // Order matters: index i is the panel for service number i + 1.
            services = new RelativeLayout[]{service1, service2, service3, service4, service5};

            maper = findViewById(R.id.maper);
            maper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a full map centred on the request location stored by get().
                    startActivity(new Intent(getApplicationContext(), MapViwer.class)
                            .putExtra("lat", position.latitude)
                            .putExtra("lng", position.longitude)
                    );
                }
            });

            date = findViewById(R.id.date);
            duration = findViewById(R.id.duration);

            amount1 = findViewById(R.id.amount_1);
            amount2 = findViewById(R.id.amount_2);
            amount3 = findViewById(R.id.amount_3);
            amount4 = findViewById(R.id.amount_4);

            omniBox = findViewById(R.id.omniBox);
            stateBox = findViewById(R.id.stateBox);
            option = findViewById(R.id.option);
            cancel = findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both cancel buttons open the same confirmation. Only the positive answer
                    // calls sendCancel.
                    confirmationDialog("Confirmación",
                            "¿Querés cancelar tu solicitud? Se pueden aplicar penalizaciones");
                }
            });
            chat = findViewById(R.id.chat);
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), Chat.class).putExtra("code", CODE));
                }
            });

            state = findViewById(R.id.state);

            main = findViewById(R.id.main);
            general = findViewById(R.id.general);
            step1 = findViewById(R.id.step1);
            step3 = findViewById(R.id.step3);
            step4 = findViewById(R.id.step4);
            step5 = findViewById(R.id.step5);

            step1 = findViewById(R.id.step1);
            step1Text = findViewById(R.id.step1Text);

            step1Cancel = findViewById(R.id.step1Cancel);
            step1Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmationDialog("Confirmación",
                        "¿Querés cancelar tu solicitud? Se pueden aplicar penalizaciones");
                }
            });

            step3 = findViewById(R.id.step3);
            step3Picture = findViewById(R.id.step3Picture);
            step3Name = findViewById(R.id.step3Name);
            step3Chat = findViewById(R.id.step3Chat);
            step3Chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), Chat.class).putExtra("code", CODE));
                }
            });
            // The MapView needs the activity's lifecycle calls forwarded to it. onCreate gets the
            // saved state, and onResume is called here so the map is live before getMapAsync.
            mMapView = (MapView) findViewById(R.id.map);
            mMapView.onCreate(savedInstanceState);
            mMapView.onResume();

            step5 = findViewById(R.id.step5);
            thumbDown = findViewById(R.id.thumbDown);
            thumbDownIcon = findViewById(R.id.thumbDownIcon);
            thumbDownText = findViewById(R.id.thumbDownText);
            thumbUp = findViewById(R.id.thumbUp);
            thumbUpIcon = findViewById(R.id.thumbUpIcon);
            thumbUpText = findViewById(R.id.thumbUpText);

            // Index 0 is thumb down and index 1 is thumb up, matching the flags in thumbs.
            thumb = new RelativeLayout[]{thumbDown, thumbUp};
            thumbIcon = new ImageView[]{thumbDownIcon, thumbUpIcon};
            thumbText = new TextView[]{thumbDownText, thumbUpText};

            thumbDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateThumb(0);
                }
            });

            thumbUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateThumb(1);
                }
            });

            saveRate = findViewById(R.id.saveRate);
            saveRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is sent until a thumb is selected. Thumb up sends the value "2" and
                    // thumb down sends "1".
                    if (thumbs[0] || thumbs[1]) {
                        if (thumbs[1]) {
                            sendRate("2");
                        } else {
                            sendRate("1");
                        }
                    }
                }
            });

            // The listener stays registered and updates windowSize after each layout pass. Zero
            // heights from passes before measuring are skipped.
            main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (main.getMeasuredHeight() > 0) {
                        windowSize = main.getMeasuredHeight();
                    }
                }
            });

            step7 = findViewById(R.id.step7);
            step7Change = findViewById(R.id.step7Change);
            step7Change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the payment screen with the "callback" flag set.
                    startActivity(new Intent(getApplicationContext(), Pay.class)
                            .putExtra("callback", true));
                }
            });

            get();
        } else {
            finish();
        }
    }

    /**
     * One shared fade-in and one shared fade-out of 150 ms. The same Animation instances are
     * started on whichever view is being shown or hidden.
     */
    private void initAnimation() {
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(150);

        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(150);
    }

    /**
     * The visibility check keeps repeated calls from restarting the fade. The same pattern is used
     * by the load, general and step show and hide methods.
     */
    private void showPreload() {
        if (preload.getVisibility() == View.GONE) {
            preload.startAnimation(fadeIn);
            preload.setVisibility(View.VISIBLE);
        }
    }

    private void hidePreload() {
        if (preload.getVisibility() == View.VISIBLE) {
            preload.startAnimation(fadeOut);
            preload.setVisibility(View.GONE);
        }
    }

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

    /**
     * Modal yes/no dialog. It cannot be dismissed by back or an outside tap, so the user must
     * choose. "Sí" starts the cancel request and "Cancelar" only closes the dialog.
     */
    private void confirmationDialog(String title, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

        builder.setTitle(title);
        builder.setMessage(content);
        builder.setCancelable(false);

        builder.setPositiveButton("Sí",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sendCancel();
                }
            }
        );

        builder.setNegativeButton("Cancelar",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            }
        );

        builder.show();
    }

    /**
     * Shows the detail panel. The first time it appears from hidden, it also hides the load
     * overlay and calls get() again. The response to that second call finds general visible and
     * does not fetch again, so the chain stops after one extra fetch.
     */
    private void showGeneral() {
        if (general.getVisibility() == View.GONE) {
            general.startAnimation(fadeIn);
            general.setVisibility(View.VISIBLE);

            hideLoad();
            get();
        }

        // Runs even when general was already visible, so any step panel still showing is faded
        // out.
        hideStep("general");
    }

    /**
     * The step show methods follow the same pattern: fade the panel in if it is hidden, then hide
     * every other panel and the preload overlay.
     */
    private void showStep1() {
        if (step1.getVisibility() == View.GONE) {
            step1.startAnimation(fadeIn);
            step1.setVisibility(View.VISIBLE);
        }

        hideStep("step1");
    }

    private void showStep3() {
        if (step3.getVisibility() == View.GONE) {
            step3.startAnimation(fadeIn);
            step3.setVisibility(View.VISIBLE);
        }

        hideStep("step3");
    }

    private void showStep4() {
        if (step4.getVisibility() == View.GONE) {
            step4.startAnimation(fadeIn);
            step4.setVisibility(View.VISIBLE);
        }

        hideStep("step4");
    }

    private void showStep5() {
        if (step5.getVisibility() == View.GONE) {
            step5.startAnimation(fadeIn);
            step5.setVisibility(View.VISIBLE);
        }

        hideStep("step5");
    }

    private void showStep7() {
        if (step7.getVisibility() == View.GONE) {
            step7.startAnimation(fadeIn);
            step7.setVisibility(View.VISIBLE);
        }

        hideStep("step7");
    }

    /**
     * The argument names the one panel to keep. It must equal one of the literals "general",
     * "step1", "step3", "step4", "step5" or "step7"; any other string hides all of them. The
     * preload overlay is always hidden, and the load overlay is left alone.
     */
    private void hideStep(String ignore) {
        if (preload.getVisibility() == View.VISIBLE) {
            preload.startAnimation(fadeOut);
            preload.setVisibility(View.GONE);
        }

        if (general.getVisibility() == View.VISIBLE && !ignore.equals("general")) {
            general.startAnimation(fadeOut);
            general.setVisibility(View.GONE);
        }

        if (step1.getVisibility() == View.VISIBLE && !ignore.equals("step1")) {
            step1.startAnimation(fadeOut);
            step1.setVisibility(View.GONE);
        }

        if (step3.getVisibility() == View.VISIBLE && !ignore.equals("step3")) {
            step3.startAnimation(fadeOut);
            step3.setVisibility(View.GONE);
        }

        if (step4.getVisibility() == View.VISIBLE && !ignore.equals("step4")) {
            step4.startAnimation(fadeOut);
            step4.setVisibility(View.GONE);
        }

        if (step5.getVisibility() == View.VISIBLE && !ignore.equals("step5")) {
            step5.startAnimation(fadeOut);
            step5.setVisibility(View.GONE);
        }

        if (step7.getVisibility() == View.VISIBLE && !ignore.equals("step7")) {
            step7.startAnimation(fadeOut);
            step7.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the request detail with uid, token and code as POST parameters, then branches on
     * "state". Any failure (an error flag, bad JSON or a network error) shows a toast and closes
     * the screen, so callers never have to handle a half-loaded state.
     */
    private void get() {
        showPreload();

        StringRequest get = new StringRequest(Request.Method.POST, "https://client-api.example/app/client/get.php",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject object = new JSONObject(response);

                        if (!object.getBoolean("error")) {
                            final int currentState = object.getInt("state");
                            // State mapping used here and in the state receiver: 0 waiting for
                            // helpers, 1/2/6 detail panel, 3 helper on the way with a live map, 4
                            // step 4, 5 rating, 7 payment change.
                            switch (currentState) {
                                case 0:
                                    final int candidate = object.getInt("candidate");
                                    if (candidate == 1) {
                                        step1Text.setText("Esperando respuesta de 1 helper");
                                    } else {
                                        step1Text.setText("Esperando respuesta de " + candidate + " helpers");
                                    }
                                    showStep1();
                                    break;
                                case 1:
                                case 2:
                                case 6:
                                    Glide.with(getApplicationContext()).load(object.getJSONObject("user").getString("picture")).into(picture);
                                    name.setText(object.getJSONObject("user").getString("name"));

                                    // "service" is a string that itself holds a JSON array. For
                                    // example, "[1,3]" makes service1 and service3 visible. Each
                                    // value must be from 1 to 5 to index the array.
                                    JSONArray service = new JSONArray(object.getString("service"));
                                    int size = service.length();

                                    for (int i = 0; i < size; i++) {
                                        services[service.getInt(i) - 1].setVisibility(View.VISIBLE);
                                    }

                                    // "location" and "detail" are also JSON objects encoded as
                                    // strings, so they are parsed a second time. "map" is an image
                                    // URL loaded into the clickable map preview.
                                    JSONObject location = new JSONObject(object.getString("location"));
                                    Glide.with(getApplicationContext()).load(object.getString("map")).into(maper);
                                    position = new LatLng(location.getDouble("lat"), location.getDouble("lng"));

                                    date.setText(object.getString("date") + " a las " + object.getString("time"));
                                    duration.setText(object.getString("duration"));

                                    JSONObject detail = new JSONObject(object.getString("detail"));

                                    // Amounts are shown exactly as the server sends them, prefixed
                                    // with "$". For example, service "1500" shows "$1500".
                                    amount1.setText("$" + detail.getString("service"));
                                    amount2.setText("$" + detail.getString("travel"));
                                    amount3.setText("$" + detail.getString("fee"));
                                    amount4.setText("$" + detail.getString("total"));

                                    // State 2 shows the option row with the cancel and chat
                                    // buttons. Every other state hides it and shows the text state
                                    // label instead.
                                    if (object.getInt("state") == 2) {
                                        stateBox.setVisibility(View.GONE);
                                        option.setVisibility(View.VISIBLE);
                                    } else {
                                        option.setVisibility(View.GONE);
                                        stateBox.setVisibility(View.VISIBLE);

                                        // From the outer case only states 1 and 6 arrive here: 1
                                        // shows "Cancelado" and 6 shows "Trabajo finalizado".
                                        switch (object.getInt("state")) {
                                            case 1:
                                                state.setText("Cancelado");
                                                break;
                                            case 3:
                                                state.setText("En camino");
                                                break;
                                            case 4:
                                                state.setText("Servicio en curso");
                                                break;
                                            case 5:
                                            case 6:
                                                state.setText("Trabajo finalizado");
                                                break;
                                        }
                                    }

                                    showGeneral();
                                    break;
                                case 3:
                                    try {
                                        MapsInitializer.initialize(getApplicationContext());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Same map setup as the state-3 broadcast: style the map,
                                    // centre it on the device, then start position polling once
                                    // the map exists, since getPosition draws on gMap.
                                    mMapView.getMapAsync(new OnMapReadyCallback() {
                                        @Override
                                        public void onMapReady(GoogleMap googleMap) {
                                            gMap = googleMap;
                                            gMap.getUiSettings().setMyLocationButtonEnabled(false);

                                            try {
                                                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.base_map_style));
                                            } catch (Resources.NotFoundException e) {
                                                Log.e("Logs", e.toString());
                                            }

                                            double[] gps = FastLocation.getInstance(getApplicationContext()).get();
                                            LatLng position = new LatLng(gps[0], gps[1]);
                                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14));

                                            hideLoad();
                                            showStep3();

                                            handler.removeCallbacks(getPositionCode);
                                            handler.post(getPositionCode);
                                        }
                                    });

                                    // The helper's picture and name come from the "user" object,
                                    // the same object states 1, 2 and 6 use for the top of the
                                    // detail panel.
                                    Glide.with(getApplicationContext()).load(object.getJSONObject("user").getString("picture")).into(step3Picture);
                                    step3Name.setText(object.getJSONObject("user").getString("name"));
                                    showStep3();
                                    break;
                                case 4:
                                    showStep4();
                                    break;
                                case 5:
                                    showStep5();
                                    break;
                                case 7:
                                    showStep7();
                                    break;
                            }
                        } else {
                            // Every cause ends the screen the same way
                            object.getString("cause");
                            // Error codes in the toasts tell the failures apart: 201 means the
                            // server reported an error, 202 means the response was not the
                            // expected JSON, and 203 means the request itself failed.
                            Toast.makeText(Detail.this, "Ocurrió un error (201)", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (JSONException ex) {
                        Log.e("Logs", ex.toString());
                        Toast.makeText(Detail.this, "Ocurrió un error (202)", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Logs", error.toString());
                    Toast.makeText(Detail.this, "Ocurrió un error (203)", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Form parameters sent with the POST. The same uid, token and code trio is used by
                // every request in this class.
                Map<String,String> param = new HashMap<>();
                param.put("uid",  userDB.get("UID"));
                param.put("token", userDB.get("TOKEN"));
                param.put("code", CODE);

                return param;
            }
        };

        // Requests go through the shared Volley queue, and the response listeners are called on
        // the main thread, so they can touch views directly.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(get);
    }

    /**
     * Polls the positions for the given code and reconciles the map markers by uid. Known uids are
     * animated to their new spot, new uids get a marker, and uids missing from the list lose
     * theirs. Any failure is only logged, so the next poll simply tries again.
     */
    private void getPosition(final String code) {
        StringRequest get = new StringRequest(Request.Method.POST, "https://client-api.example/app/client/gps.php",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("Logs", response);

                    try {
                        JSONObject object = new JSONObject(response);

                        if (!object.getBoolean("error")) {
                            JSONArray data = object.getJSONArray("list");
                            int size = data.length();

                            // Uids present in this response. The removal pass at the end compares
                            // against this list.
                            List<String> temp_uid = new ArrayList<>();
                            // When code is given, the first list entry becomes the driver
                            // position. An empty list keeps the last one.
                            if (code != null && size > 0) {
                                DRIVER_POSITION = new LatLng(
                                    data.getJSONObject(0).getDouble("lat"),
                                    data.getJSONObject(0).getDouble("lng")
                                );
                                DRIVER_BEARING = data.getJSONObject(0).getInt("bearing");
                            }

                            for (int i = 0; i < size; i++) {
                                final String uid = data.getJSONObject(i).getString("uid");
                                final LatLng position = new LatLng(data.getJSONObject(i).getDouble("lat"), data.getJSONObject(i).getDouble("lng"));
                                final float bearing = data.getJSONObject(i).getInt("bearing");
                                temp_uid.add(uid);

                                // Known uid: its marker glides over 500 ms along the great-circle
                                // path, rotates to the new bearing, and the camera follows it.
                                if (positionUid.contains(uid)) {
                                    final Marker marker = positionMarker.get(positionUid.indexOf(uid));

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                MarkerAnimation.animateMarkerToGB(gMap, marker, position, new MarkerAnimation.LatLngInterpolator.Spherical(), 500);
                                                MarkerAnimation.rotateMarker(marker, bearing);
                                            }
                                        });
                                    }
                                } else {
                                    // New uid: the marker is added in a posted runnable, and only
                                    // then are both lists extended. A uid repeated within one
                                    // response is therefore not yet in positionUid and gets a
                                    // marker for each repetition.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Marker icon is the purple drawable scaled to 40 dp
                                                // square and centred on the point (anchor 0.5, 0.5).
                                                // It is rotated to the reported bearing.
                                                Marker newMarker = gMap.addMarker(new MarkerOptions()
                                                    .position(position)
                                                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_marker_purple), convertSize(40), convertSize(40), false)))
                                                    .anchor(0.5f, 0.5f)
                                                    .rotation(bearing)
                                                );

                                                positionMarker.add(newMarker);
                                                positionUid.add(uid);
                                            }
                                        });
                                    }
                                }
                            }

                            // Walks backwards so that remove(i) does not shift the indices still
                            // to be visited. Both lists shrink together here, while the map marker
                            // is removed in a posted runnable.
                            for (int i = positionUid.size() - 1; i >= 0; i--) {
                                if (!temp_uid.contains(positionUid.get(i))) {
                                    final Marker marker = positionMarker.get(i);
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                marker.remove();
                                            }
                                        });
                                    }

                                    positionUid.remove(i);
                                    positionMarker.remove(i);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("Logs", e.toString());
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Logs", error.toString());
                }
            }
        ) {
            @Override
            protected Map<String, String> getParams() throws
                    AuthFailureError {
                Map<String, String> param = new HashMap<>();
                param.put("uid", userDB.get("UID"));
                param.put("token", userDB.get("TOKEN"));
                // Uses the code argument rather than CODE. The polling runnable passes CODE.
                param.put("code", code);

                return param;
            }
        };

        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(get);
    }

    /**
     * Polling loop: fetch positions, then repost itself 2000 ms later. It runs only while CODE is
     * set, and onDestroy removes it.
     */
    private Runnable getPositionCode = new Runnable() {
        public void run() {
            if (CODE != null) {
                getPosition(CODE);

                if (handler != null) {
                    handler.postDelayed(this, 2000);
                }
            }
        }
    };

    /**
     * Selects thumb 0 (down) or 1 (up). If the other thumb was selected, its colours are animated
     * back (background accent to light grey, icon and text white to dark). The chosen thumb then
     * animates the other way over 250 ms and the save card appears. Choosing an already selected
     * thumb replays its animation.
     */
    private void animateThumb(int index) {
        if (index == 0) {
            if (thumbs[1]) {
                thumbs[1] = false;

                final Drawable mDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.item_home_service);

                int colorFrom = getResources().getColor(R.color.colorAccent);
                int colorTo = getResources().getColor(R.color.grey_lighten_5);

                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.setDuration(250);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // MULTIPLY tints the background drawable with the animated colour, and the
                        // drawable is set again on each frame so the view redraws.
                        mDrawable.setColorFilter(new PorterDuffColorFilter((int) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY));
                        thumb[1].setBackground(mDrawable);
                    }

                });
                colorAnimation.start();

                colorFrom = getResources().getColor(R.color.white);
                colorTo = getResources().getColor(R.color.blue_grey_darken_3);

                ValueAnimator colorAnimation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation2.setDuration(250);
                colorAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        thumbIcon[1].setColorFilter((int) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                        thumbText[1].setTextColor((int) animator.getAnimatedValue());
                    }

                });
                colorAnimation2.start();
            }

            thumbs[0] = true;

            // A fresh drawable is obtained here, so the tint applied to this thumb's background is
            // separate from the one for the other thumb.
            final Drawable mDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.item_home_service);

            int colorFrom = getResources().getColor(R.color.grey_lighten_5);
            int colorTo = getResources().getColor(R.color.colorAccent);

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(250);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mDrawable.setColorFilter(new PorterDuffColorFilter((int) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY));
                    thumb[0].setBackground(mDrawable);
                }

            });
            colorAnimation.start();

            colorFrom = getResources().getColor(R.color.blue_grey_darken_3);
            colorTo = getResources().getColor(R.color.white);

            ValueAnimator colorAnimation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation2.setDuration(250);
            colorAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    thumbIcon[0].setColorFilter((int) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                    thumbText[0].setTextColor((int) animator.getAnimatedValue());
                }

            });
            colorAnimation2.start();
        } else if (index == 1) {
            if (thumbs[0]) {
                thumbs[0] = false;

                final Drawable mDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.item_home_service);

                int colorFrom = getResources().getColor(R.color.colorAccent);
                int colorTo = getResources().getColor(R.color.grey_lighten_5);

                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.setDuration(250);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        mDrawable.setColorFilter(new PorterDuffColorFilter((int) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY));
                        thumb[0].setBackground(mDrawable);
                    }

                });
                colorAnimation.start();

                colorFrom = getResources().getColor(R.color.white);
                colorTo = getResources().getColor(R.color.blue_grey_darken_3);

                ValueAnimator colorAnimation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation2.setDuration(250);
                colorAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        thumbIcon[0].setColorFilter((int) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                        thumbText[0].setTextColor((int) animator.getAnimatedValue());
                    }

                });
                colorAnimation2.start();
            }

            thumbs[1] = true;

            final Drawable mDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.item_home_service);

            int colorFrom = getResources().getColor(R.color.grey_lighten_5);
            int colorTo = getResources().getColor(R.color.colorAccent);

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(250);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mDrawable.setColorFilter(new PorterDuffColorFilter((int) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY));
                    thumb[1].setBackground(mDrawable);
                }

            });
            colorAnimation.start();

            colorFrom = getResources().getColor(R.color.blue_grey_darken_3);
            colorTo = getResources().getColor(R.color.white);

            ValueAnimator colorAnimation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation2.setDuration(250);
            colorAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    thumbIcon[1].setColorFilter((int) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                    thumbText[1].setTextColor((int) animator.getAnimatedValue());
                }

            });
            colorAnimation2.start();
        }

        // Called for either index, so the save button shows once any thumb has been tapped.
        showSaveRate();
    }

    /**
     * Slides the save card up from windowSize pixels below its place to its place over 200 ms.
     * This happens only the first time, while it is hidden. If windowSize is still 0, the card
     * appears without moving.
     */
    private void showSaveRate() {
        if (saveRate.getVisibility() == View.GONE) {
            saveRate.setVisibility(View.VISIBLE);

            TranslateAnimation animate = new TranslateAnimation(0, 0, windowSize, 0);
            animate.setInterpolator(new DecelerateInterpolator());
            animate.setDuration(200);
            saveRate.startAnimation(animate);
        }
    }

    /**
     * Sends the rating ("1" or "2") as the "value" parameter. On success it marks the request
     * finished locally and shows the detail panel. On any failure it hides the load overlay and
     * stays on the rating step so the user can try again.
     */
    private void sendRate(String rate) {
        showLoad();

        StringRequest post = new StringRequest(Request.Method.POST, "https://client-api.example/app/client/score.php",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        boolean error = object.getBoolean("error");

                        if (!error) {
                            // Local state "6" matches the server's finished-and-rated state, which
                            // get() shows as "Trabajo finalizado".
                            workDB.state(CODE, "6");

                            // Other screens listen on these actions to reload their lists after
                            // the change.
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));

                            option.setVisibility(View.GONE);
                            stateBox.setVisibility(View.VISIBLE);
                            state.setText("Trabajo finalizado");

                            // General was hidden behind step 5, so this also triggers one more
                            // get() to refresh the detail from the server.
                            showGeneral();
                        } else {
                            hideLoad();
                            Toast.makeText(Detail.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.e("Logs", e.toString());

                        hideLoad();
                        Toast.makeText(Detail.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Logs", error.toString());

                    hideLoad();
                    Toast.makeText(Detail.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                }
            }
        ) {
            @Override
            protected Map<String, String> getParams() throws
                    AuthFailureError {
                Map<String, String> param = new HashMap<>();
                param.put("uid", userDB.get("UID"));
                param.put("token", userDB.get("TOKEN"));
                param.put("code", CODE);
                param.put("value", rate);

                return param;
            }
        };

        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(post);
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest int. For example, 40
     * dp at density 2.0 gives 80 px, and at 2.625 gives 105 px.
     */
    private int convertSize(int size) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics()));
    }

    /**
     * Asks the server to cancel the request. On success it stores state "1", notifies the home and
     * history screens, asks home to hide the request, and closes this screen. On failure the
     * screen stays, so the user can retry from the same button.
     */
    private void sendCancel() {
        showLoad();

        StringRequest post = new StringRequest(Request.Method.POST, "https://client-api.example/app/client/cancel.php",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        boolean error = object.getBoolean("error");

                        if (!error) {
                            workDB.state(CODE, "1");

                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_HIDE_CHANNEL"));

                            finish();
                        } else {
                            hideLoad();
                            Toast.makeText(Detail.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.e("Logs", e.toString());

                        hideLoad();
                        Toast.makeText(Detail.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Logs", error.toString());

                    hideLoad();
                    Toast.makeText(Detail.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                }
            }
        ) {
            @Override
            protected Map<String, String> getParams() throws
                AuthFailureError {
                Map<String, String> param = new HashMap<>();
                param.put("uid", userDB.get("UID"));
                param.put("token", userDB.get("TOKEN"));
                param.put("code", CODE);

                return param;
            }
        };

        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(post);
    }

    /**
     * Static helpers that move and turn a marker frame by frame. Each call makes its own Handler
     * on the calling thread's looper and reposts a runnable every 16 ms until its time runs out,
     * so several animations can overlap on one marker.
     */
    public static class MarkerAnimation {
        private static final String TAG = "MarkerAnimation";
        static boolean isAnimationRunning = false;

        public interface LatLngInterpolator {
            /**
             * Maps a fraction from 0 to 1 to a point between a and b. Fraction 0 gives a, 1 gives
             * b, and values in between give points along the chosen path.
             */
            LatLng interpolate(float fraction, LatLng a, LatLng b);

            /**
             * Straight-line blend that wraps longitude. For example, from 170 to -170 the delta
             * -340 becomes 20, so fraction 0.5 gives longitude 180 instead of 0.
             */
            class LinearFixed implements LatLngInterpolator {
                @Override
                public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                    double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                    double lngDelta = b.longitude - a.longitude;

                    // Take the shortest path across the 180th meridian.
                    if (Math.abs(lngDelta) > 180) {
                        lngDelta -= Math.signum(lngDelta) * 360;
                    }

                    double lng = lngDelta * fraction + a.longitude;
                    return new LatLng(lat, lng);
                }
            }

            /**
             * Plain blend of latitude and longitude with no wrap. For example, from 170 to -170 at
             * fraction 0.5 it gives longitude 0.
             */
            class Linear implements LatLngInterpolator {
                @Override
                public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                    double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                    double lng = (b.longitude - a.longitude) * fraction + a.longitude;
                    return new LatLng(lat, lng);
                }
            }

            /**
             * Spherical linear interpolation along the great circle between the two points, done
             * on the unit sphere. The caller above uses this one.
             */
            class Spherical implements LatLngInterpolator {
                @Override
                public LatLng interpolate(float fraction, LatLng from, LatLng to) {
                    double fromLat = Math.toRadians(from.latitude);
                    double fromLng = Math.toRadians(from.longitude);
                    double toLat = Math.toRadians(to.latitude);
                    double toLng = Math.toRadians(to.longitude);
                    double cosFromLat = Math.cos(fromLat);
                    double cosToLat = Math.cos(toLat);

                    double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
                    double sinAngle = Math.sin(angle);

                    // Guards the divisions by sinAngle below. When the points are nearly equal or
                    // nearly opposite, from is returned for every fraction. An angle of 1e-6 rad
                    // is about 6.4 m on a 6371 km radius, so moves shorter than that leave the
                    // marker where it was.
                    if (sinAngle < 1E-6) {
                        return from;
                    }

                    // Slerp weights. At fraction 0, a = 1 and b = 0, giving from; at fraction 1, a
                    // = 0 and b = 1, giving to.
                    double a = Math.sin((1 - fraction) * angle) / sinAngle;
                    double b = Math.sin(fraction * angle) / sinAngle;

                    // Both points are turned into 3D unit vectors and blended. Latitude and
                    // longitude are then read back from the blended vector with atan2, so the
                    // result has no singularities at the poles.
                    double x = a * cosFromLat * Math.cos(fromLng) + b * cosToLat * Math.cos(toLng);
                    double y = a * cosFromLat * Math.sin(fromLng) + b * cosToLat * Math.sin(toLng);

                    double lat = Math.atan2(a * Math.sin(fromLat) + b * Math.sin(toLat), Math.sqrt((x * x) + (y * y)));
                    double lng = Math.atan2(y, x);

                    return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
                }

                /**
                 * Haversine formula for the central angle in radians between two points given in
                 * radians.
                 */
                private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
                    double deltaLat = fromLat - toLat;
                    double deltaLng = fromLng - toLng;
                    return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(deltaLat / 2), 2) + Math.cos(fromLat) * Math.cos(toLat) * Math.pow(Math.sin(deltaLng / 2), 2)));
                }
            }
        }

        /**
         * Moves the marker from its current spot to finalPosition over durationInMs, eased in and
         * out. For example, with a duration of 500 and 250 ms elapsed, t is 0.5, the eased value
         * is 0.5, and the marker sits halfway. Each frame also restarts a camera animation toward
         * finalPosition at zoom 15.
         */
        public static void animateMarkerToGB(final GoogleMap gMap, final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator, final float durationInMs) {
            // Captured once, so every frame blends from the position at the start of this call,
            // not from where the previous frame put the marker.
            final LatLng startPosition = marker.getPosition();
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final Interpolator interpolator = new AccelerateDecelerateInterpolator();
            handler.post(new Runnable() {
                long elapsed;
                float t;
                float v;

                @Override
                public void run() {
                    // Calculate progress using interpolator
                    elapsed = SystemClock.uptimeMillis() - start;
                    t = elapsed / durationInMs;
                    v = interpolator.getInterpolation(t);
                    marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));

                    // The camera move is requested again on every frame and always targets the end
                    // point. The view therefore converges on where the marker is going.
                    gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(finalPosition, 15), (int) durationInMs, null);

                    // Repeat till progress is complete.
                    if (t < 1) {
                        if (handler != null) {
                            handler.postDelayed(this, 16);
                        }
                    }
                }
            });
        }

        /**
         * Turns the marker linearly from its current rotation to toRotation over a fixed 500 ms.
         * For example, from 90 to 270, at 250 ms t is 0.5 and the rotation is 180.
         */
        public static void rotateMarker(final Marker marker, final float toRotation) {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final float startRotation = marker.getRotation();
            final long duration = 500;

            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);

                    // Straight blend of the start and end angles. There is no wrap, so from 350 to
                    // 10 it turns back through 180.
                    float rot = t * toRotation + (1 - t) * startRotation;

                    // A blended value below -180 is halved before it is applied. For example, -200
                    // sets a rotation of -100; every other value is applied as is.
                    marker.setRotation(-rot > 180 ? rot / 2 : rot);

                    if (t < 1.0) {
                        // Post again 16ms later.
                        if (handler != null) {
                            handler.postDelayed(this, 16);
                        }
                    }
                }
            });
        }
    }

    /**
     * Each lifecycle override forwards to the MapView. The empty catch absorbs failures such as a
     * null mMapView when onCreate finished early, so the activity's own callback still runs.
     */
    @Override
    public void onStart() {
        try {
            mMapView.onStart();
        } catch (Exception e) {}

        super.onStart();
    }

    @Override
    public void onPause() {
        try {
            mMapView.onPause();
        } catch (Exception e) {}

        super.onPause();
    }

    @Override
    public void onStop() {
        try {
            mMapView.onStop();
        } catch (Exception e) {}

        super.onStop();
    }

    @Override
    public void onResume() {
        try {
            mMapView.onResume();
        } catch (Exception e) {}

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        try {
            mMapView.onSaveInstanceState(outState);
        } catch (Exception e) {}

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        try {
            mMapView.onLowMemory();
        } catch (Exception e) {}

        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        // When onCreate finished early, both receivers and mMapView are null. The null checks and
        // the empty catch let teardown complete in that case.
        super.onDestroy();

        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }

        if (payRejectedReceiver != null) {
            unregisterReceiver(payRejectedReceiver);
        }

        // Stops position polling. Without this the runnable would keep reposting itself every 2000
        // ms after the screen is gone.
        handler.removeCallbacks(getPositionCode);

        try {
            // Releases the map after the receivers are unregistered and polling has stopped.
            mMapView.onDestroy();
        } catch (Exception e) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen, the same as back. Other items go to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
