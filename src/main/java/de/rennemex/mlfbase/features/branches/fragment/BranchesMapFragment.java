/*
 * Shows the branches of BranchesListFragment.createPlaces as markers on an osmdroid MapView,
 * skipping places without coordinates. Because the list helpers are reused, places arrive nearest
 * first when a location is known, and the map centres on the first marker added. The MapView is
 * kept in a field so onResume and onPause can pass the fragment lifecycle on to it.
 */
package de.rennemex.mlfbase.features.branches.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import de.rennemex.mlfbase.utility.branches.Place;

/**
 * OpenStreetMap with a marker per cached branch of the feature in the "featureName" argument,
 * centred on the nearest (or first) branch. A tap on a marker opens BranchesDetailActivity.
 */
public class BranchesMapFragment extends Fragment {

    private MapView map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String featureName = getArguments().getString("featureName");
        // The tile servers require a user agent naming the app.
        Configuration.getInstance().setUserAgentValue(getActivity().getPackageName());
        map = new MapView(getActivity());
        map.setMultiTouchControls(true);
        // A fixed starting zoom of 12; the user can change it with the multi-touch gestures
        // enabled above.
        map.getController().setZoom(12.0);

        Location here = BranchesListFragment.lastKnownLocation(getActivity());
        for (final Place place : BranchesListFragment.createPlaces(featureName, here)) {
            if (!place.hasLocation()) {
                continue;
            }
            Marker marker = new Marker(map);
            marker.setPosition(new GeoPoint(place.getLatitude(), place.getLongitude()));
            // Returning true marks the tap as handled, so the marker's default behaviour does not
            // run in addition to opening the detail screen.
            marker.setOnMarkerClickListener((clicked, mapView) -> {
                BranchesListFragment.openDetail(getActivity(), featureName, place);
                return true;
            });
            // The overlays are empty only before the first marker is added, so the map centres
            // once: on the nearest branch with a location, otherwise on the first branch with
            // coordinates in cache order.
            if (map.getOverlays().isEmpty()) {
                map.getController().setCenter(marker.getPosition());
            }
            map.getOverlays().add(marker);
        }
        return map;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView is resumed after the fragment and paused before it, so it only runs while
        // the fragment is active.
        map.onResume();
    }

    @Override
    public void onPause() {
        map.onPause();
        super.onPause();
    }
}
