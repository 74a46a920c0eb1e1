/*
 * Builds a multipart POST, sends it to a configured list of hosts, and turns the line-based reply
 * into an ApiResponse. The constructor fixes the server config and adds device and session
 * parameters, any pending log entries and the mode; callers then add more parameters. They then
 * call execute directly, or a send method that moves the work off the main thread. execute calls
 * postToHosts, which tries hosts through doPost. doPost leaves the status and the parsed lines in
 * instance fields that copyResultPairs then reads, so these calls must run in that order on one
 * instance. Static helpers build specific settings and message requests.
 */
package com.alsaro.net;

import android.os.Build;

import com.alsaro.AppLogger;
import com.alsaro.AppState;
import com.alsaro.data.ClientData;
import com.alsaro.data.MessageData;
import com.alsaro.util.AppUtil;
import com.alsaro.util.BackgroundTask;
import com.alsaro.util.KeyValue;
import com.alsaro.util.MainThreadTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class ServerRequest {

	/**
	 * Endpoint settings; only hosts changes afterwards, reordered in place by postToHosts while it
	 * holds this object's lock.
	 */
	private static class ServerConfig {
		private final String path;
		private final ArrayList<String> hosts;
		private final boolean secure;
		
		ServerConfig(boolean secure, List<String> hosts, String path) {
			this.secure = secure;
			this.hosts = new ArrayList<String>(hosts);
			this.path = path;
		}
	}
	
	
	/**
	 * Starts with no hosts, so any request built before setServers or setServer fails in execute
	 * with a configuration error.
	 */
	private static ServerConfig defaultServer = new ServerConfig(true, new ArrayList<>(), "/");
	
	/**
	 * Captured at construction, so a later setServers call does not change requests that already
	 * exist.
	 */
	private ServerConfig server;
	
	/**
	 * Accumulates every parameter; doPost builds a fresh entity from it for each host it tries.
	 */
	private MultipartEntityBuilder requestBuilder = MultipartEntityBuilder.create();
	/**
	 * Replaced on every doPost call, so it holds only the reply from the last host tried.
	 */
	private ArrayList<KeyValue> resultPairs = new ArrayList<KeyValue>();
	/**
	 * HTTP status from the last doPost, or -1 if that attempt got no response.
	 */
	private int statusCode;
	private HashSet<String> paramNames = new HashSet<String>();
	/**
	 * Copy of the latest mode parameter, used in log text and to keep failed ack requests out of
	 * the error log.
	 */
	private String mode = "";
	private String requestId = UUID.randomUUID().toString();

	/**
	 * Replaces the default config with a copy of the hosts, so later edits to the array have no
	 * effect, then schedules the settings check.
	 */
	public static void setServers(boolean secure, String[] hosts, String path) {
		defaultServer = new ServerConfig(secure, Arrays.asList(hosts), path);
		if (hosts.length > 0)
			AppLogger.logInfo(ServerRequest.class, "Server set to: " + hosts.length + " hosts starting with " + hosts[0]);
		else
			AppLogger.logInfo(ServerRequest.class, "Empty server list");
		refreshSettingsIfStale();
	}

	
	public static void setServer(boolean secure, String server, String path) {
		ArrayList<String> servers = new ArrayList<String>();
		servers.add(server);
		defaultServer = new ServerConfig(secure, servers, path);
		AppLogger.logInfo(ServerRequest.class, "Server set to: " + server);
		refreshSettingsIfStale();
	}


	/**
	 * The check runs nine seconds later. It fetches settings unless a last-fetch date is stored
	 * and the elapsed whole hours fall between -1 and 9. Integer division truncates, so a fetch
	 * 9.5 hours ago gives 9 and nothing is sent, while 10 hours gives 10 and calls updateSettings.
	 * A stored date two or more hours in the future also triggers a fetch.
	 */
	public static void refreshSettingsIfStale() {
		AppUtil.runDelayed(9000, () -> {
			Date lastSettingsUpdate = AppState.getInstance().getDate("owpar23");
			if (lastSettingsUpdate != null) {
				long hours = (new Date().getTime() - lastSettingsUpdate.getTime()) / (1000 * 60 * 60);
				if (-2 < hours && hours < 10)
					// only refresh settings every 10 hours
					return;
			}
			ServerRequest.updateSettings(null);
		});
	}

	
	/**
	 * Adapts a ResultCallback to ResponseHandler; the callback receives the reply inside a
	 * MainThreadTask.
	 */
	private static class CallbackWrapper extends ResponseHandler {
		final ResultCallback callback;
		
		public CallbackWrapper(ServerRequest request, ResultCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onResult(boolean success, String message, final ApiResponse reply) {
			new MainThreadTask() {
				@Override
				public void run() {
					callback.onResponse(reply);
				}
			};
		}
	}
	
	/**
	 * Adds the default parameters and pending log entries before mode, and mode last, so a custom
	 * mode value is what the mode field ends up holding.
	 */
	public ServerRequest(String mode) {
		useDefaultServer();
		addDefaultParams();
		addLogs();
		addParam("mode", mode);
	}

	protected void useDefaultServer() {
		this.server = defaultServer;
	}


	/**
	 * Reads newSession and then clears it, so newsession=true goes out with the request built
	 * after the flag was set and not with later ones.
	 */
	protected void addDefaultParams() {
		addParam("requestid", requestId);
		addParam("utcms", AppUtil.formatUtcMillis(new Date()));
		addParam("apptype", "android");
		addParam("appid", AppState.getInstance().getRegion());
		addParam("appver", AppState.getInstance().getVersionName());
		addLongParam("rt", Build.VERSION.SDK_INT);
		addParam("did", AppState.getInstance().getDeviceId());
		addParam("uid", AppState.getInstance().getSid());
		addParam("hid", AppState.getInstance().getAndroidId());
		if (AppState.getInstance().newSession) {
			addBooleanParam("newsession", true);
			AppState.getInstance().newSession = false;
		}
		if (AppState.getInstance().debugCheck.isDebugBuild())
			addParam("testmode", "true");
	}


	public void sendWithCallback(final ResultCallback callback) {
		sendAsync(new CallbackWrapper(this, callback));
	}
	
	
	/**
	 * Sends pending log entries as one logs parameter, and omits the parameter when there are
	 * none.
	 */
	protected void addLogs() {
		ArrayList<AppLogger.LogEntry> logs = AppLogger.drainEntries(false);
		
		if (logs.size() > 0) {
			addParam("logs", formatLogEntries(logs));
		}
	}

	
	/**
	 * Each entry becomes offset:source:tag:message followed by a tab. The offset is the entry time
	 * minus now in milliseconds, so past entries are negative: an entry logged 1500 ms ago starts
	 * with -1500.
	 */
	private static String formatLogEntries(ArrayList<AppLogger.LogEntry> logs) {
		long nowTime = new Date().getTime();

		StringBuilder str = new StringBuilder();
		for (AppLogger.LogEntry entry : logs) {
			long diff = entry.timestamp.getTime() - nowTime;
			str.append(diff + ":" + entry.source + ":" + entry.tag + ":" + entry.message);
			str.append("\t");
		}
		return str.toString();
	}
	
	
	public boolean hasParam(String name) {
		return this.paramNames.contains(name);
	}

	
	/**
	 * A null value is sent as an empty string. A missing name is logged and the parameter dropped.
	 * A repeated name is sent once for each call, and a later mode value replaces the stored mode.
	 */
	public ServerRequest addParam(final String name, String value) {
		if (value == null)
			value = "";
		if (name == null || name.length() == 0) {
			AppLogger.logError(this, "Missing parameter name in addParam request", new Exception());
			return this;
		}
		AppLogger.logDebug(this, "req of: " + name + "=" + value);
		this.requestBuilder.addTextBody(name, value);
		this.paramNames.add(name);
		if (AppUtil.objectsEqual(name, "mode"))
			this.mode = value;
		return this;
	}
	

	public ServerRequest addLongParam(String name, long value) {
		return addParam(name, "" + value);
	}


	public ServerRequest addBooleanParam(String name, boolean value) {
		return addParam(name, value ? "true" : "false");
	}
	

	/**
	 * Sends the bytes as an octet-stream part whose file name is the parameter name; bytes must be
	 * non-null because its length is logged first.
	 */
	public ServerRequest addBinaryParam(String name, byte[] bytes) {
		if (name == null || name.length() == 0) {
			AppLogger.logError(this, "Missing parameter name in addParam request", new Exception());
			return this;
		}
		AppLogger.logDebug(this, "req of: " + name + "=[" + bytes.length + " bytes]");
		this.requestBuilder.addBinaryBody(name, bytes, ContentType.APPLICATION_OCTET_STREAM, name);
		this.paramNames.add(name);
		return this;
	}


	protected boolean isSuccessResponse(String responseCode) {
		return AppUtil.objectsEqual(responseCode, "success");
	}

	
	/**
	 * Blocks for the whole exchange and reports only the success flag.
	 */
	public boolean sendSucceeded(ResponseHandler handler) {
		ApiResponse response = execute(handler);
		if (response == null)
			return false;
		return response.success;
	}
	
	
	/**
	 * Uses a BackgroundTask only when called on the main thread; on any other thread the request
	 * runs synchronously on the caller's thread.
	 */
	public void sendAsync(final ResponseHandler handler) {
		if (AppState.isMainThread()) {
			new BackgroundTask() {
				@Override
				public void run() {
					sendSucceeded(handler);
				}
			};
		} else {
			sendSucceeded(handler);
		}
	}
	
	public void sendAsync(ResultCallback callback) {
		sendWithCallback(callback);
	}

	/**
	 * Sends with no handler, so the outcome shows up only in the log.
	 */
	public void sendWithoutCallback() {
		sendAsync((ResponseHandler) null);
	}
	
	/**
	 * Refuses to run on the main thread or with an empty host list, and returns a failed response.
	 * Every exit path passes the result to the handler when one is given.
	 */
	public ApiResponse execute(ResponseHandler handler) {
		ApiResponse returnModel = new ApiResponse();
		if (AppState.isMainThread()) {
			returnModel.message = "Internal error - NRUI";
			AppLogger.logError(this, "synchronous network request (" + mode + ") made on UI thread", new Exception());
			if (handler != null)
				handler.dispatchResponse(returnModel);
			return returnModel;
		}
		if (server.hosts.isEmpty()) {
			returnModel.message = "Internal error - NCFG";
			AppLogger.logError(this, "network request (" + mode + ") pre-configuration", new Exception());
			if (handler != null)
				handler.dispatchResponse(returnModel);
			return returnModel;
		}
		try {
			if (handler != null) {
				// give the queued chain task a moment to run
				new MainThreadTask () {public void run() {handler.endChain();}};
				AppUtil.sleepQuietly(1);
			}
			// Any status other than 200 counts as failure: other 2xx codes, -1 when some host gave
			// no HTTP response, and 0 when no attempt produced a status.
			int statusCode = postToHosts();
			if (statusCode != 200) {
				returnModel.message = "Failed to contact server.";
			} else {
				// applySettings runs for every 200 reply before the result code is checked, so
				// values from failed or error results are still stored.
				copyResultPairs(returnModel);
				applySettings(returnModel);
				// The exact success check comes first, then prefix checks in order. For example,
				// "failed: quota" takes the failed branch and uses the reason value or the fixed
				// fallback text.
				final String resultCode = returnModel.getFirstValue("result");
				if (resultCode == null) {
					returnModel.message = "No response from server. Please try again.";
				} else if (isSuccessResponse(resultCode)) {
					returnModel.success = true;
					returnModel.message = AppUtil.defaultIfEmpty(returnModel.getFirstValue("reason"), "");
				} else if (resultCode.startsWith("failed")) {
					returnModel.message = AppUtil.defaultIfEmpty(returnModel.getFirstValue("reason"), "Server responded with failed result.");
				} else if (resultCode.startsWith("error")) {
					returnModel.message = AppUtil.defaultIfEmpty(returnModel.getFirstValue("reason"), "Server responded with error result.");
				} else if (resultCode.startsWith("request error")) {
					returnModel.message = AppUtil.defaultIfEmpty(returnModel.getFirstValue("reason"), "Server responded with error result.");
				} else if (resultCode.startsWith("invalid")) {
					returnModel.message = "Unexpected response from server: " + resultCode;
					AppUtil.sleepQuietly(1);
				} else {
					returnModel.message = "Unexpected response from server: " + resultCode;
				}
			}
			if (!returnModel.success) {
				// failures of ack requests are not logged
				if (!AppUtil.objectsEqual(mode, "ack"))
					AppLogger.logError(this, "Network request failed (" + mode + "): " + returnModel.message);
			}
		} catch (Exception ex) {
			returnModel.message = "Failed to parse returned data.";
			AppLogger.logErrorWithCause(this, "network request failed (" + mode + ")", ex);

			if (handler != null)
				handler.dispatchResponse(returnModel);
			return returnModel;
		}
		if (handler != null) {
			try {
				handler.dispatchResponse(returnModel);
				// Queued after dispatch, so the onStart hooks follow every onResult in the chain.
				// An exception from a handler skips this step and is only logged.
				new MainThreadTask () {public void run() {handler.startChain();}};
			} catch (Exception ex) {
				AppLogger.logErrorWithCause(this, "exception in network result callback (" + mode + ")", ex);
			}
		}
		return returnModel;
	}
	
	/**
	 * Passes reply values into AppState; a key absent from the reply is passed on as null.
	 */
	protected void applySettings(ApiResponse returnModel) {
		AppState.getInstance().setServerVersion(returnModel.getFirstValue("version"));
		AppState.getInstance().setSid(returnModel.getFirstValue("uid"));
		AppState.getInstance().addToHistory(returnModel.getFirstValue("tmd"));
		AppState.getInstance().setUpdateState(returnModel.getFirstValue("upgrade"));
		AppState.getInstance().setUserRateWanted(returnModel.getFirstValue("rateid"), AppUtil.parseBoolean(returnModel.getFirstValue("ratewanted")));
	}

	
	/**
	 * Tries hosts in order on a snapshot, so the lock is not held during network calls. On a 2xx
	 * reply the winning host moves to the front of the shared list, and every request holding the
	 * same config tries it first. Otherwise it returns the smallest nonzero code seen: 503 then
	 * 404 gives 404, and any -1 outranks real HTTP codes. It returns 0 when every attempt returned
	 * 0.
	 */
	public int postToHosts() {
		ArrayList<String> hosts;
		synchronized (server) {
			hosts = new ArrayList<String>(server.hosts);
		}
		int badCode = 0;
		for (String host : hosts) {
			int code = doPost(host);
			if (code >= 200 && code < 300) {
				// success - make it so first host checked next time
				synchronized (server) {
					int index = server.hosts.indexOf(host);
					if (index > 0)
						// shift to the start of the list
						server.hosts.add(0, server.hosts.remove(index));
				}
				return code;
			}
			if (code != 0) {
				if (code < badCode || badCode == 0)
					badCode = code;
			}
		}
		return badCode;
	}
		
	
	/**
	 * Stamps the fetch date before sending, so the staleness check counts from the attempt even if
	 * the attempt fails. The request carries the client data and the stored action list id.
	 */
	public static void updateSettings(final ResultCallback callback) {
		AppState.getInstance().setDate("owpar23", new Date());

		ServerRequest request = AppState.getInstance().newTracker("updateSettings");
		request.addParam("clientData", AppState.getInstance().getClientData().loadFromSettings().toJson());
		request.addParam("actionListId", AppState.getInstance().actionListStore.getString("2000-01-01 00:00:00"));
		request.sendWithCallback(new ResultCallback() {
			@Override
			public void onResponse(ApiResponse result) {
				// Runs for failed replies too; data is saved only when fromJson yields an object,
				// and then the caller's callback gets the raw reply.
				ClientData stored = AppState.getInstance().getClientData().fromJson(result.getFirstValue("clientData"));
				if (stored != null)
					stored.saveToSettings();
				if (callback != null)
					callback.onResponse(result);
			}
		});
	}

	
	/**
	 * Sends the local messages hash. A successful reply with hashmatch true stops before any local
	 * state is touched.
	 */
	public static void fetchMessages(ResponseHandler handler) {
		ServerRequest request = AppState.getInstance().newTracker("getMessages");
		request.addParam("hash", AppState.getInstance().getMessagesHash());
		// Wrapping the caller's handler as parent makes this onResult run first, and then the
		// caller's handler sees the same reply.
		request.sendAsync(new ResponseHandler(handler) {
			@Override
			public void onResult(boolean success, String message, ApiResponse response) {
				String hashMatch = response.getFirstValue("hashmatch");
				List<String> msgIds = response.getValues("msgid");
				if (msgIds == null) {
					msgIds = new ArrayList<String>();
				}
				if (success) {
					if (AppUtil.objectsEqual(hashMatch, "true")) {
						return;
					}
					// Tracks the newest message that was not stored locally and is neither read
					// nor cleared; that message is the only one notified.
					MessageData newestMessage = null;
					AppState.getInstance().setMessagesHash(response.getFirstValue("hash"));
					for (String msgId : msgIds) {
						String createdAt = response.getFirstValue("msgd_" + msgId);
						String readAt = response.getFirstValue("msgr_" + msgId);
						String clearAt = response.getFirstValue("msgc_" + msgId);
						String msgTitle = response.getFirstValue("msgt_" + msgId);
						String msgBody = response.getFirstValue("msgm_" + msgId);
						// When the creation date parses to null, the message is dated now.
						Date date = AppUtil.parseUtcDate(createdAt);
						if (date == null)
							date = new Date();
						Date readStamp = AppUtil.parseUtcDate(readAt);
						Date clearStamp = AppUtil.parseUtcDate(clearAt);
						// An existing local state is kept across refreshes; only messages not
						// stored before start as newmessage.
						MessageData.LocalState state = MessageData.LocalState.newmessage;
						MessageData existing = AppState.getInstance().getMessage(msgId);
						if (existing != null)
							state = existing.state;
						MessageData fetched = new MessageData(msgId, date, msgTitle, msgBody, readStamp, clearStamp, state);
						AppState.getInstance().saveMessage(fetched);
						if (existing == null && fetched.readAt == null && fetched.clearAt == null) {
							// The first qualifying message seeds the choice. A later one replaces
							// it only if it was created strictly later, so of two created an hour
							// apart the later one wins.
							if (newestMessage == null )
								newestMessage = fetched;
							if (fetched.createdAt.after(newestMessage.createdAt))
								newestMessage = fetched;
						}
					}
					// Records every id in the reply, including ones that did not change.
					AppState.getInstance().setPendingMessageIds(msgIds);
					if (newestMessage != null) {
						final MessageData finalMessage = newestMessage;
						// lastCheck is read only after the three-second delay, so a check recorded
						// during the delay also suppresses the notification.
						AppUtil.runDelayed(3000, () -> {
							// skip the notification if the user checked within the last 10 seconds
							long quietUntil = AppState.getInstance().lastCheck.getTime() + 10 * 1000;
							if (quietUntil < new Date().getTime()) {
								AppState.getInstance().getNotificationHelper().showNotification(finalMessage.title, finalMessage.msgId);
							}
						});
					}
				}
			}
		});
	}


	
	/**
	 * The setMessage helpers differ only in the flag they send, and each passes on the caller's
	 * handler, which may be null.
	 */
	public static void setMessageCleared(String messageId, ResponseHandler handler) {
		ServerRequest request = AppState.getInstance().newTracker("setMessage");
		request.addParam("msgid", messageId);
		request.addParam("cleared", "true");
		request.sendAsync(handler);
	}
	
	public static void setMessageUncleared(String messageId, ResponseHandler handler) {
		ServerRequest request = AppState.getInstance().newTracker("setMessage");
		request.addParam("msgid", messageId);
		request.addParam("cleared", "false");
		request.sendAsync(handler);
	}
	
	
	public static void setMessageViewed(String messageId, ResponseHandler handler) {
		ServerRequest request = AppState.getInstance().newTracker("setMessage");
		request.addParam("msgid", messageId);
		request.addParam("viewed", "true");
		request.sendAsync(handler);
	}
	
	/**
	 * Sends the receive time as UTC text alongside the received flag.
	 */
	public static void setMessageReceived(String messageId, Date when, ResponseHandler handler) {
		ServerRequest request = AppState.getInstance().newTracker("setMessage");
		request.addParam("msgid", messageId);
		request.addParam("received", "true");
		request.addParam("receivedutc", AppUtil.formatUtc(when));
		request.sendAsync(handler);
	}


	/**
	 * Each call builds a fresh entity and client, reads the reply line by line, and returns the
	 * status. It returns -1 when no response arrived and 0 when setup itself threw. Errors call
	 * AppLogger.setEnabled(false), and only a 200 status re-enables it.
	 */
	public int doPost(String host) {
		int code = -1;
		// Cleared first, so the setup-failure path leaves no pairs from a host tried earlier.
		resultPairs = new ArrayList<KeyValue>();
		ArrayList<KeyValue> newPairs = new ArrayList<KeyValue>();
		String url = (server.secure ? "https" : "http") + "://" + host + server.path;
		try {
			AppLogger.logDebug(this, "doPost (" + mode + "): Creating POST connection " + url);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(this.requestBuilder.build());
			
			HttpClientBuilder builder = HttpClientBuilder.create();
			builder.setSSLSocketFactory(SSLConnectionSocketFactory.getSocketFactory());
			try (CloseableHttpClient client = builder.build()) {
				HttpResponse response = client.execute(httpPost);
				code = response.getStatusLine().getStatusCode();
				
				try (BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 10000)) {
					String line = "";
					while ((line = rd.readLine()) != null) {
						try {
							if (line.length() < 100)
								AppLogger.logDebug(this, "ret: " + line);
							else
								AppLogger.logDebug(this, "ret: " + line.substring(0, 100) + "...");
							// Each line splits at its first colon into a URL-decoded key and
							// value. 'a:b:c' gives key a and value b:c, and a line without a colon
							// gives a key with a null value.
							String[] parts = line.split(":", 2);
							if (parts.length == 1) {
								newPairs.add(new KeyValue(URLDecoder.decode(parts[0], "UTF-8"), null));
							} else if (parts.length == 2) {
								newPairs.add(new KeyValue(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8")));
							}
						} catch (IOException e) {
							AppLogger.setEnabled(false);
							AppLogger.logErrorWithCause(this, "doPost (" + mode + ") - parsePairs: IOException", e);
						}
					}
				} catch (Exception ex) {
					AppLogger.setEnabled(false);
					AppLogger.logErrorWithCause(this, "doPost (" + mode + ") - parsePairs: Exception", ex);
				}
			} catch(Exception ex) {
				AppLogger.setEnabled(false);
				AppLogger.logErrorWithCause(this, "exception sending data (" + mode + ") to " + url, ex);
			}
			
			AppLogger.logDebug(this, "found (" + mode + ") " + newPairs.size() + " result pairs");
			// Pairs parsed before a read error are kept, so a partial reply is still copied when
			// the status was 200.
			resultPairs = newPairs;
			if (code == 200)
				AppLogger.setEnabled(true);
		} catch (Exception ex) {
			AppLogger.setEnabled(false);
			AppLogger.logErrorWithCause(this, "doPost failed (" + mode + ") " + url, ex);
			this.statusCode = code;
			return 0;
		}
		this.statusCode = code;
		return code;
	}

    
	/**
	 * Reads the state left by the last doPost. On a non-200 status or no pairs it returns false
	 * and leaves the reply empty, which makes execute report no response. Otherwise repeated keys
	 * collect into lists in reply order.
	 */
	public boolean copyResultPairs(ApiResponse returnModel) {
		if (this.statusCode != 200) {
			AppLogger.logError(this, "No result pairs (" + mode + ") - server returned code " + this.statusCode);
			return false;
		}
		if (this.resultPairs.isEmpty()) {
			AppLogger.logError(this, "No result pairs (" + mode + ") - invalid or null server response");
			return false;
		}
		try {
			for (KeyValue item : this.resultPairs)
				returnModel.addValue(item.key, item.value);
		} catch (Exception ex) {
			AppLogger.logErrorWithCause(this, "copyResultPairs (" + mode + "): Exception", ex);
		}
		return true;
	}

}
