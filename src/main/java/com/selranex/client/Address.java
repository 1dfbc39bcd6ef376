/*
 * Lets the user pick an address, either on a map or from place search suggestions, and hands it
 * back by broadcast. Typing in the search box fetches autocomplete predictions biased to a fixed
 * rectangle and rebuilds the result list. In both places that build the list, the first row is the
 * map-picker entry, and choosing a prediction fetches its coordinates and moves the camera there.
 * Whenever the camera comes to rest, GetStreetNameTask reverse-geocodes its center into the
 * picker's address label, and `position` follows the last point geocoded or fetched. The lockMove
 * flag suppresses that idle lookup after a camera move made by code, and Save broadcasts title,
 * description and position, then finishes.
 */
package com.selranex.client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Address extends AppCompatActivity {
	
	/**
	 * Created while the activity is constructed on the main thread, so lockMoveRunnable runs there
	 * after its delay.
	 */
	private Handler handler = new Handler();
	/**
	 * Re-enables camera-idle geocoding; posted 750 ms after placesLocation moves the camera.
	 */
	private Runnable lockMoveRunnable = new Runnable(){
		@Override
		public void run() {
			lockMove = false;
		}
	};

	private PlacesClient placesClient;
	private AutocompleteSessionToken placesToken;
	private RectangularBounds placesBounds;
	/**
	 * Parallel to the rows of resultBox's adapter: index i holds the place ID for row i, with
	 * "map" at index 0 for the map-picker row. It must be rebuilt together with the adapter's
	 * list, or click positions would resolve to the wrong place.
	 */
	private List<String> autocompleteIdList = new ArrayList<>();

	private Geocoder geocoder;
	/**
	 * Location sent by Save; written by getStreetName on a background thread and by
	 * placesLocation's success callback on the main thread.
	 */
	private LatLng position;
	private RelativeLayout back;
	private MapView mMapView;
	private ListView resultBox;
	private RelativeLayout pickerBox;
	private TextView save, pickerBoxDetailAddress;
	private EditText pickerBoxDetailText, searchBoxText;
	private GoogleMap gMap;

	/**
	 * Content height plus toolbar height, refreshed on each layout pass; used as the slide
	 * distance so the picker box starts or ends below the visible area.
	 */
	private int windowSize = 0;
	/**
	 * True while a camera move made by code should not trigger geocoding; cleared by
	 * lockMoveRunnable and at the end of every GetStreetNameTask.
	 */
	private boolean lockMove = false;
	/**
	 * Estimated by the global layout listener below; read by showKeyBoard and hideKeyBoard.
	 */
	private boolean keyboard = false;
	private Toolbar toolbar;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null){
			getSupportActionBar().setTitle("Dirección");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

        searchBoxText = findViewById(R.id.searchBoxText);
        searchBoxText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override 
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change sends a new request and nothing cancels earlier ones, so the list
				// shows whichever response's success callback runs last.
				placesAutocomplete(s.toString());
			}

			@Override 
    		public void afterTextChanged(Editable s){}
		});

		resultBox = findViewById(R.id.resultBox);
		resultBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The click position indexes autocompleteIdList, which is built in step with the
				// adapter's rows; the "map" entry only opens the picker without moving the camera.
				String reference = autocompleteIdList.get(position);
				if(reference.equals("map")) {
					showMapMarker();
				}
				else{
					// The row's title is shown as the address right away, while the place's
					// coordinates are still being fetched.
					String title = ((TextView)view.findViewById(R.id.title)).getText().toString();
					pickerBoxDetailAddress.setText(title);
					placesLocation(reference);
				}
			}
		});

		// Places must be initialized before createClient, and one session token is reused for
		// every autocomplete request of this activity.
		Places.initialize(getApplicationContext(), getResources().getString(R.string.google_maps_key));
		placesClient = Places.createClient(this);
		placesToken = AutocompleteSessionToken.newInstance();
		// Southwest and northeast corners of the rectangle used as a location bias for
		// autocomplete, not as a hard restriction.
		placesBounds = RectangularBounds.newInstance(
				new LatLng(-24.885174, -65.503758),
				new LatLng(-24.70877, -65.3551)
			);

		// Seeds the list with only the map-picker row (type "1") so the picker can be opened
		// before any search.
		autocompleteIdList.clear();
		List<Map<String,String>> list = new ArrayList<>();
		Map<String,String> selraNex = new HashMap<>(1);
		selraNex.put("type", "1");
		list.add(selraNex);
		autocompleteIdList.add("map");

		AddressMapListAdapter addressMapListAdapter = new AddressMapListAdapter(getApplicationContext(), list);
		resultBox.setAdapter(addressMapListAdapter);

        pickerBox = findViewById(R.id.pickerBox);
        pickerBoxDetailAddress = findViewById(R.id.pickerBoxDetailAddress);
		pickerBoxDetailText = findViewById(R.id.pickerBoxDetailText);
		back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		mMapView = findViewById(R.id.mapView);
        // MapView needs its lifecycle forwarded by hand; it gets the saved bundle here and is
        // resumed once before the onResume override runs.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

		try {
	    	MapsInitializer.initialize(this.getApplicationContext());
	    } 
	    catch (Exception e) {
			e.printStackTrace();
		}

	    mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
	    	public void onMapReady(GoogleMap googleMap) {
	    		gMap = googleMap;
	    		// Either permission is enough here to enable the my-location layer and jump to the
	    		// device position; otherwise both are requested under code 99, which
	    		// onRequestPermissionsResult checks.
	    		boolean fineLocation = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	            boolean coarseLocation = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	            if(fineLocation || coarseLocation) {
	    			gMap.getUiSettings().setMyLocationButtonEnabled(true);
	    			gMap.setMyLocationEnabled(true);
	            	// The array is read as latitude at index 0 and longitude at index 1; the
	            	// camera zooms to 16 and the start address is geocoded.
	            	double[] myPosition = FastLocation.getInstance(getApplicationContext()).get();
					LatLng latLng = new LatLng(myPosition[0], myPosition[1]);
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
					new GetStreetNameTask().execute(latLng);
	    		}
	            else {
	            	gMap.getUiSettings().setMyLocationButtonEnabled(false);
	                ActivityCompat.requestPermissions(Address.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
	            }
	            try{
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(),R.raw.base_map_style));
                } 
                catch (Resources.NotFoundException e){
                    Log.e("Logs", e.toString());
                }
                // Each time the camera stops, unless lockMove is set, the new center is geocoded
                // into the picker label.
                gMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                	@Override
					public void onCameraIdle() {
                		if(!lockMove)
							markerMove();
					}
				});
	    	}
	    });

        geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        save = findViewById(R.id.save);
        // The broadcast is limited to this app's package by setPackage, and the activity closes
        // right after sending it.
        save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(!pickerBoxDetailAddress.getText().equals("Cargando...")){
                    // position is the chosen place's location, or the last point handed to
                    // getStreetName, even if that lookup returned no address.
                    sendBroadcast(new Intent("HELP_HOUSE_REQUEST_ADDRESS_CHANNEL").setPackage(getPackageName())
                        .putExtra("title", pickerBoxDetailAddress.getText())
                        .putExtra("description", pickerBoxDetailText.getText().toString())
                        .putExtra("position", position)
                    );
                    finish();
                }
            }
        });

		// Runs on every layout pass: if the area below the visible frame exceeds 15% of the root
		// height, the keyboard is taken as open. For example, with a root of 2000 px and a frame
		// bottom at 1200, 800 > 300, so keyboard becomes true. windowSize is only updated once the
		// content has a positive measured height.
		final View contentView = findViewById(R.id.main);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				contentView.getWindowVisibleDisplayFrame(r);
				int screenHeight = contentView.getRootView().getHeight();
				int keypadHeight = screenHeight - r.bottom;

				if (keypadHeight > (screenHeight * 0.15))  // 0.15 ratio is perhaps enough to determine keypad height
					keyboard = true;
				else
					keyboard = false;

				if(contentView.getMeasuredHeight() > 0)
					windowSize = contentView.getMeasuredHeight() + toolbar.getMeasuredHeight();
			}
		});
    }
    
    /**
     * Each prediction becomes a type "2" row with its primary and secondary text, after the type
     * "1" map row. On failure, the exception text is shown as a toast and the current list stays
     * as it was.
     */
    private void placesAutocomplete(String query) {
		FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
				.setLocationBias(placesBounds)
				.setSessionToken(placesToken)
				.setQuery(query)
				.build();

		placesClient.findAutocompletePredictions(request).addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
			@Override
			public void onSuccess(FindAutocompletePredictionsResponse response) {
				// Cleared and refilled in the same loop as the row list, so index i of both refers
				// to the same row.
				autocompleteIdList.clear();
				List<Map<String,String>> list = new ArrayList<>();
				Map<String,String> selraNex = new HashMap<>(1);
				selraNex.put("type", "1");
				list.add(selraNex);
				autocompleteIdList.add("map");
				for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
					Map<String,String> place = new HashMap<>(3);
					place.put("title", prediction.getPrimaryText(null).toString());
					place.put("description", prediction.getSecondaryText(null).toString());
					place.put("type", "2");
					list.add(place);
					autocompleteIdList.add(prediction.getPlaceId());
				}
				AddressMapListAdapter addressMapListAdapter = new AddressMapListAdapter(getApplicationContext(), list);
				resultBox.setAdapter(addressMapListAdapter);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception exception) {
				Toast.makeText(Address.this, exception.toString(), Toast.LENGTH_SHORT).show();
			}
		});
    }

	/**
	 * Only the LAT_LNG field is requested for the place ID chosen in the result list.
	 */
	private void placesLocation(String placeId) {
		// Specify the fields to return.
		final List<Place.Field> placeFields = Collections.singletonList(Place.Field.LAT_LNG);

		// Construct a request object, passing the place ID and fields array.
		final FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields).build();

		placesClient.fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
			@Override
			public void onSuccess(FetchPlaceResponse response) {
				LatLng location = response.getPlace().getLatLng();
				position = location;
				// Set before moveCamera so that an idle event arriving within the next 750 ms does
				// not replace the chosen title with a geocoded one.
				lockMove = true;
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
				handler.postDelayed(lockMoveRunnable, 750);
				showMapMarker();
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception exception) {
				Log.e("Logs", exception.toString());
			}
		});
	}
    
    /**
     * Called from onCameraIdle when unlocked; it shows the loading text and geocodes the camera's
     * current target.
     */
    private void markerMove() {
        pickerBoxDetailAddress.setText("Cargando...");
		new GetStreetNameTask().execute(gMap.getCameraPosition().target);
    }
    
    /**
     * Runs on a background thread. It records position before the lookup, and returns null when
     * there is no result or an IOException occurs. The result is the thoroughfare and the feature
     * name joined by one space, or the feature name alone when the address has no thoroughfare.
     */
    private String getStreetName(LatLng latLng) {
    	position = latLng;
    	String startAddress = "";
        try {
        	List<android.location.Address> geocoderList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        	// No address known for this point
        	if (geocoderList == null || geocoderList.isEmpty())
        		return null;
        	// A thoroughfare of "Main St" and a feature name of "123" give "Main St 123"; with no
        	// thoroughfare the result is just "123".
        	if (geocoderList.get(0).getThoroughfare() != null) startAddress += geocoderList.get(0).getThoroughfare() + " ";
        	startAddress += geocoderList.get(0).getFeatureName();
        } 
        catch(IOException e) {
            Log.e("Logs", e.toString());
            return null;
        }
        return startAddress;
    }

    /**
     * Toggles the my-location layer only when both location permissions are granted and the map is
     * ready.
     */
    private void setLocation(boolean visible){
    	boolean fineLocation = ActivityCompat.checkSelfPermission(Objects.requireNonNull(getApplicationContext()), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean coarseLocation = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    	if(fineLocation && coarseLocation)
    		if(gMap != null)
    			gMap.setMyLocationEnabled(visible);
    }
    
    /**
     * Both keyboard methods call toggleSoftInput, which flips the keyboard state, so the keyboard
     * flag decides whether a flip is made at all.
     */
    public void showKeyBoard(){
        if(!keyboard)
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideKeyBoard(){
        if(keyboard)
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Does nothing if the picker is already visible; otherwise it slides up from windowSize pixels
     * below over 200 ms, clears the detail text and hides the keyboard.
     */
    private void showMapMarker(){
		if(pickerBox.getVisibility() == View.GONE){
			pickerBox.setVisibility(View.VISIBLE);
			TranslateAnimation animation = new TranslateAnimation(0, 0, windowSize, 0);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setDuration(200);
			pickerBox.startAnimation(animation);
			pickerBoxDetailText.setText("");
			hideKeyBoard();
		}
    }

	/**
	 * Does nothing unless the picker is visible; otherwise it starts a 200 ms slide down by
	 * windowSize and sets the picker to GONE.
	 */
	private void hideMapMarker(){
        if(pickerBox.getVisibility() == View.VISIBLE){
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, windowSize);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(200);
            pickerBox.startAnimation(animation);
			pickerBox.setVisibility(View.GONE);
		}
    }

    /**
     * Shared by the toolbar's up button, the back view and the system back button: the first press
     * closes the picker, a press with the picker hidden closes the activity.
     */
    private void back(){
        if(pickerBox.getVisibility() == View.VISIBLE)
            hideMapMarker();
        else
        	finish();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();
		if (id == android.R.id.home) {
			back();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Code 99 matches the request in onMapReady, where ACCESS_FINE_LOCATION is the first
		// permission asked for and so the first result checked.
		if (requestCode == 99 && grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				gMap.getUiSettings().setMyLocationButtonEnabled(true);
				gMap.setMyLocationEnabled(true);
				double[] myPosition = FastLocation.getInstance(getApplicationContext()).get();
				LatLng latLng = new LatLng(myPosition[0], myPosition[1]);
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
				new GetStreetNameTask().execute(latLng);
			}
		}
	}

	/**
	 * Each lifecycle override from here through onDestroy passes the event to mMapView, ignores
	 * any exception from it, then calls super.
	 */
	@Override
	public void onStart(){
		try{
	        mMapView.onStart();
        }
        catch(Exception ignored){}
        super.onStart();
	}

    @Override
	public void onPause(){
		try{
	        mMapView.onPause();
        }
        catch(Exception ignored){}
        super.onPause();
    }

    @Override
	public void onStop(){
		try{
	        mMapView.onStop();
        }
        catch(Exception ignored){}
        super.onStop();
    }

    @Override
	public void onResume(){
		try{
	        mMapView.onResume();
		}
		catch(Exception ignored){}
		super.onResume();
    }

    @Override
	public void onSaveInstanceState(@NonNull Bundle outState){
		try {
			mMapView.onSaveInstanceState(outState);
		}
		catch (Exception ignored){}
		super.onSaveInstanceState(outState);
	}

    @Override
	public void onLowMemory(){
		try{
	        mMapView.onLowMemory();
        }
        catch(Exception ignored){}
        super.onLowMemory();
    }

    @Override
	public void onDestroy(){
		try{
	        mMapView.onDestroy();
        }
        catch(Exception ignored){}
        super.onDestroy();
    }

    @Override
	public void onBackPressed() {
    	back();
    }

	/**
	 * Runs getStreetName off the UI thread. The loading text is shown before the lookup, and the
	 * result (null shows as an empty label) is shown after it. As a non-static inner class, it
	 * holds a reference to the activity.
	 */
	@SuppressLint("StaticFieldLeak")
	private class GetStreetNameTask extends AsyncTask<LatLng, Integer, String>{

		@Override
		protected void onPreExecute() {
			pickerBoxDetailAddress.setText("Cargando...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(LatLng... positions) {
			return getStreetName(positions[0]);
		}

		@Override
		protected void onPostExecute(String streetName) {
			pickerBoxDetailAddress.setText(streetName);
			// This shared flag is cleared whenever any lookup finishes, so it can end a lock from
			// placesLocation before its 750 ms run out.
			lockMove = false;
			super.onPostExecute(streetName);
		}
	}
}
