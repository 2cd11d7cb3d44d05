/*
 * Shows a list of chat messages as colored rows and turns swipe gestures on a row into tag changes
 * or deletions. Each change is applied to the local list first and then sent to the message web
 * service. The touch listener set in getView stores the touched row's index in currentPosition,
 * and the swipe callbacks read that index, so a swipe acts on the row touched most recently.
 * Colors for the three tag states are read once from the feature's config module and picked per
 * row from the message's tag. The adapter keeps the list it was given, so add, remove and tag
 * change the caller's list; they do not call notifyDataSetChanged.
 */
package de.rennemex.mlfbase.features.ask_the_expert.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.ChatMessage;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.DeleteMessageBody;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.MessageService;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.TagMessageBody;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.alert_dialog.AlertDialogHelper;
import de.rennemex.mlfbase.utility.alert_dialog.DialogResult;
import de.rennemex.mlfbase.utility.alert_dialog.DialogResultListener;
import de.rennemex.mlfbase.utility.ask_the_expert.enums.Tag;
import de.rennemex.mlfbase.utility.ask_the_expert.interfaces.SwipeInterface;

import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AskTheExpertDashboardDetailAdapter extends BaseAdapter implements SwipeInterface {

    private Activity context;
    private final List<ChatMessage> messages;
    private String featureName;
    /**
     * Index of the last touched row, written by each row's touch listener; it starts at 0, so a
     * swipe before any touch targets the first message.
     */
    private int currentPosition;
    private ConfigModule module;
    private ConfigModule appModule;
    private int backColorMarked;
    private int backColorArchived;
    private int backColorDefault;
    private int fontColorMarked;
    private int fontColorArchived;
    private int fontColorDefault;
    private int dateColorMarked;
    private int dateColorArchived;
    private int dateColorDefault;

    /**
     * The module is used right away to read all nine colors, so featureName has to resolve to a
     * module in PEConfigReader.
     */
    public AskTheExpertDashboardDetailAdapter(Activity context, String featureName, List<ChatMessage> list) {
        this.context = context;
        this.messages = list;
        this.featureName = featureName;
        this.currentPosition = 0;
        this.module = PEConfigReader.getModuleByString(featureName);
        this.appModule = PEConfigReader.getAppModule();
        backColorMarked = module.getColorAsInt("BackColorMarked");
        backColorArchived = module.getColorAsInt("BackColorArchived");
        backColorDefault = module.getColorAsInt("BackColorDefault");

        fontColorMarked = module.getColorAsInt("FontColorMarked");
        fontColorArchived = module.getColorAsInt("FontColorArchived");
        fontColorDefault = module.getColorAsInt("FontColorDefault");

        dateColorMarked = module.getColorAsInt("DateColorMarked");
        dateColorArchived = module.getColorAsInt("DateColorArchived");
        dateColorDefault = module.getColorAsInt("DateColorDefault");
    }

    /**
     * A null list counts as empty, so the list view shows no rows instead of failing.
     */
    @Override
    public int getCount() {
        if (messages == null) {
            return 0;
        }
        return messages.size();
    }

    @Override
    public ChatMessage getItem(int idx) {
        if (messages == null) {
            return null;
        }
        return messages.get(idx);
    }

    @Override
    public long getItemId(int idx) {
        return idx;
    }

    /**
     * Guards every swipe handler: true only for a non-empty list whose size is still greater than
     * currentPosition, e.g. after row 4 was touched and the list shrank to 3 items it returns
     * false and the swipe is ignored.
     */
    private boolean isValid() {
        if (!CollectionUtils.isEmpty(messages) && messages.size() > currentPosition) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A right swipe applies Marked to the last touched row, or clears it if the row is already
     * Marked.
     */
    @Override
    public void onSwipeRight() {
        if (isValid()) {
            updateTag(currentPosition, Tag.Marked);
        }
    }

    /**
     * A left swipe applies Archived the same way, also clearing the tag if it is already Archived.
     */
    @Override
    public void onSwipeLeft() {
        if (isValid()) {
            updateTag(currentPosition, Tag.Archived);
        }
    }

    /**
     * A long press does not delete at once; it first asks for confirmation.
     */
    @Override
    public void onSwipeLongPress() {
        if (isValid()) {
            ChatMessage entry = messages.get(currentPosition);
            showDeleteConfirmationDialog(entry);
        }
    }

    /**
     * Reuses the recycled row's ViewHolder when there is one, resets the layout, fills the text,
     * then applies the color set for the tag; any tag that Tag.fromString does not map to Marked
     * or Archived gets the default colors.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        ChatMessage item = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = inflater.inflate(R.layout.activity_ask_the_expert_dashboard_detail_item, null);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Recycled rows keep whatever a previous message set, so the layout is reset on every bind
        // before the colors are applied.
        buildView(holder);
        holder.txtMessage.setText(item.getMessage());
        holder.txtDate.setText(item.getDateFormatted());

        Tag tag = Tag.fromString(item.getTag());

        if (tag == Tag.Marked) {
            holder.contentWithBG.getBackground().setColorFilter(backColorMarked, PorterDuff.Mode.SRC_ATOP);
            holder.txtMessage.setTextColor(fontColorMarked);
            holder.txtDate.setTextColor(dateColorMarked);
        } else if (tag == Tag.Archived) {
            holder.contentWithBG.getBackground().setColorFilter(backColorArchived, PorterDuff.Mode.SRC_ATOP);
            holder.txtMessage.setTextColor(fontColorArchived);
            holder.txtDate.setTextColor(dateColorArchived);
        } else {
            holder.contentWithBG.getBackground().setColorFilter(backColorDefault, PorterDuff.Mode.SRC_ATOP);
            holder.txtMessage.setTextColor(fontColorDefault);
            holder.txtDate.setTextColor(dateColorDefault);
        }

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so other touch handling still
                // receives it after the position is recorded.
                currentPosition = position;
                return false;
            }
        });
        return view;
    }

    /**
     * Toggles the tag: if the message already has newTag it is cleared to an empty string,
     * otherwise the enum name is stored. For example, a right swipe on a Marked message sends "",
     * and on an Archived one it sends "Marked". The list is redrawn before the request is queued,
     * and the server's reply is never checked.
     */
    private void updateTag(int position, Tag newTag) {
        ChatMessage message = messages.get(position);
        String tagName;

        if (newTag != Tag.fromString(message.getTag())) {
            tagName = newTag.name();
        } else {
            tagName = "";
        }

        message.setTag(tagName);
        notifyDataSetChanged();
        sendTagMessage(message.getID(), tagName);
    }

    public void add(ChatMessage message) {
        messages.add(message);
    }

    public void add(List<ChatMessage> messages) {
        this.messages.addAll(messages);
    }

    /**
     * Removes only the first message with a matching ID and reports whether one was found; the
     * view is not refreshed here.
     */
    public boolean remove(int messageID) {
        Iterator<ChatMessage> iterator = messages.iterator();
        boolean isRemoved = false;

        while (iterator.hasNext()) {
            ChatMessage msg = iterator.next();
            if (msg.getID() == messageID) {
                iterator.remove();
                isRemoved = true;
                break;
            }
        }

        return isRemoved;
    }

    /**
     * Sets the tag on the first message with a matching ID and returns true only if its stored tag
     * was different; an equal tag, or no matching ID, returns false and changes nothing.
     */
    public boolean tag(int messageID, String tag) {
        boolean isTagged = false;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getID() == messageID) {
                if (!messages.get(i).getTag().equals(tag)) {
                    messages.get(i).setTag(tag);
                    isTagged = true;
                }
                break;
            }
        }

        return isTagged;
    }

    /**
     * Puts every row back to the bordered background, with content and message aligned left and
     * the date aligned right. The ALIGN_PARENT_RIGHT rule is cleared first so that only the left
     * alignment stays in force.
     */
    private void buildView(ViewHolder holder) {
        holder.contentWithBG.setBackgroundResource(R.drawable.bg_border_ask_the_expert);
        holder.contentWithBG.getBackground().setColorFilter(0xFF00FFFF, PorterDuff.Mode.SRC_ATOP);
        LinearLayout.LayoutParams contentWithBGParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();

        contentWithBGParams.gravity = Gravity.LEFT;
        holder.contentWithBG.setLayoutParams(contentWithBGParams);
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        holder.content.setLayoutParams(contentParams);
        LinearLayout.LayoutParams messageParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
        messageParams.gravity = Gravity.LEFT;
        holder.txtMessage.setLayoutParams(messageParams);
        LinearLayout.LayoutParams dateParams = (LinearLayout.LayoutParams) holder.txtDate.getLayoutParams();
        dateParams.gravity = Gravity.RIGHT;
        holder.txtDate.setLayoutParams(dateParams);
    }

    /**
     * Looks the four child views up once per inflated row, so getView can skip findViewById on
     * recycled rows.
     */
    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage = view.findViewById(R.id.txtMessage);
        holder.content = view.findViewById(R.id.content);
        holder.contentWithBG = view.findViewById(R.id.contentWithBackground);
        holder.txtDate = view.findViewById(R.id.txtDate);
        return holder;
    }

    private static class ViewHolder {
        public TextView txtMessage;
        public TextView txtDate;
        public LinearLayout content;
        public LinearLayout contentWithBG;
    }

    /**
     * Only a YES result removes the message, refreshes the list and sends the delete request. The
     * prompt text comes from the feature module and the button labels come from the app module.
     */
    private void showDeleteConfirmationDialog(final ChatMessage message) {
        DialogResultListener listener = new DialogResultListener() {
            @Override
            public void dialogResult(DialogResult dialogResult) {
                if (dialogResult == DialogResult.YES) {
                    // The message is removed by object identity, not by position, so the right
                    // entry goes even if rows moved while the dialog was open.
                    messages.remove(message);
                    notifyDataSetChanged();
                    SendDeleteMessage(message.getID());
                }
            }
        };

        AlertDialogHelper.showDialog(context, listener, null, module.getString("ActionDeleteText"), appModule.getString("YesButtonText"), appModule.getString("NoButtonText"));
    }

    /**
     * Builds the message service from the app's Retrofit instance and queues a tag request with
     * the API key, the ID as a string and the tag. Responses and failures are ignored, and
     * exceptions thrown while building or queueing are only logged.
     */
    private void sendTagMessage(int messageID, String tag) {
        try {
            MessageService webService = App.getInstance().getSurveytRetrofit().create(MessageService.class);
            TagMessageBody body = new TagMessageBody(App.getInstance().APIKey, messageID + "", tag);
            Call<ResponseBody> networkCall = webService.tag(body);
            networkCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        } catch (Exception generalExp) {
            Logger.LogDebug(generalExp.getMessage());
        }
    }

    /**
     * Sends a delete request the same way as sendTagMessage, without the tag, and with the same
     * handling of replies and exceptions.
     */
    private void SendDeleteMessage(int messageID) {
        try {
            MessageService webService = App.getInstance().getSurveytRetrofit().create(MessageService.class);
            DeleteMessageBody body = new DeleteMessageBody(App.getInstance().APIKey, messageID + "");
            Call<ResponseBody> responseData = webService.delete(body);
            responseData.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        } catch (Exception generalExp) {
            Logger.LogDebug(generalExp.getMessage());
        }
    }
}
