/*
 * Builds requests as sets of named parameters, posts each one as a zipped body to a list of
 * servers, and turns the line-based key:value reply into a PriceQuote. The constructor adds
 * device, session and log parameters. execute then posts to the configured hosts until one
 * answers, copies the reply into the quote, applies server settings and maps the result field to
 * ok and a message. Static helpers create requests through SkuConfig for settings checks and
 * message sync, and a schedule limits how often settings are checked. The server list is static
 * and shared, and a host that answers with a 2xx code is moved to its front.
 */
package com.alsaro.net;

import android.os.Build;

import com.alsaro.Logger;
import com.alsaro.SkuConfig;
import com.alsaro.data.ClientData;
import com.alsaro.data.MessageData;
import com.alsaro.data.MessageStore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import scheduling.Key;
import scheduling.UpdateSchedule;
import util.CallbackTask;
import util.FileUtils;
import util.KeyValue;
import util.UiTask;

public class BaseNetwork {
	/**
	 * Gates automatic settings checks: requestSettingsUpdate pushes its next time five minutes
	 * ahead, and checkUpdate skips while that time is still in the future.
	 */
	private static final UpdateSchedule updateSchedule = new UpdateSchedule(new Key("owpar231"));

	/**
	 * Shared host list and path. Each instance captures the current object in initConfig, so
	 * setServer or setServers only affects requests built afterwards. The default has no hosts,
	 * which execute reports as unconfigured and scheduleUpdateCheck skips.
	 */
	private static ServerConfig serverConfig = new ServerConfig(true, new ArrayList<>(), "/");

	/**
	 * Decoded reply lines from the latest postToHost attempt. They are reset at the start of each
	 * attempt, so pairs from a failed host never reach applyResultPairs.
	 */
	private ArrayList<KeyValue> resultPairs = new ArrayList<KeyValue>();
	private RequestParameterMap params = new RequestParameterMap();
	private HashMap<String, byte[]> binaryParams = new HashMap<>();
	/**
	 * Copy of the last value added under the name mode, used only to label log lines.
	 */
	private String mode = "";
	private String requestId = UUID.randomUUID().toString();

	/**
	 * Replaces the shared config with a single host and queues an update check. Requests already
	 * built keep the old config.
	 */
	public static void setServer(boolean useHttps, String host, String path) {
		ArrayList<String> hosts = new ArrayList<>();
		hosts.add(host);
		serverConfig = new ServerConfig(useHttps, hosts, path);
		Logger.info(BaseNetwork.class, "Server set to: " + host);
		scheduleUpdateCheck();
	}

	public static void setServers(boolean useHttps, String[] hosts, String path) {
		serverConfig = new ServerConfig(useHttps, Arrays.asList(hosts), path);
		if (hosts.length > 0) {
			Logger.info(BaseNetwork.class, "Server set to: " + hosts.length + " hosts starting with " + hosts[0]);
		} else {
			Logger.info(BaseNetwork.class, "Empty server list");
		}
		scheduleUpdateCheck();
	}

	private static class ServerConfig {
		private final boolean useHttps;
		private final ArrayList<String> hosts;
		private final String path;

		ServerConfig(boolean useHttps, List<String> hosts, String path) {
			this.useHttps = useHttps;
			// Copied into a mutable ArrayList because postToAnyServer moves hosts within it; an
			// Arrays.asList view would reject the add and remove by index.
			this.hosts = new ArrayList<>(hosts);
			this.path = path;
		}
	}

	/**
	 * Snapshot of serverConfig taken at construction, also used as the lock for host reordering.
	 */
	private ServerConfig config;
	/**
	 * HTTP status of the latest attempt, set to -1 as each attempt starts. applyResultPairs only
	 * trusts the pairs when it is 200.
	 */
	private int responseCode;

