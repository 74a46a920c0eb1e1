package com.alsaro;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import com.alsaro.faxfile.R;
import com.alsaro.review.AboutFragment;
import com.alsaro.util.BoolCallback;

import java.util.Calendar;
import java.util.Date;

public class ScreenAbout extends BaseScreen
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        // The frame needs an id so the fragment transaction can target it.
        frame.setId(android.R.id.widget_frame);
        setContentView(frame);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if(savedInstanceState == null)
        {
            AboutFragment aboutFragment = new AboutFragment();

            aboutFragment.addDeveloperOption("Switch to dev servers", new BoolCallback()
            {
                @Override
                public void onStateChanged(boolean newValue)
                {
                    FaxApp.defaultFlags.useDevServers = true;
                    FaxApp.getInstance().transferFaxFileSingleHost();
                    ScreenAbout.this.showMessage("using dev servers");
                }
            });

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(1586980184328L));

            Bundle args = new Bundle();
            args.putInt("appicon", R.drawable.appicon_trans_512);
            args.putString("appweblink", "https://app.example");
            args.putString("appcopyright", getString(R.string.copyright, calendar.get(Calendar.YEAR)));
            args.putString("promotexthtml", getString(R.string.faxreceive_url_description) + "<p><font color=blue>" + getString(R.string.get_faxreceive_now) + "<font></p>");

            // Arguments must be set before the transaction commits, so the fragment has them when
            // it is created.
            aboutFragment.setArguments(args);

            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(android.R.id.widget_frame, aboutFragment);
            t.commit();
        }
    }
}
