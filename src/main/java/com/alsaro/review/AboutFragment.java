package com.alsaro.review;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alsaro.AppLogger;
import com.alsaro.AppState;
import com.alsaro.BaseActivity;
import com.alsaro.ViewHelper;
import com.alsaro.resources.IdRes;
import com.alsaro.resources.LayoutRes;
import com.alsaro.resources.StringIds;
import com.alsaro.util.AppUtil;
import com.alsaro.util.BoolCallback;
import com.alsaro.view.Toaster;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * About screen with app details and legal links. Tapping the app icon seven times opens a menu
 * of developer options.
 */
public class AboutFragment extends Fragment {

    /**
     * Each callback ignores its boolean; where an activity is passed it comes from
     * getBaseActivity() and can be null.
     */
    private void registerDeveloperOptions() {
        addDeveloperOption("Show whats new screen", enabled -> AppState.getInstance().restartHelper.showWhatsNew(getBaseActivity()));

        addDeveloperOption("Simulate clean install", enabled -> AppState.getInstance().restartHelper.resetPrefsAndRestart(getBaseActivity()));
        addDeveloperOption("Simulate upgrade", enabled -> AppState.getInstance().restartHelper.simulateUpgrade(getBaseActivity()));
        addDeveloperOption("Simulate reinstall", enabled -> AppState.getInstance().restartHelper.simulateReinstall(getBaseActivity()));
        addDeveloperOption("Reset Google login", enabled -> AppState.getInstance().restartHelper.resetGoogleLogin(getBaseActivity()));
        addDeveloperOption("Reset new message prompts", enabled -> AppState.getInstance().restartHelper.resetMessagePrompts());
        addDeveloperOption("Reset onboarding prompts", enabled -> AppState.getInstance().restartHelper.resetOnboarding());
        addDeveloperOption("Reset review", enabled -> AppState.getInstance().restartHelper.resetReview());
    }

    /**
     * LinkedHashMap keeps registration order, so the menu lists labels in the order they were
     * added; re-adding a label replaces its callback but keeps its slot.
     */
    private LinkedHashMap<String, BoolCallback> devOptions = new LinkedHashMap<>();

    /**
     * Field initializers run before this body, so devOptions already exists when the options are
     * registered.
     */
    public AboutFragment() {
        registerDeveloperOptions();
    }

    /**
     * Null when detached or when the host is not a BaseActivity, so callers must check.
     */
    private BaseActivity getBaseActivity() {
        Activity activity = getActivity();
        if (!(activity instanceof BaseActivity)) return null;
        return (BaseActivity) activity;
    }

    /**
     * Never reset, so it keeps counting past seven.
     */
    private int tapCount = 0;
    private View appIconView = null;
    private TextView developerHintView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(LayoutRes.actualsoftwarelib_fragment_about, container, false);

        // A missing view is logged and leaves its field null; the hint, sound and tap handling
        // then do nothing.
        try {
            appIconView = ViewHelper.findView(v, IdRes.appicon);
        } catch (Exception e) {
            AppLogger.logError(this, e.getMessage());
        }
        try {
            developerHintView = ViewHelper.findTextView(v, IdRes.developerHint);
        } catch (Exception e){
            AppLogger.logError(this, e.getMessage());
        }

        ViewHelper.setText(v, IdRes.libAppTitle, AppState.getInstance().getAppVariant());
        ViewHelper.setText(v, IdRes.version, AppState.getInstance().getVersionWithBuild());
        ViewHelper.setText(v, IdRes.libBuildDate, AppState.getBuildDateString());
        ViewHelper.setText(v, IdRes.userid, AppState.getInstance().getSidShort());

        Bundle args = getArguments();
        if (args != null) {
            ViewHelper.setImageResource(v, IdRes.appicon, args.getInt("appicon"));
            ViewHelper.setText(v, IdRes.app_web_link, args.getString("appweblink", "https://www.vendor.example" ));
            ViewHelper.setText(v, IdRes.copyright, args.getString("appcopyright"));
            ViewHelper.setText(v, IdRes.promo_links, args.getString("promotext"));

            // HTML promo text, when present, replaces the plain promo text set just above.
            String promoHtml = args.getString("promotexthtml");
            if (AppUtil.hasText(promoHtml)) {
                ViewHelper.setText(v, IdRes.promo_links, fromHtml(promoHtml));
            }
        }

