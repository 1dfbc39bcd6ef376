/*
 * Screen where a client builds and sends a new service request. On creation it reads the chosen
 * services from the launching intent, fetches rates with getRate, and keeps the price breakdown
 * current through setPrice whenever the duration or the date changes. Address and payment choices
 * arrive as broadcasts that fill shared fields, while the date and time come back through the
 * picker listener callbacks. send posts all collected fields together with the displayed amounts.
 * On success it stores the new work locally, notifies the home and history screens and opens the
 * work's detail.
 */
package com.selranex.client;

import android.animation.Animator;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both picker listener interfaces so that onDateSet and onTimeSet can store the picked
 * date and time.
 */
public class Request extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener{
    /**
     * Intent actions that the two receivers registered in onCreate filter on. They are registered
     * as not exported, so only broadcasts from inside the app reach them.
     */
    public static final String ADDRESS_CHANNEL = "HELP_HOUSE_REQUEST_ADDRESS_CHANNEL";
    public static final String PAY_CHANNEL = "HELP_HOUSE_REQUEST_PAY_CHANNEL";
    private BroadcastReceiver addressReceiver;
    private BroadcastReceiver payReceiver;
    private RelativeLayout service1;
    private RelativeLayout service2;
    private RelativeLayout service3;
    private RelativeLayout service4;
    private RelativeLayout service5;
    private RelativeLayout durationAdd;
    private RelativeLayout durationSubtract;
    private RelativeLayout addressBox;
    private RelativeLayout dateBox;
    private RelativeLayout timeBox;
    private RelativeLayout payBox;
    private LinearLayout send;
    private RelativeLayout load;
    private RelativeLayout preload;
    private RelativeLayout success;
    private RelativeLayout main;
    private TextView amount1;
    private TextView amount2;
    private TextView amount3;
    private TextView amount4;
    private TextView addressTitle;
    private TextView addressDescription;
    private TextView dateText;
    private TextView timeText;
    private TextView payText;
    private TextView durationText;
    private TextView detail1TypeText;
    private RelativeLayout detail1Type;
    private ImageView payCardIcon;
    private ImageView durationAddIcon;
    private ImageView durationSubtractIcon;
    private Animation fadeIn;
    private Animation fadeOut;
    private UserDB userDB;
    /**
     * One flag per service slot, in the order service1 to service5. In send, index i becomes
     * service id i+1.
     */
    private boolean[] services;
    /**
     * Null until the address receiver delivers a position, and kept unchanged when a later
     * broadcast lacks one.
     */
    private LatLng addressPosition;
    /**
     * Written by onDateSet as year-MM-day, with the month padded and the day not. While it is
     * null, setPrice shows no amounts.
     */
    private String dateSelected;
    private String timeSelected;
    private int servicesSize;
    /**
     * Hours requested. The add and subtract buttons keep it between MIN_DURATION and MAX_DURATION,
     * so from 1 to 8.
     */
    private int duration = 1;
    private int MIN_DURATION = 1;
    private int MAX_DURATION = 8;
    private String payType = "";
    /**
     * Rate values are filled only by a successful getRate response and stay zero or null until
     * then. FEE is a percentage applied to the service price, and DATE is the date that triggers
     * the express rate.
     */
    private long MIN_DATE = 0;
    private long MAX_DATE = 0;
    private double GENERAL = 0;
    private double EXPRESS = 0;
    private double TRAVEL = 0;
    private double FEE = 0;
    private String DATE = null;
    private String TIME = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // Without extras there is no service selection to show, so the activity closes at once and
        // no receivers are registered.
        if(b != null && !b.isEmpty()){
            setContentView(R.layout.activity_request);
            // Broadcasts a reset to the home screen as soon as this screen opens.
            sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_RESET_CHANNEL"));
            // The array may hold at most five entries, because each index is also used on the
            // five-element values array below.
            services = (boolean[]) b.get("services");
            addressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle bundle = intent.getExtras();
                    if(bundle != null && !bundle.isEmpty()){
                        // Each extra is optional: a missing title keeps the current text, and a
                        // missing description hides that line.
                        if(bundle.getString("title") != null){
                            addressTitle.setText(bundle.getString("title"));
                        }
                        if(bundle.getString("description") != null){
                            addressDescription.setText(bundle.getString("description"));
                            addressDescription.setVisibility(View.VISIBLE);
                        }
                        else{
                            addressDescription.setVisibility(View.GONE);
                        }
                        // Only overwrites the stored position when one is sent, so an earlier
                        // position survives broadcasts without it.
                        if(bundle.get("position") != null){
                            addressPosition = (LatLng) bundle.get("position");
                        }
                    }
                }
            };
            ContextCompat.registerReceiver(this, addressReceiver, new IntentFilter(ADDRESS_CHANNEL), ContextCompat.RECEIVER_NOT_EXPORTED);
            payReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle bundle = intent.getExtras();
                    if(!bundle.isEmpty()){
                        try{
                            // getIdentifier returns 0 for an unknown drawable name, and
                            // getDrawable then throws. The catch falls back to the grey card icon,
                            // so any unknown icon name still shows a card.
                            payCardIcon.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(bundle.getString("icon"), "drawable", getPackageName())));
                        }
                        catch (Exception e){
                            payCardIcon.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("ic_card_grey", "drawable", getPackageName())));
                        }
                        payText.setText(bundle.getString("number"));
                        payCardIcon.setVisibility(View.VISIBLE);
                        // The payment id sent as the pay parameter. It stays an empty string until
                        // a payment is chosen.
                        payType = bundle.getString("id");
                    }
                }
            };
            ContextCompat.registerReceiver(this, payReceiver, new IntentFilter(PAY_CHANNEL), ContextCompat.RECEIVER_NOT_EXPORTED);
            initAnimation();
            userDB = new UserDB(getApplicationContext());
            main = (RelativeLayout) findViewById(R.id.main);
            preload = (RelativeLayout) findViewById(R.id.preload);
            load = (RelativeLayout) findViewById(R.id.load);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if(getSupportActionBar() != null){
                getSupportActionBar().setTitle("Nueva solicitud");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            service1 = (RelativeLayout) findViewById(R.id.service1);
            service2 = (RelativeLayout) findViewById(R.id.service2);
            service3 = (RelativeLayout) findViewById(R.id.service3);
            service4 = (RelativeLayout) findViewById(R.id.service4);
            service5 = (RelativeLayout) findViewById(R.id.service5);
            RelativeLayout[] values = new RelativeLayout[]{service1, service2, service3, service4, service5};
            servicesSize = 0;
            // Shows only the slots whose flag is true and counts them. For example, flags
            // {true,false,true} show service1 and service3 and give servicesSize 2.
            for(int i = 0; i < services.length; i++){
                if(services[i]){
                    values[i].setVisibility(View.VISIBLE);
                    servicesSize++;
                }
                else{
                    values[i].setVisibility(View.GONE);
                }
            }
            durationText = (TextView) findViewById(R.id.durationText);
            // duration starts at 1, so the singular label is shown first.
            String durationLabel = (duration == 1)? "1 hora" : duration+" horas";
            durationText.setText(durationLabel);
            durationAdd = (RelativeLayout) findViewById(R.id.durationAdd);
            // The listener uses durationAddIcon and durationSubtractIcon, which are assigned
            // further down. This works because no click can run before onCreate returns.
            durationAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(duration < MAX_DURATION){
                        duration++;
                        String durationLabel = (duration == 1)? "1 hora" : duration+" horas";
                        durationText.setText(durationLabel);
                        // At the upper bound the add icon turns grey, and any increase turns the
                        // subtract icon purple again. setPrice then recomputes every amount for
                        // the new hour count.
                        if(duration >= MAX_DURATION){
                            durationAddIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_grey));
                        }
                        durationSubtractIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_subtract_purple));
                        setPrice();
                    }
                }
            });
            durationSubtract = (RelativeLayout) findViewById(R.id.durationSubtract);
            durationSubtract.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(duration > MIN_DURATION){
                        duration--;
                        String durationLabel = (duration == 1)? "1 hora" : duration+" horas";
                        durationText.setText(durationLabel);
                        // Mirrors the add button: at the lower bound the subtract icon turns grey,
                        // and the add icon turns purple again.
                        if(duration <= MIN_DURATION){
                            durationSubtractIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_subtract_grey));
                        }
                        durationAddIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_purple));
                        setPrice();
                    }
                }
            });
            durationAddIcon = (ImageView) findViewById(R.id.durationAddIcon);
            durationSubtractIcon = (ImageView) findViewById(R.id.durationSubtractIcon);
            addressBox = (RelativeLayout) findViewById(R.id.addressBox);
            addressTitle = (TextView) findViewById(R.id.addressTitle);
            addressDescription = (TextView) findViewById(R.id.addressDescription);
            addressBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), Address.class));
                }
            });
            dateBox = (RelativeLayout) findViewById(R.id.dateBox);
            dateText = (TextView) findViewById(R.id.dateText);
            dateBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // MIN_DATE and MAX_DATE are the bounds from getRate. They are still 0 if the
                    // picker is opened before that response arrives.
                    DatePickerFragment dateFragment = new DatePickerFragment(MIN_DATE, MAX_DATE);
                    dateFragment.show(getSupportFragmentManager(), "DATE_PICKER");
                }
            });
            timeBox = (RelativeLayout) findViewById(R.id.timeBox);
            timeText = (TextView) findViewById(R.id.timeText);
            timeBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerFragment timeFragment = new TimePickerFragment();
                    timeFragment.show(getSupportFragmentManager(), "TIME_PICKER");
                }
            });
            payBox = (RelativeLayout) findViewById(R.id.payBox);
            payCardIcon = (ImageView) findViewById(R.id.payCardIcon);
            payText = (TextView) findViewById(R.id.payText);
            payBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), Pay.class).putExtra("callback", true));
                }
            });
            detail1Type = (RelativeLayout) findViewById(R.id.detail_1_type);
            detail1TypeText = (TextView) findViewById(R.id.detail_1_type_text);
            amount1 = (TextView) findViewById(R.id.amount_1);
            amount2 = (TextView) findViewById(R.id.amount_2);
            amount3 = (TextView) findViewById(R.id.amount_3);
            amount4 = (TextView) findViewById(R.id.amount_4);
            send = (LinearLayout) findViewById(R.id.send);
            // Sending is not blocked here when address, date, time or payment are unset. The
            // server's "empty" cause covers those cases.
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send();
                }
            });
            success = (RelativeLayout) findViewById(R.id.success);
            // The preload overlay is hidden only when the rates arrive. Any failure in getRate
            // closes the screen.
            getRate();
        }
        else{
            finish();
        }
    }

    /**
     * Both fades last 150 ms and are shared by the preload and load overlays.
     */
    private void initAnimation(){
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(150);
        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(150);
    }

    private void showPreload(){
        // The visibility check makes repeated calls do nothing, so the fade runs only on a real
        // change between states.
        if (preload.getVisibility() == View.GONE) {
            preload.startAnimation(fadeIn);
            preload.setVisibility(View.VISIBLE);
        }
    }

    private void hidePreload(){
        if (preload.getVisibility() == View.VISIBLE) {
            preload.startAnimation(fadeOut);
            preload.setVisibility(View.GONE);
        }
    }

    private void showLoad(){
        if (load.getVisibility() == View.GONE) {
            load.startAnimation(fadeIn);
            load.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoad(){
        if (load.getVisibility() == View.VISIBLE) {
            load.startAnimation(fadeOut);
            load.setVisibility(View.GONE);
        }
    }

    private void send(){
        // The load overlay stays up until one of the response paths below hides it, or the
        // activity finishes.
        showLoad();
        StringRequest request = new StringRequest(StringRequest.Method.POST, "https://service.example/app/client/request.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Logs", "request_response: "+response);
                try {
                    JSONObject object = new JSONObject(response);
                    // On success the work is saved to WorkDB with the server's id, count, date,
                    // time, duration and state. Home and history are then told to refresh, and the
                    // detail screen opens for this work_id before this screen closes.
                    if (!object.getBoolean("error")) {
                        WorkDB workDB = new WorkDB(getApplicationContext());
                        workDB.insert(object.getString("work_id"), userDB.get("UID"), null, object.getString("count"), null, null, object.getString("work_date"), object.getString("work_time"), object.getString("duration"), object.getString("state"));
                        sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                        sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                        startActivity(new Intent(getApplicationContext(), Detail.class).putExtra("code", object.getString("work_id")));
                        finish();
                    }
                    else{
                        String cause = object.getString("cause");
                        // Known causes are mapped to a number, and an unknown cause stays -1. In
                        // that case no message is shown, but the load overlay is still hidden.
                        int type = -1;
                        switch(cause){
                            case "empty":
                                type = 0;
                                break;
                            case "find_client":
                                type = 1;
                                break;
                            case "insert":
                                type = 2;
                                break;
                            case "candidate":
                                type = 3;
                                break;
                        }
                        switch (type){
                            case 0:
                                Toast.makeText(Request.this, "Faltan algunos detalles", Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                            case 2:
                                Toast.makeText(Request.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                // A "candidate" result opens RequestResult while this activity
                                // stays open underneath. hideLoad below then clears the overlay.
                                startActivity(new Intent(getApplicationContext(), RequestResult.class).putExtra("type", "candidate"));
                                break;
                        }
                        hideLoad();
                    }
                }
                catch (JSONException e) {
                    Log.e("Logs", e.toString());
                    Toast.makeText(Request.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                    hideLoad();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Logs", error.toString());
                Toast.makeText(Request.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                hideLoad();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The uid and token read from UserDB go with every request.
                Map<String, String> params = new HashMap<>();
                params.put("uid", userDB.get("UID"));
                params.put("token", userDB.get("TOKEN"));
                JSONArray jsArray = new JSONArray();
                // Sends the 1-based positions of the selected services as a JSON array. For
                // example, flags {true,false,true,false,false} become [1,3].
                for(int i = 0; i < services.length; i++){
                    if(services[i])
                        jsArray.put(i+1);
                }
                params.put("service", jsArray.toString());
                // The address title and description are always sent. lat and lng are added only
                // once a position has been received.
                JSONObject jsAddress = new JSONObject();
                try {
                    jsAddress.put("address", addressTitle.getText());
                    jsAddress.put("description", addressDescription.getText());
                    // No position until an address has been chosen
                    if(addressPosition != null){
                        jsAddress.put("lat", addressPosition.latitude);
                        jsAddress.put("lng", addressPosition.longitude);
                    }
                }
                catch (JSONException e){
                    Log.e("Logs", e.toString());
                }
                params.put("location", jsAddress.toString());
                params.put("duration", String.valueOf(duration));
                params.put("date_work", dateSelected);
                params.put("time_work", timeSelected);
                params.put("pay", payType);
                JSONObject jsDetail = new JSONObject();
                try {
                    // The amounts are taken from the displayed text with the "$" removed. They
                    // keep the es-AR decimal comma, so "$1850,00" is sent as "1850,00".
                    jsDetail.put("service", amount1.getText().toString().replace("$", ""));
                    jsDetail.put("travel", amount2.getText().toString().replace("$", ""));
                    jsDetail.put("fee", amount3.getText().toString().replace("$", ""));
                    jsDetail.put("total", amount4.getText().toString().replace("$", ""));
                }
                catch (JSONException e){
                    Log.e("Logs", e.toString());
                }
                params.put("detail", jsDetail.toString());
                // A new RandomString(10) value is sent as the code on each call.
                RandomString random = new RandomString(10);
                params.put("code", random.nextString());
                return params;
            }
        };
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    private void getRate() {
        // The rate request has no parameters. Its reply fills every rate field, redraws the prices
        // and then reveals the form.
        StringRequest request = new StringRequest(StringRequest.Method.POST, "https://service.example/app/client/rate.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (!object.getBoolean("error")) {
                        DATE = object.getString("date");
                        TIME = object.getString("time");
                        MIN_DATE = object.getLong("min_date");
                        MAX_DATE = object.getLong("max_date");
                        GENERAL = object.getDouble("general");
                        EXPRESS = object.getDouble("express");
                        TRAVEL = object.getDouble("travel");
                        FEE = object.getDouble("fee");
                        // setPrice only shows amounts if a date has already been picked, otherwise
                        // it waits for onDateSet.
                        setPrice();
                        hidePreload();
                    }
                    else{
                        // Without rates no price can be computed, so every failure path closes the
                        // screen.
                        Toast.makeText(Request.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                catch (JSONException e) {
                    Log.e("Logs", e.toString());
                    Toast.makeText(Request.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Logs", error.toString());
                Toast.makeText(Request.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                finish();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    private void setPrice(){
        // Nothing is computed until both the server date and a selected date exist. This also
        // keeps the displayed amounts empty before getRate succeeds.
        if(DATE != null && dateSelected != null){
            double works = duration;
            double price;
            // The express rate applies when the selected date matches the rate's date
            if(DATE.equals(dateSelected)){
                price = EXPRESS;
                detail1Type.setVisibility(View.VISIBLE);
                detail1Type.setBackground(getResources().getDrawable(R.drawable.bg_round_purple));
                detail1TypeText.setText("Express");
            }
            else{
                price = GENERAL;
                detail1Type.setVisibility(View.VISIBLE);
                detail1Type.setBackground(getResources().getDrawable(R.drawable.bg_round_black));
                detail1TypeText.setText("General");
            }
            // Worked example: with 3 hours, price 500, TRAVEL 100 and FEE 10, the amounts are
            // service 1500, travel 200 (always twice TRAVEL), fee 150 and total 1850. Each is
            // formatted with two decimals in es-AR, for example "$1850,00".
            String price_1 = "$"+String.format(new Locale("es", "AR"),"%.2f", works*price);
            amount1.setText(price_1);
            String price_2 = "$"+String.format(new Locale("es", "AR"),"%.2f", 2*TRAVEL);
            amount2.setText(price_2);
            String price_3 = "$"+String.format(new Locale("es", "AR"),"%.2f", works*price*(FEE/100));
            amount3.setText(price_3);
            String price_4 = "$"+String.format(new Locale("es", "AR"),"%.2f", (works*price)+(2*TRAVEL)+(works*price*(FEE/100)));
            amount4.setText(price_4);
        }
    }

    private void showSuccess(){
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        success.setVisibility(View.VISIBLE);
        int cx = main.getWidth()/2;
        int cy = main.getHeight();
        int finalRadius = (int) Math.hypot(main.getWidth(), main.getHeight());
        Animator anim = ViewAnimationUtils.createCircularReveal(success, cx, cy, 0, finalRadius);
        anim.start();
    }

    @Override
    protected void onDestroy() {
        // The receivers are null when onCreate finished early for lack of extras, so each one is
        // unregistered only if it was registered.
        super.onDestroy();
        if(addressReceiver != null){
            unregisterReceiver(addressReceiver);
        }
        if(payReceiver != null){
            unregisterReceiver(payReceiver);
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The picker month is 0-based. It indexes Constants.MONTHS directly and is shifted by one
        // for the stored string.
        String monthText = day +" de "+ Constants.MONTHS[month];
        // Only the month is zero-padded. For example, month index 2 and day 5 give year-03-5,
        // which is the exact form setPrice compares with DATE.
        dateSelected = year + "-" + addCero(String.valueOf(month+1), 2) + "-" + day;
        dateText.setText(monthText);
        // Changing the date can switch between the express and general rate, so the prices are
        // recomputed.
        setPrice();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // Both parts are zero-padded to two digits, so hour 9 and minute 5 give "09:05". The time
        // does not change the price, so setPrice is not called here.
        timeSelected = String.format(new Locale("es", "AR"),"%02d",hour)+":"+String.format(new Locale("es", "AR"),"%02d",minute);
        timeText.setText(timeSelected);
    }

    /**
     * Left-pads number with zeros up to digits characters. For example, "3" with 2 gives "03",
     * while "12" or any longer input is returned unchanged.
     */
    private static String addCero(String number, int digits){
        StringBuilder response = new StringBuilder();
        int add = digits - number.length();
        if(add >= 1){
            for (int i = 0; i < add; i++){
                response.append("0");
            }
            number = response + number;
        }
        return number;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow simply closes this screen.
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
