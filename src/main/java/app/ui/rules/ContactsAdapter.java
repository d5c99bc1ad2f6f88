/*
 * Shows a list of Contact objects as rows with a name and a number. Tapping a row hands that
 * contact's name to AddRuleActivity through its static pendingPhone field, then finishes the
 * hosting activity. onCreateViewHolder inflates item_contacts, and ContactViewHolder finds the two
 * text views and the card. onBindViewHolder passes to bind, which fills the texts and attaches the
 * click listener to the card.
 */
package app.ui.rules;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.auxiliummobilesolutions.R;
import com.evdanor.auxiliummobilesolutions.models.Contact;
import com.evdanor.auxiliummobilesolutions.smssetthings.AddRuleActivity;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter
{
    private LayoutInflater inflater;
    /**
     * Each element is cast to Contact when read, and its size is the row count. A null list would
     * fail in getItemCount.
     */
    private List contacts;
    private Context context;

    public ContactsAdapter(Context context, List contacts)
    {
        this.contacts = contacts;
        this.context = context;
    }

    /**
     * The context must be an Activity, because it is cast to one to finish it. The contact's name,
     * not its number, is what goes into pendingPhone.
     */
    private void selectContact(String name, View view)
    {
        AddRuleActivity.pendingPhone = name;
        ((Activity) this.context).finish();
    }

    @Override
    public ContactsAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The inflater is rebuilt from the stored context on every call rather than once in the
        // constructor.
        this.inflater = LayoutInflater.from(this.context);
        View view = this.inflater.inflate(R.layout.item_contacts, parent, false);
        return new ContactsAdapter.ContactViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
        return this.contacts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        this.bind((ContactsAdapter.ContactViewHolder) viewHolder, position);
    }

    public void bind(ContactsAdapter.ContactViewHolder viewHolder, final int position)
    {
        viewHolder.nameView.setText(((Contact) this.contacts.get(position)).getName());
        viewHolder.numberView.setText(((Contact) this.contacts.get(position)).getNumber());
        // The name is copied into a final local at bind time, so the listener keeps that value and
        // does not look up the position again when tapped.
        final String name = ((Contact) this.contacts.get(position)).getName();
        viewHolder.cardView.setOnClickListener((view) -> {
            selectContact(name, view);
        });
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder
    {
        TextView nameView;
        TextView numberView;
        CardView cardView;

        public ContactViewHolder(View view)
        {
            super(view);
            this.nameView = view.findViewById(R.id.contact_name);
            this.numberView = view.findViewById(R.id.contact_number);
            this.cardView = view.findViewById(R.id.contacts_CardView);
        }
    }
}
