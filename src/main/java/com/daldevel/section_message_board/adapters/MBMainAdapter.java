package com.daldevel.section_message_board.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.daldevel.section_message_board.fragments.InboxMessageBoardFragment;
import com.daldevel.section_message_board.fragments.SearchMessageBoardFragment;

/**
 * Two pages: position 1 is search and every other position is inbox. The fragments are created
 * once, and createFragment returns those same instances. This lets the forwarding methods below
 * reach the inbox that is shown.
 */
public class MBMainAdapter extends FragmentStateAdapter {

    private final InboxMessageBoardFragment mFragmentInbox = new InboxMessageBoardFragment();
    private final SearchMessageBoardFragment mFragmentSearch = new SearchMessageBoardFragment();

    public MBMainAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if(position == 1){
            return mFragmentSearch;
        }
        return mFragmentInbox;
    }

    public InboxMessageBoardFragment getFragmentInbox(){
        return mFragmentInbox;
    }

    /**
     * Forwards to the single inbox instance that createFragment returns.
     */
    public void loadMessageBoard(boolean reset, int messageTitle){
        mFragmentInbox.loadMessageBoard(reset, messageTitle);
    }

    public void updateInboxItem(int index){
        mFragmentInbox.updateItemAtIndex(index);
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
