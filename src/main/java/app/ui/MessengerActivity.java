package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.evdanor.auxiliummobilesolutions.AppUtils;
import com.evdanor.auxiliummobilesolutions.AuthUser;
import com.evdanor.auxiliummobilesolutions.R;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;

import listeners.ResultPublisher;
import results.ResultError;

/**
 * Messenger: a contact list page and a chats page. It asks the backend for the signed-in user's
 * contacts and publishes them through contactUpdates.
 */
public class MessengerActivity extends AppCompatActivity {

    public final ResultPublisher contactUpdates = new ResultPublisher();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        ViewPager pager = findViewById(R.id.messengerPager);
        pager.setAdapter(new MessagesPagerAdapter(getSupportFragmentManager(), 2));
        TabLayout tabs = findViewById(R.id.messengerTabs);
        tabs.setupWithViewPager(pager);
        tabs.getTabAt(0).setText(R.string.messenger_tab_contacts);
        tabs.getTabAt(1).setText(R.string.messenger_tab_chats);

        loadContacts();
    }

    /** Fetches the contacts off the main thread and publishes the outcome on it. */
    private void loadContacts() {
        final AuthUser authUser = (AuthUser) AppUtils.readObjectFromFile(this, "authUser");
        new Thread(() -> {
            Object contacts;
            try {
                if (authUser == null) throw new ResultError("Not signed in");
                String reply = authUser.request("{\"$/env/contacts\":{}}");
                if (reply == null) throw new ResultError("The contacts could not be loaded");
                contacts = new JSONArray(reply);
            } catch (ResultError error) {
                contacts = error;
            } catch (JSONException e) {
                contacts = new ResultError("Unreadable contacts reply: " + e.getMessage());
            }
            final Object outcome = contacts;
            mainHandler.post(() -> {
                if (outcome instanceof ResultError) {
                    contactUpdates.onError((ResultError) outcome);
                } else {
                    contactUpdates.onResult(outcome);
                    contactUpdates.onComplete();
                }
            });
        }).start();
    }
}
