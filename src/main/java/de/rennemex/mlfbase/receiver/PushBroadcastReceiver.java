/*
 * Receives broadcasts and, for the show-dialog action, shows an alert for the first stored push
 * record whose DialogOpened flag is false, unless the context is a finishing activity or its class
 * name starts with "indoor". Tapping the dialog's button cancels all notifications and marks that
 * record opened, so the next broadcast moves on to the next pending record. The static alertDialog
 * is shared by every instance, so a new dialog first dismisses the one already shown.
 * updateDisplayPushImages walks the focused dashboard page and reveals marker views next to labels
 * that match unacknowledged feature names.
 */
package de.rennemex.mlfbase.receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.PushModel;
import de.rennemex.mlfbase.PushModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.List;

public class PushBroadcastReceiver extends BroadcastReceiver {

    /**
     * "de.rennemex.intent.action.MESSAGE_SHOWPUSHDIALOG"
     */
    public static final String ACTION_SHOWPUSHDIALOG = "de.rennemex.intent.action.MESSAGE_SHOWPUSHDIALOG";
    /**
     * "de.rennemex.intent.action.MESSAGE_UPDATEDASHBOARD"
     */
    public static final String ACTION_UPDATEDASHBOARD = "de.rennemex.intent.action.MESSAGE_UPDATEDASHBOARD";

    /**
     * Static so a dialog opened by one receiver instance can be dismissed by a later one; the
     * button handler resets it to null.
     */
    public static AlertDialog alertDialog;
    /**
     * Read from App's DAO session when the receiver is constructed, so App must already be
     * initialised at that point.
     */
    final PushModelDao dao = App.getInstance().getDaoSession().getPushModelDao();
    private FragmentManager sfm;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the show-dialog action does anything here; any other action is ignored.
        if (intent.getAction().equals(ACTION_SHOWPUSHDIALOG)) {
            if (context instanceof Activity && ((Activity) context).isFinishing())
                return;

            // Compares the lowercased simple class name, so a context class named IndoorActivity
            // becomes "indooractivity" and no dialog is shown for it.
            if (context.getClass().getSimpleName().toLowerCase().startsWith("indoor"))
                return;

            showPushMessageDialog(context);
        }
    }

    void showPushMessageDialog(final Context context) {

        Logger.Log("PushBroadcastReceiver: showPushMessageDialog from receiver called");

        // This count only checks that the table is not empty; the query below does the actual
        // selection.
        if (dao.queryBuilder().list().size() > 0) {
            PushModel pushModel = null;

            try {
                // Takes the first unopened record in query order, so several pending records are
                // shown one per broadcast as each is acknowledged.
                List<PushModel> unopened = dao.queryBuilder().where(PushModelDao.Properties.DialogOpened.eq(false)).list();
                if (unopened != null && !unopened.isEmpty())
                    pushModel = unopened.get(0);

                // A record with an empty feature name is never shown and stays unopened.
                if (pushModel != null && !TextUtils.isEmpty(pushModel.getFeatureName())) {
                    if (alertDialog != null)
                        alertDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
                    builder.setMessage(pushModel.getMessage());

                    GA.trackEvent(MLFGaIntStrings.RemoteNotification_Event_Category,
                            MLFGaIntStrings.RemoteNotification_Event_Action_DialogShown,
                            pushModel.getMessage());

                    String btn = "OK";
                    if (!TextUtils.isEmpty(pushModel.getCloseButtonText()))
                        btn = pushModel.getCloseButtonText();

                    // pushModel is assigned twice and so cannot be captured by the anonymous
                    // listener; this single-assignment copy can.
                    PushModel shownPushModel = pushModel;
                    builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                                alertDialog = null;
                                if (dialog != null)
                                    dialog.dismiss();
                            }

                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                            // Only the button press persists the opened flag; a dialog closed any
                            // other way leaves the record unopened, so it is shown again on the
                            // next broadcast.
                            shownPushModel.setDialogOpened(true);
                            dao.update(shownPushModel);
                        }
                    });

                    alertDialog = builder.create();
                    alertDialog.show();
                }
            } catch (Exception ex) {
                // Any failure while querying or building the dialog is printed and swallowed, so
                // nothing propagates out of onReceive.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Expects the focused page to hold a grid whose children are ViewGroups containing label
     * TextViews.
     */
    void updateDisplayPushImages(ViewPager mViewPager) {
        Logger.Log("ACTION_UPDATEDASHBOARD called");
        try {
            if (mViewPager.getFocusedChild() == null)
                return;

            GridView gv = mViewPager.getFocusedChild().findViewById(R.id.fragment_dashboard_page_page);

            int gvCount = gv.getChildCount();

            // Only records whose module mark has not been opened get their marker shown.
            List<PushModel> list = dao.queryBuilder().where(PushModelDao.Properties.ModuleWithMarkOpened.eq(false)).list();
            for (PushModel pushdatamodel : list) {
                Logger.Log("ACTION_UPDATEDASHBOARD: Trying to find imageview with tag " + pushdatamodel.getFeatureName());
                for (int i = 0; i < gvCount; i++) {
                    ViewGroup vg = ((ViewGroup) gv.getChildAt(i));
                    int vgCount = vg.getChildCount();

                    // For each TextView whose text equals the feature name, the sibling placed
                    // directly before it is made visible.
                    for (int j = 0; j < vgCount; j++) {
                        if (vg.getChildAt(j) instanceof TextView) {
                            TextView v = (TextView) vg.getChildAt(j);
                            // the view just before the matching label is the push marker image
                            if (pushdatamodel.getFeatureName().equals(v.getText()))
                                vg.getChildAt(j - 1).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
