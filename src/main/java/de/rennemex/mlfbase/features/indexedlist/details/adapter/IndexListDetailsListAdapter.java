/*
 * Builds the rows of an alphabetically sectioned list from the cached JSON array of one
 * indexed-list details feature. The constructor loads the array once. getView reads each row's
 * text from the field named by the module's ItemTextField setting. It shows a section header
 * wherever the upper-cased first letter differs from the previous row's, and attaches a click
 * listener that opens the detail screen for that row's ArticleGuid. Section lookup for fast
 * scrolling is passed to RenderUtils with the same items and feature name.
 */
package de.rennemex.mlfbase.features.indexedlist.details.adapter;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.JsonArray;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.indexedlist.details.IndexListDetailsDetailActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.RenderUtils;

public class IndexListDetailsListAdapter extends BaseAdapter implements
		SectionIndexer {
	JsonArray items;
	String featureName;
	private ImageView arrowImage;

	public IndexListDetailsListAdapter(String featureName) throws NoDataException {
		super();

		this.featureName = featureName;
		// The array is read once here, so the count and rows stay fixed for the adapter's life; a
		// NoDataException from the cache passes straight to the caller.
		this.items = CacheUtil.getFeature(Feature.IndexedList_Details,
				featureName);
		
	}

	@Override
	public int getCount() {
		return items.size();

	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(App.getInstance()).inflate(
					R.layout.activity_indexlistdetails_rowlayout, parent, false);

			holder = new ViewHolder();
			holder.textView = convertView.findViewById(R.id.mainText);

			holder.header = (LinearLayout) convertView
					.findViewById(R.id.section);

			convertView.setTag(holder);
			// Tinting happens only when a row is inflated, so recycled views keep the tint they
			// got here; the field ends up pointing at the most recently inflated row's image.
			arrowImage = convertView.findViewById(R.id.image1);
			arrowImage.setColorFilter(
					PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"),
					PorterDuff.Mode.MULTIPLY );
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DrawableUtil.processTableItemsTextColor(convertView);
		// The config is read on every bind, and an item without that field gets the empty string,
		// which shows a blank row.
		String textField = PEConfigReader.getModuleByString(featureName)
				.getString("ItemTextField");
		String textFieldContent = JsonUtils.getString(items, position,
				textField, "");

		holder.textView.setText(textFieldContent);

		// The first character, upper-cased, picks the section, so "apple" and "Avocado" both fall
		// under 'A'; empty texts share a section of their own.
		char initialLetter = textFieldContent.isEmpty() ? 0 : textFieldContent.toUpperCase().charAt(0);

		// The first row always gets a header; for example the texts "Apple", "avocado", "Banana"
		// show headers on rows 0 and 2 only.
		if (position == 0) {
			RenderUtils.setSection(holder.header, textFieldContent);
			holder.header.setVisibility(View.VISIBLE);
		} else { // show a section header only where the initial letter changes

			String previousTextFieldContent = JsonUtils.getString(items,
					position - 1, textField, "");

			char prevInitialLetter = previousTextFieldContent.isEmpty() ? 0 : previousTextFieldContent.toUpperCase()
					.charAt(0);

			if (initialLetter != prevInitialLetter) {
				RenderUtils.setSection(holder.header, textFieldContent);
				holder.header.setVisibility(View.VISIBLE);
			} else {
				// Hidden explicitly because a recycled view may still show a header made visible
				// for an earlier position.
				holder.header.setVisibility(View.GONE);
			}

		}

		// A new listener is set on every bind, so a recycled view opens the item at its current
		// position, not the one it was built for.
		convertView.setOnClickListener(getOnclickListener(position));

		return convertView;
	}

	private View.OnClickListener getOnclickListener(final int position) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(App.getInstance(),
						IndexListDetailsDetailActivity.class);
				// The activity is started through App.getInstance() instead of an activity
				// context, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The GUID is read when the row is clicked, so each item must carry an ArticleGuid
				// string by then.
				i.putExtra(
						"ARTICLEGUID",
						items.get(position).getAsJsonObject()
								.get("ArticleGuid").getAsString());
				i.putExtra("CALLER_FEATURENAME", featureName);
				App.getInstance().startActivity(i);

			}
		};
	}

	@Override
	public int getPositionForSection(int section) {
		// Passes the config key ItemTextField, the same key getView reads the row text from.
		return RenderUtils.getPositionForSection(items, featureName, section,
				"ItemTextField");
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
	
	public static class ViewHolder {
		public TextView textView;
		public LinearLayout header;
	}
}
