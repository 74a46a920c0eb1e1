package com.alsaro;

import android.util.Log;

import com.alsaro.net.ServerRequest;
import com.alsaro.util.AppUtil;
import com.alsaro.util.BackgroundTask;
import com.alsaro.view.Toaster;

import java.util.ArrayList;
import java.util.Date;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Logging api that also keeps the most recent entries in memory so that they can be sent along
// with the logs.
public abstract class AppLogger {

	/** An entry appended to the log */
	public static class LogEntry {

		public final Date timestamp = new Date();
		public final String source;
		public final String tag;
		public final String message;

		LogEntry(String source, String tag, String message) {
			this.source = source;
			this.tag = tag;
			this.message = message;
		}
	}

	// package prefix that is stripped from log tags
	private static String tagPrefix = "com.alsaro";

	// where to log information to
	protected static AppLogger sink;

	// these are here so that we can throttle some logging
	private static long lastToastTime = 0;
	/**
	 * Keys already logged once; these sets only grow.
	 */
	private static Set<String> loggedDebugOnce = Collections.synchronizedSet(new HashSet<String>());
	private static Set<String> loggedErrorOnce = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Buffered entries awaiting sending, capped at 10 debug, 20 info and 99 error entries, with
	 * the oldest dropped first.
	 */
	private static final ArrayList<LogEntry> debugEntries = new ArrayList<LogEntry>();
	private static final ArrayList<LogEntry> infoEntries = new ArrayList<LogEntry>();
	private static final ArrayList<LogEntry> errorEntries = new ArrayList<LogEntry>();

	// flush log entries after ten seconds, or sooner when an error is logged. The flush state is
	// guarded by this lock
	private static final Object lock = new Object();
	private static boolean flushScheduled = false;
	private static long flushDeadline = 0;
	private static long scheduledFor = 0;
	private static BackgroundTask pendingFlush = null;

	private static boolean enabled = true;

	/**
	 * Asking for the app state is done only for its side effect of possibly installing a sink; the
	 * sink may still be null.
	 */
	private static AppLogger getSink() {
		if (sink != null) return sink;

		// getting the app state may install a sink
		AppState.getInstance();

		return sink;
	}

