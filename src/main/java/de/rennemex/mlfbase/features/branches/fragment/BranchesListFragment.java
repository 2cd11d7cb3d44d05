/*
 * Builds a plain ListView of the cached branches for the feature named in the fragment arguments.
 * onCreateView reads the newest last-known device location, turns the cached items into Place
 * objects through createPlaces, and binds them to a two-line ArrayAdapter whose second line shows
 * the distance in kilometres when a location exists. The static helpers lastKnownLocation,
 * createPlaces and openDetail are also called by BranchesMapFragment, so a change to them affects
 * both screens. A row tap starts BranchesDetailActivity for the tapped branch.
 */
package de.rennemex.mlfbase.features.branches.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.branches.BranchesDetailActivity;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.branches.Place;
import de.rennemex.mlfbase.utility.branches.PlaceCreator;

import java.util.Collections;
import java.util.List;

/**
 * The cached branches of the feature in the "featureName" argument, nearest first with the
 * distance when the device location is known. A tap opens BranchesDetailActivity.
 */
public class BranchesListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() returns null for a fragment created without arguments, so one without a
        // "featureName" bundle fails here with a NullPointerException.
        final String featureName = getArguments().getString("featureName");
        final String titleField = PEConfigReader.getModuleByString(featureName).getString("ItemTextField");
        // The location is read once per view creation and captured by the adapter and the click
        // listener, so shown distances do not change while the list stays on screen.
        final Location here = lastKnownLocation(getActivity());
        final List<Place> places = createPlaces(featureName, here);

        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<Place>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, places) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates simple_list_item_2 and fills text1 from place.toString();
                // both text lines are overwritten right below, which also clears values left in a
                // recycled row.
                View row = super.getView(position, convertView, parent);
                // text2 gets the distance in kilometres, e.g. 2350 m becomes 2.35 for the
                // branches_distance format; it stays blank without a location or for a place that
                // has no coordinates.
                Place place = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(JsonUtils.getString(place.getItem(), titleField, ""));
                ((TextView) row.findViewById(android.R.id.text2)).setText(here != null && place.hasLocation()
                        ? getString(R.string.branches_distance, place.getDistanceInMeters() / 1000.0) : "");
                return row;
            }
        });
        // The position indexes places directly, which holds because the adapter was given this
        // same list and no filter is applied.
        listView.setOnItemClickListener((parent, view, position, id) -> openDetail(getActivity(), featureName, places.get(position)));
        return listView;
    }

    /**
     * The newest fix of any enabled provider, or null (also without the location permission).
     */
    static Location lastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location best = null;
            // getProviders(true) yields only enabled providers; the fix with the largest getTime
            // wins, e.g. a GPS fix at time 1000 loses to a network fix at 5000, and on a tie the
            // first provider seen is kept.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        } catch (SecurityException e) {
            Logger.LogWarning("BranchesListFragment: no location permission");
            return null;
        }
    }

    /**
     * Places from the module's "LatitudeField", "LongitudeField" and "ItemTextField" item fields,
     * sorted by distance when here is known.
     */
    static List<Place> createPlaces(String featureName, Location here) {
        ConfigModule module = PEConfigReader.getModuleByString(featureName);
        // PlaceCreator reads no coordinates without a current location, so (0,0) stands in.
        List<Place> places = new PlaceCreator(module.getString("LatitudeField"), module.getString("LongitudeField"),
                module.getString("ItemTextField"), here != null ? here : new Location(""))
                .create(CacheUtil.getFeatureOrNull(Feature.Branches, featureName));
        // Without a location the places keep the order of the cached items.
        if (here != null) {
            Collections.sort(places);
        }
        return places;
    }

    static void openDetail(Context context, String featureName, Place place) {
        Intent intent = new Intent(context, BranchesDetailActivity.class);
        intent.putExtra("CALLER_FEATURENAME", featureName);
        // The detail screen looks the branch up by this ARTICLEGUID in the feature's cached items.
        intent.putExtra("ARTICLEGUID", JsonUtils.getString(place.getItem(), "ArticleGuid", null));
        context.startActivity(intent);
    }
}
