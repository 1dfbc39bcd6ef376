/*
 * Runs the client home screen, which has three parts: five service tiles, a sliding panel that
 * lists jobs, and an update banner. Tapping a tile toggles its flag in services. The whole flag
 * array goes to Request through the Next card. onCreate wires the views, three broadcast receivers
 * and the listeners, then setRecyclerView starts getCourse. Each reply path of getCourse ends in
 * getUpdate. The panel height measured by the header layout listener is stored in savePanelHeight
 * and reused by showCourse. showUpdate shrinks the panel to zero and hideUpdate restores it
 * according to workDB.check(). Logging out empties both local stores and opens Sign.
 */
package com.selranex.client;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // BASIC
    private DrawerLayout drawerLayout;
    private LinearLayout serviceBox;
    /**
     * Opens Request. It is made visible only while at least one tile is selected, through showNext
     * and hideNext.
     */
    private CardView next;

    // BASIC STORAGE
    private UserDB userDB;
    /**
     * check() decides the panel everywhere it is read: false shows it at savePanelHeight, true
     * shrinks it to zero.
     */
    private WorkDB workDB;

    // APP VERSION CODE (READ FROM PACKAGE INFO)
    private int VERSION_CODE = 8;

    // GENERAL VALUES
    private int windowSize = 0;

    // MENU
    private ImageView menuIcon;

    // ANIMATIONS
    private Animation fadeIn;
    /**
     * Both fades are shared by the list, the loader and the update banner, so they are built once
     * in initAnimation before any show or hide call.
     */
    private Animation fadeOut;

    // HANDLER
    private Handler handler = new Handler();

    // REQUEST
    private RelativeLayout load;

    private RelativeLayout service1;
    private RelativeLayout service2;
    private RelativeLayout service3;
    private RelativeLayout service4;
    private RelativeLayout service5;
    /**
     * Uses the same order as icon, text and services, so index i in all four arrays refers to one
     * tile; reset depends on this alignment.
     */
    private RelativeLayout[] service;

    private ImageView icon1;
    private ImageView icon2;
    private ImageView icon3;
    private ImageView icon4;
    private ImageView icon5;
    private ImageView[] icon;

    private TextView text1;
    private TextView text2;
    private TextView text3;
    private TextView text4;
    private TextView text5;
    private TextView[] text;

    /**
     * One selection flag per tile, indexed 0 to 4. It is flipped only by animate and reassigned in
     * reset, and it is sent whole as the "services" extra.
     */
    private boolean[] services = new boolean[] {false, false, false, false, false};

    // SLIDING UP PANEL
    private boolean keyboard = false;
    /**
     * True while the panel is expanded. The panel listener sets it, and the info click and the
     * back button read it.
     */
    private boolean state = false;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private RelativeLayout mainInfo;
    /**
     * Height of the main_info header, refreshed on each layout change; it is 0 until the first
     * layout pass.
     */
    private int savePanelHeight = 0;

    // RECYCLER VIEW
    private RecyclerView list;
    private GridLayoutManager gridLayout;
    private RelativeLayout courseLoad;
    private HomeAdapter adapter;
    /**
     * Mutated in place by getCourse; each clear or fill is followed by notifyDataSetChanged so the
     * adapter sees the change.
     */
    private List<HomeAdapter.Item> items = new ArrayList<>();

    // UPDATE DIALOG
    private RelativeLayout update;
    private Button later;
    private Button download;

    // MESSAGING CHANNELS
    public static final String RESET_CHANNEL = "HELP_HOUSE_CLIENT_HOME_RESET_CHANNEL";
    /**
     * All three receivers are registered in onCreate and unregistered in onDestroy. They run on
     * the main thread, so none fires before onCreate has assigned every field below.
     */
    private BroadcastReceiver resetReceiver;
    public static final String UPDATE_CHANNEL = "HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL";
    private BroadcastReceiver updateReceiver;
    public static final String HIDE_CHANNEL = "HELP_HOUSE_CLIENT_HOME_HIDE_CHANNEL";
    private BroadcastReceiver hideReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // INSTANCE
        PubnubSingleton pubnubSingleton = PubnubSingleton.getInstance(getApplicationContext());
        pubnubSingleton.getPub();

        // RESET CHANNEL
        resetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reset();
            }
        };
        registerReceiver(resetReceiver, new IntentFilter(Home.RESET_CHANNEL));

        // UPDATE CHANNEL
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // SHOW WORK VIEW IF IN WORK
                if (!workDB.check()) { getCourse(); showCourse(); }
                else { hideCourse(); }
            }
        };
        registerReceiver(updateReceiver, new IntentFilter(Home.UPDATE_CHANNEL));

        // HIDE CHANNEL
        hideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only collapses the panel; the state flag and the arrow follow through the panel
                // listener.
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        };
        registerReceiver(hideReceiver, new IntentFilter(Home.HIDE_CHANNEL));

        // INIT ANIMATION
        initAnimation();

        // USER DB
        userDB = new UserDB(getApplicationContext());

        // WORK DB
        workDB = new WorkDB(getApplicationContext());

        // NAVIGATION
        drawerLayout = (DrawerLayout) findViewById(R.id.main);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigation);
        // Menu taps arrive in onNavigationItemSelected below.
        navigationView.setNavigationItemSelectedListener(this);

        // MENU
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.menu);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(navigationView);
            }
        });

        menuIcon = (ImageView) findViewById(R.id.menuIcon);

        // CONTENT
        load = (RelativeLayout) findViewById(R.id.load);

        // SERVICES
        serviceBox = (LinearLayout) findViewById(R.id.serviceBox);
        service1 = (RelativeLayout) findViewById(R.id.service1);
        service2 = (RelativeLayout) findViewById(R.id.service2);
        service3 = (RelativeLayout) findViewById(R.id.service3);
        service4 = (RelativeLayout) findViewById(R.id.service4);
        service5 = (RelativeLayout) findViewById(R.id.service5);
        // Groups the tiles so reset can reach them by index.
        service = new RelativeLayout[] {service1, service2, service3, service4, service5};
        icon1 = (ImageView) findViewById(R.id.icon1);
        icon2 = (ImageView) findViewById(R.id.icon2);
        icon3 = (ImageView) findViewById(R.id.icon3);
        icon4 = (ImageView) findViewById(R.id.icon4);
        icon5 = (ImageView) findViewById(R.id.icon5);
        icon = new ImageView[] {icon1, icon2, icon3, icon4, icon5};
        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        text3 = (TextView) findViewById(R.id.text3);
        text4 = (TextView) findViewById(R.id.text4);
        text5 = (TextView) findViewById(R.id.text5);
        text = new TextView[] {text1, text2, text3, text4, text5};

        // SERVICES ON CLICK
        service1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            // The index passed here must match this tile's position in service, icon and text.
            animate(0, service1, icon1, text1);
        } });
        service2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            animate(1, service2, icon2, text2);
        } });
        service3.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            animate(2, service3, icon3, text3);
        } });
        service4.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            animate(3, service4, icon4, text4);
        } });
        service5.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            animate(4, service5, icon5, text5);
        } });

        // NEXT
        next = (CardView) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            // Sends all five flags, unselected ones included; Request reads them as a boolean
            // array.
            startActivity(new Intent(getApplicationContext(), Request.class).putExtra("services", services));
        } });

        // ON KEYBOARD SHOW/HIDE
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                drawerLayout.getWindowVisibleDisplayFrame(rect);
                int height = drawerLayout.getRootView().getHeight();

                // The keyboard counts as shown when more than 15% of the root height lies below
                // the visible frame. For example, a root 2000 px tall with the visible bottom at
                // 1600 px gives 400 > 300, so keyboard is true.
                if (height - rect.bottom > height * 0.15) keyboard = true;
                else keyboard = false;

                // windowSize is the slide distance for the Next card. It keeps its last positive
                // value and stays 0 until the first measured layout.
                if (drawerLayout.getMeasuredHeight() > 0) windowSize = drawerLayout.getMeasuredHeight();
            }
        });

        // SLIDING UP PANEL
        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.main_panel);
        final ImageView arrowIcon = (ImageView) findViewById(R.id.main_info_arrow);
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) { }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Only COLLAPSED and EXPANDED change state and rotate the arrow over 300 ms.
                // Intermediate states such as DRAGGING leave both as they were.
                if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) { state = false; arrowIcon.animate().setDuration(300).rotation(0); }
                else if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) { state = true; arrowIcon.animate().setDuration(300).rotation(180); }
            }
        });
        mainInfo = (RelativeLayout) findViewById(R.id.main_info);
        mainInfo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            // Toggles the panel from the header, based on the current state flag.
            if (state) slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            else slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } });

        // SET PANEL HEIGHT (ON LAYOUT LOADED)
        mainInfo.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // i1 and i3 are the new top and bottom, so their difference is the header height.
                // For example, top 0 and bottom 180 store 180 px.
                savePanelHeight = i3 - i1;
                Log.d("Logs", String.valueOf(workDB.check()));
                // SHOW WORK VIEW IF IN WORK
                if (!workDB.check()) showCourse();
                else hideCourse();
            }
        });

        // COURSE RECYCLER
        list = (RecyclerView) findViewById(R.id.scrollView);
        courseLoad = (RelativeLayout) findViewById(R.id.courseLoad);
        // list and courseLoad must already be assigned, because this sets the adapter and sends
        // the first fetch.
        setRecyclerView();

        // GET APP VERSION
        try {
            PackageInfo packageInfo = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            // getLongVersionCode exists from API 28. The int cast keeps its low 32 bits, which
            // hold versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { VERSION_CODE = (int) packageInfo.getLongVersionCode(); }
            else { VERSION_CODE = packageInfo.versionCode; }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure VERSION_CODE keeps its initial value, and that value is what getUpdate
            // sends.
            Log.e("Logs", e.toString());
        }

        // UPDATE DIALOG
        update = (RelativeLayout) findViewById(R.id.update);

        later = (Button) findViewById(R.id.later);
        later.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            hideUpdate();
        } });

        download = (Button) findViewById(R.id.download);
        download.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            final String appPackageName = getPackageName();
            // The market: URI opens an installed store app. If no activity handles it, the store's
            // web page is opened instead.
            try { startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName))); } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            // The banner is hidden after either attempt, and hideUpdate then restores the panel.
            hideUpdate();
        } });
    }

    private void showCourse() {
        // Skipped while the update banner is visible, so the zero height set by showUpdate holds
        // until hideUpdate. The panel and the workMargin spacer get the same height, so the spacer
        // reserves room for the panel.
        if (update.getVisibility() == View.GONE) {
            // SET MARGIN
            LinearLayout workMargin = (LinearLayout) findViewById(R.id.workMargin);
            ViewGroup.LayoutParams params = workMargin.getLayoutParams();
            slidingUpPanelLayout.setPanelHeight(savePanelHeight);
            params.height = savePanelHeight;
            workMargin.setLayoutParams(params);
        }
    }

    private void hideCourse() {
        LinearLayout workMargin = (LinearLayout) findViewById(R.id.workMargin);
        ViewGroup.LayoutParams params = workMargin.getLayoutParams();
        // Zeroes the panel and the spacer together with no visibility check, the reverse of
        // showCourse.
        slidingUpPanelLayout.setPanelHeight(0);
        params.height = 0;
        workMargin.setLayoutParams(params);
    }

    private void setRecyclerView() {
        // A grid with a span count of 1 lays items out as a single vertical column.
        gridLayout = new GridLayoutManager(getApplicationContext(), 1);
        list.setLayoutManager(gridLayout);

        HomeAdapter.ClickListener clickListener = new HomeAdapter.ClickListener() {
            @Override
            public void onPositionClicked(int position, String data) {
                // Type and action are read from items at the clicked position; the data argument
                // is not used.
                String type = items.get(position).getType();
                String value = items.get(position).getAction();
                // Both known types open Detail with the action passed as "code". Any other type
                // does nothing.
                switch (type) {
                    case "pending": {
                        startActivity(new Intent(getApplicationContext(), Detail.class).putExtra("code", value));
                        break;
                    }
                    case "course": {
                        startActivity(new Intent(getApplicationContext(), Detail.class).putExtra("code", value));
                        break;
                    }
                }
            }
            @Override
            public void onLongClicked(int position) {
            }
        };
        adapter = new HomeAdapter(items, clickListener);

        list.setAdapter(adapter);

        // First fetch; the loader is shown until a reply arrives.
        getCourse();
    }

    private void getCourse() {
        // Shows the loader, empties the list, then posts uid and token. On a good reply it
        // rebuilds items from the "list" array by each entry's state code. Every outcome hides the
        // loader and then calls getUpdate.
        showCourseLoad();

        // The list is emptied, and the adapter told, before the request is sent.
        items.clear();
        adapter.notifyDataSetChanged();

        // Volley delivers listeners on the main thread, so items and the views are only touched
        // there.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, "https://service.example/app/client/course.php",
            new Response.Listener<String>() { @Override public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // A reply with error true is handled like a failed request: the loader hides
                    // and a toast shows, and the list stays empty.
                    if (!object.getBoolean("error")) {
                        JSONArray array = object.getJSONArray("list");
                        int length = array.length();
                        // A reply to an earlier request still in flight may have filled the list.
                        items.clear();
                        adapter.notifyDataSetChanged();
                        if (length > 0) {
                            for (int i = 0; i < length; i++) {
                                // State 0 becomes a Pending item with only service and id. States
                                // 2, 3, 4 and 7 build identical Course items that also need a user
                                // object with picture and name. Any other state is skipped. A
                                // missing key throws JSONException, which stops the loop; entries
                                // added before it stay in items.
                                int state = array.getJSONObject(i).getInt("state");
                                switch (state) {
                                    case 0: {
                                        items.add(new HomeAdapter.Pending(
                                            array.getJSONObject(i).getString("service"),
                                            array.getJSONObject(i).getString("id")
                                        ));
                                        break;
                                    }
                                    case 2: {
                                        items.add(new HomeAdapter.Course(
                                            array.getJSONObject(i).getJSONObject("user").getString("picture"),
                                            array.getJSONObject(i).getJSONObject("user").getString("name"),
                                            array.getJSONObject(i).getString("time"),
                                            array.getJSONObject(i).getString("service"),
                                            array.getJSONObject(i).getString("id")
                                        ));
                                        break;
                                    }
                                    case 7: {
                                        items.add(new HomeAdapter.Course(
                                            array.getJSONObject(i).getJSONObject("user").getString("picture"),
                                            array.getJSONObject(i).getJSONObject("user").getString("name"),
                                            array.getJSONObject(i).getString("time"),
                                            array.getJSONObject(i).getString("service"),
                                            array.getJSONObject(i).getString("id")
                                        ));
                                        break;
                                    }
                                    case 3: {
                                        items.add(new HomeAdapter.Course(
                                            array.getJSONObject(i).getJSONObject("user").getString("picture"),
                                            array.getJSONObject(i).getJSONObject("user").getString("name"),
                                            array.getJSONObject(i).getString("time"),
                                            array.getJSONObject(i).getString("service"),
                                            array.getJSONObject(i).getString("id")
                                        ));
                                        break;
                                    }
                                    case 4: {
                                        items.add(new HomeAdapter.Course(
                                            array.getJSONObject(i).getJSONObject("user").getString("picture"),
                                            array.getJSONObject(i).getJSONObject("user").getString("name"),
                                            array.getJSONObject(i).getString("time"),
                                            array.getJSONObject(i).getString("service"),
                                            array.getJSONObject(i).getString("id")
                                        ));
                                        break;
                                    }
                                }
                            }
                            // One notification after the loop covers all the added entries.
                            adapter.notifyDataSetChanged();
                        } else Log.e("Logs", "EMPTY");
                        // The loader hides whether the list came back empty or filled.
                        hideCourseLoad();
                    } else {
                        hideCourseLoad();
                        Toast.makeText(Home.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("Logs", e.toString());
                    hideCourseLoad();
                    // A body that is not the expected JSON gets the same toast as an error reply.
                    Toast.makeText(Home.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                }

                // CHECK FOR UPDATE
                getUpdate();
            } },
            new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) {
                Log.e("Logs", error.toString());
                hideCourseLoad();
                Toast.makeText(Home.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
                // The update check runs even when the list request fails.
                getUpdate();
            } }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> send = new HashMap<>();
                // Both values are read from userDB when Volley builds the body, not when the
                // request is created.
                send.put("uid", userDB.get("UID"));
                send.put("token", userDB.get("TOKEN"));
                return send;
            }
        };
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    private void getUpdate() {
        // Posts uid, token and VERSION_CODE. The banner shows only when the reply has error false
        // and update true. Parse and network failures are only logged, and the screen is left as
        // it was.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, "https://service.example/app/client/update.php",
                new Response.Listener<String>() { @Override public void onResponse(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (!object.getBoolean("error")) {
                            if (object.getBoolean("update")) showUpdate();
                        }
                    } catch (JSONException e) {
                        Log.e("Logs", e.toString());
                    }
                } },
                new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) {
                    Log.e("Logs", error.toString());
                } }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> send = new HashMap<>();
                send.put("uid", userDB.get("UID"));
                send.put("token", userDB.get("TOKEN"));
                send.put("version", String.valueOf(VERSION_CODE));
                return send;
            }
        };
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    private void initAnimation() {
        // Fade-in decelerates and fade-out accelerates, both over 150 ms.
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(150);

        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(150);
    }

    private void showCourseLoad() {
        // The visibility guard keeps repeated calls from restarting the fade while the loader is
        // already shown.
        if (courseLoad.getVisibility() == View.GONE) {
            list.startAnimation(fadeOut);
            list.setVisibility(View.GONE);
            courseLoad.startAnimation(fadeIn);
            courseLoad.setVisibility(View.VISIBLE);
        }
    }

    private void hideCourseLoad() {
        // Runs only while the loader is visible, so a second reply does not replay the swap.
        if (courseLoad.getVisibility() == View.VISIBLE) {
            courseLoad.startAnimation(fadeOut);
            courseLoad.setVisibility(View.GONE);
            list.startAnimation(fadeIn);
            list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips the flag at int_service and animates the tile over 250 ms. Deselecting tints the
     * background from accent to light grey and fades the icon and text from white to dark
     * blue-grey; selecting runs the reverse. After the flip, the Next card is shown if any flag is
     * set and hidden if none is.
     */
    private void animate(final int int_service, final RelativeLayout service, final ImageView icon, final TextView text) {
        if (services[int_service]) {
            services[int_service] = false;

            // The drawable is re-set as the background on every frame with a MULTIPLY filter of
            // the interpolated color, so the tile follows the animation.
            Drawable mDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.item_home_service);
            int colorFrom = getResources().getColor(R.color.colorAccent);
            int colorTo = getResources().getColor(R.color.grey_lighten_5);
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(250);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mDrawable.setColorFilter(new PorterDuffColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY));
                    service.setBackground(mDrawable);
                }
            });
            colorAnimation.start();

            int colorF = getResources().getColor(R.color.white);
            int colorT = getResources().getColor(R.color.blue_grey_darken_3);
            ValueAnimator colorAnimation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorF, colorT);
            colorAnimation2.setDuration(250);
            colorAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Icon and text share one animated color value per frame.
                    icon.setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                    text.setTextColor((Integer) animator.getAnimatedValue());
                }
            });
            colorAnimation2.start();
        } else {
            services[int_service] = true;

            Drawable mDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.item_home_service);
            int colorFrom = getResources().getColor(R.color.grey_lighten_5);
            int colorTo = getResources().getColor(R.color.colorAccent);
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(250);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mDrawable.setColorFilter(new PorterDuffColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY));
                    service.setBackground(mDrawable);
                }
            });
            colorAnimation.start();

            int colorF = getResources().getColor(R.color.blue_grey_darken_3);
            int colorT = getResources().getColor(R.color.white);
            ValueAnimator colorAnimation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorF, colorT);
            colorAnimation2.setDuration(250);
            colorAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    icon.setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                    text.setTextColor((Integer) animator.getAnimatedValue());
                }
            });
            colorAnimation2.start();
        }

        boolean visible = false;
        // Stops at the first set flag. For example, {false, true, false, false, false} shows Next,
        // and all false hides it.
        for (int i = 0; i < services.length; i++) {
            if (services[i]) { showNext(); visible = true; break; }
        }
        if (!visible) { hideNext(); }
    }

    private void showNext() {
        // Only starts the slide when the card is hidden. It rises from windowSize pixels below its
        // place over 200 ms; with windowSize 0 it appears without moving.
        if (next.getVisibility() == View.GONE) {
            next.setVisibility(View.VISIBLE);

            Animation animation = new TranslateAnimation(0, 0,  windowSize, 0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(200);
            next.startAnimation(animation);
        }
    }

    private void hideNext() {
        // Slides down by windowSize over 200 ms. The card is set to GONE right after the animation
        // starts.
        if (next.getVisibility() == View.VISIBLE) {
            Animation animation = new TranslateAnimation(0, 0, 0, windowSize);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(200);
            next.startAnimation(animation);

            next.setVisibility(View.GONE);
        }
    }

    private void showUpdate() {
        // Fades the banner in only when it is hidden, then shrinks the panel. showCourse leaves
        // the panel at zero while the banner stays visible.
        if (update.getVisibility() == View.GONE) {
            update.startAnimation(fadeIn);
            update.setVisibility(View.VISIBLE);

            hideCourse();
        }
    }

    private void hideUpdate() {
        // The fade runs only if the banner is visible, but the panel below is restored either way.
        if (update.getVisibility() == View.VISIBLE) {
            update.startAnimation(fadeOut);
            update.setVisibility(View.GONE);
        }

        // SHOW WORK VIEW IF IN WORK
        if (!workDB.check()) showCourse();
        else hideCourse();
    }

    /**
     * Runs animate on each selected tile, which clears its flag and fades it back. For example,
     * {true, false, true, false, false}: after index 0 is cleared, Next stays because index 2 is
     * still set; after index 2 is cleared, hideNext runs. The array then ends as five false flags.
     */
    private void reset() {
        hideNext();
        for (int i = 0; i < services.length; i++) {
            if (services[i]) {
                animate(i, service[i], icon[i], text[i]);
            }
        }
        services = new boolean[] {false, false, false, false, false};
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navHistory: {
                startActivity(new Intent(getApplicationContext(), History.class));
                break;
            }
            case R.id.navProfile: {
                startActivity(new Intent(getApplicationContext(), Profile.class));
                break;
            }
            case R.id.navPay: {
                startActivity(new Intent(getApplicationContext(), Pay.class));
                break;
            }
            case R.id.navAbout: {
                startActivity(new Intent(getApplicationContext(), About.class));
                break;
            }
            case R.id.navLogout: {
                PubnubSingleton.getInstance(getApplicationContext()).logOut();

                // The topic uses the uid, so it is read before userDB.delete clears it. If the
                // first unsubscribe throws, the app is initialized and the call is tried once
                // more.
                try { FirebaseMessaging.getInstance().unsubscribeFromTopic("CLIENT_" + userDB.get("UID")); } catch (Exception e) {
                    FirebaseApp.initializeApp(this);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("CLIENT_" + userDB.get("UID"));
                }

                userDB.delete();
                workDB.delete();
                // Both stores are emptied before Sign opens, and finish removes this screen.
                startActivity(new Intent(getApplicationContext(), Sign.class));
                finish();
                break;
            }
        }
        // The drawer closes for every item. Returning true marks the item as selected.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is unregistered only if it was created.
        if (resetReceiver != null) unregisterReceiver(resetReceiver);
        if (updateReceiver != null) unregisterReceiver(updateReceiver);
        if (hideReceiver != null) unregisterReceiver(hideReceiver);
    }

    @Override
    public void onBackPressed()
    {
        // Collapses an expanded panel first. Otherwise it opens the launcher home screen without
        // calling super, so this activity is not finished.
        if (state) slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        else { Intent a = new Intent(Intent.ACTION_MAIN); a.addCategory(Intent.CATEGORY_HOME); a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(a); }
    }
}
