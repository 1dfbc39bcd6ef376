/*
 * Tests two map screens. Address lets a search box list matching places and a picker box over the
 * map send the chosen address back by broadcast. MapViwer marks a position given by extras. The
 * map helper returns the GoogleMap once the MapView supplies it, so tests can read and move the
 * camera. Address's Geocoder is read by reflection so its shadow can script reverse lookups that
 * fill the picker when the camera moves.
 */
package com.selranex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Address and MapViwer, the screens that show a map. */
public class MapTest extends AppTest {

    /**
     * The map is requested asynchronously and kept in a one-slot array, because the lambda can
     * only write through an effectively final reference. The method returns after the callback
     * fills the slot.
     */
    static GoogleMap map(Activity activity, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(id)).getMapAsync(googleMap -> map[0] = googleMap);
        until(() -> map[0] != null);
        return map[0];
    }

    /**
     * Builds Address and waits for its map, so every test starts with a ready map.
     */
    private Address address() {
        Address address = Robolectric.buildActivity(Address.class).setup().get();
        map(address, R.id.mapView);
        return address;
    }

    @Test
    public void typingListsMatchingPlacesAndAPlaceMovesTheMapAndOpensThePicker() {
        Address address = address();
        ListView results = address.findViewById(R.id.resultBox);
        // Before any search the list already holds one row, row 0, which the other tests click to
        // open the picker.
        assertEquals(1, results.getAdapter().getCount());
        ((EditText) address.findViewById(R.id.searchBoxText)).setText("plaza");
        // Typing plaza adds one match to that fixed row, giving two rows.
        until(() -> results.getAdapter().getCount() == 2);
        // Row 1 is drawn into the view made for row 0, so the adapter must rebind the title when a
        // view is reused.
        View recycled = results.getAdapter().getView(0, null, results);
        assertEquals("Plaza 9 de Julio", ((TextView) results.getAdapter().getView(1, recycled, results).findViewById(R.id.title)).getText().toString());

        // Clicking the place fills the picker address, shows the picker and centres the camera on
        // the place's coordinates.
        results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
        assertEquals("Plaza 9 de Julio", text(address, R.id.pickerBoxDetailAddress));
        until(() -> shown(address, R.id.pickerBox));
        assertEquals(new LatLng(-24.7890, -65.4104), map(address, R.id.mapView).getCameraPosition().target);
        assertEquals("Plaza 9 de Julio", text(address, R.id.pickerBoxDetailAddress));

        ((EditText) address.findViewById(R.id.searchBoxText)).setText("zzz");
        // A query with no match leaves only the fixed row.
        until(() -> results.getAdapter().getCount() == 1);

        // Saving still sends the place picked earlier, since the new search text does not replace
        // the picker content.
        address.findViewById(R.id.save).performClick();
        Intent saved = lastBroadcast(Request.ADDRESS_CHANNEL);
        assertEquals("Plaza 9 de Julio", saved.getCharSequenceExtra("title").toString());
        assertEquals(new LatLng(-24.7890, -65.4104), saved.getParcelableExtra("position"));
    }

    @Test
    public void mapRowAndCameraMovesFillThePickerAndSaveSendsTheAddress() {
        Address address = address();
        android.location.Address found = new android.location.Address(Locale.getDefault());
        found.setThoroughfare("Caseros");
        found.setFeatureName("1");
        // The activity's own Geocoder is read by field name so that its shadow can script
        // reverse-lookup results.
        Geocoder geocoder = ReflectionHelpers.getField(address, "geocoder");
        ListView results = address.findViewById(R.id.resultBox);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertTrue(shown(address, R.id.pickerBox));

        android.location.Address park = new android.location.Address(Locale.getDefault());
        park.setFeatureName("Parque San Martín");
        // A result with only a feature name shows that name alone.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(park));
        map(address, R.id.mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-24.80, -65.40), 16));
        until(() -> "Parque San Martín".equals(text(address, R.id.pickerBoxDetailAddress)));
        // The next result is scripted before the move that should use it. It has street and
        // number, shown joined as Caseros 1.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(found));

        LatLng centre = new LatLng(-24.79, -65.41);
        map(address, R.id.mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 16));
        until(() -> "Caseros 1".equals(text(address, R.id.pickerBoxDetailAddress)));
        ((EditText) address.findViewById(R.id.pickerBoxDetailText)).setText("Piso 2");
        // Save finishes the screen and broadcasts ADDRESS_CHANNEL limited to the app package. The
        // broadcast carries the looked-up title, the typed description and the camera centre as
        // position.
        address.findViewById(R.id.save).performClick();

        assertTrue(address.isFinishing());
        Intent saved = lastBroadcast(Request.ADDRESS_CHANNEL);
        assertEquals(Request.ADDRESS_CHANNEL, saved.getAction());
        assertEquals(context.getPackageName(), saved.getPackage());
        assertEquals("Caseros 1", saved.getCharSequenceExtra("title").toString());
        assertEquals("Piso 2", saved.getStringExtra("description"));
        assertEquals(centre, saved.getParcelableExtra("position"));
    }

    @Test
    public void backClosesThePickerFirst() {
        Address address = address();
        ListView results = address.findViewById(R.id.resultBox);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        // The first back press only hides the open picker, and the second one closes the activity.
        address.onBackPressed();
        assertFalse(shown(address, R.id.pickerBox));
        assertFalse(address.isFinishing());
        address.onBackPressed();
        assertTrue(address.isFinishing());
    }

    @Test
    public void mapViewerMarksTheGivenPlaceAndClosesWithoutOne() {
        // The lat and lng extras become both the single marker and the camera target.
        Intent intent = new Intent(context, MapViwer.class).putExtra("lat", -24.78).putExtra("lng", -65.41);
        MapViwer viewer = Robolectric.buildActivity(MapViwer.class, intent).setup().get();
        GoogleMap map = map(viewer, R.id.mapView);
        until(() -> map.getMarkers().size() == 1);
        assertEquals(new LatLng(-24.78, -65.41), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(-24.78, -65.41), map.getCameraPosition().target);

        // Without those extras the viewer finishes during setup.
        assertTrue(Robolectric.buildActivity(MapViwer.class).setup().get().isFinishing());
    }
}
