/*
 * Shows the contact list in a vertically stacked RecyclerView. During view creation it registers a
 * listener on the hosting MessengerActivity's contactUpdates. Each result that arrives replaces
 * the list's adapter with a new one built from that data. Errors and completion events are
 * ignored.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.auxiliummobilesolutions.R;

import listeners.ResultListener;
import results.ResultError;
import app.ui.rules.MessageContactsAdapter;

import org.json.JSONArray;

public class ContactListFragment extends Fragment {

    private RecyclerView contactRecycler;
    private MessageContactsAdapter contactsAdapter;
    private ResultListener listener;

    public ContactListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages_contactlist, container, false);
        contactRecycler = view.findViewById(R.id.recyclerMessengerContactList);
        // Fixed size tells the RecyclerView that adapter changes do not resize it.
        contactRecycler.setHasFixedSize(true);

        // use linear layout manager
        RecyclerView.LayoutManager contactsLayoutManager = new LinearLayoutManager(getContext());
        contactRecycler.setLayoutManager(contactsLayoutManager);

        // The listener is kept in a field and registered on the host. Every contact update builds
        // a fresh adapter instead of changing the existing one.
        listener = new ResultListener() {
            @Override
            public void onError(ResultError error) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(Object o) {
                // Each result must be a JSONArray, or this cast throws ClassCastException.
                showContacts((JSONArray)o);
            }

            public void showContacts (JSONArray contacts) {
                contactsAdapter = new MessageContactsAdapter(getContext(),contacts);
                contactRecycler.setAdapter(contactsAdapter);
            }
        };

        // The host must be a MessengerActivity, or this cast throws. The listener is added each
        // time the view is created.
        MessengerActivity messenger = (MessengerActivity)getHost();
        messenger.contactUpdates.addListener(listener);
        return view;
    }
}