	/**
	 * Moves the next automatic check five minutes out before sending, so checks that fire while
	 * this request is in flight are skipped.
	 */
	public static void requestSettingsUpdate(final ResultCallback callback) {
		updateSchedule.setNext(Instant.now().plus(5, ChronoUnit.MINUTES));
		SkuConfig.instance().createRequest("updateSettings")
				.addParam("clientData", SkuConfig.instance().clientDataStore().current().toJson())
				.addParam("actionListId", SkuConfig.instance().actionList.valueOr("2000-01-01 00:00:00"))
				.sendAsync(quote -> handleSettingsResponse(callback, quote));
	}

	/**
	 * Needs at least one host. The check runs 3000 ms later through checkUpdate, which may still
	 * skip it if the schedule says it is too early.
	 */
	public static void scheduleUpdateCheck() {
		if (serverConfig.hosts.isEmpty()) {
			return;
		}

		FileUtils.postDelayed(3000L, BaseNetwork::checkUpdate);
	}

	/**
	 * initConfig runs first so config is set before anything can send. The mode name goes through
	 * addParam, which stores it both as a parameter and in the mode field used in log labels.
	 */
	public BaseNetwork(String modeName) {
		initConfig();
		addDefaultParams();
		addLogs();
		addParam("mode", modeName);
	}

	/**
	 * Each entry becomes offset:level:tag:text plus a tab, where offset is the entry time minus
	 * now in milliseconds. An entry 1500 ms old therefore gives -1500.
	 */
	private static String formatLogs(ArrayList<Logger.Entry> entries) {
		StringBuilder result = new StringBuilder();
		long endTime = (new Date()).getTime();

		for (Logger.Entry entry : entries) {
			result.append(entry.time.getTime() - endTime + ":" + entry.level + ":" + entry.tag + ":" + entry.text);
			result.append("\t");
		}

		return result.toString();
	}

	/**
	 * Passes a null callback, so the settings reply is handled without notifying anyone.
	 */
	private static void checkUpdate() {
    	if (updateSchedule.getNext(Instant.now()).isAfter(Instant.now())) {
    		return;
		}

    	requestSettingsUpdate(null);
	}

	/**
	 * The finally block hands the quote to the callback on every path, including the early returns
	 * for a failed request or a hashmatch reply, which leave the stored messages alone.
	 */
	private static void handleMessages(ResultCallback callback, PriceQuote quote) {
    	try {
			List<String> allIds = quote.getAll("msgid");

			if (allIds == null) {
				allIds = new ArrayList<>();
			}

			if (!quote.ok) {
				return;
			}

			if (FileUtils.sameText(quote.get("hashmatch"), "true")) {
				return;
			}

			ArrayList<MessageData> messages = new ArrayList<>();
			// The hash is stored here and sent back by requestMessages on its next call.
			MessageStore.setHash(quote.get("hash"));

			// Each id's fields are read from keys built from a prefix and the id, so id 7 reads
			// msgd_7 for its date. A date that parseDate returns null for becomes now. A message
			// already in the store keeps its local state instead of becoming newmessage.
			for (String id : allIds) {
				String dateStr = quote.get("msgd_" + id);
				String readStr = quote.get("msgr_" + id);
				String clearedStr = quote.get("msgc_" + id);
				String title = quote.get("msgt_" + id);
				String message = quote.get("msgm_" + id);
				Date date = FileUtils.parseDate(dateStr);

				if (date == null) {
					date = new Date();
				}

				Date read = FileUtils.parseDate(readStr);
				Date cleared = FileUtils.parseDate(clearedStr);
				MessageData.LocalState state = MessageData.LocalState.newmessage;
				MessageData existing = MessageStore.findMessage(id);

				if (existing != null) {
					state = existing.state;
				}

				messages.add(new MessageData(id, date, title, message, read, cleared, state));
			}

			MessageStore.saveMessages(messages);
		} finally {
			if (callback != null) {
				callback.onResult(quote);
			}
		}
	}

