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
 * once, and createFragment returns those same instances. The forwarding methods below reach the
 * inbox attached to the fragment manager, which may be one restored from saved state.
 */
public class MBMainAdapter extends FragmentStateAdapter {

    private final InboxMessageBoardFragment mFragmentInbox = new InboxMessageBoardFragment();
    private final SearchMessageBoardFragment mFragmentSearch = new SearchMessageBoardFragment();
    private final FragmentManager mFragmentManager;

    public MBMainAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        mFragmentManager = fragmentManager;
    }

    private InboxMessageBoardFragment attachedInbox(){
        for (Fragment fragment : mFragmentManager.getFragments()) {
            if (fragment instanceof InboxMessageBoardFragment) {
                return (InboxMessageBoardFragment) fragment;
            }
        }
        return mFragmentInbox;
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
        return attachedInbox();
    }

    /**
     * Forwards to the inbox attached to the fragment manager, or the created instance if none is.
     */
    public void loadMessageBoard(boolean reset, int messageTitle){
        attachedInbox().loadMessageBoard(reset, messageTitle);
    }

    public void updateInboxItem(int index){
        attachedInbox().updateItemAtIndex(index);
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
