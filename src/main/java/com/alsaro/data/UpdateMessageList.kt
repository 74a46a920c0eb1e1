/*
 * Keeps a saved queue of update messages and turns either the front record or the first Required
 * record into a dialog. It also records the ids of messages the user has dismissed. The queue is
 * read from a JSON preference when the object starts, and updateFromJson replaces the whole queue.
 * Each show call removes the chosen record, puts it back at the end if it is repeatable, and saves
 * the queue before the dialog opens. The redirect level picks one of three dialogs, and each
 * reports a boolean to the callback: true whenever no update was launched.
 */
package com.alsaro.data

import com.alsaro.Callbacks
import com.alsaro.Logger
import com.alsaro.ParentScreen

import prefs.PrefKey
import prefs.StringListProperty
import prefs.StringProperty

import res.Strings

import ui.AlertDialogs

import utils.FileUtils

object UpdateMessageList {
    private var viewedMessages = StringListProperty(PrefKey("uml_viewedMsgList"))
    private var updateMsgListProp = StringProperty(PrefKey("uml_updateMsg"))
    /**
     * This must stay below the two properties above, because Kotlin runs initializers in order and
     * loadUpdateMsg reads updateMsgListProp; it is the in-memory queue that the show calls edit
     * and saveUpdateMsg writes back.
     */
    private var currentUpdateMsg = loadUpdateMsg()

    //region Model
    class UpdateMsgItem(
        val updateid: String,
        val title: String,
        val body: String,
        val redirect: Redirect,
        val repeatable: Boolean
    ) {
        enum class Redirect {
            Never,
            Optional,
            Required
        }
    }

    @JvmStatic
    fun markViewed(msg: UpdateMsgItem?) {
        if (msg == null) {
            return;
        }
        // A repeatable message can pass the same id here more than once; whether it is stored
        // twice depends on StringListProperty.
        viewedMessages.add(msg.updateid)
    }

    private fun toItem(record: UpdateMsgRecord): UpdateMsgItem {
        // The redirect level arrives as a string: 1 gives Optional, 2 gives Required, and any
        // other result of parseInt gives Never.
        val redirect = when (FileUtils.parseInt(record.redirect)) {
            1 -> run {
                UpdateMsgItem.Redirect.Optional
            }
            2 -> run {
                UpdateMsgItem.Redirect.Required
            }
            else -> UpdateMsgItem.Redirect.Never
        }
        // Missing text becomes an empty string and a missing id becomes "missing_id", so all
        // messages without an id share one viewed id.
        return UpdateMsgItem(
            record.updateId ?: "missing_id",
            record.title ?: "",
            record.body ?: "",
            redirect,
            FileUtils.parseBoolean(record.repeatable)
        )
    }

    @JvmStatic
    fun getViewedMessages(): List<String> {
        return viewedMessages.getAll()
    }

    //region Load/Store of the update messages
    private class UpdateMsg {
        var items: List<UpdateMsgRecord>? = null
    }

    private class UpdateMsgRecord {
        var updateId: String? = null
        var title: String? = null
        var body: String? = null
        var redirect: String? = null
        var repeatable: String? = null
    }

    private fun loadUpdateMsg(): UpdateMsg {
        // With nothing stored, "{}" parses to an UpdateMsg whose items stay null, and the show
        // methods treat that as an empty queue.
        return parseUpdateMsg(updateMsgListProp.get("{}"))
    }

    private fun parseUpdateMsg(json: String): UpdateMsg {
        try {
            return FileUtils.getGson().fromJson(json, UpdateMsg::class.java)
        } catch (ex: Exception) {
            Logger.error(
                UpdateMessageList::class.java,
                "Unable to parse UpdateMessageList json: $json",
                ex
            )
        }
        // Bad JSON is logged and replaced by an empty message list rather than thrown, so neither
        // startup nor updateFromJson fails on it.
        return UpdateMsg()
    }

    private fun showDialog(
        mainParent: ParentScreen,
        item: UpdateMsgItem,
        callback: Callbacks.ResultCallback?
    ) {
        when (item.redirect) {
            UpdateMsgItem.Redirect.Required -> {
                showRequiredDialog(mainParent, item, callback)
            }
            UpdateMsgItem.Redirect.Optional -> {
                showOptionalDialog(mainParent, item, callback)
            }
            UpdateMsgItem.Redirect.Never -> {
                showNeverDialog(mainParent, item, callback);
            }
        }
    }

