package de.rennemex.mlfbase.features.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.generic.list_features.ListActivity;
import de.rennemex.mlfbase.features.generic.list_features.adapters.ListActivityAdapter;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.chat.ChatUtil;

import java.util.List;

/**
 * The contacts list; a row opens ContactsDetailActivity. Opened for the chat login ("IS_CHAT"), it
 * lists only the chat contacts of the first chat contacts feature and hands the
 * "CALLER_*_AFTER_LOGIN" extras on to the detail screen, where the user logs in.
 */
public class ContactsActivity extends ListActivity {

    private ListActivityAdapter chatAdapter;

    public ContactsActivity() {
        super(Feature.Contacts);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The chat login intent names no contacts feature; ListActivity needs one.
        if (getIntent().getBooleanExtra("IS_CHAT", false) && getIntent().getStringExtra("CALLER_FEATURENAME") == null) {
            List<String> features = ChatUtil.getChatConfig().getContactsFeatures();
            getIntent().putExtra("CALLER_FEATURENAME", features.isEmpty() ? PEConfigReader.getFirstFeatureName(Feature.Contacts) : features.get(0));
        }
        super.onCreate(savedInstanceState);
        showChatContacts();
    }

    /**
     * Otto only looks at the registered class itself, so the inherited handler is subscribed here.
     */
    @Subscribe
    @Override
    public void dataLoaded(ModuleDataLoadEvent event) {
        super.dataLoaded(event);
        if (event.model != null && event.model.getFeatureName().equals(featureName)) {
            // Queued after the list that super builds on the UI thread.
            runOnUiThread(this::showChatContacts);
        }
    }

    /**
     * In chat mode, replaces the list with the chat contacts, in the list's order.
     */
    private void showChatContacts() {
        if (!getIntent().getBooleanExtra("IS_CHAT", false) || CacheUtil.getFeatureOrNull(featureType, featureName) == null) {
            return;
        }
        try {
            chatAdapter = new ListActivityAdapter(featureType, featureName) {
                {
                    JsonArray chatContacts = ChatUtil.getChatContacts(featureName, true);
                    JsonArray kept = new JsonArray();
                    for (JsonElement contact : items) {
                        if (chatContacts.contains(contact)) {
                            kept.add(contact);
                        }
                    }
                    items = origData = kept;
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    row.setOnClickListener(v -> openChatLogin(items.get(position).getAsJsonObject().get("ArticleGuid").getAsString()));
                    return row;
                }
            };
            ((ListView) findViewById(R.id.list)).setAdapter(chatAdapter);
        } catch (NoDataException e) {
            // checked above: the contacts are cached
        }
    }

    private void openChatLogin(String articleGuid) {
        Intent intent = new Intent(this, ContactsDetailActivity.class);
        intent.putExtra("ARTICLEGUID", articleGuid);
        intent.putExtra("CALLER_FEATURENAME", featureName);
        intent.putExtra("IS_CHAT", true);
        intent.putExtra("CALLER_FEATURENAME_AFTER_LOGIN", getIntent().getStringExtra("CALLER_FEATURENAME_AFTER_LOGIN"));
        intent.putExtra("CALLER_ARTICLENUMBER_AFTER_LOGIN", getIntent().getStringExtra("CALLER_ARTICLENUMBER_AFTER_LOGIN"));
        startActivity(intent);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (chatAdapter == null) {
            return super.onQueryTextChange(newText);
        }
        chatAdapter.reinit();
        chatAdapter.getFilter().filter(newText);
        return true;
    }
}
