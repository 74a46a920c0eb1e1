/*
 * Shows the international fax help screen and logs a visit event when it opens. Its two buttons
 * share one click handler: one shows rates and the other closes the screen.
 */
package com.alsaro.faxfile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.R;
import com.alsaro.faxfile.base.BaseActivity;

public class IntlFaxHelp extends BaseActivity implements View.OnClickListener
{
    private Button ratesButton;
    private Button backButton;
    
    @Override
    public void onClick( View view )
    {
        // Clicks are matched by reference against the buttons found in onCreate, so any other view
        // that routes here is ignored.
        if (view == ratesButton)
        {
            showRates();
        }
        else if (view == backButton)
        {
            finish();
        }
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.intlfaxhelp );
        AppPrefs.logEvent( this, "intl page" );
        ratesButton = (Button) findViewById( R.id.btnRates );
        backButton = (Button) findViewById( R.id.btnBack );
        // Each listener is attached in its own try block, so a failure on one button does not stop
        // the other from being wired. Exceptions are dropped without logging.
        try
        {
            ratesButton.setOnClickListener( this );
        }
        catch (Exception ex)
        {
        }
        try
        {
            backButton.setOnClickListener( this );
        }
        catch (Exception ex)
        {
        }
    }
}
