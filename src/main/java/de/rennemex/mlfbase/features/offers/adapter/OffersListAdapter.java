package de.rennemex.mlfbase.features.offers.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applidium.headerlistview.SectionAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.features.offers.OffersActivity;
import de.rennemex.mlfbase.features.offers.OffersDataModel;
import de.rennemex.mlfbase.features.offers.comparator.Group1Comparator;
import de.rennemex.mlfbase.features.offers.comparator.Group2Comparator;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageLoader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.RecipeIngredient;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class OffersListAdapter extends SectionAdapter {
	private final Object[] sections;
    Drawable placeholder = null;
	String configSection = null;
	public boolean allImagesLoaded = false;
	LayoutInflater li;
	protected String featureName;
	
	public static class OffersViewHolder{
		
		public ImageView imageView;
		public TextView bigTitle;
		public TextView hersteller;
		public TextView subtitle1;
		public TextView subtitle2;
		public TextView price;
		public ImageView plusButton;
		public ImageView minusButton;
		public ImageView minusButtonTxt;
		public LinearLayout itemSeperator;
		public LinearLayout priceBox;
		public boolean shoppingListEnabled;
		public ImageView plusIcon;
		
	}
	
	// A single-level key ends in this separator and its section index, so the same second-level
	// value under two first-level groups keeps two sections. The header shows the part before it.
	private static final String KEY_INDEX = "\u0000";

	//LinkedhashMap to order the Sections
	LinkedHashMap<String, List<OffersDataModel>> tableData = new LinkedHashMap<String, List<OffersDataModel>>();


	/**
	 * Builds the section map from the cached offers, dropping expired items first. Keys keep
	 * insertion order, and that order is the section order. Example: sorted items
	 * (A,x),(A,x),(A,y),(B,z) as (sectionOne,sectionTwo) give the keys "A###x" with 2 rows,
	 * "y" + KEY_INDEX + "1" with 1 row and "B###z" with 1 row. Returns null when nothing is left,
	 * which the constructor turns into NoDataException.
	 */
	private LinkedHashMap<String, List<OffersDataModel>> getTableData(String featureName) {
		LinkedHashMap<String, List<OffersDataModel>> dataToGroup = new LinkedHashMap<String, List<OffersDataModel>>();
		
		

		// Get UnfilteredCacheItem
		JsonArray jArray = CacheUtil.getFeatureOrNull(Feature.Offers, featureName);
		// Clean up expired items
		jArray = JsonUtils.cleanUpExpiredItems(jArray, featureName,
				"ValidFromField",
				"ValidUntilField");
		if (jArray.size() == 0)
			return null;
		// Gen ItemModels List
		OffersDataModel tempModel = new OffersDataModel();
		List<OffersDataModel> list = new ArrayList<OffersDataModel>();
		if (jArray.size() == 0)
			return null;
		List<OffersDataModel> modelList = new ArrayList<OffersDataModel>();
		for (JsonElement eleGroup : jArray) {
			OffersDataModel model = mapJsonElementToModel(eleGroup);
			if (model != null)
				modelList.add(model);
		}
		// sort GroupBy(Grouping1)
		Collections.sort(modelList,new Group1Comparator());
		

		// The result is rebuilt bucket by bucket from sortLvl1. The Group1Comparator order above
		// survives only among items that Group2Comparator ranks equal, because Collections.sort is
		// stable.
		List<OffersDataModel> sortedList = sortSecondLevelList(modelList);
		
		String lastSectionTwo = null;
		String lastSectionOne = null;
		// tempModel holds the group whose header is still to be shown; null once it was used
		for (OffersDataModel item : sortedList) {

			if(lastSectionTwo == null && lastSectionOne == null){
				lastSectionTwo = item.sectionTwo;
				lastSectionOne = item.sectionOne;
				list.add(item);
				tempModel = item;
				continue;
			}
			
			

			// Same first-level group as the previous item. Either extend the current list, or
			// close it and start a list for the new second-level value.
			if (lastSectionOne.equals(item.sectionOne)) {
				if (lastSectionTwo != null && lastSectionTwo.equals(item.sectionTwo)) {
					list.add(item);
					lastSectionTwo = item.sectionTwo;
					continue;
				} else {
					// put List in Section Map
					if (tempModel == null || tempModel.sectionOne == null) {
						dataToGroup.put(lastSectionTwo + KEY_INDEX + dataToGroup.size(), list);
					} else {
						// The first list closed in a first-level group gets
						// "sectionOne###sectionTwo", so its header shows both levels. Clearing
						// tempModel gives the following lists in that group plain sectionTwo keys.
						dataToGroup.put(lastSectionOne + "###" + lastSectionTwo,
								list);
						tempModel=null;
					}
					lastSectionTwo = item.sectionTwo;
					lastSectionOne = item.sectionOne;
					// prepare next inner loop
					list = new ArrayList<OffersDataModel>();
					list.add(item);
					continue;
				}

			} else {// next Section
				// The first-level group changed but the second-level value did not. The item joins
				// the open list, and that list will be stored under the new sectionOne.
				if (lastSectionTwo != null && lastSectionTwo.equals(item.sectionTwo)) {
					item.showSection=true;
					list.add(item);
					lastSectionTwo = item.sectionTwo;
					lastSectionOne = item.sectionOne;
					tempModel = item;
					continue;
				} else {
					// put List in Section Map
					if (tempModel == null || tempModel.sectionOne == null) {
						// The index keeps the key unique, as put would replace a list stored under it.
						dataToGroup.put(lastSectionTwo + KEY_INDEX + dataToGroup.size(), list);

					} else {
						dataToGroup.put(lastSectionOne + "###" + lastSectionTwo,
								list);
					}
					lastSectionTwo = item.sectionTwo;
					lastSectionOne = item.sectionOne;
					tempModel = item;
					// prepare next inner loop
					list = new ArrayList<OffersDataModel>();
					item.showSection=true;
					list.add(item);
					continue;
				}
			}

		}
		// Flushes the last open list, which the loop never stores. An empty sectionOne counts as
		// absent here, so the key is single-level.
		if(tempModel != null && tempModel.sectionOne != null && !tempModel.sectionOne.equals(""))
		     dataToGroup.put(tempModel.sectionOne+ "###" + lastSectionTwo,list);
		else
			dataToGroup.put(lastSectionTwo + KEY_INDEX + dataToGroup.size(),list);

		return dataToGroup;
	}
	/**
	 * Any failure while loading or grouping, including a null map from getTableData, is reported
	 * as NoDataException.
	 */
	public OffersListAdapter(String featureName) throws NoDataException{
		try {
			
		
			this.li = (LayoutInflater) App.getInstance().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			this.featureName = featureName;
			this.tableData = getTableData(featureName);
			// A snapshot of the keys. Section indexes used by the list map to tableData through
			// this array.
			this.sections = tableData.keySet().toArray();

			Logger.Log("Init OffersListAdapter");
		} catch (Exception e) {
			throw new NoDataException();
		}
	}

	/**
	 * Orders items by ascending distinct sortLvl1 and sorts each bucket with Group2Comparator.
	 * Items whose sortLvl1 is -1 are left out entirely.
	 */
	private List<OffersDataModel> sortSecondLevelList(List<OffersDataModel> list) {
		List<OffersDataModel> sortedMoModels = new ArrayList<OffersDataModel>();
		List<Integer> sortLev1Group = new ArrayList<Integer>();
		for (OffersDataModel model : list) {
			if (-1 != model.sortLvl1 && !sortLev1Group.contains(model.sortLvl1)) {
				sortLev1Group.add(model.sortLvl1);
			}
		}
		Collections.sort(sortLev1Group);

		for (Integer group : sortLev1Group) {
			List<OffersDataModel> sublevelList = sortSecondLevelListSection(list,
					group);
			sortedMoModels.addAll(sublevelList);

		}
		return sortedMoModels;
	}

	/**
	 * Returns the items of one sortLvl1 bucket, in a new list sorted by Group2Comparator.
	 */
	private List<OffersDataModel> sortSecondLevelListSection(
			List<OffersDataModel> list, Integer group) {
		List<OffersDataModel> groupList = new ArrayList<OffersDataModel>();
		for (OffersDataModel mo : list) {
			if (mo.sortLvl1 == group) {
				groupList.add(mo);
			}
		}
		Collections.sort(groupList,new Group2Comparator());

		return groupList;
	}
	/**
	 * Maps one cached JSON object onto a model, using field names from the module config. A
	 * missing required field (group 1 or 2, text, either sort field, ArticleGuid) throws. That is
	 * caught, null is returned, and the item is skipped. Optional text fields stay unset when
	 * absent or empty.
	 */
	private OffersDataModel mapJsonElementToModel(JsonElement eleGroup) {
		try {

			
			OffersDataModel oMod = new OffersDataModel();
			JsonObject jObj = eleGroup.getAsJsonObject();
			oMod.sectionOne = jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemGroup1Field")).getAsString();
			oMod.sectionTwo= jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemGroup2Field")).getAsString();
			if (jObj.has(PEConfigReader.getModuleByString(featureName).getString("ItemImageField"))) {
				if (!"".equals(jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemImageField")).getAsString())) {
					oMod.imgGuid= jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemImageField")).getAsString();
				}
			}
			// imgGuid is still unset here when the image field is missing or empty.
			oMod.imageUrl= PEModulesUrlHelper.getImageUrlForPEImageService(PEConfigReader.getModuleByString(featureName).getString("ImageService"),oMod.imgGuid, 1000, 1000);

			

			if (jObj.has(PEConfigReader.getModuleByString(featureName).getString("ItemSuperTextField"))) {
				if (!"".equals(jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemSuperTextField")).getAsString())) {
					oMod.hersteller = jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemSuperTextField")).getAsString();
				}
			}

			oMod.bigTitle = jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")).getAsString();

			if (jObj.has(PEConfigReader.getModuleByString(featureName).getString("ItemSub1TextField"))) {
				if (!"".equals(jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemSub1TextField")).getAsString())) {
					oMod.subTitle = jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemSub1TextField")).getAsString();
				}
			}

			if (jObj.has(PEConfigReader.getModuleByString(featureName).getString("ItemSub2TextField"))) {
				if (!"".equals(jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemSub2TextField")).getAsString())) {
					oMod.subTitle2= jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemSub2TextField")).getAsString();
				}
			}

			if (jObj.has(PEConfigReader.getModuleByString(featureName).getString("ItemPriceField"))) {
				if (!"".equals(jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemPriceField")).getAsString())) {
					oMod.price= jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemPriceField")).getAsString();
				}
			}

			DateFormat formatter;
			formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
			// Dates come in as day.month.year. A missing date field throws a NullPointerException
			// rather than a ParseException, so the outer catch drops the whole item. A date that
			// is present but malformed only leaves validFrom and validUntil unset.
			try {
				Date dFrom = formatter.parse(jObj.get(PEConfigReader.getModuleByString(featureName).getString("ValidFromField"))
						.getAsString());
				Date dUntil = formatter.parse(jObj.get(PEConfigReader.getModuleByString(featureName).getString("ValidUntilField"))
						.getAsString());

				DateFormat formatterIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// "23:59:59" contains no pattern letters, so it is written literally and
				// validUntil always ends at the last second of its day.
				DateFormat formatterInUNTIL = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
				oMod.validFrom = formatterIn.format(dFrom);
				oMod.validUntil = formatterInUNTIL.format(dUntil);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Theme "1" is the default when the item has no theme field.
			oMod.theme = "1";
			if (jObj.has(PEConfigReader.getModuleByString(featureName).getString("ItemThemeField"))) {
				oMod.theme = "" + jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemThemeField")).getAsString();
			}

			oMod.sortLvl1 = jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemGroup1SortField")).getAsInt();
			oMod.sortLvl2 = jObj.get(PEConfigReader.getModuleByString(featureName).getString("ItemGroup2SortField")).getAsInt();
			
			
			
			oMod.articleGuid=jObj.get("ArticleGuid").getAsString();
			return oMod;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}

	@Override
	public int numberOfSections() {

		return sections.length;
	}

	@Override
	public int numberOfRows(int section) {
		Object key = sections[section];
		return tableData.get(key).size();
	}

	@SuppressLint("NewApi")
	@Override
	public View getRowView(int section, int row,View convertView,
			ViewGroup parent) {
		
		OffersViewHolder holder = null;
		
		Object key = sections[section];
		
		final OffersDataModel model = tableData.get(key).get(row);
		Resources res = App.getInstance().getResources();

		// Styling from the config is applied only when a row view is first inflated. Recycled
		// views keep that styling and get only their per-row content below.
		if (convertView == null) {
			holder = new OffersViewHolder();
			convertView = li.inflate(res.getLayout(R.layout.activity_offers_rowlayout), 
					parent, false);
			
			holder.shoppingListEnabled = PEConfigReader.getModuleByString(featureName).getBool("ShoppingListEnabled");
			
			holder.imageView = convertView.findViewById(R.id.offerItemImage);
			holder.imageView.setTag(R.string.offers_broadcast_imgguid,model.imgGuid);
			
			holder.imageView.setTag(R.string.offers_broadcast_articleguid,model.articleGuid);

			
			holder.plusButton =convertView.findViewById(R.id.offerItemRowPlusBtn);
			holder.minusButton =convertView.findViewById(R.id.offerItemRowBtnMinus);
			holder.minusButtonTxt =convertView.findViewById(R.id.offerItemRowMinusTxt);
			holder.bigTitle = convertView.findViewById(R.id.txtBigTitle);
			holder.bigTitle.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemTextFontColor"));
			holder.bigTitle.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemTextFontSize"));
			holder.bigTitle.setPadding(0, 0, 0,  (int)(PEConfigReader.getModuleByString(featureName).getInt("ItemTextBottomPadding")*App.getInstance().scale));
			
			
			holder.hersteller = convertView.findViewById(R.id.txtHersteller);
			holder.hersteller.setPadding(0, 0, 0, 0);
			
			
			//bold and italic
			if(PEConfigReader.getModuleByString(featureName).getBool("ItemSuperIsBold") && PEConfigReader.getModuleByString(featureName).getBool("ItemSuperIsItalic"))
			{
				holder.hersteller.setTypeface(null, Typeface.BOLD_ITALIC);
			}
			else if(PEConfigReader.getModuleByString(featureName).getBool("ItemSuperIsBold"))
			{
				holder.hersteller.setTypeface(null, Typeface.BOLD);
			}
			else if(PEConfigReader.getModuleByString(featureName).getBool("ItemSuperIsItalic"))
			{
				holder.hersteller.setTypeface(null, Typeface.ITALIC);
			}
			
			holder.subtitle1 =convertView.findViewById(R.id.txtSubTitle);
			holder.subtitle1.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemSub1FontColor"));
			holder.subtitle1.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemSub1FontSize"));
			holder.subtitle1.setPadding(0, 0, 0,  (int)(PEConfigReader.getModuleByString(featureName).getInt("ItemSub1BottomPadding")*App.getInstance().scale));
			
			
			//Bold and italic
			if(PEConfigReader.getModuleByString(featureName).getBool("ItemSub1IsBold") && PEConfigReader.getModuleByString(featureName).getBool("ItemSub1IsItalic"))
			{
				holder.subtitle1.setTypeface(null, Typeface.BOLD_ITALIC);
			}
			else if(PEConfigReader.getModuleByString(featureName).getBool("ItemSub1IsBold"))
			{
				holder.subtitle1.setTypeface(null, Typeface.BOLD);
			}
			else if(PEConfigReader.getModuleByString(featureName).getBool("ItemSub1IsItalic"))
			{
				holder.subtitle1.setTypeface(null, Typeface.ITALIC);
			}
			
			
			holder.subtitle2 =convertView.findViewById(R.id.txtSubTitle2);
			holder.subtitle2.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemSub2FontColor"));
			holder.subtitle2.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemSub2FontSize"));

			
			//Bold and italic
			if(PEConfigReader.getModuleByString(featureName).getBool("ItemSub2IsBold") && PEConfigReader.getModuleByString(featureName).getBool("ItemSub2IsItalic"))
			{
				holder.subtitle2.setTypeface(null, Typeface.BOLD_ITALIC);
			}
			else if(PEConfigReader.getModuleByString(featureName).getBool("ItemSub2IsBold"))
			{
				holder.subtitle2.setTypeface(null, Typeface.BOLD);
			}
			else if(PEConfigReader.getModuleByString(featureName).getBool("ItemSub2IsItalic"))
			{
				holder.subtitle2.setTypeface(null, Typeface.ITALIC);
			}
			
			holder.price =convertView.findViewById(R.id.offerItemRowPriceLabel);
			holder.plusIcon=convertView.findViewById(R.id.offerItemRowPlusTxt);
			
			holder.itemSeperator=convertView.findViewById(R.id.offerItemSeperator);
			holder.priceBox=convertView.findViewById(R.id.offerItemRowPrice);
			
			holder.price.setVisibility(View.VISIBLE);
			holder.priceBox.setVisibility(View.VISIBLE);
			
			Drawable d = holder.plusButton.getDrawable();
			d.setColorFilter(PEConfigReader.getModuleByString(featureName).getColorAsInt("PlusBackColor"),PorterDuff.Mode.MULTIPLY);
			holder.plusButton.setImageDrawable(d);
			
			Drawable mb = holder.minusButton.getDrawable();
			holder.minusButton.getDrawable().setColorFilter(PEConfigReader.getModuleByString(featureName).getColorAsInt("MinusBackColor"),PorterDuff.Mode.MULTIPLY);
			holder.minusButton.setImageDrawable(mb);
			
			RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams((int)(PEConfigReader.getModuleByString(featureName).getInt("ItemImageWidth")*App.getInstance().scale), ViewGroup.LayoutParams.WRAP_CONTENT);
		
			
			holder.imageView.setLayoutParams(lpImg);
			holder.imageView.setPadding(holder.imageView.getPaddingLeft(), (int)(PEConfigReader.getModuleByString(featureName).getInt("ItemImageTopMargin")*App.getInstance().scale), holder.imageView.getPaddingRight(), holder.imageView.getPaddingBottom());
		
			holder.itemSeperator.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemSeparatorColor"));

			convertView.setTag(holder);
			
		} else {
			holder = (OffersViewHolder) convertView.getTag();
		}
		//color badge
		TextView tv = convertView.findViewById(R.id.offerItemRowCounterText);
		LinearLayout llCounter= convertView.findViewById(R.id.offerItemRowCounterBox);
		llCounter.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("BadgeBackColor"));
		tv.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("BadgeFontColor"));
		
		

		// Loads the 1000x1000 image URL built in mapJsonElementToModel.
		PEImageLoader.getInstance().displayImage(model.imageUrl,holder.imageView);
		
		//Set Price Box Visibility
		if(model.price == null)
		{
			holder.priceBox.setVisibility(View.GONE);
		}
		else
		{
			
			holder.priceBox.setVisibility(View.VISIBLE);
		
			holder.price.setText(model.price);
		}
		//Set colors
		if(row % 2 == 0)
		{
			//Background Color Row 1
			convertView.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemBackColor1"));
		}
		else if(row % 2 == 1)
		{
			//Background Color Row 2
			convertView.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemBackColor2"));
		}
		
		//Set Fonts
		//BigText
		if(model.bigTitle != null)
		{
			holder.bigTitle.setText(model.bigTitle);
			
			//Bold and Italic
			if(PEConfigReader.getModuleByString(featureName).getBool("ItemTextIsBold") && PEConfigReader.getModuleByString(featureName).getBool("ItemTextIsItalic"))
			{
				holder.bigTitle.setTypeface(null, Typeface.BOLD_ITALIC);
			}
			else if(PEConfigReader.getModuleByString(featureName).getBool("ItemTextIsBold"))
			{
				holder.bigTitle.setTypeface(null, Typeface.BOLD);
			}
			else if(PEConfigReader.getModuleByString(featureName).getBool("ItemTextIsItalic"))
			{
				holder.bigTitle.setTypeface(null, Typeface.ITALIC);
			}
		}
		else
		{
			holder.bigTitle.setVisibility(View.GONE);
		}
		
		if(model.hersteller != null) {
			holder.hersteller.setText(model.hersteller);
		} else {
			holder.hersteller.setText(" ");
		}
		
		//Sub1Text
		
		if(model.subTitle != null)
		{
			holder.subtitle1.setText(model.subTitle);
			holder.subtitle1.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.subtitle1.setVisibility(View.GONE);
		}
		
		//SubText 2
		
		if(model.subTitle2 != null)
		{
			holder.subtitle2.setText(model.subTitle2);
			holder.subtitle2.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.subtitle2.setVisibility(View.GONE);
		}
		
		//Price Label
		if(model.price != null && !model.price.equals("") && !model.price.isEmpty())
		{
			holder.price.setText("\u20AC " + model.price);
		
			//Set Price Theme
			try
			{
				// A non-numeric theme, or one outside 1..2, falls back to "1". Any theme other
				// than "1" uses the second style set.
				int num = Integer.parseInt(model.theme);
				if (num > 2 || num<1){
					model.theme = "1";
				}else{
					if(PEConfigReader.getModuleByString(featureName).getString("ItemThemeField")==null){
						model.theme = "1";
					}
				}
					
			}
			catch(NumberFormatException e)
			{
				model.theme = "1";
			}
			
			//Dynamic Theme
			//Clear Style
			holder.price.setTypeface(null, Typeface.NORMAL);
			//Find Theme from config and apply
			if(model.theme.equals("1"))
			{
				holder.price.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemPriceFontColor1"));
				holder.price.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemPriceFontSize1"));
				
				//Bold and Italic
				if(PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsBold1") && PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsItalic1"))
				{
					holder.price.setTypeface(null, Typeface.BOLD_ITALIC);
				}
				else if(PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsBold1"))
				{
					holder.price.setTypeface(null, Typeface.BOLD);
				}
				else if(PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsItalic1"))
				{
					holder.price.setTypeface(null, Typeface.ITALIC);
				}
				
				
				// The cast needs the price box background in the row layout to be a
				// GradientDrawable, otherwise it throws ClassCastException.
				GradientDrawable draw = (GradientDrawable) holder.priceBox.getBackground().mutate();
				draw.setColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemPriceBackColor1"));
				holder.priceBox.setBackground(draw);
			}
			else
			{
				holder.price.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemPriceFontColor2"));
				holder.price.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemPriceFontSize2"));

				//Bold and Italic
				if(PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsBold2") && PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsItalic2"))
				{
					holder.price.setTypeface(null, Typeface.BOLD_ITALIC);
				}
				else if(PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsBold2"))
				{
					holder.price.setTypeface(null, Typeface.BOLD);
				}
				else if(PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsItalic2"))
				{
					holder.price.setTypeface(null, Typeface.ITALIC);
				}
				
				GradientDrawable draw = (GradientDrawable) holder.priceBox.getBackground().mutate();
				draw.setColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemPriceBackColor2"));
				holder.priceBox.setBackground(draw);

			}
			
		
		}
		
		//Shopping List Stuff
		if(!holder.shoppingListEnabled)
		{
			holder.minusButton.setVisibility(View.GONE);
			holder.minusButtonTxt.setVisibility(View.GONE);
			holder.plusButton.setVisibility(View.GONE);
			holder.plusIcon.setVisibility(View.GONE);
			
		}
		else
		{
			
			// Shopping list rows are keyed by articleGuid with "###" and the title appended,
			// unless the guid already contains "###". This composition must match the one in
			// plusButtonClicked and minusButtonClicked.
			List<ShoppingListModel> slItem = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().where(ShoppingListModelDao.Properties.Origin.eq(Feature.Offers.name())).where(ShoppingListModelDao.Properties.ArticleGuid.eq(model.articleGuid.contains("###") ? model.articleGuid : model.articleGuid+"###"+model.bigTitle)).list();
			
			if(slItem.size() == 0)
			{
				holder.minusButton.setVisibility(View.GONE);
				holder.minusButtonTxt.setVisibility(View.GONE);
				llCounter.setVisibility(View.GONE);
				tv.setText("1");
				
			}
			else
			{
				ShoppingListModel shoppingItem = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().where(ShoppingListModelDao.Properties.Origin.eq(Feature.Offers.name())).where(ShoppingListModelDao.Properties.ArticleGuid.eq(model.articleGuid.contains("###") ? model.articleGuid : model.articleGuid+"###"+model.bigTitle)).list().get(0);
				int quantity = shoppingItem.getQuantity().intValue();
				Logger.LogDebug("GUID OFFERS       ::" + (model.articleGuid.contains("###") ? model.articleGuid : model.articleGuid+"###"+model.bigTitle));
				// The minus controls and the counter badge show only for a stored quantity above
				// zero.
				if(quantity > 0)
				{
					holder.minusButton.setVisibility(View.VISIBLE);
					holder.minusButtonTxt.setVisibility(View.VISIBLE);
					llCounter.setVisibility(View.VISIBLE);
					tv.setText(String.valueOf(quantity));
					
				}
				else
				{
					holder.minusButton.setVisibility(View.GONE);
					holder.minusButtonTxt.setVisibility(View.GONE);
					llCounter.setVisibility(View.GONE);
					tv.setText("1");
				}
			}

		}
		
		// The click handlers capture this row's view and model, so they read and update the
		// counter inside that row.
		final View finalConvertView = convertView;
		holder.plusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				plusButtonClicked(finalConvertView,model);
				
			}
		});
		holder.minusButtonTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				minusButtonClicked(finalConvertView,model);
			}
		});
		
		return convertView;
	}
	 
	 
	/**
	 * Adds one unit of the offer to the shopping list and updates the row counter and the activity
	 * badge. The counter text must parse as an integer.
	 */
	public void plusButtonClicked(View v, OffersDataModel model)	
	{
		ImageView ivMinusBtn = v.findViewById(R.id.offerItemRowBtnMinus);
		TextView tvCounter = v.findViewById(R.id.offerItemRowCounterText);
		LinearLayout llCounter= v.findViewById(R.id.offerItemRowCounterBox);
		ImageView ivMinusTxt = v.findViewById(R.id.offerItemRowMinusTxt);
		
		
		if(OffersActivity.badgeCounter != null)
		{
			OffersActivity.badgeCounter.setVisibility(View.VISIBLE);
		}
		
		int currentCount = Integer.parseInt(tvCounter.getText().toString());
		
		// The on-screen counter stops at 99. At 99 nothing is written to the database either.
		if(currentCount == 99)
		{
			return;
		}
		else
		{
			// The text is increased only while the counter box is already visible. Coming from
			// hidden, the box is shown with whatever text it already holds.
			if(llCounter.getVisibility() == View.VISIBLE)tvCounter.setText(String.valueOf(currentCount += 1));
			ivMinusBtn.setVisibility(View.VISIBLE);
			ivMinusTxt.setVisibility(View.VISIBLE);
			llCounter.setVisibility(View.VISIBLE);
		}
		
		
		RecipeIngredient elem = new RecipeIngredient();
		elem.quantity = 1;
		
		
			elem.title = model.bigTitle;
			elem.articleGuid= (model.articleGuid.contains("###") ? model.articleGuid : model.articleGuid+"###"+elem.title);
			Logger.LogDebug("GUID OFFERS       ::" + (elem.articleGuid));
			
			ShoppingListModel item = new ShoppingListModel();
			item.setItemName(elem.title);
			item.setQuantity(elem.quantity);
			item.setMinQuantity(elem.quantity);
			item.setMaxQuantity(9999);
			item.setQuantityStep(elem.quantity);
			item.setQuantityUnit(elem.unit);
			item.setOrigin(Feature.Offers.name());
			item.setCellMode(1);
			item.setArticleGuid(elem.articleGuid);
			item.setFromModule(featureName);
			

		// An existing row grows by its quantityStep. Otherwise a new row is inserted with
		// quantity, minimum and step 1 and a maximum of 9999.
		ShoppingListModel existingItem =  getShoppingListItemByArticleGuid(elem.articleGuid);
		if(existingItem != null)
		{
			existingItem.setQuantity(existingItem.getQuantity().intValue() + existingItem.getQuantityStep().intValue());
			App.getInstance().getDaoSession().getShoppingListModelDao().update(existingItem);
		}
		else
		{
			App.getInstance().getDaoSession().getShoppingListModelDao().insert(item);
		}
		
		if(OffersActivity.badgeCounter != null)
		{
			// The badge shows the number of all shopping list rows of every origin, not only
			// offers.
			int count = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list().size();
			OffersActivity.badgeCounter.setText(String.valueOf(count));
		}

		GA.trackEvent(MLFGaIntStrings.ShoppingListName, MLFGaIntStrings.Offers_Events_Add,model.bigTitle);		
	}
	
	/**
	 * Removes one unit. At a displayed count of 1 the shopping list row is deleted and the row
	 * controls are hidden.
	 */
	public void minusButtonClicked(View v, OffersDataModel model)	
	{ 
		ImageView ivMinusBtn = v.findViewById(R.id.offerItemRowBtnMinus);
		TextView tvCounter = v.findViewById(R.id.offerItemRowCounterText);
		LinearLayout llCounter= v.findViewById(R.id.offerItemRowCounterBox);
		ImageView ivMinusTxt = v.findViewById(R.id.offerItemRowMinusTxt);
		
		int currentCount = Integer.parseInt(tvCounter.getText().toString());
		
		
		ShoppingListModel existingItem =  getShoppingListItemByArticleGuid(model.articleGuid.contains("###") ? model.articleGuid : model.articleGuid+"###"+model.bigTitle);
		Logger.LogDebug("GUID OFFERS       ::" + (existingItem != null ? existingItem.getArticleGuid() : null));
		// Counts only offer rows from this module, taken before the delete below.
		int badgeCount =  App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().where(ShoppingListModelDao.Properties.Origin.eq(Feature.Offers.name())).where(ShoppingListModelDao.Properties.FromModule.eq(featureName)).list().size();

		if(currentCount == 1)
		{
			llCounter.setVisibility(View.GONE);
			ivMinusBtn.setVisibility(View.GONE);
			ivMinusTxt.setVisibility(View.GONE);
			
			// Decremented ahead of the delete so that the badge already reflects the removal.
			badgeCount--;
			if(badgeCount == 0)
			{
				OffersActivity.badgeCounter.setVisibility(View.GONE);
			}
			else
			{
				OffersActivity.badgeCounter.setText(String.valueOf(badgeCount));
			}
			if (existingItem != null)
				App.getInstance().getDaoSession().getShoppingListModelDao().delete(existingItem);
		}
		else
		{
			if(existingItem != null)
			{
				// The new quantity comes from the displayed counter minus one, not from
				// quantityStep.
				existingItem.setQuantity(currentCount - 1);
				App.getInstance().getDaoSession().getShoppingListModelDao().update(existingItem);
			}
			
			tvCounter.setText(String.valueOf(currentCount -= 1));
		}
		
		if(OffersActivity.badgeCounter != null)
		{
			// This overwrites the badge text set above with the total number of rows, counted
			// after the delete.
			int count = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list().size();
			OffersActivity.badgeCounter.setText(String.valueOf(count));
		}
		GA.trackEvent(MLFGaIntStrings.ShoppingListName, MLFGaIntStrings.Offers_Events_Remove,model.bigTitle);
	}
	
	@Override
	public Object getRowItem(int section, int row) {

		// The header list gets no row item objects from this adapter.
		return null;
	}
	

	

	@Override
	public int getSectionHeaderItemViewType(int section) {
		
	
		// Type 0 is a two-level header for keys containing "###" (and for a null key). Type 1 is a
		// single-level subsection header. These values must stay within
		// getSectionHeaderViewTypeCount.
		String title = (String) sections[section];
		if(title == null) 
			return 0;
		
		if(!title.contains("###"))
		{
	    	return 1;
		}
	    else
	    {
	    	return 0;
		}
		
	}
	

	@Override
	public int getSectionHeaderViewTypeCount() {
		// Two header layouts, matching types 0 and 1.
		return 2;
	}

	@Override
	public boolean hasSectionHeaderView(int section) {
		return true;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		
		String title=(String) sections[section];
		// A null key yields no header content. The passed view is returned as it is.
		if(title == null)return convertView;
		if (convertView == null) {
			if(getSectionHeaderItemViewType(section) == 1)
			{
				convertView = li.inflate(
					
						App.getInstance().getResources().getLayout(R.layout.activity_offers_subsection), null);
				
			}
			else
			{
				convertView = li.inflate(
						App.getInstance().getResources()
								.getLayout(R.layout.activity_offers_section), null);
			}
		}
		
		
		if(getSectionHeaderItemViewType(section) == 0)
		{
			
			TextView t1 = convertView.findViewById(android.R.id.text1);
			// Part 0 is the first-level name and part 1 the second-level name, in the form that
			// getTableData builds.
			t1.setText(title.split("###")[0]);
			t1.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemGroup1BackColor"));
			t1.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemGroup1FontSize"));
			t1.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemGroup1FontColor"));
			// Only the left padding is scaled by the display factor. The other sides are raw
			// pixels.
			t1.setPadding((int)(10 * App.getInstance().scale) , 10, 10, 10);
			
			TextView t2 = convertView.findViewById(android.R.id.text2);
			t2.setText(title.split("###")[1]);
			t2.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemGroup2BackColor"));
			t2.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemGroup2FontSize"));
			t2.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemGroup2FontColor"));
			t2.setPadding((int)(10 * App.getInstance().scale), 10, 10, 10);
		}
		else
		{
			TextView tv = convertView.findViewById(android.R.id.text1);
			tv.setText(title.split(KEY_INDEX)[0]);
			tv.setPadding((int)(10 * App.getInstance().scale), 10, 10, 10);
			tv.setMinHeight(0);
			tv.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemGroup2BackColor"));
			tv.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemGroup2FontSize"));
			tv.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemGroup2FontColor"));
		}
		return convertView;
	}

	@Override
	public void onRowItemClick(AdapterView<?> parent, final View view,
			final int section, final int row, long id) {
		super.onRowItemClick(parent, view, section, row, id);
		//Do open Details
		if(PEConfigReader.getModuleByString(featureName).getBool("DetailsEnabled"))
		{
		
			Intent i = new Intent(App.getInstance(), ArticleDetailActivity.class);
			// Required because the activity is started from the application context, not from an
			// Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			i.putExtra("ARTICLEGUID", tableData.get(sections[section]).get(row).articleGuid);
			i.putExtra("CALLER_FEATURENAME", featureName);
			i.putExtra("CALLER_FEATURETYPE", Feature.Offers.name());
			i.putExtra("SHOPPINGLISTORIGIN", Feature.Offers.name());
			App.getInstance().startActivity(i);
		}
	}

	/**
	 * Returns the first offer row with this composed guid. When there is no match, get(0) throws
	 * and null is returned.
	 */
	private ShoppingListModel getShoppingListItemByArticleGuid(String articleGuid)
	{
		try
		{
			return App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().where(ShoppingListModelDao.Properties.Origin.eq(Feature.Offers.name())).where(ShoppingListModelDao.Properties.ArticleGuid.eq(articleGuid)).list().get(0);
		}
		catch(Exception e)
		{
			return null;
		}
	}

}