	/**
	 * On failure the update schedule is cleared. The clientData lookup and the callback still run
	 * either way, and findById gets null when the reply lacks that key.
	 */
	private static void handleSettingsResponse(ResultCallback callback, PriceQuote quote) {
    	if (!quote.ok) {
    		updateSchedule.clear();
		}

		ClientData data = SkuConfig.instance().clientDataStore()
			.findById(quote.get("clientData"));

		if (data != null) {
			data.refresh();
		}

		if (callback != null) {
			callback.onResult(quote);
		}
	}

	/**
	 * The setMessage helpers differ only in the flags they send. Each goes through dispatch, so it
	 * may be called from the UI thread.
	 */
	public static void setMessageCleared(String msgId, final CompletionCallback callback) {
		SkuConfig.instance().createRequest("setMessage")
			.addParam("msgid", msgId)
			.addParam("cleared", "true")
			.dispatch(callback);
	}

	public static void setMessageReceived(String msgId, Date receipt, final CompletionCallback callback) {
		SkuConfig.instance().createRequest("setMessage")
			.addParam("msgid", msgId)
			.addParam("received", "true")
			.addParam("receivedutc", FileUtils.formatUtc(receipt))
			.dispatch(callback);
	}

	public static void setMessageUncleared(String msgId, final CompletionCallback callback) {
		SkuConfig.instance().createRequest("setMessage")
			.addParam("msgid", msgId)
			.addParam("cleared", "false")
			.dispatch(callback);
	}

	public static void setMessageViewed(String msgId, final CompletionCallback callback) {
		SkuConfig.instance().createRequest("setMessage")
			.addParam("msgid", msgId)
			.addParam("viewed", "true")
			.dispatch(callback);
	}

	public static void requestMessages(ResultCallback callback) {
		SkuConfig.instance().createRequest("getMessages")
			.addParam("hash", MessageStore.getHash())
			.sendAsync(quote -> handleMessages(callback, quote));
	}

	public void send() {
    	dispatch(null);
	}

    /**
     * execute refuses to run on the UI thread, so from there the send is handed to a UiTask. On
     * any other thread it runs here and blocks.
     */
    public void dispatch(CompletionCallback callback) {
        if (SkuConfig.isUiThread()) {
            new UiTask() {
                public void run() {
                    sendSync(callback);
                }
            };
        } else {
            sendSync(callback);
        }
    }

    /**
     * Returns true only when execute produced a quote marked ok.
     */
    public boolean sendSync(CompletionCallback callback) {
    	PriceQuote quote = execute(callback);
    	return (quote != null) && quote.ok;
	}