    private fun saveUpdateMsg(updated: UpdateMsg) {
        currentUpdateMsg = updated
        updateMsgListProp.set(FileUtils.getGson().toJson(updated))
    }

    @JvmStatic
    fun updateFromJson(json: String?) {
        // A null payload clears the queue, because "{}" saves an UpdateMsg with no items.
        saveUpdateMsg(parseUpdateMsg(json ?: "{}"))
    }
    //endregion

    //region Required / Optional / Never  - message showing operations

    private fun showRequiredDialog(
        mainParent: ParentScreen,
        msg: UpdateMsgItem,
        callback: Callbacks.ResultCallback?
    ) {
        AlertDialogs.showAlert(mainParent, msg.title, "Update Now", msg.body) { which ->
            markViewed(msg)
            // The callback gets false only when the update launched; a failed launch shows the
            // updateFailed message and reports true.
            var launched: Boolean = mainParent.launchUpdate()
            if (!launched) {
                mainParent.showMessage(mainParent.getString(Strings.updateFailed))
            }
            callback?.onResult(!launched)
        }
    }

    // show the next available update, will dequeue non-repeatable items
    @JvmStatic
    fun showNextUpdate(mainParent: ParentScreen?, callback: Callbacks.ResultCallback?) {
        if (mainParent == null) {
            callback?.onResult(true);
            return;
        }
        // For example, the queue [A repeatable, B] shows A and saves [B, A]; the next call shows B
        // and saves [A].
        val items = currentUpdateMsg.items ?: ArrayList<UpdateMsgRecord>();
        val itemList = items.toMutableList();
        if (itemList.isEmpty()) {
            callback?.onResult(true);
            return;
        }
        val itemRecord = itemList.removeFirst();
        val candidate = toItem(itemRecord)// get the top item

        // repeatable messages should be added back into our records
        if (candidate.repeatable) {
            itemList.add(itemRecord);
        }
        // stuff the list back into our list, and save it
        currentUpdateMsg.items = itemList;
        // The queue is saved before the dialog opens, so the record is dequeued even if the dialog
        // is never answered.
        saveUpdateMsg(currentUpdateMsg);
        // and display
        showDialog(mainParent, candidate, callback)
    }

    // shows the first required update we find
    @JvmStatic
    fun showFirstRequired(mainParent: ParentScreen?, callback: Callbacks.ResultCallback?) {
        if (mainParent == null) {
            callback?.onResult(true)
            return
        }
        val items = currentUpdateMsg.items ?: ArrayList<UpdateMsgRecord>();
        val itemList = items.toMutableList();
        if (itemList.isEmpty()) {
            callback?.onResult(true)
            return
        }

        // Records are scanned in queue order and the scan stops at the first Required one;
        // Optional and Never records keep their positions.
        for (nextItem in itemList) {
            val candidate = toItem(nextItem)
            if (candidate.redirect == UpdateMsgItem.Redirect.Required) {
                // found one
                // remove from the list
                itemList.remove(nextItem);
                // repeatable messages should be added back into our records
                if (candidate.repeatable) {
                    // A repeatable match moves to the end of the queue; the method returns right
                    // after changing itemList, so the loop never continues over the changed list.
                    itemList.add(nextItem);
                }
                // stuff the list back into our list
                currentUpdateMsg.items = itemList;
                saveUpdateMsg(currentUpdateMsg)
                // and display the message
                showDialog(mainParent, candidate, callback);
                return;
            }
        }
        // No Required record was found, so nothing is shown or saved.
        callback?.onResult(true)
    }

    private fun showOptionalDialog(
        mainParent: ParentScreen,
        msg: UpdateMsgItem,
        callback: Callbacks.ResultCallback?
    ) {
        AlertDialogs.showConfirm(
            mainParent, msg.title, msg.body, "Update Now", "Later"
        ) { which: Int ->
            markViewed(msg)
            // The code treats index 0 as the update choice; any other choice skips the launch and
            // reports true.
            val updateNow = which == 0
            var launched = false
            if (updateNow) {
                launched = mainParent.launchUpdate()
                if (!launched) mainParent.showMessage(mainParent.getString(Strings.updateFailed))
            }
            callback?.onResult(!launched)
        }
    }

    private fun showNeverDialog(
        mainParent: ParentScreen,
        msg: UpdateMsgItem,
        callback: Callbacks.ResultCallback?
    ) {
        AlertDialogs.showAlert(mainParent, msg.title, "OK", msg.body ) { which ->
            markViewed(msg)
            callback?.onResult(true)
        }
    }

    //endregion

}
