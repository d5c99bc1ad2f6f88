/*
 * A fragment that inflates the chats layout without attaching it to the container and adds no
 * behaviour of its own. It is page 1 of the messages pager.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evdanor.auxiliummobilesolutions.R;

public class ChatsFragment extends Fragment{
    public ChatsFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messages_chats, container, false);
    }
}