	public PriceQuote execute(CompletionCallback callback) {
		PriceQuote quote = new PriceQuote();

		// Blocks a synchronous request on the UI thread: the quote comes back not ok with no
		// network traffic, and the callback still gets onResult.
		if (SkuConfig.isUiThread()) {
			quote.message = "Internal error - NRUI";
			Logger.error(this, "synchronous network request (" + mode + ") made on UI thread", new Exception());
			if(callback != null) {
				callback.onResult(quote);
			}
			return quote;
		}

		// The config this request captured has no hosts, so nothing is posted.
		if (config.hosts.isEmpty()) {
			quote.message = "Internal error - NCFG";
			Logger.error(this, "network request (" + mode + ") pre-configuration", new Exception());
			if(callback != null) {
				callback.onResult(quote);
			}
			return quote;
		}

		try {
			// onStart is posted through a CallbackTask, followed by a short pause before the post
			// begins.
			if (callback != null) {
				new CallbackTask() {
					public void run() {
						callback.onStart();
					}
				};

				FileUtils.pause(1);
			}

			// Only 200 counts as success here, even though postToAnyServer stops at any 2xx code.
			// On failure the connection state is reset and the monitor is told.
			if (postToAnyServer() != 200) {
				quote.message = "Failed to contact server.";
				SkuConfig.instance().connectionState.reset();
				ConnectionMonitor.reportFailure();
			} else {
				applyResultPairs(quote);
				applyServerSettings(quote);
				// The result field decides ok. success, as judged by isSuccessResult, sets ok and
				// uses reason as the message. failed, error and request error use reason or a
				// fixed text. Anything else, invalid included, is reported as unexpected. For
				// example, result failed with reason Bad token gives message Bad token and ok
				// false.
				String code = quote.get("result");

				if (code == null) {
					quote.message = "No response from server. Please try again.";
				} else if (isSuccessResult(code)) {
					quote.ok = true;
					quote.message = FileUtils.orDefault(quote.get("reason"), "");
				} else if (code.startsWith("failed")) {
					quote.message = FileUtils.orDefault(quote.get("reason"), "Server responded with failed result.");
				} else if (code.startsWith("error")) {
					quote.message = FileUtils.orDefault(quote.get("reason"), "Server responded with error result.");
				} else if (code.startsWith("request error")) {
					quote.message = FileUtils.orDefault(quote.get("reason"), "Server responded with error result.");
				} else if (code.startsWith("invalid")) {
					FileUtils.pause(1);
					quote.message = "Unexpected response from server: " + code;
				} else {
					quote.message = "Unexpected response from server: " + code;
				}
			}

			// Failures of ack requests aren't logged as warnings.
			if (!quote.ok && !FileUtils.sameText(mode, "ack")) {
				Logger.warn(this, "Network request failed (" + mode + "): " + quote.message);
			}
		} catch (Exception ex) {
			quote.message = "Failed to parse returned data.";
			Logger.exception(this, "network request failed (" + mode + ")", ex);
			if (callback != null) {
				callback.onResult(quote);
			}
			return quote;
		}

		// onResult runs on this thread and onFinish is then posted. An exception thrown by
		// onResult is logged and skips onFinish.
		if (callback != null) {
			try {
				callback.onResult(quote);

				new CallbackTask() {
					public void run() {
						callback.onFinish();
					}
				};
			} catch (Exception ex) {
				Logger.exception(this, "exception in network result callback (" + mode + ")", ex);
			}
		}

		return quote;
	}

	/**
	 * Protected so a subclass can point its requests at a different ServerConfig. It runs before
	 * any parameter is added.
	 */
	protected void initConfig() {
		config = serverConfig;
	}

	/**
	 * newsession goes on just one request, because the flag is cleared as soon as it is added.
	 */
	protected void addDefaultParams() {
		addParam("requestid", requestId);
		addParam("utcms", FileUtils.formatMillis(new Date()));
		addParam("apptype", "android");
		addParam("appid", SkuConfig.instance().getAppId());
		addParam("appver", SkuConfig.instance().getAppVersion());
		addLongParam("rt", Build.VERSION.SDK_INT);
		addParam("did", SkuConfig.instance().getDeviceId());
		addParam("uid", SkuConfig.instance().getUserId());
		addParam("hid", SkuConfig.instance().getHardwareId());
		if (SkuConfig.instance().newSession) {
			addBooleanParam("newsession", true);
			SkuConfig.instance().newSession = false;
		}
		if (SkuConfig.instance().testMode.isEnabled()) {
			addParam("testmode", "true");
		}
	}

	public BaseNetwork addLongParam(String name, long value) {
		return addParam(name, "" + value);
	}

	/**
	 * Values accumulate, so adding the same name twice yields a two-element list in params.json. A
	 * blank name is logged and ignored, and this is still returned so chains continue.
	 */
	public BaseNetwork addParam(String name, String value) {
		if (FileUtils.isBlank(name)) {
			Logger.error(this, "Missing parameter name in addParam request", new Exception());
			return this;
		}

		value = FileUtils.cleanValue(value);
		Logger.debug(this, "req of: " + name + "=" + value);

		ArrayList<String> values = params.get(name);
		if (values == null) {
			values = new ArrayList<>();
			params.put(name, values);
		}

		values.add(value);

		if (FileUtils.sameText(name, "mode")) {
			mode = value;
		}

		return this;
	}

