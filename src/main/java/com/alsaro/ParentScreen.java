/*
 * Base activity for the app's screens. It supplies a standard options menu, an optional navigation
 * drawer around the content view, launchers for helper and upgrade activities, Google sign-in, an
 * in-app rating flow, a message alert dialog, and view helpers that log errors instead of
 * throwing. When getContentLayoutId is non-zero and the drawer is not suppressed, content passes
 * through setContentView into a drawer whose toggle is then driven by onPostCreate,
 * onConfigurationChanged and onOptionsItemSelected. The rating flow moves through three pending
 * flags that onSaveInstanceState saves and onCreate restores, so recreation can reopen the right
 * dialog. App-wide settings and records come from the AppState singleton, and protected hooks let
 * subclasses turn features off or react to outcomes.
 */
package com.alsaro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.alsaro.data.MessageData;
import com.alsaro.resources.AppResources;
import com.alsaro.review.ReviewDialog;
import com.alsaro.util.BoolCallback;
import com.alsaro.util.MainThreadTask;
import com.alsaro.util.AppUtil;
import com.alsaro.view.ViewNotFoundException;
import com.alsaro.view.Toaster;
import com.alsaro.view.LoadingDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * Abstract, so each concrete screen subclasses it; as a ReviewDialog.ReviewListener it receives
 * the rating and dismissal callbacks that move the rating flow forward.
 */
