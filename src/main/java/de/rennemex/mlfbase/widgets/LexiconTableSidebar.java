/*
 * The view's height is split evenly among the letters: onDraw gives each letter an equal cell, and
 * onTouchEvent maps a touch's y to the same cell index. Touches move the list only after
 * setListView has been called and while the list's adapter is a SectionIndexer.
 */
package de.rennemex.mlfbase.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import de.rennemex.mlfbase.utility.RenderUtils;

/**
 * The index bar beside a list: draws the letters of RenderUtils.SECTIONS from top to bottom, and a
 * touch on letter i scrolls the list to the adapter's getPositionForSection(i) when that is not
 * negative.
 */
public class LexiconTableSidebar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView listView;

    public LexiconTableSidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String letters = RenderUtils.SECTIONS;
        float cell = (float) getHeight() / letters.length();
        // The text size is 80% of the smaller of the cell height and the view width, so the
        // letters also fit a narrow bar.
        paint.setTextSize(Math.min(cell, getWidth()) * 0.8f);
        for (int i = 0; i < letters.length(); i++) {
            canvas.drawText(letters.substring(i, i + 1), getWidth() / 2f, cell * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // While a list is attached, every action returns true, which keeps the rest of the gesture
        // coming here. Without a list, the touch is passed on.
        if (listView == null || getHeight() == 0
                || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)) {
            return listView != null;
        }
        int count = RenderUtils.SECTIONS.length();
        // Example: with 27 letters and a 540-pixel bar, y = 100 gives 100 * 27 / 540 = 5, which is
        // 'E'. The clamp keeps touches above or below the bar on '#' or 'Z'.
        int section = Math.max(0, Math.min(count - 1, (int) (event.getY() * count / getHeight())));
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof SectionIndexer) {
            int position = ((SectionIndexer) adapter).getPositionForSection(section);
            if (position >= 0) {
                listView.setSelection(position);
            }
        }
        return true;
    }
}