	/**
	 * Unlike addParam, these values don't pass through cleanValue. An empty collection still
	 * records the name with one empty value. A list under mode sets the mode label to the values
	 * joined by commas.
	 */
	public BaseNetwork addListParam(String name, Collection<String> values) {
		if (FileUtils.isBlank(name)) {
			Logger.error(this, "Missing parameter name in addParam request", new Exception());
			return this;
		}

		if (values.size() == 0) {
			return addParam(name, "");
		}

		Logger.debug(this, "req of: " + name + "=[" + String.join(",", values) + "]");

		ArrayList<String> allValues = params.get(name);
		if (allValues == null) {
			allValues = new ArrayList<>();
			params.put(name, allValues);
		}

		allValues.addAll(values);

		if (FileUtils.sameText(name, "mode")) {
			mode = String.join(",", values);
		}

		return this;
	}

	public BaseNetwork addBooleanParam(String name, boolean value) {
		return addParam(name, value ? "true" : "false");
	}

	/**
	 * Sent as its own zip entry bin/<name>; a second call with the same name replaces the earlier
	 * bytes.
	 */
	public BaseNetwork addBinaryParam(String name, byte[] value) {
		if ((name == null) || (name.length() == 0)) {
			Logger.error(this, "Missing parameter name in addParam request", new Exception());
			return this;
		}

		Logger.debug(this, "req of: " + name + "=[" + value.length + " bytes]");
		binaryParams.put(name, value);
		return this;
	}

	/**
	 * Attaches buffered log entries, if there are any, as a single logs parameter.
	 */
	protected void addLogs() {
		ArrayList<Logger.Entry> logEntries = Logger.takeEntries(false);
		if (logEntries.size() > 0) {
			addParam("logs", formatLogs(logEntries));
		}
	}

	/**
	 * Hosts are copied under the config lock so reordering by other requests can't disturb this
	 * loop. The first 2xx reply wins; otherwise the lowest nonzero code is returned, or 0 if no
	 * host gave a status. Codes 503, 0 and 404 in turn give 404: 503 is taken, 0 is skipped and
	 * 404 is lower.
	 */
	public int postToAnyServer() {
		ArrayList<String> hosts;

		synchronized (config) {
			hosts = new ArrayList<>(config.hosts);
		}

		int result = 0;

		for (String host : hosts) {
			int code = postToHost(host);

			if ((code >= 200) && (code < 300)) {
				synchronized (config) {
					int index = config.hosts.indexOf(host);

					// Move the working host to the front so it is tried first next time.
					if (index > 0) {
						config.hosts.add(0, config.hosts.remove(index));
					}
				}

				return code;
			}

			// Prefer to return a server response code over an internal code of zero.
			if ((code != 0) && ((code < result) || (result == 0))) {
				result = code;
			}
		}

		return result;
	}