	/** Enable or disable sending the collected log entries */
	public static void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
	}

	/** Log an info message only once for each class and message */
	public static void debugOnce(final Object object, String message) {
		// Key is the class tag plus the first 50 characters of the message, so long messages that
		// differ only later count as the same.
		String tag = tagFor(object) + "\t" + AppUtil.ellipsize(message, 50, "...");
		if (loggedDebugOnce.contains(tag)) return;
		loggedDebugOnce.add(tag);

		logInfo(object, message);
	}

	/** Use the class name for the log tag */
	public static void logDebug(Object object, String message) {
		String tag = tagFor(object);
		logDebug(tag, message);
	}

	public static void logDebug(String tag, String message) {
		AppLogger logger = getSink();
		if (logger != null)
			logger.writeLog('d', tag, message, null);
		if (AppState.getInstance().debugCheck.isDebugBuild()) Log.d(shortTag(tag), message);

		addEntry(debugEntries, "logDebug", tag, message, 10);
	}

	/** Use the class name for the log tag */
	public static void logInfo(Object object, String message) {
		String tag = tagFor(object);
		logInfo(tag, message);
	}

	/** Use the class name for the log tag */
	public static void logError(Object object, String message) {
		String tag = tagFor(object);
		logError(tag, message, null);
	}

	/** Use the class name for the log tag */
	public static void logError(Object object, String message, Throwable exception) {
		String tag = tagFor(object);
		logError(tag, message, exception);
	}

	/** Use the class name for the log tag, and log only the first error for that class */
	public static void logErrorOnce(Object object, String message, Throwable exception) {
		String tag = tagFor(object);
		// Only the first error per class tag is logged; later errors from that class are dropped.
		if (!loggedErrorOnce.contains(tag)) {
			loggedErrorOnce.add(tag);
			logError(object, message, exception);
		}
	}

	/** Use the class name for the log tag; after the first error for that class, only log the message */
	public static  void logErrorWithCause(Object object, String message, Throwable exception) {
		String tag = tagFor(object);
		if (!loggedErrorOnce.contains(tag)) {
			loggedErrorOnce.add(tag);
			logError(object, message, exception);
		}
		else
			logError(object, message + (exception != null ? ": " + exception.getMessage() : ""));
	}

	public static void logInfo(String tag, String message) {
		AppLogger logger = getSink();
		if (logger != null)
			logger.writeLog('i', tag, message, null);
		if (AppState.getInstance().debugCheck.isDebugBuild()) Log.i(shortTag(tag), message);

		addEntry(infoEntries, "logInfo", tag, message, 20);
	}

	public static void logError(String tag, String message) {
		logError(tag, message, null);
	}

	public static void logError(String tag, String message, Throwable exception) {
		AppLogger logger = getSink();
		if (logger != null)
			logger.writeLog('e', tag, message, exception);
		if (AppState.getInstance().debugCheck.isDebugBuild()) Log.e(shortTag(tag), message, exception);

		addEntry(errorEntries, "logError", tag, message + (exception != null ? ": " + exception.getMessage() : ""), 99);
		addTrace(errorEntries, exception, 1);

		if (AppState.getInstance().debugCheck.isDebugBuild()) {
			if (exception != null && AppUtil.hasText(exception.getMessage()))
				message += " (" + exception.getMessage() + ")";

			// show the error as a toast; toasts within five seconds of the previous one pass false
			if (new Date().getTime() - lastToastTime > 5000) {
				Toaster.show(message, true);
				lastToastTime = new Date().getTime();
			}
			else {
				Toaster.show(message, false);
				lastToastTime = new Date().getTime();
			}
		}
	}

	/** Set where to log that information */
	public static void setSink(AppLogger newSink) {
		sink = newSink;
	}

	public static void sendLogs() {
		ServerRequest request = AppState.getInstance().newTracker("ack");
		// Nothing is sent unless the tracker request carries a logs parameter.
		if (!request.hasParam("logs")) return;
		request.sendWithoutCallback();
	}

	private static String tagFor(Object object) {
		if (object == null) return "null object";
		else if (object instanceof Class<?>) {
			Class<?> clazz = (Class<?>)object;
			String tag = clazz.getSimpleName();
			// Anonymous classes have an empty simple name, so the full name is used instead.
			return AppUtil.isBlank(tag) ? clazz.getName() : tag;
		}
		else {
            String tag = object.getClass().getSimpleName();
			return AppUtil.isBlank(tag) ? object.getClass().getName() : tag;
		}
	}

	private static String shortTag(String tag) {
		if (tag == null) return "";

		int f = tag.lastIndexOf('.');
		// A dot at index 0 is kept, so only a real package part is removed.
		if (f > 0) tag = tag.substring(f + 1);
		return tag;
	}

	/** Send the value to any internal logs */
	abstract protected void writeLog(char level, String tag, String message, Throwable error);

	protected static void addEntry(ArrayList<LogEntry> entries, String source, String tag, String message, int limit) {
		// Each list is locked on its own; the flush request is made after releasing it to avoid
		// holding two locks.
		synchronized (entries) {
			if (tag == null) tag = "";
			// Tags are stored without the package prefix, so "com.alsaro.net.X" becomes
			// ".net.X".
			if (tag.startsWith(tagPrefix)) tag = tag.substring(tagPrefix.length());

			LogEntry entry = new LogEntry(source, tag, message);
			entries.add(entry);

			if (entries.size() > limit)
				entries.remove(0);
		}

		// errors are flushed sooner
		requestFlush(entries == errorEntries);
	}

	/**
	 * Follows the cause chain at most two levels deep from depth 1, and stops at the first
	 * exception with a blank message.
	 */
	public static void addTrace(ArrayList<LogEntry> entries, Throwable error, int depth) {
		if (error == null) return;
		if (depth > 2) return;

		String message = error.getMessage();
		if (AppUtil.isBlank(message)) return;

		addEntry(entries, "trace", tagFor(error), message, 99);

		StackTraceElement[] frames = error.getStackTrace();
		int count = 10;
		// Stack frames always go into the error list and only the top ten per exception are kept.
		for (int i = 0; i < count && i < frames.length; i++) {
			StackTraceElement element = frames[i];
			addEntry(errorEntries, "trace", element.getClassName(), element.getMethodName() + " (" + element.getFileName() + ":" + element.getLineNumber() + ")", 99);
		}

		addTrace(entries, error.getCause(), depth + 1);
	}

	/**
	 * Debug entries alone never trigger a flush.
	 */
	private static void requestFlush(boolean isAsap) {
		synchronized (lock) {
			if (!enabled) return;
			if (flushScheduled) return;
			if (infoEntries.size() == 0 && errorEntries.size() == 0) return;

			// send the logs after ten seconds, or after 300 ms when isAsap is true
			if (flushDeadline == 0)
				flushDeadline = new Date().getTime() + 1000 * 10;

			if (isAsap) {
				// An error pulls the deadline in to 300 ms from now, but never pushes a nearer
				// deadline out.
				long newDeadline = new Date().getTime() + 300;
				if (newDeadline < flushDeadline) flushDeadline = newDeadline;
			}

			// A new task is scheduled only when none is pending or the deadline moved earlier than
			// the scheduled one.
			if (scheduledFor == 0 || scheduledFor > flushDeadline) {
				scheduledFor = flushDeadline;
				scheduleFlush(flushDeadline);
			}
		}
	}

	public static ArrayList<LogEntry> drainEntries(boolean includeDebugEntries) {
		ArrayList<LogEntry> result;
		synchronized (lock) {
			// Errors go first in the result, then info, then debug when requested; debug entries
			// are kept otherwise.
			synchronized (errorEntries) {
				result = new ArrayList<LogEntry>(errorEntries);
				AppLogger.errorEntries.clear();
			}
			synchronized (infoEntries) {
				result.addAll(infoEntries);
				AppLogger.infoEntries.clear();
			}
			synchronized (debugEntries) {
				if (includeDebugEntries) {
					result.addAll(debugEntries);
					AppLogger.debugEntries.clear();
				}
			}

			AppLogger.flushDeadline = 0;
			// Clearing the deadline lets the next entry start a new ten-second window; the pending
			// sleep is cancelled because its entries were just taken.
			if (pendingFlush != null) pendingFlush.cancel();
		}

		return result;
	}

	private static void scheduleFlush(final long flushDeadline) {
		new BackgroundTask() {
			@Override
			public void run() {
				try {
					synchronized (lock) {
						// Set inside the task, so a second request arriving before the task runs
						// can still schedule another flush.
						AppLogger.flushScheduled = true;
						AppLogger.pendingFlush = this;
					}

					long delay = flushDeadline - new Date().getTime();
					if (delay > 0) {
						try { Thread.sleep(delay); }
						catch (InterruptedException i) {
							return;
						}
					}

					synchronized (lock) {
						if (pendingFlush == this) pendingFlush = null;
					}

					AppLogger.sendLogs();
				}
				finally {
					// Always clears the flags, even when sending throws, so later entries can
					// schedule a flush again.
					synchronized (lock) {
						AppLogger.flushScheduled = false;
						AppLogger.scheduledFor = 0;
						if (pendingFlush == this) pendingFlush = null;
					}
				}
			}

		};
	}
}