        ViewHelper.setClickListener(v, IdRes.version, view -> {
            BaseActivity activity = getBaseActivity();
            if (activity != null) {
                activity.startUpgradeOptionalActivity();
            }
        });
        ViewHelper.setClickListener(v, IdRes.promo_links, view -> {
            AppState.getInstance().openPromoLink(getActivity());
        });

        ViewHelper.setClickListener(v, IdRes.privacypolicy, view -> AppState.getInstance().openPrivacy(getActivity()));
        ViewHelper.setClickListener(v, IdRes.termsofuse, view -> AppState.getInstance().openTerms(getActivity()));
        ViewHelper.setClickListener(v, IdRes.opensourcelicenses, view -> AppState.getInstance().showLicenses(getActivity()));

        // The icon starts silent; the click sound comes back on the third tap.
        hideDeveloperHint();
        setClickSoundEnabled(false);

        if (appIconView != null) {
            appIconView.setOnClickListener(view -> onAppIconTapped());
        }

        return v;
    }

    /**
     * tapsLeft is 7 minus tapCount, floored at 0. Taps 1 and 2 (6 and 5 left) do nothing, tap 3 (4
     * left) enables the sound, taps 4 and 5 show the plural countdown (3, then 2), tap 6 the
     * singular hint, and tap 7 opens the menu. Every later tap also gives 0, so it reopens the
     * menu, subject to the one-second guard.
     */
    private void onAppIconTapped() {
        ++tapCount;
        int tapsLeft = Math.max(0, 7 - tapCount);
        switch (tapsLeft) {
        case 3:
        case 2:
            showDeveloperHint(getString(StringIds.developer_menu_tap_count_N, tapsLeft));
            break;
        case 1:
            showDeveloperHint(getString(StringIds.developer_menu_tap_count_1));
            break;
        case 4:
            setClickSoundEnabled(true);
            break;
        case 0:
            hideDeveloperHint();
            showDeveloperMenu();
            break;
        }
    }




    /**
     * On API 24 and later the legacy mode is passed explicitly; older releases use the deprecated
     * single-argument call.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        }
        else {
            return Html.fromHtml(source);
        }
    }

    /**
     * Empty hints are ignored. A visible hint only changes its text; a hidden one is shown and
     * slides up from one view height below into place over 400 ms, and an animation failure is
     * only logged.
     */
    private void showDeveloperHint(String hint) {
        if (AppUtil.hasText(hint) && developerHintView != null) {
            if (developerHintView.getVisibility() == View.VISIBLE) {
                developerHintView.setText(hint);
            } else {
                developerHintView.setVisibility(View.VISIBLE);
                developerHintView.setText(hint);
                try {
                    TranslateAnimation slide = new TranslateAnimation(0, 0, developerHintView.getHeight(), 0);
                    slide.setDuration(400);
                    developerHintView.startAnimation(slide);
                } catch (Exception e) {
                    AppLogger.logError(this, "unable to animate developerHint");
                }
            }
        }
    }

    /**
     * Epoch milliseconds of the last accepted menu open; 0 lets the first open through.
     */
    private long lastMenuOpenTime = 0;
    private void showDeveloperMenu() {
        long time = new Date().getTime();

        // Drops opens within one second of the last, such as a quick double tap after the seventh;
        // the absolute value also blocks when the clock moved back by under a second.
        if (Math.abs(time - lastMenuOpenTime) < DateUtils.SECOND_IN_MILLIS) {
            return;
        }
        lastMenuOpenTime = time;

        // The names are copied on each open, so the dialog's index maps back to a key and options
        // added later still show; out-of-range indices and missing callbacks are ignored.
        String[] devOptionNames = devOptions.keySet().toArray(new String[0]);
        Toaster.showChoiceDialog(getActivity(), "Developer Options", "Activate", devOptionNames, 0, choice -> {
            if (choice < 0 || choice >= devOptionNames.length) return;
            String name = devOptionNames[choice];
            BoolCallback callback = devOptions.get(name);
            if (callback == null) return;
            callback.onStateChanged(true);
        });
    }

    /**
     * INVISIBLE keeps the hint's space in the layout, unlike GONE.
     */
    private void hideDeveloperHint() {
        if (developerHintView != null) {
            developerHintView.setVisibility(View.INVISIBLE);
        }
    }

    private void setClickSoundEnabled(boolean enabled) {
        if (appIconView != null) {
            appIconView.setSoundEffectsEnabled(enabled);
        }
    }

    public void addDeveloperOption(String name, BoolCallback callback) {
        devOptions.put(name, callback);
    }
}
