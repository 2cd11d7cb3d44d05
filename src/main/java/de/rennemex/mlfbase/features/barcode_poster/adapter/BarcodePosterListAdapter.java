/*
 * Lists the scan history of one feature as rows showing the item title and scan date. The records
 * are loaded once in the constructor from the poster DAO, filtered by feature name and ordered
 * newest first. getView binds the rows through a cached ViewHolder. A tap opens a browser for
 * entries marked "URL" and the detail screen for all others.
 */
package de.rennemex.mlfbase.features.barcode_poster.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.BarcodePosterModel;
import de.rennemex.mlfbase.BarcodePosterModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.barcode_poster.BarcodePosterDetailActivity;
import de.rennemex.mlfbase.utility.DrawableUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BarcodePosterListAdapter extends BaseAdapter
{
    /**
     * Filled once in the constructor; getCount, getView and the click listeners all read from it
     * by position.
     */
    List<BarcodePosterModel> items;
    private String featureName;

    public BarcodePosterListAdapter(String featureName)
    {
        this.featureName = featureName;

        // Descending order by ScanDate puts the most recent scan at position 0.
        items = App.getInstance().getDaoSession().getBarcodePosterModelDao().queryBuilder().where(BarcodePosterModelDao.Properties.FeatureName.eq(featureName)).orderDesc(BarcodePosterModelDao.Properties.ScanDate).list();
   }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the list position.
        return i;
    }

    public void refreshListView(){
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        BarcodePosterListAdapter.ViewHolder holder;

        // A view is inflated only when there is none to recycle. The holder, stored as the view's
        // tag, saves repeated findViewById calls.
        if(convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(App.getInstance());
            convertView = inflater.inflate(R.layout.activity_barcode_poster_rowlayout, parent, false);
            holder = new BarcodePosterListAdapter.ViewHolder();
            holder.textView = convertView.findViewById(R.id.mainText);
            holder.scanDate = convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            holder = (BarcodePosterListAdapter.ViewHolder) convertView.getTag();
        }

        // Runs on every bind, recycled views included.
        DrawableUtil.processTableItemsTextColor(convertView);

        String itemName = items.get(position).getItemTitle();
        // Formats as day.month.year with zero padding, in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String date = dateFormat.format(new Date(items.get(position).getScanDate()));

        // A null title is cleared explicitly so that a recycled row does not keep the previous
        // item's text.
        if(itemName!=null) {
            holder.textView.setText(itemName);
        }else{
            holder.textView.setText("");
        }

        holder.scanDate.setText(date);
        // The listener is replaced on every bind, so the position it captures always matches the
        // row being shown.
        convertView.setOnClickListener(getOnClickListener(position));

        return convertView;
    }



    private View.OnClickListener getOnClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // scanned plain URLs are opened in the browser
                if(items.get(position).getArticleNumber().equals("URL"))
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).getURL()));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The activity is started from the application context, which is why
                    // FLAG_ACTIVITY_NEW_TASK is added.
                    App.getInstance().startActivity(browserIntent);
                } else
                {
                Intent intent = new Intent(App.getInstance(), BarcodePosterDetailActivity.class);
                // CLEAR_TOP closes any activities that sit above an existing detail screen in the
                // task before the new intent is delivered to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("CALLER_FEATURENAME", featureName);
                intent.putExtra("SELECTEDINDEX", position);
                intent.putExtra("ARTICLEGUID", items.get(position).getArticleGUID());
                intent.putExtra("ARTICLENUMBER", items.get(position).getArticleNumber());
                // As in the scan flow, the URL extra is the article's web URL field.
                intent.putExtra("URL", items.get(position).getWebUrlField());
                App.getInstance().startActivity(intent);
                }
            }
        };
    }

    public static class ViewHolder
    {
        public TextView textView, scanDate;
    }

}
