/*
 * The message view is built in code, with no layout file. The package-private createMessageView
 * shares it with NoDataSupportFragment.
 */
package de.rennemex.mlfbase.widgets;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rennemex.mlfbase.R;

/**
 * Empty-screen fragment (android.app): a centred "no data" message in place of a feature's content.
 */
public class NoDataFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container and saved state are ignored, and each call builds a new view.
        return createMessageView(inflater.getContext());
    }

    static View createMessageView(Context context) {
        TextView message = new TextView(context);
        message.setText(R.string.no_data);
        message.setGravity(Gravity.CENTER);
        // This converts 16 dp of padding to pixels: a density of 3 gives 48.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        return message;
    }
}
