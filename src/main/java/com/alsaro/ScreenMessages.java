/*
 * Hosts the message list fragment in a frame built in code rather than from a layout, sets the
 * message list title, and passes the launching intent's extras on as the fragment's arguments.
 */
package com.alsaro;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alsaro.faxfile.R;
import com.alsaro.review.MessageListFragment;

public class ScreenMessages extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(android.R.id.widget_frame);
        setContentView(content);

        setTitle(R.string.message_list_title);

        // Adding only on first creation avoids a duplicate, because after recreation the fragment
        // manager reattaches the fragment it already holds.
        if (savedInstanceState == null) {
            Fragment listFrag = new MessageListFragment();
            listFrag.setArguments(getIntent().getExtras());
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.widget_frame, listFrag);
            ft.commit();
        }
    }
}
