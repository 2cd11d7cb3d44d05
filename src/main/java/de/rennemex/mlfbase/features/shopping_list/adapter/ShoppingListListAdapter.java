/*
 * Turns the stored shopping-list records into list rows, reading them again from the DAO session
 * on every count and row request, so the database is the only source of the list's contents. Each
 * row shows quantity, unit and name, and has buttons whose icons, colours and fonts come from the
 * feature's config module. Taps update or delete the record through the DAO, then call
 * refreshListView so the list rebuilds from the new data. A flag set by toggleOrganize switches
 * rows between normal mode (strike through, delete, edit or open the source) and organize mode
 * (step the quantity up or down).
 */
package de.rennemex.mlfbase.features.shopping_list.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.features.groupedtable.recipe.GroupedTableRecipeDetailActivity;
import de.rennemex.mlfbase.features.recipes.RecipesActivity;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

public class ShoppingListListAdapter extends BaseAdapter {

  /**
   * Measure specs for the item text: the width is capped at the display width and the height is
   * unspecified, so measuring gives the natural wrapped height of the text.
   */
  private int widthMeasureSpec;
  private int heightMeasureSpec;

  /**
   * Values stored in each record's cell mode; the row click toggles between them.
   */
  private static final int MODE_NORMAL = 1;
  private static final int MODE_MARKED_AS_DELETED = 2;
  /**
   * When true, getView draws quantity plus and minus controls and the row click does nothing; it
   * is flipped only by toggleOrganize.
   */
  private Boolean organizeTurnedOn = false;

  private TextView textViewEmpty;

  /**
   * Pixel sizes scaled from density units, computed once when the class loads; for example, a
   * scale of 2.0 gives unit50 = 100 and unit10 = 20.
   */
  private static int unit50 = (int) (50 * App.getInstance().scale);
  private static int unit10 = (int) (10 * App.getInstance().scale);

  /**
   * When true, origin icons for articles and recipes get no click listener that opens another
   * screen.
   */
  private boolean doNotLinkItems;

  private String featureConfig;
  ConfigModuleWrapper configWrapper;

  public ShoppingListListAdapter(String featureConfig,
      TextView textViewEmpty, boolean nonInteractive) {
    this.textViewEmpty = textViewEmpty;
    widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(App.getInstance().DisplayWidth,
        View.MeasureSpec.AT_MOST);
    heightMeasureSpec =
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    this.doNotLinkItems = nonInteractive;
    this.featureConfig = featureConfig;
    this.configWrapper = new ConfigModuleWrapper(featureConfig);
  }

  /**
   * Only flips the flag; the caller must refresh the list for rows to redraw in the new mode.
   */
  public void toggleOrganize() {
    organizeTurnedOn = !organizeTurnedOn;
  }

  /**
   * Shows the empty-state view when the table has no rows. It does not hide that view again, then
   * asks the list to rebuild.
   */
  public void refreshListView() {
    if (App.getInstance().getDaoSession().getShoppingListModelDao()
        .queryBuilder().list().size() <= 0) {
      textViewEmpty.setVisibility(View.VISIBLE);
    }

    this.notifyDataSetChanged();
  }

  @Override
  public int getCount() {

    // Counts by loading the full table each time, so the count always matches the current database
    // rows, including just after a delete.
    return App.getInstance().getDaoSession().getShoppingListModelDao()
        .queryBuilder().list().size();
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
  public View getView(final int position, final View convertView, ViewGroup parent) {

    LayoutInflater inflater = (LayoutInflater) App.getInstance().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call and convertView is not reused, so listeners and settings
    // from earlier rows never carry over.
    View rowView = inflater.inflate(R.layout.activity_shoppinglist_rowlayout, parent, false);

    final TextView tvItemName = rowView.findViewById(R.id.mainText);

    DrawableUtil.processTableItemsTextColor(rowView);

    // The record is fetched by position from a fresh full query, which relies on the query
    // returning rows in the same order as in getCount.
    final ShoppingListModel item = App.getInstance().getDaoSession().getShoppingListModelDao()
        .queryBuilder().list().get(position);
    // Builds the label from the parts present; quantity 2, unit "kg " and name " Apples" give "2
    // kg Apples". A null or zero quantity leaves a leading space, as in " kg Apples".
    String text = "";
    if (item.getQuantity() != null && item.getQuantity() != 0) {
      text = text + item.getQuantity();
    }
    if (item.getQuantityUnit() != null) {
      text = text + " " + item.getQuantityUnit().trim();
    }
    if (item.getItemName() != null) {
      text = text + " " + item.getItemName().trim();
    }
    tvItemName.setText(text);

    // Work with Custom Fonts
    if (PEConfigReader.getModuleByString(featureConfig)
        .getBool("CustomFontEnabled")) {
      // Any failure while loading the font file or reading the size falls back to the default
      // table text size in pixels.
      try {
        Typeface font = Typeface.createFromAsset(App.getInstance().getAssets(),
            "fonts/"
                + PEConfigReader
                .getModuleByString(featureConfig)
                .getString("CustomFontName")
                + ".ttf");
        tvItemName.setTextSize(TypedValue.COMPLEX_UNIT_SP,
            PEConfigReader.getModuleByString(featureConfig).getInt("CustomFontSize"));
        tvItemName.setTypeface(font, Typeface.NORMAL);
      } catch (Exception e) {
        tvItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.getInstance().getResources()
            .getDimensionPixelSize(R.dimen.textsize_table_normaltext));
      }
    } else {
      tvItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.getInstance().getResources()
          .getDimensionPixelSize(R.dimen.textsize_table_normaltext));
    }

