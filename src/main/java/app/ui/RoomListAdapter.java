/*
 * Feeds a list view of rooms from three parallel, untyped lists: names, icon resource ids and
 * subtitle texts. One row is marked as selected. The names list alone decides the row count and
 * item lookup, and each row reads the same index from all three lists.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdanor.auxiliummobilesolutions.R;

import java.util.List;

public class RoomListAdapter extends BaseAdapter{
    private Context context;
    /**
     * Room names. Entries must be CharSequence, since getView casts them that way.
     */
    private List items;
    /**
     * Drawable resource ids, read back as int.
     */
    private List icons;
    private List subtitles;
    /**
     * Only the row at this position gets the selected marker. It is fixed at construction.
     */
    private int selectedIndex;

    public RoomListAdapter(Context context, List items, List icons, List subtitles, int selectedIndex){
        this.context = context;
        this.items = items;
        this.icons = icons;
        this.subtitles = subtitles;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, because convertView is not reused.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_rooms_row, null);

        final ImageView roomIcon = view.findViewById(R.id.roomIcon);
        final TextView roomName = view.findViewById(R.id.txtRoomName);
        final TextView userCount = view.findViewById(R.id.txtUserCount);
        final ImageView userRoomIcon = view.findViewById(R.id.userRoomIcon);
        final ImageView roomSelected = view.findViewById(R.id.roomSelected);
        try{
            roomIcon.setImageResource((int)icons.get(position));
            roomName.setText((CharSequence)items.get(position));
            userCount.setText((CharSequence)subtitles.get(position));
            userRoomIcon.setImageResource(R.drawable.users_tab_icon_black);
            // The rows that are not selected keep whatever the layout shows by default.
            if (position == selectedIndex) {
                roomSelected.setImageResource(R.drawable.room_selected_icon);
            }
        }catch(IndexOutOfBoundsException ioobe){
            roomIcon.setImageResource((int)icons.get(position - 1));
            roomName.setText((CharSequence)items.get(position - 1));
            userCount.setText((CharSequence)subtitles.get(position - 1));
        }
        return view;
    }
}
