/*
 * Immutable record of one message with timestamps and a LocalState for local processing, stored as
 * JSON in which the state is an integer code. Two static tables, filled once by register,
 * translate between states and codes for toJson and fromJson. markCleared, markNotCleared and
 * withState never modify the instance. Each returns this when nothing would change, or else a new
 * instance built through the constructor, which sets the state to done whenever readAt or clearAt
 * is present.
 */
package com.alsaro.data;

import androidx.collection.SparseArrayCompat;

import com.alsaro.AppLogger;
import com.alsaro.util.AppUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessageData {

    /**
     * Filled only by register in the static block, so both tables hold the same four pairs; codes
     * start at 1, leaving 0 unmapped.
     */
    private static final Map<LocalState, Integer> stateCodes = new HashMap<>();
    private static final SparseArrayCompat<LocalState> stateByCode = new SparseArrayCompat<>();

    public static enum LocalState {
        newmessage, alerted, skipped, done
    }

    static {
        register(LocalState.newmessage, 1);
        register(LocalState.alerted, 2);
        register(LocalState.skipped, 3);
        register(LocalState.done, 4);
    }

    private static void register(LocalState state, int code) {
        stateCodes.put(state, code);
        stateByCode.put(code, state);
    }

    public final String msgId;
    public final Date createdAt;
    public final String title;
    public final String body;
    public final Date readAt;
    public final Date clearAt;
    public final LocalState state;

    public MessageData(String msgId, Date createdAt, String title, String body, Date readAt, Date clearAt, LocalState state) {
        this.msgId = msgId;
        this.createdAt = createdAt;
        this.title = title;
        this.body = body;
        this.readAt = readAt;
        this.clearAt = clearAt;
        // A read or cleared message is done whatever state is passed; for example,
        // withState(newmessage) on a read message builds a new instance whose state is still done.
        this.state = (this.readAt != null || this.clearAt != null) ? LocalState.done : state;
    }

    public MessageData markCleared() {
        // The clear time is stamped only once; a second call returns the same object and keeps the
        // first timestamp.
        return (this.clearAt == null) ? new MessageData(this.msgId, this.createdAt, this.title, this.body, this.readAt, new Date(), this.state) : this;
    }

    public MessageData markNotCleared() {
        // Only clearAt is dropped; the state passed on is the current one, which is done while
        // clearAt is set, so un-clearing does not bring back an earlier state.
        return (this.clearAt != null) ? new MessageData(this.msgId, this.createdAt, this.title, this.body, this.readAt, null, this.state) : this;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        // isAssignableFrom also accepts subclasses; equality then needs all seven fields to match,
        // with null matching null through objectsEqual.
        if (!MessageData.class.isAssignableFrom(other.getClass())) {
            return false;
        }
        MessageData that = (MessageData) other;
        return AppUtil.objectsEqual(this.msgId, that.msgId) && AppUtil.objectsEqual(this.createdAt, that.createdAt) && AppUtil.objectsEqual(this.title, that.title) && AppUtil.objectsEqual(this.body, that.body) && AppUtil.objectsEqual(this.readAt, that.readAt) && AppUtil.objectsEqual(this.clearAt, that.clearAt) && this.state == that.state;
    }

    public static MessageData fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String msgId = object.optString("msgid");
            // A missing or blank msgid rejects the whole message with null.
            if (AppUtil.isBlank(msgId)) {
                return null;
            }
            Date createdAt = AppUtil.parseUtcDate(object.optString("createdAt"));
            // If createdAt can't be read, the current time is used, so every parsed message has a
            // creation date.
            if (createdAt == null) {
                createdAt = new Date();
            }
            String title = object.optString("title");
            String body = object.optString("body");
            Date readAt = AppUtil.parseUtcDate(object.optString("readAt"));
            Date clearAt = AppUtil.parseUtcDate(object.optString("clearAt"));
            // optInt returns 0 for a missing or non-numeric state, and 0 maps to no state, so such
            // a message starts as newmessage.
            LocalState state = stateFromCode(object.optInt("state"));
            return new MessageData(msgId, createdAt, title, body, readAt, clearAt, state);
        } catch (Exception e) {
            AppLogger.logError(MessageData.class, "Failed to create MessageData from json: " + json, e);
            return null;
        }
    }

    private static int stateCode(LocalState state) {
        Integer code = stateCodes.get(state);
        // A null state is written as 0, which fromJson reads back as newmessage.
        return (code == null) ? 0 : code.intValue();
    }

    public String toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("msgid", this.msgId);
            object.put("createdAt", AppUtil.formatUtc(this.createdAt));
            object.put("title", this.title);
            object.put("body", this.body);
            object.put("readAt", AppUtil.formatUtc(this.readAt));
            object.put("clearAt", AppUtil.formatUtc(this.clearAt));
            object.put("state", stateCode(this.state));
            return object.toString();
        } catch (Exception e) {
            AppLogger.logError(this, "Failed to create json for message " + this.msgId, e);
            // Returns null, after logging, if building the JSON throws.
            return null;
        }
    }

    public MessageData withState(LocalState state) {
        // The same state returns this; otherwise a new instance is built, still subject to the
        // constructor's done rule.
        return (this.state == state) ? this : new MessageData(this.msgId, this.createdAt, this.title, this.body, this.readAt, this.clearAt, state);
    }

    private static LocalState stateFromCode(int code) {
        LocalState state = stateByCode.get(code);
        return (state == null) ? LocalState.newmessage : state;
    }
}
