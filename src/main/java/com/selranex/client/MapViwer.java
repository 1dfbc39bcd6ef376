/*
 * Shows a single marker on a styled map at the coordinates passed as "lat" and "lng" intent
 * extras. onCreate builds the MapView and asks for the map asynchronously, so the marker and
 * camera are only set once the ready callback runs. Each lifecycle method then forwards to the
 * MapView, which needs these calls to draw and to free its resources. Each forward is wrapped so
 * that an activity that closed early without a map still reaches its super call.
 */
package com.selranex.client;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapViwer extends AppCompatActivity {

    /**
     * Assigned only when the launching intent has extras; otherwise it stays null for the whole
     * lifecycle.
     */
    private MapView mMapView;
    private GoogleMap gMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Without extras there is no location to show, so the activity closes before any layout is
        // inflated.
        if(bundle != null && !bundle.isEmpty()) {
            setContentView(R.layout.activity_map_viwer);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if(getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Mapa");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // getDouble returns 0.0 for a missing key, so a bundle without either key still places
            // the marker, using 0.0 for that coordinate.
            final double LAT = bundle.getDouble("lat");
            final double LNG = bundle.getDouble("lng");
            mMapView = findViewById(R.id.mapView);
            // The MapView must get onCreate with the saved state before getMapAsync; it is resumed
            // here as well as in the activity's own onResume.
            mMapView.onCreate(savedInstanceState);
            mMapView.onResume();
            try {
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
                        // If the raw style resource is missing, the map keeps its default look and
                        // the marker is still added.
                        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.base_map_style));
                    } catch (Resources.NotFoundException e) {
                        Log.e("Logs", e.toString());
                    }
                    LatLng SELECTED = new LatLng(LAT,LNG);
                    googleMap.addMarker(new MarkerOptions().position(SELECTED).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_notification_marker_purple)));
                    // Jumps straight to the marker with no animation, at zoom 16.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 16));
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onStart(){
        try {
            // Swallows any exception, including the one thrown when mMapView was never assigned
            // because onCreate called finish.
            mMapView.onStart();
        } catch (Exception ignored){}

        super.onStart();
    }

    @Override
    public void onPause(){
        try {
            mMapView.onPause();
        } catch (Exception ignored){}

        super.onPause();
    }

    @Override
    public void onStop(){
        try {
            mMapView.onStop();
        } catch (Exception ignored){}

        super.onStop();
    }

    @Override
    public void onResume(){
        try {
            mMapView.onResume();
        } catch (Exception ignored){}
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState){
        try {
            mMapView.onSaveInstanceState(outState);
        } catch (Exception ignored) {}
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory(){
        try {
            mMapView.onLowMemory();
        } catch (Exception ignored){}
        super.onLowMemory();
    }

    @Override
    public void onDestroy(){
        try {
            mMapView.onDestroy();
        } catch (Exception ignored){}
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
