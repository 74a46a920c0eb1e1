/*
 * Two layers are at work. findView and findTextView throw ViewNotFoundException when a view is
 * absent or of the wrong type, and lookup turns that into a logged error and a null. The setters
 * and binders behind the (root, id) forms check for null or for the view's type before acting, so
 * a null from lookup makes the call do nothing instead of failing. setProgressText, setButton,
 * setTextView, bindLabel, bindTextField and bindInput only forward their arguments unchanged to
 * another helper.
 */
package com.alsaro;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alsaro.view.ViewNotFoundException;

/**
 * Static helpers for views: the (View) forms work on a view, the (View root, int id) forms look
 * the view up under root first and log when it is missing. Stored values go through AppState's
 * preferences under the given key.
 */
public class ViewHelper {

    // lookups

    public static View findView(View root, int id) throws ViewNotFoundException {
        // A null root counts as a missing view, so both cases are reported through the same
        // exception.
        View view = (root == null) ? null : root.findViewById(id);
        // No found view is passed here; findTextView passes the view it did find, along with the
        // type it wanted.
        if (view == null)
            throw new ViewNotFoundException(id, null, View.class);
        return view;
    }

    public static TextView findTextView(View root, int id) throws ViewNotFoundException {
        View view = findView(root, id);
        // A view that exists but is not a TextView, such as an ImageView, fails here instead of at
        // a cast in the caller.
        if (!(view instanceof TextView))
            throw new ViewNotFoundException(id, view, TextView.class);
        return (TextView) view;
    }

    private static View lookup(View root, int id) {
        try {
            return findView(root, id);
        } catch (ViewNotFoundException e) {
            // Only the exception message is logged, and the null return lets each caller's null or
            // instanceof check skip the change.
            AppLogger.logError(ViewHelper.class, e.getMessage());
            return null;
        }
    }

    /** The activity's content frame, given the window's decor view. */
    public static FrameLayout getContentFrame(View decorView) {
        View content = (decorView == null) ? null : decorView.findViewById(android.R.id.content);
        // Returns null when there is no decor view or when the content view is not a FrameLayout.
        return (content instanceof FrameLayout) ? (FrameLayout) content : null;
    }

    // single views

    public static String getText(View view) {
        // A null or non-text view reads as an empty string, so saveText on such a view stores an
        // empty string under its key.
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        return "";
    }

    public static void setText(View view, CharSequence text) {
        if (view instanceof TextView)
            ((TextView) view).setText(text);
    }

    public static void setProgressText(View view, String text) {
        setText(view, text);
    }

    public static void setTextColor(View view, int color) {
        if (view instanceof TextView)
            ((TextView) view).setTextColor(color);
    }

    public static void setButton(View view, View.OnClickListener listener) {
        setClickListener(view, listener);
    }

    public static void setClickListener(View view, View.OnClickListener listener) {
        if (view != null)
            view.setOnClickListener(listener);
    }

    public static void setVisible(View view, boolean visible) {
        // GONE is used rather than INVISIBLE, so a hidden view also gives up its space in the
        // layout.
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setBackground(View view, int drawableId) {
        if (view != null)
            view.setBackgroundResource(drawableId);
    }

    public static void setExpandableListAdapter(View view, ExpandableListAdapter adapter) {
        if (view instanceof ExpandableListView)
            ((ExpandableListView) view).setAdapter(adapter);
    }

    /** Stores the checkbox state under key and returns it. */
    public static boolean saveCheckbox(View view, String key) {
        boolean checked = ((CompoundButton) view).isChecked();
        AppState.getInstance().setBooleanIfChanged(key, checked);
        return checked;
    }

    /** Stores the text under key and returns it. */
    public static String saveText(View view, String key) {
        String text = getText(view);
        AppState.getInstance().setStringIfChanged(key, text);
        return text;
    }

    // views under a root

    public static void setText(View root, int id, CharSequence text) {
        // The view is resolved through lookup, so an unknown id logs an error and leaves the
        // screen unchanged.
        setText(lookup(root, id), text);
    }

    public static void setTextView(View root, int id, String text) {
        setText(root, id, text);
    }

    public static void bindLabel(View root, int id, String text) {
        setText(root, id, text);
    }

    public static void setImageResource(View root, int id, int drawableId) {
        View view = lookup(root, id);
        if (view instanceof ImageView)
            ((ImageView) view).setImageResource(drawableId);
    }

    public static void setClickListener(View root, int id, View.OnClickListener listener) {
        setClickListener(lookup(root, id), listener);
    }

    public static void setVisible(View root, int id, boolean visible) {
        setVisible(lookup(root, id), visible);
    }

    /** Shows the value stored under key, or def. */
    public static void bindText(View root, int id, String key, String def) {
        setText(lookup(root, id), AppState.getInstance().getStringOrDefault(key, def));
    }

    public static void bindTextField(View root, int id, String key, String def) {
        bindText(root, id, key, def);
    }

    /** Checks the box by the value stored under key, or def. */
    public static void bindCheckbox(View root, int id, String key, boolean def) {
        View view = lookup(root, id);
        // CompoundButton covers CheckBox, Switch and ToggleButton; any other view is left as it
        // is.
        if (view instanceof CompoundButton)
            ((CompoundButton) view).setChecked(AppState.getInstance().getBoolean(key, def));
    }

    /** Shows value, then runs onChange after every edit. */
    public static void bindTextWithChange(View root, int id, String value, final Runnable onChange) {
        View view = lookup(root, id);
        if (!(view instanceof TextView))
            return;

        TextView text = (TextView) view;
        // The value is set before the watcher is added, so filling the field does not run onChange
        // on this call; only later edits do.
        text.setText(value);
        // Each call adds another watcher. Binding the same view twice makes onChange run twice per
        // edit.
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // A null onChange is accepted; the watcher is still added but does nothing.
                if (onChange != null)
                    onChange.run();
            }
        });
    }

    public static void bindInput(View root, int id, String value, Runnable onChange) {
        bindTextWithChange(root, id, value, onChange);
    }

    public static void bindAdapter(View root, int id, ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        View view = lookup(root, id);
        // AbsListView covers both ListView and GridView; any other view leaves the adapter and
        // listener unset.
        if (!(view instanceof AbsListView))
            return;

        AbsListView list = (AbsListView) view;
        list.setAdapter(adapter);
        list.setOnItemClickListener(listener);
    }
}