	public int postToHost(String host) {
		responseCode = -1;
		resultPairs = new ArrayList<KeyValue>();

		String protocol = config.useHttps ? "https" : "http";
		String urlString = protocol + "://" + host + config.path;

		try {
			URL url = new URL(urlString);

			Logger.debug(this, "doPost (" + mode + "): Creating POST connection " + urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Connecting gives up after 15 s and reading after 60 s.
			conn.setReadTimeout(60000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");

			// The request body is a zip holding the JSON parameters and each binary parameter.
			try (ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(conn.getOutputStream()))) {
				ZipEntry entry = new ZipEntry("params.json");
				output.putNextEntry(entry);

				String data = FileUtils.json().toJson(params);
				output.write(data.getBytes("UTF-8"));
				output.closeEntry();

				for (Map.Entry<String, byte[]> binaryParam : binaryParams.entrySet()) {
					ZipEntry binEntry = new ZipEntry("bin/" + binaryParam.getKey());
					output.putNextEntry(binEntry);
					output.write(binaryParam.getValue());
					output.closeEntry();
				}
			}

			// Each reply line is split at its first colon and both halves are URL-decoded; a line
			// without a colon gives a null value. For example, reason:Bad%20token yields key
			// reason and value Bad token.
			ArrayList<KeyValue> pairs = new ArrayList<KeyValue>();
			responseCode = conn.getResponseCode();

			// HttpURLConnection's getInputStream throws for error statuses, so such replies land
			// in the outer catch with no pairs, but the status is still returned.
			try (BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream()), 10000)) {
				String line;

				while ((line = input.readLine()) != null) {
					// A line that fails to decode is logged and skipped, and reading goes on with
					// the next line.
					try {
						if (line.length() < 100) {
							Logger.debug(this, "ret: " + line);
						} else {
							Logger.debug(this, "ret: " + line.substring(0, 100) + "...");
						}

						String[] parts = line.split(":", 2);

						if (parts.length == 1) {
							pairs.add(new KeyValue(URLDecoder.decode(parts[0], "UTF-8"), null));
						} else if (parts.length == 2) {
							pairs.add(new KeyValue(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8")));
						}
					} catch (IOException ex) {
						Logger.setConnected(false);
						Logger.exception(this, "doPost (" + mode + ") - parsePairs: IOException", ex);
						ConnectionMonitor.reportFailure();
					}
				}
			} catch (Exception ex) {
				Logger.setConnected(false);
				Logger.exception(this, "doPost (" + mode + ") - parsePairs: Exception", ex);
				ConnectionMonitor.reportFailure();
			}

			Logger.debug(this, "found (" + mode + ") " + pairs.size() + " result pairs");
			resultPairs = pairs;

			if (responseCode == 200) {
				Logger.setConnected(true);
			}

			return responseCode;
		} catch (Exception ex) {
			Logger.setConnected(false);
			Logger.exception(this, "doPost failed (" + mode + ") " + urlString, ex);
			ConnectionMonitor.reportFailure();
			return 0;
		}
	}

	/**
	 * Copies the latest attempt's pairs into the quote in reply order. It returns false and leaves
	 * the quote untouched unless the status was 200 and at least one pair arrived. An exception
	 * while copying is logged and still returns true.
	 */
	public boolean applyResultPairs(PriceQuote quote) {
		if (responseCode != 200) {
			Logger.warn(this, "No result pairs (" + mode + ") - server returned code " + responseCode);
			return false;
		}

		if (resultPairs.isEmpty()) {
			Logger.warn(this, "No result pairs (" + mode + ") - invalid or null server response");
			return false;
		}

		try {
			for (KeyValue pair : resultPairs) {
				quote.put(pair.key, pair.value);
			}
		} catch (Exception ex) {
			Logger.exception(this, "applyResultPairs (" + mode + "): Exception", ex);
		}

		return true;
	}

	public boolean hasParam(String name) {
		return params.containsKey(name);
	}

	/**
	 * Protected so a subclass can accept other result words as success; the base accepts only
	 * success, compared with sameText.
	 */
	protected boolean isSuccessResult(String code) {
		return FileUtils.sameText(code, "success");
	}

	/**
	 * Adapts a ResultCallback: when onComplete is called, the quote is passed on through a
	 * CallbackTask.
	 */
	public void sendAsync(final ResultCallback callback) {
		dispatch(new CompletionCallback() {
			public void onComplete(boolean ok, String message, final PriceQuote quote) {
				new CallbackTask() {
					public void run() {
						callback.onResult(quote);
					}
				};
			}
		});
	}

    /**
     * Runs for every 200 reply and passes null to each setter whose key the reply lacks.
     */
    protected void applyServerSettings(PriceQuote quote) {
        SkuConfig.instance().setVersion(quote.get("version"));
        SkuConfig.instance().setUid(quote.get("uid"));
        SkuConfig.instance().setTmd(quote.get("tmd"));
        SkuConfig.instance().setUpgrade(quote.get("upgrade"));

        SkuConfig.instance().setRateId(quote.get("rateid"), FileUtils.parseFlag(quote.get("ratewanted")));
    }

    /**
     * Maps each parameter name to all values added under it, and is serialized whole as
     * params.json.
     */
    class RequestParameterMap extends HashMap<String, ArrayList<String>> {
	}
}
