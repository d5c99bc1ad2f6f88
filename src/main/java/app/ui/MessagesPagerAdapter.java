/*
 * Supplies the messages pager's pages: a contact list at position 0 and a chats fragment at
 * position 1.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class MessagesPagerAdapter extends FragmentPagerAdapter {

    private int pageCount;

    /**
     * The page count comes from the caller, so any value above 2 asks for positions that getItem
     * maps to null.
     */
    public MessagesPagerAdapter(FragmentManager fm, int pageCount){
        super(fm);

        this.pageCount = pageCount;
    }

    @Override public int getCount() { return pageCount; }
    /**
     * A new fragment is created on each call.
     */
    @Override public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ContactListFragment();
            case 1:
                return new ChatsFragment();
            default: return null;
        }
    }
}