@SuppressWarnings({"unused"})
public abstract class ParentScreen extends AppCompatActivity implements ReviewDialog.ReviewListener
    {
    // Request codes that tell onActivityResult and onRequestPermissionsResult which launch a
    // result belongs to; a subclass reusing one of these values would have its result treated as
    // sign-in, store or permission handling.
    private static final int RC_GOOGLE_SIGN_IN = 30902;
    private static final int RC_STORE_INTENT = 30903;
    private static final int RC_WRITE_PERMISSION = 30904;

    // Bundle keys under which onSaveInstanceState stores the three rating flags and the pending
    // file name; the flags are read back in onCreate, the file name in onRestoreInstanceState.
    private static final String RESUME_SIMPLE_USER_RATING_REVIEW = "RESUME_SIMPLE_USER_RATING_REVIEW";
    private static final String RESUME_SIMPLE_USER_RATING_REDIRECT = "RESUME_SIMPLE_USER_RATING_REDIRECT";
    private static final String RESUME_NOTIFY_REVIEW_PROMPT_COMPLETE = "RESUME_NOTIFY_REVIEW_PROMPT_COMPLETE";
    private static final String RESUME_SAVED_DOCUMENTS_FILE = "RESUME_SAVED_DOCUMENTS_FILE";

    // drawerToggle stays null unless setupDrawer gets through to building it, and every use of it
    // checks for null, so screens without a drawer work unchanged.
    public ActionBarDrawerToggle drawerToggle = null;
    public DrawerLayout drawerLayout = null;

    // Order value for the next item added through addMenuItem; it grows by one per item, so added
    // items keep the order in which they were added.
    protected int nextMenuItemOrder = 1000;
    // File name waiting for the write-permission answer; it survives recreation through the saved
    // state and is cleared once onRequestPermissionsResult handles RC_WRITE_PERMISSION.
    private String pendingFileName = null;

    // Looks the id up in the app's resources first and then in the system resources, so framework
    // ids also resolve. When both lookups throw, it returns a text holding the number, e.g.
    // "(invalid id 123)", so callers can use it inside error messages without another try.
    public static String resourceName(int resourceId)
        {
        try
            {
            return BaseApplication.getInstance().getResources().getResourceName(resourceId);
            }
        catch (Exception ignored)
            {
            // fall back to the system resources
            }

        try
            {
            return Resources.getSystem().getResourceName(resourceId);
            }
        catch (Exception ex)
            {
            return "(invalid id "+resourceId+")";
            }
        }

    // Each has* check ties a standard menu entry to whether AppState has an activity class
    // registered for it; onCreateOptionsMenu removes the entry when that class is null.
    protected boolean hasAbout()
        { return AppState.getInstance().getAboutActivity() != null; }

    protected boolean hasFaq()
        { return AppState.getInstance().getFaqActivity() != null; }

    protected boolean hasHelp()
        { return AppState.getInstance().getHelpActivity() != null; }

    protected boolean hasMessages()
        { return AppState.getInstance().getMessagesActivity() != null; }
    // Returning true makes onCreateOptionsMenu return false at once, so the screen shows no
    // options menu at all.
    protected boolean hasNoOptionsMenu()
        { return false; }

    protected boolean hasRegister()
        { return AppState.getInstance().getRegisterActivity() != null; }


    protected boolean hasSupport()
        { return AppState.getInstance().getSupportActivity() != null; }
    // Returning true leaves the standard items in the menu but without the click listeners that
    // start their activities.
    protected boolean hidesMenuActions()
        { return false; }

    // When true, setContentView skips the drawer wrapper, onPostCreate shows the up arrow, and a
    // home tap finishes the activity.
    protected boolean isDrawerSuppressed() { return false; }  // hook for hiding it

    // Returning false removes the share entry from the standard menu.
    protected boolean isShareEnabled()
        { return true; }

    // Set only after tryOpenStore succeeds from the rating dialog; onActivityResult clears it for
    // RC_STORE_INTENT and calls onRatingFinished, so a store result with the flag clear is
    // ignored.
    private boolean ratingIntentPending = false;   // need activity result to continue

    // True while the rate-in-store choice dialog is up; onCreate reads it back after recreation
    // and shows the dialog again.
    private boolean ratingRedirectPending = false;  // was asking for rating redirect

    // True from showReviewPrompt until onReviewDismissed; while it is set, tryShowReviewPrompt
    // will not open another prompt.
    private boolean reviewPending = false; // was asking for review

    // Returns the activity cast to this type, or null for a null activity or any other Activity
    // subclass, so callers can reach these features without a cast that could throw.
    public static ParentScreen asParentScreen(Activity activity)
        {
        if (activity == null)
            return null;
        if (activity instanceof ParentScreen)
            return (ParentScreen) activity;
        return null;
        }

    // Null accounts are ignored, which is where failed sign-in results end up. The toast and menu
    // refresh happen only when saveGoogleAccount returns true; a false result leaves the UI
    // untouched.
    protected void handleSignInAccount(GoogleSignInAccount account)
        {
        if (account == null)
            return;

        AppState state = AppState.getInstance();
        if (state.saveGoogleAccount(account))
            {
            showToast("Signed in as " + state.getGoogleName());
            invalidateOptionsMenu();
            }
        }

    // getResult throws ApiException when sign-in failed. Its status code is logged once, then null
    // is passed on, which handleSignInAccount ignores.
    protected void handleSignInResult(Task<GoogleSignInAccount> completedTask)
        {
        try
            {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            handleSignInAccount(account);
            }
        catch (ApiException e)
            {
            // The ApiException status code indicates the detailed failure reason.
            AppLogger.logErrorOnce(this, "signInResult:failed code=" + e.getStatusCode(), null);
            handleSignInAccount(null);
            }
        }

    // Sends a plain-text share intent holding the store link and the app variant name. Any
    // exception while building or starting it, such as no app accepting the intent, is logged and
    // reported as false.
    public boolean shareApp()
        {
        try
            {
            String link = AppState.getInstance().getPlayStoreUrl();
            String message = "Thought you might be interested in " + AppState.getInstance().getAppVariant() + ". Get it at " + link;

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(share);
            return true;
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Failed to start activity: " + e.getMessage(), e);
            return false;
            }
        }

    // Always returns true, which lets it sit inside boolean conditions such as the home-button
    // check in onOptionsItemSelected.
    public boolean finishActivity()
        {
        finish();
        return true;
        }

    protected ParentScreen getSelf()
        {
        return this;
        }

    // Goes through runOnUiThread so the dialogs set is only changed on the main thread: called
    // from that thread the add happens at once, otherwise it is queued.
    public void addDialog(final DialogInterface dialog)
        {
        runOnUiThread(() -> dialogs.add(dialog));
        }

    // Hook that receives the target file from saveToDocuments once its checks pass; empty here.
    public void onDocumentSaved(File file)
        { }

    // Hook that receives a user-facing reason when a document save cannot go ahead; empty here.
    public void onPermissionError(String text)
        { }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        // the store was opened for a rating, so continue where we left off
        if ((requestCode == RC_STORE_INTENT) && ratingIntentPending)
            {
            // Cleared before the callback so a repeated store result does not call
            // onRatingFinished a second time.
            ratingIntentPending = false;
            onRatingFinished();
            }

        // Passed on whatever resultCode is; a failed or cancelled sign-in makes the task fail,
        // which ends in handleSignInAccount(null).
        if (requestCode == RC_GOOGLE_SIGN_IN)
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));

        // super runs for every request code, so the base class dispatch still sees results handled
        // above.
        super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
        {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the drawer toggle can update its indicator after rotation and other
        // configuration changes.
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
        }

    // Layout for the drawer panel. Zero, the default here, means no drawer, and every
    // setContentView overload then goes straight to the framework.
    protected int getContentLayoutId()
        { return 0; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // The sign-in client is built only when Play services report SUCCESS; otherwise
        // signInClient stays null, and startSignIn and signOut treat sign-in as unavailable.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS)
            signInClient = GoogleSignIn.getClient(this, AppState.getInstance().buildGoogleSignInOptions());

        // restore state
        if (savedInstanceState != null)
            {
            // The flags are restored here rather than in onRestoreInstanceState so the dialog
            // decisions below can be made during creation.
            reviewPending = savedInstanceState.getBoolean(RESUME_SIMPLE_USER_RATING_REVIEW);
            // ratingRedirectPending is only acted on below when reviewPending is false, so a saved
            // review prompt takes precedence over the rating dialog.
            ratingRedirectPending = savedInstanceState.getBoolean(RESUME_SIMPLE_USER_RATING_REDIRECT);
            ratingIntentPending = savedInstanceState.getBoolean(RESUME_NOTIFY_REVIEW_PROMPT_COMPLETE);

            // restore any modal dialogs by re-creating them; the review prompt is a dialog
            // fragment, which the fragment manager has restored already unless it was gone
            if (reviewPending)
                {
                // The review prompt is a dialog fragment whose tag must match the one given in
                // showReviewPrompt; otherwise a restored prompt would not be found and a second
                // one would be shown.
                if (getSupportFragmentManager().findFragmentByTag("actualsoftwarelib_review") == null)
                    showReviewPrompt();
                }
            else if (ratingRedirectPending)
                showRatingDialog();
            }

        AppLogger.logInfo(this, "create activity: "+getClass().getSimpleName());
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        if (hasNoOptionsMenu())
            return false;

        // get rid of any unavailable or disabled main menu items
        if (!usesCustomMenu())
            {
            // With a custom menu nothing is inflated here. Example: with no FAQ activity
            // registered, hasFaq is false and menu_faq is removed before the menu is shown.
            getMenuInflater().inflate(AppResources.MenuIds.standard_menu, menu);
            if (!hasAbout())
                menu.removeItem(AppResources.IdRes.menu_about);
            if (!hasFaq())
                menu.removeItem(AppResources.IdRes.menu_faq);
            if (!hasHelp())
                menu.removeItem(AppResources.IdRes.menu_help);
            if (!hasMessages())
                menu.removeItem(AppResources.IdRes.menu_messages);
            if (!hasRegister())
                menu.removeItem(AppResources.IdRes.menu_register);
            if (!isShareEnabled())
                menu.removeItem(AppResources.IdRes.menu_share_social);
            if (!hasSupport())
                menu.removeItem(AppResources.IdRes.menu_support);
            }

        // super is consulted after the items are in place; if it returns false, this method
        // returns false and the menu is not shown.
        if (!super.onCreateOptionsMenu(menu))
            return false;

        // Listeners are attached through addMenuItemListener, which skips ids not in the menu, so
        // removed entries and custom menus without these ids cause no error.
        if (!hidesMenuActions())
            {
            addMenuItemListener(menu, AppResources.IdRes.menu_about, (item) -> { startAboutActivity(); return true; });
            addMenuItemListener(menu, AppResources.IdRes.menu_faq, (item) -> { startFaqActivity(); return true; });
            addMenuItemListener(menu, AppResources.IdRes.menu_help, (item) -> { startHelpActivity(); return true; });
            addMenuItemListener(menu, AppResources.IdRes.menu_messages, (item) -> { startMessagesActivity(); return true; });
            addMenuItemListener(menu, AppResources.IdRes.menu_register, (item) -> { startRegistration(); return true; });
            addMenuItemListener(menu, AppResources.IdRes.menu_share_social, (item) -> { shareApp(); return true; });
            addMenuItemListener(menu, AppResources.IdRes.menu_support, (item) -> { startSupportActivity(); return true; });
            }

        return true;
        }

    @Override
    protected void onDestroy()
        {
        // Dialogs are closed before super so none stay attached to the window of a destroyed
        // activity.
        dismissAllDialogs();
        super.onDestroy();
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem itemSelected)
        {
        // Activate the navigation drawer toggle
        if (drawerToggle != null)
            {
            // When a drawer exists the toggle takes the home tap and opens or closes the drawer;
            // only items it does not handle continue below.
            if (drawerToggle.onOptionsItemSelected(itemSelected))
                return true;
            }

        if (itemSelected.getItemId() == android.R.id.home)
            {
            // finishActivity always returns true, so this finishes the screen whenever the drawer
            // is suppressed; otherwise the home tap falls through to super.
            if (isDrawerSuppressed() && finishActivity())
                return true;
            }

        return super.onOptionsItemSelected(itemSelected);
        }

    @Override
    protected void onPause()
        {
        super.onPause();
        }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
        {
        super.onPostCreate(savedInstanceState);

        // Screens without a drawer get an up arrow instead, which onOptionsItemSelected turns into
        // finish().
        if (isDrawerSuppressed())
            {
            ActionBar bar = getSupportActionBar();
            if (bar != null)
                bar.setDisplayHomeAsUpEnabled(true);
            }


        if (drawerToggle != null)
            {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            drawerToggle.syncState();
            }

        AppState state = AppState.getInstance();
        // Only debug builds get the fixed background colour on the action bar; release builds keep
        // the theme's colour.
        if (state.debugCheck.isDebugBuild())
            {
            ColorDrawable background = new ColorDrawable(0xFF990033);
            ActionBar bar = getSupportActionBar();
            if (bar != null)
                bar.setBackgroundDrawable(background);
            }
        }

    /* override to redo whatever they did */
    public void onRatingFinished()
        { }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        if (requestCode == RC_WRITE_PERMISSION)
            {
            // A result with no grants, which the framework delivers when the request is
            // interrupted, is treated the same as a denial.
            if ((grantResults.length != 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                // The name is used before it is cleared; both branches clear it, so a later grant
                // never reuses an old name.
                saveToDocuments(pendingFileName);
                pendingFileName = null;
                }
            else
                {
                AppLogger.logInfo(this, "User denied WRITE_EXTERNAL_STORAGE permission");
                onPermissionError("External storage permission is required.");
                pendingFileName = null;
                }
            }
        else
            {
            // Other request codes go to the base class so its own handling still runs.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        // The framework calls this only when saved state exists, so the Bundle is non-null here;
        // the file name read back may be null if none was pending.
        pendingFileName = savedInstanceState.getString(RESUME_SAVED_DOCUMENTS_FILE);
        }

    @Override
    protected void onResume()
        {
        super.onResume();

        // setupOnboarding runs only when no forced-upgrade activity was started; exceptions from
        // that hook are logged so onResume itself never fails.
        if (!tryStartForcedUpgrade())
            {
            try
                {
                setupOnboarding();
                }
            catch (Exception e)
                {
                AppLogger.logError(this, "Failed to setup onboarding", e);
                }
            }
        }

    // Hook run from onResume on each resume that does not lead to a forced upgrade; empty here.
    public void setupOnboarding()
        { }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
        {
        // The three flags and the file name are written before super, into the same Bundle the
        // framework saves.
        savedInstanceState.putBoolean(RESUME_SIMPLE_USER_RATING_REVIEW, reviewPending);
        savedInstanceState.putBoolean(RESUME_SIMPLE_USER_RATING_REDIRECT, ratingRedirectPending);
        savedInstanceState.putBoolean(RESUME_NOTIFY_REVIEW_PROMPT_COMPLETE, ratingIntentPending);
        savedInstanceState.putString(RESUME_SAVED_DOCUMENTS_FILE, pendingFileName);
        super.onSaveInstanceState(savedInstanceState);
        }

    // Throws when the id finds nothing or no type is given. Otherwise the view must be an instance
    // of type or of a subclass: a Button asked for with TextView.class passes because Button
    // extends TextView, while a plain TextView asked for as Button throws with the found view
    // attached.
    public <T extends View> T findViewOfClass(int resourceId, Class<T> type) throws ViewNotFoundException
        {
        View view = findViewById(resourceId);
        if ((view == null) || (type == null))
            throw new ViewNotFoundException(resourceId, null, type);

        if (type.isAssignableFrom(view.getClass()))
            {
            T match = type.cast(view);
            if (match != null)
                return match;
            }

        throw new ViewNotFoundException(resourceId, view, type);
        }

    public void hideActionBar()
        {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.hide();
        }

    @Override
    public void setContentView(View view)
        {
        // All three overloads share this shape: with no drawer the call goes straight to the
        // framework, otherwise the content is placed inside a newly inflated drawer layout first.
        int layout = getContentLayoutId();
        if (isDrawerSuppressed() || (layout == 0))
            {
            super.setContentView(view);
            return;
            }

        try
            {
            LayoutInflater inflater = getLayoutInflater();
            // Inflated without a parent so setupDrawer can make it the window content. The content
            // is added before the panel, so it is the drawer's first child, which DrawerLayout
            // treats as the main content.
            DrawerLayout drawer = (DrawerLayout)inflater.inflate(AppResources.LayoutRes.actualsoftwarelib_drawer, null);
            drawer.addView(view);

            // fall through for nav drawer setup
            setupDrawer(drawer, layout);
            }
        catch (Exception e)
            {
            // Errors are logged, not thrown; if inflation fails before setupDrawer installs the
            // drawer, the activity is left without this content view.
            AppLogger.logError(this, "Failed to set content view", e);
            }
        }

    // views
    @Override
    public void setContentView(int resourceId)
        {
        int layout = getContentLayoutId();
        if (isDrawerSuppressed() || (layout == 0))
            {
            super.setContentView(resourceId);
            return;
            }

        try
            {
            LayoutInflater inflater = getLayoutInflater();
            DrawerLayout drawer = (DrawerLayout)inflater.inflate(AppResources.LayoutRes.actualsoftwarelib_drawer, null);
            // Inflating with attachToRoot true adds the layout's root as the drawer's first child,
            // the same position the View overloads use.
            inflater.inflate(resourceId, drawer, true);

            // fall through for nav drawer setup
            setupDrawer(drawer, layout);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Failed to set content view", e);
            }
        }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
        {
        int layout = getContentLayoutId();
        if (isDrawerSuppressed() || (layout == 0))
            {
            super.setContentView(view, params);
            return;
            }

        try
            {
            LayoutInflater inflater = getLayoutInflater();
            DrawerLayout drawer = (DrawerLayout) inflater.inflate(AppResources.LayoutRes.actualsoftwarelib_drawer, null);
            // params apply to the content child inside the drawer, not to the drawer itself, which
            // setupDrawer installs without explicit params.
            drawer.addView(view, params);

            // fall through for nav drawer setup
            setupDrawer(drawer, layout);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Failed to set content view", e);
            }
        }

    // Shown after the user rejects pending messages in the background message dialog; its single
    // button only closes it.
    private void showInfoAlert()
        {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(AppResources.StringIds.message_alert_dialog_title));
        dialog.setMessage(getString(AppResources.StringIds.message_alert_dialog_instructions));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(AppResources.StringIds.button_title_OK), (dlg, which) -> { });
        dialog.show();
        }

    @Override
    public void setTitle(int resourceId)
        {
        // Only the action bar title is set here. When getSupportActionBar returns null, the title
        // call throws, and the catch logs it once, naming the resource through resourceName.
        try
            {
            ActionBar bar = getSupportActionBar();
            bar.setTitle(resourceId);
            }
        catch (Exception e)
            {
            AppLogger.logErrorOnce(this, "Failed to set title to resource "+resourceName(resourceId), null);
            }
        }

    // Completes the drawer wrapper: the panel layout goes into the drawer after the content, the
    // drawer becomes the window content, then the toggle is built. The drawer is found again by id
    // in the installed views, so the drawer layout resource must give it the drawer_layout id, or
    // the lookup throws and no toggle is made.
    private void setupDrawer(DrawerLayout drawerLayout, int layout)
        {
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(layout, drawerLayout, true);
        super.setContentView(drawerLayout);

        // setup menu drawer
        try
            {
            ActionBar bar = getSupportActionBar();
            // Without an action bar the drawer is still shown, but drawerToggle stays null, so the
            // home button does not toggle it.
            if (bar == null)
                return;

            this.drawerLayout = findViewOfClass(AppResources.IdRes.drawer_layout, DrawerLayout.class);

            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);

            drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, AppResources.StringIds.navigation_drawer_open, AppResources.StringIds.navigation_drawer_close)
                {
                @Override
                public void onDrawerOpened(View drawerView)
                    {
                    super.onDrawerOpened(drawerView);
                    // Invalidating the options menu here and on close makes onCreateOptionsMenu
                    // run again each time the drawer opens or closes.
                    invalidateOptionsMenu();
                    }

                @Override
                public void onDrawerClosed(View drawerView)
                    {
                    super.onDrawerClosed(drawerView);
                    invalidateOptionsMenu();
                    }
                };

            // the drawer toggle listens to the drawer
            this.drawerLayout.addDrawerListener(drawerToggle);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Failed to set action bar drawer listener", e);
            }
        }

    // Each start*Activity launcher of this kind takes its target class from AppState and goes
    // through startActivityNoHistory, so the started screen is not kept in the back stack once the
    // user leaves it.
    public boolean startAboutActivity()
        {
        Class cls = AppState.getInstance().getAboutActivity();
        Intent intent = new Intent(this, cls);
        return startActivityNoHistory(intent);
        }

    // Only ActivityNotFoundException is caught, turning a missing handler into false; other
    // exceptions reach the caller. tryOpenStore relies on that false to try its next URL.
    public boolean startActivityForResultSafe(Intent intent, int requestCode)
        {
        try
            {
            startActivityForResult(intent, requestCode);
            return true;
            }
        catch (ActivityNotFoundException ignored)
            { }

        return false;
        }

    // The flag added here keeps the started activity out of history; it does not add a new-task
    // flag. startActivityIfPossible also adds the reorder-to-front flag.
    public boolean startActivityNoHistory(Intent intent)
        {
        // The flag is added to the caller's own Intent object, so an Intent reused later still
        // carries it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return startActivityIfPossible(intent);
        }

    public boolean startActivityIfPossible(Intent intent)
        {
        try
            {
            // REORDER_TO_FRONT brings a running instance of the target forward instead of stacking
            // a new one; any exception from starting, including a missing activity, is logged and
            // gives false.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Failed to start activity: " + e.getMessage(), e);
            }

        return false;
        }

    public boolean startFaqActivity()
        {
        Class cls = AppState.getInstance().getFaqActivity();
        Intent intent = new Intent(this, cls);
        return startActivityNoHistory(intent);
        }

    public boolean startHelpActivity()
        {
        Class cls = AppState.getInstance().getHelpActivity();
        Intent intent = new Intent(this, cls);
        return startActivityNoHistory(intent);
        }

    // Starts the messages activity like startMessagesActivity, but with the id attached under the
    // extra key msgid.
    public boolean startMessageDetail(final String msgID)
        {
        Class cls = AppState.getInstance().getMessagesActivity();
        Intent intent = new Intent(this, cls);
        intent.putExtra("msgid", msgID);
        return startActivityNoHistory(intent);
        }

    public boolean startMessagesActivity()
        {
        Class cls = AppState.getInstance().getMessagesActivity();
        Intent intent = new Intent(this, cls);
        return startActivityNoHistory(intent);
        }

    // Returns false when no forced-upgrade class is registered, or when this screen already is
    // one, which stops the upgrade screen's own onResume from launching it again if it extends
    // this class. The new task sits over the home screen, so Back from it returns home rather than
    // here.
    public boolean startUpgradeForcedActivity()
        {
        Class cls = AppState.getInstance().getUpgradeForcedActivity();
        if (cls == null)
            return false;

        // don't start the activity over itself
        if (cls.isInstance(this))
            return false;

        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
        return true;
        }

    public boolean startRegistration()
        {
        Class cls = AppState.getInstance().getRegisterActivity();
        Intent intent = new Intent(this, cls);
        return startActivityNoHistory(intent);
        }

    // Unlike the forced screen, this one starts in the current task and is brought forward if it
    // is already running.
    public boolean startUpgradeOptionalActivity()
        {
        Class cls = AppState.getInstance().getUpgradeOptionalActivity();
        if (cls == null)
            return false;

        // don't start the activity over itself
        if (cls.isInstance(this))
            return false;

        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        return true;
        }

    /* shows the review prompt if a user rating is wanted and not yet given */
    public boolean tryShowReviewPrompt()
        {
        // Each guard returns false without showing anything: a prompt or rating dialog is already
        // up, a rating is not wanted, or a rating response has already been recorded.
        if (reviewPending)
            return false;

        if (ratingRedirectPending)
            return false;

        AppState state = AppState.getInstance();
        if (!state.isUserRateWanted())
            return false;

        if (AppUtil.hasText(state.getUserRateResponse()))
            return false;

        showReviewPrompt();
        return true;
        }

    public void startSignIn()
        {
        // With no client, sign-in is skipped without any message.
        if (signInClient == null)
            return;

        AppState state = AppState.getInstance();

        // check if already signed in
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // An existing account is handled first, then the asked flag is reset, so after a sign-out
        // the next call may prompt again.
        handleSignInAccount(account);
        if (account != null)
            {
            state.setGoogleSignInAsked(false);
            return;
            }

        // if already asked, don't nag
        if (state.isGoogleSignInAsked())
            return;

        // The flag is set before the intent is launched, so even if the user cancels, later calls
        // do not prompt again until an account is found.
        state.setGoogleSignInAsked(true);

        Intent intent = signInClient.getSignInIntent();
        startActivityForResult(intent, RC_GOOGLE_SIGN_IN);
        }

    public boolean startSupportActivity()
        {
        Class cls = AppState.getInstance().getSupportActivity();
        Intent intent = new Intent(this, cls);
        return startActivityNoHistory(intent);
        }

    // Tries the market URL first, then the Play Store web URL on the same intent; both use
    // RC_STORE_INTENT so onActivityResult can continue the rating flow. False means neither could
    // be opened.
    public boolean tryOpenStore()
        {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri marketUri = Uri.parse(AppState.getInstance().getMarketUrl());
        intent.setData(marketUri);
        if (startActivityForResultSafe(intent, RC_STORE_INTENT))
            return true;

        Uri playUri = Uri.parse(AppState.getInstance().getPlayStoreUrl());
        intent.setData(playUri);
        if (startActivityForResultSafe(intent, RC_STORE_INTENT))
            return true;

        return false;
        }

    // The notice version is saved before starting, so the notices count as seen even when
    // startWhatsNewActivity returns false because no class is set or this screen is already the
    // what's-new screen.
    public boolean tryStartWhatsNew()
        {
        AppState state = AppState.getInstance();
        if (!state.hasNewNotices())
            return false;

        state.saveLastNoticeVersion();
        return startWhatsNewActivity();
        }

    public boolean tryStartUpgrade()
        {
        // A finishing screen starts nothing.
        if (isFinishing())
            return false;

        // only check once, but check on all forms
        if (tryStartForcedUpgrade())
            return true;

        AppState state = AppState.getInstance();
        // shouldCheckUpdate throttles the optional check. The update time is saved only after the
        // optional screen actually starts, so a start that is skipped does not count as a check.
        if (!state.shouldCheckUpdate())
            return false;

        if (!startUpgradeOptionalActivity())
            return false;

        state.saveUpdateTime();
        return true;
        }

    // Returns true only when an update is required and the forced screen was started; onResume
    // uses that true to skip setupOnboarding.
    public boolean tryStartForcedUpgrade()
        {
        if (isFinishing())
            return false;

        AppState state = AppState.getInstance();
        if (!state.isUpdateRequired())
            return false;

        return startUpgradeForcedActivity();
        }

    public boolean startWhatsNewActivity()
        {
        Class cls = AppState.getInstance().getWhatsNewActivity();
        if (cls == null)
            return false;

        // don't start the activity over itself
        if (cls.isInstance(this))
            return false;

        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        return true;
        }

    // Counts new messages, plus already-alerted ones when inBackground, and keeps the newest for
    // the dialog. Example: three qualifying messages give the plural title with a count of 3 and
    // the newest title in the body. Returns false when none qualify, and then lastCheck is left
    // unchanged.
    public boolean showMessageDialog(final boolean inBackground)
        {
        // sort the new messages, skipping the old ones
        int msgCount = 0;
        AppState state = AppState.getInstance();
        // latest starts at the epoch, so the first qualifying message dated after it becomes the
        // candidate; later ones replace it only when strictly newer, so with equal dates the one
        // met first is kept.
        Date latest = new Date(0);
        String msgID = "";
        String msgTitle = "";
        for (String id : state.getPendingMessageIds())
            {
            MessageData msg = state.getMessage(id);
            if (msg == null)
                continue;

            MessageData.LocalState msgState = msg.state;
            // Without inBackground only messages in the newmessage state count; with it, alerted
            // ones count too. Example: one newmessage and one alerted message give a count of 1 in
            // the foreground and 2 in the background.
            if ((msgState != MessageData.LocalState.newmessage) && (!inBackground || (msgState != MessageData.LocalState.alerted)))
                continue;

            msgCount++;
            if (msg.createdAt.after(latest))
                {
                latest = msg.createdAt;
                msgID = msg.msgId;
                msgTitle = msg.title;
                }
            }

        // nothing to show
        if (msgCount == 0)
            return false;

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        if (msgCount == 1)
            {
            dialog.setTitle(getString(AppResources.StringIds.message_alert_dialog_title_singular));
            String format = getString(AppResources.StringIds.message_alert_dialog_singular);
            String message = String.format(Locale.getDefault(), format, msgTitle);
            dialog.setMessage(message);
            }
        else
            {
            String title = getString(AppResources.StringIds.message_alert_dialog_title_plural);
            // The plural title is formatted with the count, while both bodies get only the newest
            // message's title.
            dialog.setTitle(String.format(title, msgCount));

            String format = getString(AppResources.StringIds.message_alert_dialog_plural);
            String message = String.format(Locale.getDefault(), format, msgTitle);
            dialog.setMessage(message);
            }

        final String msg = msgID;  // effectively final copy for the lambda

        // Read now opens the newest message through startMessageDetail.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(AppResources.StringIds.message_alert_dialog_read_now), (dlg, which) -> startMessageDetail(msg));

        // In the foreground the negative button marks the new messages as alerted, after which
        // only background calls count them; in the background it skips the pending messages and
        // shows the info alert.
        if (!inBackground)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(AppResources.StringIds.message_alert_dialog_read_later), (dlg, which) -> AppState.getInstance().markNewMessagesAlerted());
        else
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(AppResources.StringIds.message_alert_dialog_reject), (dlg, which) ->
                {
                AppState.getInstance().skipPendingMessages();
                showInfoAlert();
                });

        // Registered so dismissAllDialogs, and onDestroy through it, can close it.
        addDialog(dialog);
        dialog.show();

        // lastCheck is stamped only when a dialog was actually shown.
        state.lastCheck = new Date();
        return true;
        }

    // The redirect flag is set before the dialog appears, so a recreation while it is up shows it
    // again from onCreate; any choice or an exception clears it.
    private void showRatingDialog()
        {
        try
            {
            ratingRedirectPending = true;
            Toaster.showChoiceDialog(this, getString(AppResources.StringIds.rating_positive_dialog_title), getString(AppResources.StringIds.rating_positive_ask_to_rate_app), getString(AppResources.StringIds.rating_positive_rate_now_button_title), getString(AppResources.StringIds.rating_positive_no_rate_button_title), getString(AppResources.StringIds.rating_positive_rate_later_button_title),
                    (which) ->
                    {
                    ratingRedirectPending = false;
                    // Choice 0 records yes and opens the store, 2 records later, and any other
                    // value records no; each call keeps the stored rating response as its first
                    // argument.
                    switch (which)
                        {
                        case 0:
                            AppState.getInstance().updateUserRate(AppState.getInstance().getUserRateResponse(), "yes");
                            // When the store opens, onRatingFinished waits for onActivityResult
                            // through ratingIntentPending; when it cannot open, a toast is shown
                            // and onRatingFinished runs at once.
                            if (tryOpenStore())
                                ratingIntentPending = true; // now wait for the result
                            else
                                {
                                showToast(getString(AppResources.StringIds.play_store_not_found));
                                onRatingFinished();
                                }
                            break;

                        case 2:
                            AppState.getInstance().updateUserRate(AppState.getInstance().getUserRateResponse(), "later");
                            onRatingFinished();
                            break;

                        default:
                            AppState.getInstance().updateUserRate(AppState.getInstance().getUserRateResponse(), "no");
                            onRatingFinished();
                            break;
                        }
                    });
            }
        catch (Exception e)
            {
            ratingRedirectPending = false;
            AppLogger.logErrorOnce(this, "Error while asking for rating", e);
            onRatingFinished(); // redo what you were doing
            }
        }

    private void showReviewPrompt()
        {
        try
            {
            // remember that prompt is up
            reviewPending = true;
            // we've asked, regardless of the answer for not asking again
            AppState.getInstance().disableUserRate();
            ReviewDialog.newInstance().show(getSupportFragmentManager(), "actualsoftwarelib_review");
            }
        catch (Exception e)
            {
            AppLogger.logErrorOnce(this, "Error while asking for review", e);
            }
        }

    // Blank text is dropped, so callers can pass optional messages without checking them first.
    public void showToast(String text)
        {
        if (AppUtil.isBlank(text))
            return;

        Toaster.show(text);
        }

    public void hideToast()
        {
        Toaster.hide();
        }

    // Same blank check as showToast, but shows the long toast.
    public void showMessage(String text)
        {
        if (AppUtil.isBlank(text))
            return;

        Toaster.showLong(text);
        }

    // Declared final so subclasses cannot change the flow. The rating is stored with "-" as the
    // second value, which showRatingDialog later follows with yes, later or no. Example: a rating
    // of 5 opens the store redirect dialog, while 4 goes straight to onRatingFinished.
    @Override
    public final void onRatingSubmitted(int rating)
        {
        AppState.getInstance().updateUserRate("" + rating, "-");
        if (rating >= 5)
            showRatingDialog(); // get review on play store
        else
            onRatingFinished(); // redo what you were doing
        }

    // Clearing the flag lets tryShowReviewPrompt pass its first guard again.
    @Override
    public final void onReviewDismissed()
        { reviewPending = false; }

    public String stripPackagePrefix(String name)
        {
        // The prefix is fixed here, so names from other packages pass through untouched.
        final String PACKAGE = "com.alsaro.";
        // The prefix is stripped only when something follows it, so a name equal to the prefix is
        // returned unchanged. Example: "com.alsaro.Main" becomes "Main".
        if (name.startsWith(PACKAGE) && (name.length() > PACKAGE.length()))
            name = name.substring(PACKAGE.length());

        return name;
        }

    // Returns the framework's local class name with the package prefix removed by
    // stripPackagePrefix.
    @Override
    public String getLocalClassName()
        { return stripPackagePrefix(super.getLocalClassName()); }

    // Checks that a name is given and that external storage is mounted, reporting each failure
    // through onPermissionError. It then only builds a File under the public directory and hands
    // it to onDocumentSaved; constructing a File neither creates nor writes anything on disk.
    private void saveToDocuments(String fileName)
        {
        if (AppUtil.isBlank(fileName))
            {
            onPermissionError("A filename is required.");
            return;
            }

        // check device documents are writable
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
            {
            onPermissionError("The documents folder is not available for writing.");
            return;
            }

        File documentsDir = AppUtil.getPublicDirectory();
        File file = new File(documentsDir, fileName);
        onDocumentSaved(file);
        }

    // Adds or removes one optional child of the window's content frame. The inflated view gets
    // resourceId as its id, which is how later calls find it, so enabling twice adds only one view
    // and disabling an absent one does nothing.
    public void setOptionalLayout(final int resourceId, final int layoutId, boolean enable)
        {
        FrameLayout layout = ViewHelper.getContentFrame(getWindow().getDecorView());
        if (layout == null)
            return;

        View existing = layout.findViewById(resourceId);
        if (enable)
            {
            if (existing == null)
                {
                LayoutInflater inflater = LayoutInflater.from(this);
                // attachToRoot false returns the layout's own root, which can then take the id;
                // with true the frame itself would be returned instead.
                View optionalView = inflater.inflate(layoutId, layout, false);
                optionalView.setId(resourceId);
                layout.addView(optionalView);
                }
            }
        else
            {
            if (existing != null)
                layout.removeView(existing);
            }
        }

    // Subclasses of TextView such as Button and EditText also match.
    public TextView findTextView(int resourceId) throws ViewNotFoundException
        { return findViewOfClass(resourceId, TextView.class); }

    // Unlike findViewOfClass, no type check is made; this only turns a missing view into
    // ViewNotFoundException.
    public View findView(int resourceId) throws ViewNotFoundException
        {
        View view = findViewById(resourceId);
        if (view == null)
            throw new ViewNotFoundException(resourceId, null, View.class);
        return view;
        }

    // This and the set/get helpers below share one pattern: look the view up with findView, hand
    // it to ViewHelper, and log instead of throwing when the view is missing or the helper fails.
    public void focusView(int viewId)
        {
        try
            {
            View view = findView(viewId);
            view.requestFocus();
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Exception in setFocus", e);
            }
        }

    // A missing view or a failed read gives an empty string, which callers cannot tell apart from
    // an empty field.
    public String getTextFromView(int textId)
        {
        try
            {
            View view = findView(textId);
            return ViewHelper.getText(view);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Exception in getTextFromView", e);
            return "";
            }
        }

    public void setTextForView(int textId, String text)
        {
        try
            {
            View view = findView(textId);
            ViewHelper.setText(view, text);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Exception in setTextForView", e);
            }
        }

    // Builds a MainThreadTask whose run looks up the TextView and sets the text, logging a missing
    // or wrongly typed view. Inside run, this refers to the task object, so the log entry is tied
    // to it rather than to the activity.
    public void setTextOnUiThread(final int resourceId, final String text)
        {
        new MainThreadTask()
            {
            @Override
            public void run()
                {
                try
                    {
                    TextView view = findTextView(resourceId);
                    view.setText(text);
                    }
                catch (Exception e)
                    {
                    AppLogger.logError(this, "Exception in setText", e);
                    }
                }
            };
        }

    public void setTextColor(int textId, int color)
        {
        try
            {
            View view = findView(textId);
            ViewHelper.setTextColor(view, color);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Exception in setTextColor to "+color, e);
            }
        }

    // buttons
    public void setButtonListener(int resourceId, View.OnClickListener listener)
        {
        try
            {
            View view = findView(resourceId);
            ViewHelper.setButton(view, listener);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Exception in setButton", e);
            }
        }

    public void setViewClickListener(int resourceId, View.OnClickListener listener)
        {
        try
            {
            View view = findView(resourceId);
            ViewHelper.setClickListener(view, listener);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Exception in setClickListener", e);
            }
        }

    public void setViewVisible(int resourceId, boolean show)
        {
        try
            {
            View view = findView(resourceId);
            ViewHelper.setVisible(view, show);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Exception in setViewVisible", e);
            }
        }

    public void setViewBackground(int resourceId, int drawableId)
        {
        try
            {
            View view = findView(resourceId);
            ViewHelper.setBackground(view, drawableId);
            }
        catch (Exception e)
            {
            // resourceName turns the drawable id into a readable name for the log entry.
            AppLogger.logError(this, "Exception in setBackground to "+resourceName(drawableId), e);
            }
        }

    public Button findButton(int buttonId) throws ViewNotFoundException
        { return findViewOfClass(buttonId, Button.class); }

    public RecyclerView findRecyclerView(int resourceId) throws ViewNotFoundException
        { return findViewOfClass(resourceId, RecyclerView.class); }

    public void setExpandableAdapter(int resourceId, ExpandableListAdapter adapter)
        {
        try
            {
            View view = findView(resourceId);
            ViewHelper.setExpandableListAdapter(view, adapter);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Exception in setExpandableListAdapter", e);
            }
        }

    // Same null action bar handling as setTitle(int), but every failure is logged, not only the
    // first.
    public void setActionBarTitle(String title)
        {
        try
            {
            ActionBar bar = getSupportActionBar();
            bar.setTitle(title);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Exception in setTitle (" + title + ")", e);
            }
        }

    // Returns false when the view is missing or the helper throws; otherwise it returns what
    // ViewHelper.saveCheckbox reports for the key.
    public boolean saveCheckbox(int resourceId, String key)
        {
        try
            {
            View widget = findView(resourceId);
            return ViewHelper.saveCheckbox(widget, key);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Exception in saveCheckbox for " + key, e);
            return false;
            }
        }

    // Returns an empty string on any failure; otherwise it returns what ViewHelper.saveText gives
    // for the key.
    public String saveTextInput(int textId, String key)
        {
        try
            {
            View widget = findView(textId);
            return ViewHelper.saveText(widget, key);
            }
        catch (Exception e)
            {
            AppLogger.logError(this, "Exception in saveTextToConfig for " + key, e);
            return "";
            }
        }

    // other stuff
    public void dismissAllDialogs()
        {
        // Loading dialogs are hidden rather than dismissed; all others are dismissed. The set is
        // copied first so the loop is not disturbed if a dismissal leads to removeDialog changing
        // it, and the entries stay in the set afterwards.
        runOnUiThread(() ->
            {
            HashSet<DialogInterface> copy = new HashSet<>(dialogs);
            for (DialogInterface dialog : copy)
                {
                if (dialog instanceof LoadingDialog)
                    {
                    ((LoadingDialog) dialog).hide();
                    }
                else
                    { dialog.dismiss(); }
                }
            });
        }

    public void removeDialog(final DialogInterface dialog)
        {
        // Mirrors addDialog, changing the set only on the main thread.
        runOnUiThread(() -> dialogs.remove(dialog));
        }

    // Stays null when Play services were unavailable in onCreate.
    public GoogleSignInClient signInClient = null;

    // Without a client the callback gets true at once. Otherwise the stored account is cleared and
    // the callback runs when sign-out completes, successful or not; passing this ties the listener
    // to the activity, so it is removed if the activity stops first.
    public void signOut(final BoolCallback callback)
        {
        if (signInClient == null)
            {
            if (callback != null)
                callback.onStateChanged(true);
            return;
            }

        signInClient.signOut().addOnCompleteListener(this, task ->
            {
            AppState.getInstance().clearGoogleAccount();
            handleSignInAccount(null);
            if (callback != null)
                callback.onStateChanged(true);
            });
        }

    // Dialogs registered through addDialog; within this class the set is only changed inside
    // runOnUiThread blocks.
    protected HashSet<DialogInterface> dialogs = new HashSet<>();

    // Each call takes the next order value and shows the item as an action when there is room. The
    // wrappers pass itemId 0, so such items have no id to find later and are reached only through
    // their listener.
    public void addMenuItem(Menu menu, int itemId, String label, int iconId, MenuItem.OnMenuItemClickListener listener)
        {
        MenuItem item = menu.add(0, itemId, nextMenuItemOrder++, label);
        item.setOnMenuItemClickListener(listener);
        item.setIcon(iconId);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

    // Missing ids are ignored, which lets onCreateOptionsMenu wire every standard id whether or
    // not it was removed.
    public void addMenuItemListener(Menu menu, int id, MenuItem.OnMenuItemClickListener listener)
        {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem != null)
            menuItem.setOnMenuItemClickListener(listener);
        }

    /* helper to show an icon on the menu */
    public void addMenuItemWithTitleRes(Menu menu, int textId, int iconId, MenuItem.OnMenuItemClickListener listener)
        {
        String label = getString(textId);
        addMenuItem(menu, 0, label, iconId, listener);
        }

    public void addMenuItemWithIcon(Menu menu, String text, int iconId, MenuItem.OnMenuItemClickListener listener)
        {
        addMenuItem(menu, 0, text, iconId, listener);
        }

    /* stick to the standard menu for the most part, but put custom stuff here */
    protected boolean usesCustomMenu()
        { return false; }
    }
