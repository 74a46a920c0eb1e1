/*
 * Lists pending messages newest first and lets the user open, dismiss or restore them. The
 * fragment is its own ListAdapter: reloadMessages builds MessageItem entries from the pending ids
 * in AppState, skipping cleared messages, swaps them into items and notifies the list through
 * dataObservable. An empty list is shown as one placeholder row. Messages are fetched when the
 * screen is first created if the last fetch was over an hour ago, and on demand from the refresh
 * menu item through RefreshCallback. selectedMessageId remembers an open message dialog across
 * recreation so a reload can reopen it.
 */
package com.alsaro.review;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.alsaro.AppState;
import com.alsaro.BaseActivity;
import com.alsaro.ViewHelper;
import com.alsaro.data.MessageData;
import com.alsaro.net.ApiResponse;
import com.alsaro.net.ResponseHandler;
import com.alsaro.net.ServerRequest;
import com.alsaro.resources.AppResources;
import com.alsaro.resources.IdRes;
import com.alsaro.resources.LayoutRes;
import com.alsaro.resources.StringIds;
import com.alsaro.util.AppUtil;
import com.alsaro.util.MainThreadTask;
import com.alsaro.view.LoadingDialog;
import com.alsaro.view.Toaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class MessageListFragment extends Fragment  implements ListAdapter {

    /**
     * Equality and hash cover date, id and dismissed flag, so reloadMessages can tell whether a
     * freshly built list differs from the one shown.
     */
    static class MessageItem {
        final Date date;
        final String messageId;
        boolean dismissed;

        MessageItem(Date date, String messageId, boolean dismissed) {
            this.date = date;
            this.messageId = messageId;
            this.dismissed = dismissed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessageItem that = (MessageItem) o;

            if (dismissed != that.dismissed) return false;
            if (date != null ? !date.equals(that.date) : that.date != null) return false;
            return messageId != null ? messageId.equals(that.messageId) : that.messageId == null;

        }

        @Override
        public int hashCode() {
            int result = date != null ? date.hashCode() : 0;
            result = 31 * result + (messageId != null ? messageId.hashCode() : 0);
            result = 31 * result + (dismissed ? 1 : 0);
            return result;
        }
    }

    /**
     * Notifies the observers registered through registerDataSetObserver each time items is
     * replaced.
     */
    private final DataSetObservable dataObservable = new DataSetObservable();

    // Each item is shown either as a dismissed entry that can be restored,
    // or as a normal entry that can be dismissed
    private ArrayList<MessageItem> items = new ArrayList<>();

    /**
     * Set by showMessage, cleared when its dialog closes, and saved in the instance state.
     */
    private String selectedMessageId;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity == null) return; // no action possible

        // The refresh item shows a loading dialog; RefreshCallback dismisses it and reloads on
        // success.
        activity.addMenuItemWithIcon(menu, getString(StringIds.refresh), AppResources.ic_refresh, item -> {
            LoadingDialog progressDialog = new LoadingDialog(getActivity(), "loading");
            ServerRequest.fetchMessages(new RefreshCallback(MessageListFragment.this, progressDialog));
            return true;
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(LayoutRes.actualsoftwarelib_fragment_message_list, container, false);

        // The fragment itself is passed as the list's adapter; row taps go to onItemClicked.
        ViewHelper.bindAdapter(v, IdRes.notification_list, MessageListFragment.this, (parent, view, position, id) -> onItemClicked(view, position));

        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds from stored messages each time the screen returns.
        reloadMessages();

        AppState.getInstance().skipPendingMessages();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On first creation the msgid argument picks a message to open once loaded; on recreation
        // the saved id is used and no fetch is made.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                selectedMessageId = args.getString("msgid");
            }

            // fetch messages unless they were fetched within the last hour
            Date nextCheck = AppState.getInstance().getDate("_bcne");
            // Fetches when no time is stored or it is over an hour old: stored 10:00 and now 11:30
            // gives -90 minutes, under -60, so it fetches; now 10:30 gives -30 and skips. The time
            // is stored before the request, so reopening within the hour skips the fetch even if
            // this one fails.
            if (nextCheck == null
                    || nextCheck.getTime() - AppUtil.currentTimeMillis() < -DateUtils.HOUR_IN_MILLIS) {
                AppState.getInstance().setDate("_bcne", new Date());
                ServerRequest.fetchMessages(new ResponseHandler() {
                    @Override
                    public void onResult(boolean success, String message, ApiResponse response) {
                        reloadMessages();
                    }
                });
            }
        }
        else {
            selectedMessageId = savedInstanceState.getString("msgid");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putString("msgid", selectedMessageId);
        super.onSaveInstanceState(bundle);
    }


    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataObservable.unregisterObserver(observer);
    }

    /**
     * With no messages the placeholder row is disabled, so taps on it are not delivered.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return items.size() > 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.size() > 0;
    }

    @Override
    public int getCount() {
        // At least one row, so the placeholder appears when items is empty; isEmpty returns false
        // for the same reason.
        return Math.max(1, items.size());
    }

    private String getMessageId(int position) {
        return getMessageItem(position).messageId;
    }

    private void updateRestoreButtons(View v, MessageItem msgItem) {
        ViewHelper.setVisible(v, IdRes.message_restore, msgItem.dismissed);
        ViewHelper.setVisible(v, IdRes.message_restore_text, msgItem.dismissed);
    }

    @Override
    public Object getItem(int position) {
        // Returns the id's hash, not the item; for the placeholder's empty id this is 0.
        return getMessageId(position).hashCode();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the message id hash, 0 for the placeholder, and hasStableIds declares them
        // fixed per message.
        return items.size() > 0 ? getMessageId(position).hashCode() : 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Type 1 is a message row and 0 the placeholder; declaring two types keeps recycled views
        // from crossing layouts.
        if (getItemViewType(position) != 0) {
            return buildMessageView(position, convertView);
        } else {
            return buildEmptyView(convertView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.size() == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    public void reloadMessages() {
        // Only ids with stored message data and no clearAt are kept, so every new item starts not
        // dismissed. The list is built on the calling thread and swapped in by MainThreadTask.run.
        ArrayList<String> pendingIds = AppState.getInstance().getPendingMessageIds();
        ArrayList<MessageItem> newItems = new ArrayList<>(pendingIds.size());
        for (String messageId : pendingIds) {
            MessageData msg = AppState.getInstance().getMessage(messageId);
            if (msg == null) continue;
            if (msg.clearAt == null) {
                newItems.add(new MessageItem(msg.createdAt, messageId, false));
            }
        }

        // Negating AppUtil.compareDates reverses its order, putting the newest first.
        Collections.sort(newItems, (c1, c2) -> {
            int compare = AppUtil.compareDates(c1.date, c2.date);
            return - compare;
        });

        new MainThreadTask() {
            @Override
            public void run() {
                // An unchanged list skips the notify and the dialog reopen, so back-to-back
                // reloads, such as onResume and a finished fetch, do not show the same dialog
                // twice.
                if (AppUtil.objectsEqual(newItems, items)) {
                    return;
                }
                items = newItems;

                dataObservable.notifyChanged();

                // Reopens the selected message after recreation if it is still pending.
                if (selectedMessageId != null && pendingIds.contains(selectedMessageId)) {
                    showMessage(selectedMessageId);
                }
            }
        };
    }

    private void onItemClicked(View v, int position) {
        MessageItem item = getMessageItem(position);
        // Tapping a dismissed row restores it; any other row opens its message.
        if (item.dismissed) {
            restoreItem(v, item);
            return;
        }
        showMessage(item.messageId);
    }

    /**
     * Changes the local flag, the stored message and the server state; the server call has no
     * handler, so its result is ignored.
     */
    private void restoreItem(View view, MessageItem item) {
        item.dismissed = false;
        updateRestoreButtons(view, item);
        view.invalidate();
        MessageData msg = AppState.getInstance().getMessage(item.messageId);
        if (msg != null) {
            msg = msg.markNotCleared();
            AppState.getInstance().saveMessage(msg);
        }
        ServerRequest.setMessageUncleared(item.messageId, null);
    }

    private void showMessage(String messageId) {
        MessageData msg = AppState.getInstance().getMessage(messageId);
        // A pending id whose message data is missing has nothing to show.
        if (msg == null)
            return;

        // Marks the message viewed on the server before showing it.
        ServerRequest.setMessageViewed(messageId, null);

        selectedMessageId = messageId;

        Toaster.showMessageDialog(getActivity(), msg.title, "OK", msg.body, true, which -> {
            // Closing the dialog clears the selection so later reloads do not reopen it.
            selectedMessageId = null;
        });
    }

    private View buildMessageView(int position, View view) {
        // Reuses the recycled row when the list supplies one.
        if (view == null) {
            view = View.inflate(getActivity(), LayoutRes.actualsoftwarelib_fragment_message_list_message, null);
        }

        MessageItem item = getMessageItem(position);
        MessageData msg = AppState.getInstance().getMessage(item.messageId);

        updateRestoreButtons(view, item);

        ViewHelper.setTextView(view, IdRes.message_date, AppUtil.formatLocalDateTime(item.date));
        ViewHelper.setTextView(view, IdRes.message_title, msg.title);
        ViewHelper.setTextView(view, IdRes.message_body, msg.body);

        final View messageView = view;
        // The clear button toggles; a dismissed row stays in items, with its restore controls
        // showing, until the next reload replaces the list.
        ViewHelper.setClickListener(view, IdRes.message_clear, clearButton -> {
            if (item.dismissed) {
                restoreItem(messageView, item);
            } else {
                dismissItem(messageView, item);
            }
        });

        return view;
    }

    /**
     * Mirror of restoreItem: sets the flag, shows the restore controls, saves the cleared message
     * and tells the server without a handler.
     */
    private void dismissItem(View v, MessageItem item) {
        item.dismissed = true;
        updateRestoreButtons(v, item);
        v.invalidate();
        MessageData msg = AppState.getInstance().getMessage(item.messageId);
        if (msg != null) {
            msg = msg.markCleared();
            AppState.getInstance().saveMessage(msg);
        }
        ServerRequest.setMessageCleared(item.messageId, null);
    }

    private View buildEmptyView(View view) {
        if (view == null) {
            view = View.inflate(getActivity(), LayoutRes.actualsoftwarelib_fragment_message_list_no_message, null);
        }

        return view;
    }

    public MessageItem getMessageItem(int position) {
        // Any failed lookup, such as index 0 on an empty list, yields a placeholder dated now with
        // an empty id instead of throwing.
        MessageItem item = null;
        try {
            item = items.get(position);
        } catch (Exception e) {
        }

        if (item == null) {
            item = new MessageItem(new Date(), "", false); // empty item for message prompt
        }
        return item;
    }
}
