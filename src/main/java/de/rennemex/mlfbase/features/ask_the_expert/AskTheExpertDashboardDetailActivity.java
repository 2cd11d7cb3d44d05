/*
 * Lists the questions sent to one expert and keeps the list in step with server loads and pushed
 * changes. onCreate finds the cached item by ARTICLEGUID to get the expert id, binds the adapter
 * to the messages list, and routes list touches through a GestureDetector to the adapter's swipe
 * and long-press actions. onResume calls loadMessages, which fetches from the survey service and
 * replaces the list on the UI thread. onNewMessage edits the same list for pushed inserts, deletes
 * and tags. Both paths change the messages field handed to the adapter, sort by id ascending after
 * adding, and then notify the adapter.
 */
package de.rennemex.mlfbase.features.ask_the_expert;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.ask_the_expert.adapter.AskTheExpertDashboardDetailAdapter;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.ChatMessage;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.MessageService;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.Others.OtherMessagesData;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ask_the_expert.comparator.AscendingByIdComparator;
import de.rennemex.mlfbase.utility.ask_the_expert.enums.Action;
import de.rennemex.mlfbase.utility.chat.ChatHttpStatusCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Kiosk screen with the questions sent to one expert (extras CALLER_FEATURENAME and ARTICLEGUID;
 * the expert id is the item's ArticleNumber). Swipe right marks, swipe left archives, a long press
 * deletes. While in front, ACKFirebaseMessanger hands new, deleted and re-tagged messages to
 * onNewMessage.
 */
public class AskTheExpertDashboardDetailActivity extends BaseActivity {

    /**
     * Minimum horizontal travel, in pixels, for a fling to count as a swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;

    /**
     * Handed to the adapter; cleared and sorted here directly, while additions and removals go
     * through the adapter.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    private AskTheExpertDashboardDetailAdapter adapter;
    /**
     * Used both to fetch the expert's messages and to filter pushed inserts.
     */
    private String expertId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_the_expert_dashboard_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        String featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        ConfigModule module = PEConfigReader.getModuleByString(featureName);
        setTitle(module.getString("Title"));

        JsonObject item = JsonUtils.findItemByArticleGuid(CacheUtil.getFeatureOrNull(Feature.AskTheExpertDashboard, featureName),
                getIntent().getStringExtra("ARTICLEGUID"));
        // Null when the item has no ArticleNumber; onNewMessage then never applies inserts.
        expertId = JsonUtils.getString(item, "ArticleNumber");
        // ListTextField wins whenever the key exists, even if its value is empty.
        String titleField = module.hasKey("ListTextField") ? module.getString("ListTextField") : module.getString("ItemTextField");
        ((TextView) findViewById(R.id.textMaintitle)).setText(JsonUtils.getString(item, titleField, ""));

        adapter = new AskTheExpertDashboardDetailAdapter(this, featureName, messages);
        ListView listView = findViewById(R.id.ask_the_expert_messages);
        listView.setAdapter(adapter);

        // The adapter records the touched row; the gestures are then applied to it.
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the detector did not see the gesture start; such flings are
                // ignored.
                if (e1 == null) return false;
                float dx = e2.getX() - e1.getX();
                // Travel must be at least 100 px and exceed vertical travel: dx 150 with dy 60
                // swipes, while dx 150 with dy 200 does not.
                if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                if (dx > 0) {
                    adapter.onSwipeRight();
                } else {
                    adapter.onSwipeLeft();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                adapter.onSwipeLongPress();
            }
        });
        // Returning false lets the ListView still scroll and handle taps; the detector only
        // watches.
        listView.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            return false;
        });
    }

    /**
     * Reloads on every return to the screen, since pushes are only applied while it is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadMessages();
    }

    /**
     * The messages sent to the expert, all of them (from id 0 on).
     */
    private void loadMessages() {
        // Exceptions while building or enqueueing the call are logged, and the load is skipped.
        try {
            App.getInstance().getSurveytRetrofit().create(MessageService.class)
                    .otherMessages(App.getInstance().APIKey, expertId, 0)
                    .enqueue(new Callback<OtherMessagesData>() {
                        @Override
                        public void onResponse(Call<OtherMessagesData> call, Response<OtherMessagesData> response) {
                            // Non-success codes and empty bodies leave the current list unchanged.
                            if (!ChatHttpStatusCode.isSuccess(response.code()) || response.body() == null) {
                                return;
                            }
                            final List<ChatMessage> loaded = ChatMessage.mapOthers(response.body().getMessages());
                            // The list and adapter change only on the UI thread, together with the
                            // notify.
                            runOnUiThread(() -> {
                                // Clear then add replaces the whole list; the sort then orders ids
                                // ascending, whatever order the server sent.
                                messages.clear();
                                adapter.add(loaded);
                                Collections.sort(messages, new AscendingByIdComparator());
                                adapter.notifyDataSetChanged();
                            });
                        }

                        @Override
                        public void onFailure(Call<OtherMessagesData> call, Throwable t) {
                            // A failed load keeps the old list and writes only a debug log.
                            Logger.LogDebug("onFailure in AskTheExpert: " + t.getMessage());
                        }
                    });
        } catch (Exception e) {
            Logger.LogError(e.getMessage());
        }
    }

    /**
     * Applies a pushed change: insert adds a message addressed to this expert, delete removes the
     * message, tag sets its tag.
     */
    public void onNewMessage(final ChatMessage message, final Action action) {
        // All edits run on the UI thread, whichever thread delivers the push.
        runOnUiThread(() -> {
            switch (action) {
                case Insert:
                    // Inserts for other experts are dropped. Removing the id first stops a
                    // repeated push from adding a duplicate row.
                    if (expertId != null && expertId.equals(message.getObserverId())) {
                        adapter.remove(message.getID());
                        adapter.add(message);
                        Collections.sort(messages, new AscendingByIdComparator());
                    }
                    break;
                case Delete:
                    // Delete and Tag act on any id, with no expert filter.
                    adapter.remove(message.getID());
                    break;
                case Tag:
                    adapter.tag(message.getID(), message.getTag());
                    break;
            }
            // Notifies once after every action, including an ignored insert.
            adapter.notifyDataSetChanged();
        });
    }
}
