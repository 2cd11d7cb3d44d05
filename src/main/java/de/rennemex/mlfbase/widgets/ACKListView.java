package de.rennemex.mlfbase.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * The app's list view: a ListView whose divider takes the App module's ListItemSeperatorColor and
 * ListItemSeperatorHeight, as NavigationTableFragment sets them, once a config is loaded.
 */
public class ACKListView extends ListView {

    public ACKListView(Context context) {
        super(context);
        applyConfigDivider();
    }

    public ACKListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyConfigDivider();
    }

    private void applyConfigDivider() {
        // Without a loaded config (or the key) the theme's divider stays.
        ConfigModule app = PEConfigReader.instance == null ? null : PEConfigReader.getModule(Feature.App);
        if (app != null && app.hasKey("ListItemSeperatorColor")) {
            setDivider(new ColorDrawable(app.getColorAsInt("ListItemSeperatorColor")));
            setDividerHeight(app.getInt("ListItemSeperatorHeight"));
        }
    }
}
