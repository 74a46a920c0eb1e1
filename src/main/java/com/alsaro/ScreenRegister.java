/*
 * Shows the registration fragment in a frame built in code, with the navigation drawer suppressed.
 * The fragment gets its title and description strings through arguments under the keys regtitle
 * and regdesc.
 */
package com.alsaro;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alsaro.faxfile.R;
import com.alsaro.review.RegisterFragment;

public class ScreenRegister extends BaseScreen {

    @Override
    protected boolean isDrawerSuppressed() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(android.R.id.widget_frame);
        setContentView(content);

        // The fragment is only added when there is no saved state; after recreation the fragment
        // manager restores the one already present, and adding it again would stack two copies.
        if (savedInstanceState == null) {
            Fragment registerFragment = new RegisterFragment();

            Bundle args = new Bundle();
            args.putString("regtitle", getString(R.string.registration_title));
            args.putString("regdesc", getString(R.string.registration_description));
            registerFragment.setArguments(args);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.widget_frame, registerFragment);
            ft.commit();
        }
    }
}
