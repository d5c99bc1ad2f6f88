/*
 * Lists the entries of a JSONArray as rows, each showing its object's "display" string.
 * onCreateViewHolder inflates messages_listitem_contact, and MessageContactViewHolder looks up an
 * image, a name and a row view. onBindViewHolder casts the holder and passes to bind, which clears
 * the name and then reads the object at that position. bind writes to the name view only.
 */
package app.ui.rules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.auxiliummobilesolutions.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageContactsAdapter extends RecyclerView.Adapter
{
    private LayoutInflater inflater;
    private Context context;
    /**
     * Only this field's reference is kept, so the row count is the array's length at the moment
     * the list asks.
     */
    private JSONArray contacts;

    public MessageContactsAdapter(Context context, JSONArray array)
    {
        this.context = context;
        this.contacts = array;
    }

    @Override
    public int getItemCount()
    {
        return this.contacts.length();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        // The cast holds because every holder comes from onCreateViewHolder below.
        this.bind((MessageContactsAdapter.MessageContactViewHolder) viewHolder, position);
    }

    public void bind(MessageContactsAdapter.MessageContactViewHolder messageContactViewHolder, final int position)
    {
        TextView nameView = messageContactViewHolder.nameView;
        // Cleared first, so a recycled holder does not keep the name it last showed.
        nameView.setText("");

        try
        {
            // A position holding a non-object makes getJSONObject throw, which is caught below and
            // leaves the row without a name.
            JSONObject obj = this.contacts.getJSONObject(position);
            // Without a "display" key the row shows no name.
            if (obj.has("display"))
            {
                nameView.setText(obj.getString("display"));
            }
        } catch (JSONException jsonException)
        {
            // The error is only printed. Binding carries on with the name left blank from the
            // reset above, so one bad entry does not stop other rows.
            jsonException.printStackTrace();
        }

    }

    @Override
    public MessageContactsAdapter.MessageContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        // As in ContactsAdapter, the inflater field is rebuilt from the context on each call.
        this.inflater = LayoutInflater.from(this.context);
        View view = this.inflater.inflate(R.layout.messages_listitem_contact, viewGroup, false);
        return new MessageContactsAdapter.MessageContactViewHolder(view);
    }

    public class MessageContactViewHolder extends RecyclerView.ViewHolder
    {
        ImageView imageView;
        TextView nameView;
        LinearLayout rowLayout;

        /**
         * Each view is found once per holder and reused whenever the holder is rebound.
         */
        public MessageContactViewHolder(View view)
        {
            super(view);
            this.imageView = view.findViewById(R.id.contactImage);
            this.nameView = view.findViewById(R.id.contactName);
            this.rowLayout = view.findViewById(R.id.contactRow);
        }
    }
}
