/*
 * Shows one page of the dashboard as a three-column grid of icons for the page index stored in its
 * arguments. When beacons are enabled in the config and the device supports Bluetooth LE, an info
 * bar names the first missing prerequisite for beacons: location services, Bluetooth or the app's
 * beacon setting. Tapping the bar opens a dialog that can lead to the matching settings screen. A
 * received chat message event makes the grid rebuild its cells.
 */
package de.rennemex.mlfbase.features.dashboard.fragments;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragment;
import de.rennemex.mlfbase.bus.events.ChatMessageReceivedEvent;
import de.rennemex.mlfbase.features.dashboard.fragments.adapters.DashboardPageImagesAdapter;
import de.rennemex.mlfbase.features.settings.SettingsActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CheckUtil;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.alert_dialog.AlertDialogHelper;
import de.rennemex.mlfbase.utility.alert_dialog.DialogResult;
import de.rennemex.mlfbase.utility.alert_dialog.DialogResultListener;
import de.rennemex.mlfbase.utility.config.BeaconsConfig;
import de.rennemex.mlfbase.utility.config.DashboardConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DashboardPageFragment extends BaseFragment implements View.OnClickListener {
    public static DashboardPageFragment instance;

    private TextView infoText;
    private View view;
    private BeaconsConfig beaconsConfig;
    private DashboardPageImagesAdapter adapter;

    /**
     * The page index goes into the arguments Bundle rather than a field, so a fragment the
     * framework recreates still knows its page.
     */
    public static DashboardPageFragment newInstance(int pageIndex) {
        DashboardPageFragment fragment = new DashboardPageFragment();
        Bundle args = new Bundle();

        args.putInt("pageIndex", pageIndex);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_dashboard_page, container, false);

        GridView gridview = this.view.findViewById(R.id.fragment_dashboard_page_page);

        // One margin, a configured percentage of the screen width in pixels, is used for both grid
        // spacings and for the left and right padding; top and bottom padding stay 0.
        gridview.setVerticalSpacing(App.getInstance().getDevicePixelsPercentOfWidth(DashboardConfig.getMarginPercent()));
        gridview.setHorizontalSpacing(App.getInstance().getDevicePixelsPercentOfWidth(DashboardConfig.getMarginPercent()));
        gridview.setNumColumns(3);
        gridview.setPadding(
                App.getInstance().getDevicePixelsPercentOfWidth(DashboardConfig.getMarginPercent()),
                0,
                App.getInstance().getDevicePixelsPercentOfWidth(DashboardConfig.getMarginPercent()),
                0
        );

        Logger.LogDebug("DashboardPageFragment: onCreateView()");

        // The page index picks which configured icons this page shows; the adapter also receives
        // the index.
        List<String> page = PEConfigReader.getDashboardIcons(getArguments().getInt("pageIndex"), getActivity());

        this.adapter = new DashboardPageImagesAdapter(getActivity(), page, getArguments().getInt("pageIndex"));

        gridview.setAdapter(adapter);

        this.infoText = this.view.findViewById(R.id.info_window);
        // The bar starts hidden and is only shown by initInfoText, which runs only when beacons
        // are configured and Bluetooth LE is supported.
        this.infoText.setVisibility(View.GONE);

        beaconsConfig = new BeaconsConfig();

        if (beaconsConfig.isEnabled() && CheckUtil.isBluetoothLeSupported()) {
            initInfoText();
        }

        return this.view;
    }

    @Override public void onClick(View v) {
    }

    private void initInfoText() {
        // When the beacon setting is on and location and Bluetooth are both available, the bar
        // stays hidden.
        if (App.preferences.getBoolean(App.Setting_BeaconsEnabledKey, false) &&
                CheckUtil.isLocationServicesAvailable() && CheckUtil.isBluetoothAvailable()) {
            return;
        }

        this.infoText.setTextColor(PEConfigReader.getModule(Feature.App).getColorAsInt("ToolBarFontColor"));
        this.infoText.setBackground(new ColorDrawable(PEConfigReader.getModule(Feature.App).getColorAsInt("ToolBarBackColor")));
        this.infoText.setText(new SimpleDateFormat("HH:mm:ss").format(new Date()));
        this.infoText.setVisibility(View.VISIBLE);

        // The checks run in a fixed order, so only the first missing prerequisite is reported.
        // With both location and Bluetooth off, the location hint is shown.
        if (!CheckUtil.isLocationServicesAvailable()) {
            this.infoText.setText(beaconsConfig.getErrorLocationHint());
            this.infoText.setOnClickListener(view -> showLocationsServicesNotAvailable());
        } else if (!CheckUtil.isBluetoothAvailable()) {
            this.infoText.setText(beaconsConfig.getErrorBluetoothHint());
            this.infoText.setOnClickListener(view -> showBluetoothNotAvailable());
        } else if (!App.preferences.getBoolean(App.Setting_BeaconsEnabledKey, false)) {
            this.infoText.setText(beaconsConfig.getErrorBeaconsHint());
            this.infoText.setOnClickListener(view -> showBeaconsSettings());
        } else {
            this.infoText.setVisibility(View.GONE);
        }
    }

    private void showBeaconsSettings() {
        // Only a YES result leaves the app for the settings screen; any other result just closes
        // the dialog.
        DialogResultListener resultListener = result -> {
            if (result == DialogResult.YES) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        };

        AlertDialogHelper.showDialog(getActivity(), resultListener,
                beaconsConfig.getErrorTitle(), beaconsConfig.getErrorBeaconsBody(),
                beaconsConfig.getSettingsButtonText(), beaconsConfig.getErrorButtonText());
    }

    private void showLocationsServicesNotAvailable() {
        // A YES result opens the system location settings.
        DialogResultListener resultListener = result -> {
            if (result == DialogResult.YES) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        };

        AlertDialogHelper.showDialog(getActivity(), resultListener,
                beaconsConfig.getErrorTitle(), beaconsConfig.getErrorLocationBody(),
                beaconsConfig.getSettingsButtonText(), beaconsConfig.getErrorButtonText());
    }

    private void showBluetoothNotAvailable() {
        // A YES result opens the system Bluetooth settings.
        DialogResultListener resultListener = result -> {
            if (result == DialogResult.YES) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        };

        AlertDialogHelper.showDialog(getActivity(), resultListener,
                beaconsConfig.getErrorTitle(), beaconsConfig.getErrorBluetoothBody(),
                beaconsConfig.getSettingsButtonText(), beaconsConfig.getErrorButtonText());
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.Log("DashboardPageFragment: onResume()");
    }

    @Subscribe
    public void updateBadge(ChatMessageReceivedEvent event) {
        // Events that arrive while the fragment has no activity, or while its activity is
        // finishing, are dropped.
        if (getActivity() == null || (getActivity() != null && getActivity().isFinishing())) return;

        // Invalidating the data set makes the grid rebuild every cell, so the adapter can redraw
        // its badges.
        this.adapter.notifyDataSetInvalidated();
    }
}