    ImageButton iconButton = rowView.findViewById(R.id.drag_handle);
    final ImageButton iconButtonOrganize = rowView.findViewById(R.id.minus);
    ImageButton checkMarkButton = rowView.findViewById(R.id.check_mark);
    RelativeLayout llleft = rowView.findViewById(R.id.llleft);
    RelativeLayout llright = rowView.findViewById(R.id.llright);

    Feature itemOrigin;
    // Feature.valueOf throws for a null origin or a name it does not know; both cases are treated
    // as a user-entered item.
    try {
      itemOrigin =
          Feature.valueOf(item.getOrigin());
    } catch (Exception e) {
      itemOrigin = Feature.User;
    }

    // Colors
    RelativeLayout rl = (RelativeLayout) tvItemName.getParent().getParent();
    rl.setBackgroundColor(
        PEConfigReader.getModuleByString(featureConfig).getColorAsInt("BackgroundColor"));
    tvItemName.setTextColor(
        PEConfigReader.getModuleByString(featureConfig).getColorAsInt("FontColor"));

    if (organizeTurnedOn) {
      // Only items added from recipes, offers or articles get quantity controls; other origins
      // hide both side areas in organize mode.
      if (itemOrigin == Feature.Recipes
          || itemOrigin == Feature.GroupedTable_Recipe
          || itemOrigin == Feature.Offers
          || itemOrigin == Feature.ArticleDetail
          || itemOrigin == Feature.FilteredList_Article) {
        llleft.setVisibility(View.VISIBLE);
        iconButtonOrganize.setVisibility(View.VISIBLE);
        int resIdPlus =
            App.getInstance().getResources().getIdentifier(
                "ic_add_circle_outline", "drawable",
                App.getInstance().getPackageName()
            );
        int resIdMinus = App.getInstance().getResources().getIdentifier(
            "ic_remove_circle_outline", "drawable",
            App.getInstance().getPackageName()
        );
        iconButton.setImageResource(resIdPlus);
        iconButtonOrganize.setImageResource(resIdMinus);
        // Disables plus when one more step would reach 10000; for example, quantity 9990 with step
        // 10 is blocked. A disabled button gets no listener, and the alpha animation only dims it.
        if (item.getQuantity() + item.getQuantityStep() >= 10000) {
          iconButton.setEnabled(false);
          AlphaAnimation alpha = new AlphaAnimation(0.2F, 0.2F);
          alpha.setDuration(0); // Make animation instant
          alpha.setFillAfter(true); // Tell it to persist after the animation ends
          iconButton.startAnimation(alpha);
        } else {
          AlphaAnimation alpha = new AlphaAnimation(1F, 1F);
          alpha.setDuration(0); // Make animation instant
          alpha.setFillAfter(true); // Tell it to persist after the animation ends
          iconButton.startAnimation(alpha);

          iconButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              // Saves the new quantity right away and refreshes, which redraws this row with the
              // limits checked again.
              item.setQuantity(item.getQuantity() + item.getQuantityStep());
              App.getInstance().getDaoSession().getShoppingListModelDao().update(item);
              refreshListView();
              GA.trackEvent(
                  configWrapper.getTitleAnalytics(),
                  MLFGaIntStrings.ShoppingListEventsItemIncreaseAmountAction,
                  item.getItemName());
            }
          });
        }

        // Disables minus unless the result stays positive; quantity 5 with step 2 allows 3 and
        // then 1, and then blocks, because 1 - 2 = -1.
        if (item.getQuantity() - item.getQuantityStep() <= 0) {
          iconButtonOrganize.setEnabled(false);
          AlphaAnimation alpha = new AlphaAnimation(0.2F, 0.2F);
          alpha.setDuration(0); // Make animation instant
          alpha.setFillAfter(true); // Tell it to persist after the animation ends
          iconButtonOrganize.startAnimation(alpha);
        } else {
          AlphaAnimation alpha = new AlphaAnimation(1F, 1F);
          alpha.setDuration(0); // Make animation instant
          alpha.setFillAfter(true); // Tell it to persist after the animation ends
          iconButtonOrganize.startAnimation(alpha);

          iconButtonOrganize.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              item.setQuantity(item.getQuantity() - item.getQuantityStep());
              App.getInstance().getDaoSession().getShoppingListModelDao().update(item);
              refreshListView();
              GA.trackEvent(
                  configWrapper.getTitleAnalytics(),
                  MLFGaIntStrings.ShoppingListEventsItemDecreaseAmountAction,
                  item.getItemName());
            }
          });
        }
      } else {
        llleft.setVisibility(View.GONE);
        llright.setVisibility(View.GONE);
      }
    } else {
      if (item.getCellMode() == MODE_NORMAL) {

        // Normal rows get an icon that depends on the item's origin, and in some cases a link back
        // to its source.
        checkMarkButton
            .setImageDrawable(getDrawableWithColor(R.drawable.ic_check_circle, "IconColor"));

        switch (itemOrigin) {
          case Offers:
          case ArticleDetail:
          case FilteredList_Article:
            iconButton
                .setImageDrawable(
                    getDrawableWithColor(R.drawable.ic_shopping_basket, "OriginIconColor"));

            // Article-type origins always link; an offer links only if its source module exists
            // and has DetailsEnabled set.
            boolean switchItemsOn = true;
            if (Feature.Offers.name().equals(item.getOrigin())) {
              ConfigModule module = PEConfigReader.getModuleByString(item.getFromModule());
              if (module == null || !module.getBoolOrDefault("DetailsEnabled")) {
                switchItemsOn = false;
              }
            }

            if (!doNotLinkItems && switchItemsOn) {
              iconButton.setOnClickListener(
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      Intent nextScreen = new Intent(App.getInstance(), ArticleDetailActivity.class);
                      nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      nextScreen.putExtra("HIDESHOPPINGLIST", true);
                      String artguid = item.getArticleGuid();
                      // Only the part before the first "###" is passed as the article id;
                      // "abc###x" gives "abc", and a guid without the separator is passed whole.
                      String[] arr = artguid.split("###");
                      nextScreen.putExtra("ARTICLEGUID", arr[0]);
                      nextScreen.putExtra("CALLER_FEATURENAME", item.getFromModule());
                      nextScreen.putExtra("CALLER_FEATURETYPE", item.getOrigin());
                      App.getInstance().startActivity(nextScreen);
                    }
                  });
            }
            break;
          case Recipes:
          case GroupedTable_Recipe:

            iconButton.setImageDrawable(
                getDrawableWithColor(R.drawable.ic_restaurant_menu, "OriginIconColor"));

            if (!doNotLinkItems) {
              // Copied to a final local so the anonymous listener can read it; it picks the recipe
              // screen that matches the origin.
              final Feature finalItemOrigin = itemOrigin;
              iconButton.setOnClickListener(
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      Intent nextScreen;
                      if (finalItemOrigin == Feature.Recipes) {
                        nextScreen = new Intent(App.getInstance(), RecipesActivity.class);
                      } else {
                        nextScreen = new Intent(App.getInstance(),
                            GroupedTableRecipeDetailActivity.class);
                      }
                      nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      nextScreen.putExtra("CALLER_FEATURENAME", item.getFromModule());
                      nextScreen.putExtra("HIDESHOPPINGLIST", true);
                      // Uses the same "###" split as the article link, so only the first part is
                      // passed.
                      nextScreen.putExtra("ARTICLEGUID", item.getArticleGuid().split("###")[0]);
                      App.getInstance().startActivity(nextScreen);
                    }
                  }
              );
            }
            break;

          // Barcode items get an icon but no listener, so tapping it does nothing.
          case Barcode_Poster:
            iconButton
                .setImageDrawable(
                    getDrawableWithColor(R.drawable.ic_photo_camera, "OriginIconColor"));
            break;

          // User items and any other origin open an edit dialog for the name, even when
          // doNotLinkItems is set.
          case User:
          default:
            iconButton.setImageDrawable(
                getDrawableWithColor(R.drawable.ic_mode_edit, "OriginIconColor"));

            iconButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                final InputMethodManager imm =
                    (InputMethodManager) App.getInstance()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                GA.trackView(
                    configWrapper.getTitleAnalytics(),
                    configWrapper.getTitleAnalytics()
                        + MLFGaIntStrings.ShoppingListScreenManualEditSuffix,
                    configWrapper.getTitle() + "("
                        + PEConfigReader.getModuleByString(featureConfig)
                        .getString("UserContentEditText")
                        + ")");

                // The dialog is built with the view's root context, because the adapter holds no
                // activity context of its own.
                final EditText input = new EditText(v.getRootView().getContext());
                input.setText(item.getItemName());
                final AlertDialog dialog = new AlertDialog.Builder(v.getRootView().getContext())
                    .setMessage(
                        PEConfigReader.getModuleByString(featureConfig)
                            .getString("UserContentEditText"))
                    .setView(input)
                    .setPositiveButton(
                        PEConfigReader.getModuleByString(featureConfig).getString("UserContentYes"),
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            // Blank or whitespace-only input leaves the name unchanged; the
                            // untrimmed text is stored otherwise.
                            if (String.valueOf(input.getText()).trim().isEmpty()) {
                              return;
                            }

                            item.setItemName(String.valueOf(input.getText()));
                            App.getInstance().getDaoSession().getShoppingListModelDao().update(item);
                            imm.hideSoftInputFromWindow(input.getWindowToken(),
                                0);
                            GA.trackEvent(
                                configWrapper.getTitleAnalytics(),
                                MLFGaIntStrings.ShoppingListEventsManualEditEditAction,
                                item.getItemName());
                            refreshListView();
                          }
                        })
                    .setNegativeButton(
                        PEConfigReader.getModuleByString(featureConfig).getString("UserContentNo"),
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            imm.hideSoftInputFromWindow(input.getWindowToken(),
                                0);
                          }
                        })
                    .show();
                // Set after show() so the window exists; this keeps the keyboard open for the text
                // field.
                dialog
                    .getWindow()
                    .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
              }
            });
            break;
        }
      } else if (item.getCellMode() == MODE_MARKED_AS_DELETED) {
        tvItemName
            .setTextColor(
                PEConfigReader.getModuleByString(featureConfig).getColorAsInt("FontColorDeleted"));
        // Adds strike-through to the existing paint flags instead of replacing them.
        tvItemName.setPaintFlags(tvItemName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        iconButton.setImageDrawable(
            getDrawableWithColor(R.drawable.ic_delete_forever, "IconColorDeleted"));

        // In deleted mode the icon removes the record for good; the next getCount then returns one
        // less.
        iconButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            App.getInstance().getDaoSession().getShoppingListModelDao().delete(item);
            refreshListView();
            GA.trackEvent(
                configWrapper.getTitleAnalytics(),
                MLFGaIntStrings.ShoppingListEventsDeleteItemAction,
                item.getItemName());
          }
        });

        checkMarkButton
            .setImageDrawable(getDrawableWithColor(R.drawable.ic_done, "IconColorDeleted"));
      }
    }

    // Shared by the whole row and the check mark, so both toggle the mark. Any mode other than
    // normal returns the item to normal, and the change is saved before the refresh.
    OnClickListener clickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (organizeTurnedOn) {
          return;
        }
        if (item.getCellMode() == MODE_NORMAL) {
          item.setCellMode(MODE_MARKED_AS_DELETED);

          GA.trackEvent(
              configWrapper.getTitleAnalytics(),
              MLFGaIntStrings.ShoppingListEventsStrikeThroughAction,
              item.getItemName());
        } else {
          item.setCellMode(MODE_NORMAL);

          GA.trackEvent(
              configWrapper.getTitleAnalytics(),
              MLFGaIntStrings.ShoppingListEventsReactivateAction,
              item.getItemName());
        }
        App.getInstance().getDaoSession().getShoppingListModelDao().update(item);
        refreshListView();
      }
    };
    rowView.setOnClickListener(clickListener);
    checkMarkButton.setOnClickListener(clickListener);
    // Measures the text against the display width so long names wrap, then keeps the row at least
    // unit50 tall.
    tvItemName.measure(widthMeasureSpec, heightMeasureSpec);
    int tvItemNameHeight = tvItemName.getMeasuredHeight();
    if (tvItemNameHeight < unit50) {
      tvItemNameHeight = unit50;
    }
    rowView.getLayoutParams().height = tvItemNameHeight;
    // In organize mode the left padding shrinks to unit10; otherwise unit50 leaves room for the
    // origin icon.
    tvItemName.setPadding(
        organizeTurnedOn ? unit10 : unit50,
        tvItemName.getPaddingTop(),
        tvItemName.getPaddingRight(),
        tvItemName.getPaddingBottom()
    );
    // One params object is shared by both buttons, giving each a unit50 square centred in its
    // parent.
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(unit50, unit50);
    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    iconButton.setLayoutParams(params);
    iconButtonOrganize.setLayoutParams(params);
    return rowView;
  }

  /**
   * Loads the drawable and tints it with the colour read from the feature config under the given
   * key, such as "IconColor" or "IconColorDeleted".
   */
  private Drawable getDrawableWithColor(int resId, String configColor) {
    int actualColor = PEConfigReader.getModuleByString(featureConfig).getColorAsInt(configColor);
    Drawable iconDrawable = ContextCompat.getDrawable(App.getInstance(), resId);
    return DrawableUtil.applyColorFilter(iconDrawable, actualColor);
  }
}
