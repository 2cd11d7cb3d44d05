/*
 * Loads drawables by resource id or name, sets backgrounds from resources or bitmaps, and scales
 * bitmaps. It tints drawables, shapes, bitmaps and menu items. Drawables are mutated before
 * tinting, so other users of the same resource keep their original look. Menu and table text
 * colours come from AppConfig: icons get the nav-bar font colour, menu titles are forced to white,
 * and the list-row text views get the two configured font colours.
 */
package de.rennemex.mlfbase.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.utility.config.AppConfig;

public class DrawableUtil {

    /**
     * Resolves against the app's theme, so theme attributes used inside the drawable take effect.
     */
    public static Drawable getDrawable(int drawableResId){
        return App.getInstance().getResources().getDrawable(drawableResId, App.getInstance().getTheme());
    }

    public static Drawable getDrawable(String drawableResIdName){
        int drawableResId = getDrawableIntByName(drawableResIdName);

        return getDrawable(drawableResId);
    }

    /**
     * getIdentifier returns 0 when no drawable with that name exists in the app package; passing
     * that 0 on to getDrawable then fails with Resources.NotFoundException.
     */
    public static int getDrawableIntByName(String drawableResIdName){
        return App.getInstance().getResources().getIdentifier(drawableResIdName, "drawable", App.getInstance().getPackageName());
    }

    /**
     * Sets the view's background, not its image source.
     */
    public static ImageView setImageFromDrawableString(ImageView imageView, String drawableResIdName){
        int drawableResId = getDrawableIntByName(drawableResIdName);

        imageView.setBackground(getDrawable(drawableResId));

        return imageView;
    }

    /**
     * A null bitmap leaves the view untouched.
     */
    public static View setImageFromBitmap(View view, Bitmap bitmap){
        if(bitmap == null){
            return view;
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(App.getInstance().getResources(), bitmap);
        view.setBackground(bitmapDrawable);

        return view;
    }

    /**
     * Returns null for a null bitmap or a zero width or height; scaling uses no bilinear filtering
     * (false).
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if(bitmap == null || newWidth == 0 || newHeight == 0){
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    /**
     * Keeps the aspect ratio: a 400x200 bitmap has ratio 2.0, so newWidth 100 gives height
     * round(100/2.0) = 50. A zero-height or null bitmap comes back unchanged.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth) {
        if ( bitmap == null || bitmap.getHeight() == 0 ) {
            return bitmap;
        }
        int height = Math.round(newWidth / ( bitmap.getWidth() / (float) bitmap.getHeight() ));
        return Bitmap.createScaledBitmap(bitmap, newWidth, height, false);
    }


    /**
     * SRC_IN keeps the drawable's alpha but replaces its colour, so an icon's shape is filled
     * solid with fontColor.
     */
    public static Drawable applyColorFilter(Drawable drawable, int fontColor) {
        drawable = drawable.mutate();
        drawable.setColorFilter(fontColor, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Shape, gradient and colour drawables get their fill colour set directly; any other type
     * falls back to the SRC_IN colour filter.
     */
    public static void applyColorFilterToShape(Drawable drawable, int fontColor) {
        final Drawable mCurrentDrawable = drawable.mutate();

        // use "instance of" operator to determine which type of shape is your drawable
        // and cast it accordingly.

        if (mCurrentDrawable instanceof ShapeDrawable) {
            ((ShapeDrawable)mCurrentDrawable).getPaint().setColor(fontColor);
        }
        else if (mCurrentDrawable instanceof GradientDrawable) {
            ((GradientDrawable)mCurrentDrawable).setColor(fontColor);
        }
        else if (mCurrentDrawable instanceof ColorDrawable) {
            ((ColorDrawable)mCurrentDrawable).setColor(fontColor);
        } else {
            applyColorFilter(mCurrentDrawable, fontColor);
        }
    }

    /**
     * Works on a mutable copy, so the source bitmap is not changed. LightingColorFilter multiplies
     * each RGB channel by the given colour and adds 1.
     */
    public static Bitmap changeBitmapColor(Bitmap sourceBitmap, int color)
    {
        Bitmap resultBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        Paint paint = new Paint();
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, paint);
        return resultBitmap;
    }

    /**
     * The span covers the whole title and always uses white, whatever the configured colours are.
     */
    public static MenuItem setMenuItemColoredText(MenuItem item, String title) {


        SpannableString spanString = new SpannableString(title);
        spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), 0);
        item.setTitle(spanString);

        return item;
    }

    /**
     * Tints every icon, then recolours each non-empty title white.
     */
    public static void setMenuItemsColor(Menu menu) {
        for (int i = 0; i <menu.size() ; i++) {
            MenuItem item = menu.getItem(i);
            setMenuItemColor(item);

            // color the title text as well
            if(!TextUtils.isEmpty(item.getTitle())) {
                setMenuItemColoredText(item, item.getTitle().toString());
            }
        }
    }


    /**
     * MULTIPLY combined with the nav-bar font colour from AppConfig is the default tint.
     */
    public static void setMenuItemColor(MenuItem item) {
        setMenuItemColor(item, Mode.MULTIPLY);
    }

    public static void setMenuItemColor(MenuItem item, int color) {
        setMenuItemColor(item, Mode.MULTIPLY, color);
    }


    public static void setMenuItemColor(MenuItem item, Mode filterMode) {
        AppConfig appConfig = new AppConfig();
        setMenuItemColor(item, filterMode, appConfig.getNavBarFontColor());
    }

    /**
     * A null item or an item without an icon is skipped; the icon is mutated first so the tint
     * stays on this item.
     */
    public static void setMenuItemColor(MenuItem item, Mode filterMode, int color) {

        if(item != null) {
            Drawable icon = item.getIcon();

            if(icon != null) {
                icon = icon.mutate();
                icon.setColorFilter(color, filterMode);
                item.setIcon(icon);
            }
        }
    }

    /**
     * Main text views get the primary font colour and sub text views the secondary one. Views
     * missing from the layout are skipped, and any exception is printed rather than thrown.
     */
    public static void processTableItemsTextColor(View view){
        try {
            AppConfig config = new AppConfig();
            TextView textView;
            textView = view.findViewById(R.id.mainText);
            if (textView != null) {
                textView.setTextColor(config.getFontColor());
            }
            textView = view.findViewById(R.id.mainText2);
            if (textView != null) {
                textView.setTextColor(config.getFontColor());
            }
            textView = view.findViewById(R.id.subText);
            if (textView != null) {
                textView.setTextColor(config.getFontColor2());
            }
            textView = view.findViewById(R.id.subText2);
            if (textView != null) {
                textView.setTextColor(config.getFontColor2());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
