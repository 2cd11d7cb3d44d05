/*
 * Adapter for a navigation list of modules. When subModuleName is null it lists the first-level
 * modules that have table icons; otherwise it lists the items of the named submodule. Each row
 * shows the module's configured Title, a drawable icon loaded by name through ImageLoader and a
 * tinted arrow. Tapping a row looks up that module's feature type in PEConfigReader.allModules and
 * starts the activity AppRouter maps to it, passing the module name as CALLER_FEATURENAME.
 * getCount, getView and getTag all read the same list, which keeps positions aligned.
 */
package de.rennemex.mlfbase.features.generic.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.AppRouter;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;

public class NavigationTableAdapter extends BaseAdapter {

	String subModuleName;
	/**
	 * Reassigned each time a row is inflated, so it holds only the arrow of the most recently
	 * inflated row.
	 */
	public ImageView arrowImage;


	public NavigationTableAdapter(String subModuleName) {
		this.subModuleName = subModuleName;
	}

	@Override
	public int getCount() {
		if(subModuleName == null)
			return PEConfigReader.firstLevelModulesWithTableIcons.size();
		else
			return PEConfigReader.getSubModuleItems(subModuleName).size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; callers get a row's module name through getTag instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.fragment_dashboard_table_item, parent, false);
			holder = new ViewHolder();
			holder.imageView = convertView.findViewById(R.id.fragment_dashboard_table_image);
			holder.textView = convertView.findViewById(R.id.fragment_dashboard_table_text);

			arrowImage = convertView.findViewById(R.id.image1);
			// The tint is applied only when a row is inflated, and recycled rows keep it.
			arrowImage.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// Runs on every bind, for both new and recycled rows.
		DrawableUtil.processTableItemsTextColor(convertView);

		String item;
		if(subModuleName == null)
			item = PEConfigReader.firstLevelModulesWithTableIcons.get(position);
		else
			item = PEConfigReader.getSubModuleItems(subModuleName).get(position);


		holder.textView.setText(PEConfigReader.getModuleByString(item).getString("Title"));


		// Icons are hidden only inside submodules whose IconsEnabled is false, and that value
		// defaults to true. Top-level rows always try to show an icon.
		if(subModuleName != null && !PEConfigReader.getModuleByString(subModuleName).getBoolOrDefault("IconsEnabled", true))
			holder.imageView.setVisibility(View.GONE);
		else {
			String iconName = PEConfigReader.getModuleByString(item).getString("Icon");
			// An empty name makes the icon INVISIBLE, which keeps its space in the row, whereas
			// the disabled case above uses GONE, which collapses it.
			if(!"".equals(iconName)) {
				try {
					// getIdentifier returns 0 for an unknown drawable name. The listener hides the
					// image when loading fails, and the catch below hides it when the call itself
					// throws.
					ImageLoader.getInstance().displayImage("drawable://" + App.getInstance().getResources().getIdentifier(iconName, "drawable", App.getInstance().getPackageName()), holder.imageView, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							holder.imageView.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							holder.imageView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}

					});
				}catch (Exception e){
					holder.imageView.setVisibility(View.INVISIBLE);
				}
			}else {
				holder.imageView.setVisibility(View.INVISIBLE);
			}
		}

		// Set again on every bind so that a recycled row opens the module at its new position, not
		// its old one.
		convertView.setOnClickListener(getOnclickListener(position));

		return convertView;
	}

	private View.OnClickListener getOnclickListener(final int position){
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Feature featureType = null;
				// The first module whose name matches wins. If no module matches, featureType
				// stays null and the click does nothing.
				for(PEConfigReader.ACKFeaturePair element : PEConfigReader.allModules){
					if(element.FeatureName.equals(getTag(position))) {
						featureType = element.FeatureType;
						break;
					}

				}
				if(featureType != null){
					Intent mainIntent = new Intent(App.getInstance(), AppRouter.getActivityClassByFeatureKey(featureType).getClass());
					mainIntent.putExtra("CALLER_FEATURENAME", getTag(position));
					// Needed because the activity is started from the application context rather
					// than from an activity.
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					App.getInstance().startActivity(mainIntent);
				}
			}
		};
	}

	public String getTag(int position){
		if(subModuleName == null)
			return PEConfigReader.firstLevelModulesWithTableIcons.get(position);
		else
			return PEConfigReader.getSubModuleItems(subModuleName).get(position);
	}


	public static class ViewHolder {
		public TextView textView;
		public ImageView imageView;
	}

}
