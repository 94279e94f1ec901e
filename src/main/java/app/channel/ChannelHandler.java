/*
 * Answers platform channel calls by routing each one to one of four branches, chosen by the
 * integer kind fixed at construction: 2 for account, 3 for the server picker, 4 for local
 * settings, and any other value for VPN control. Each branch casts target to the type it expects
 * and either answers the PendingResult at once or hands it to an async task or callback that
 * answers later. Checked exceptions from any branch leave handleMethodCall unchanged through
 * sneakyThrow. handleKeyEventReply reads a boolean from the reply and passes it to a responder
 * held two levels down through nested ChannelHandler targets.
 */
package app.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ObjectPair;
import app.bridge.AccountPlugin;
import app.bridge.AccountTask;
import app.bridge.AutoServerPicker;
import app.bridge.DiagnosticTask;
import app.bridge.IpInfoTask;
import app.bridge.LambdaCallback;
import app.bridge.MapSelectCallback;
import app.bridge.ServerPickerDialog;
import app.bridge.UpdateTask;
import app.bridge.VpnPlugin;
import io.flutter.plugin.common.MethodCall;
import calls.PendingResult;
import collect.EventPayload;
import app.connection.ConnectionState;
import app.connection.ProxyAccount;
import app.connection.SplitTunnelHelper;
import app.connection.VpnHelper;
import app.connection.VpnStateHolder;
import messaging.BinaryReply;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import messaging.MethodCallHandler;
import app.subscription.SubscriptionManager;
import system.ExpiryReminderScheduler;
import ru.fenmenex.vpn.MainActivity;
import ru.fenmenex.vpn.core.Core;

/*
 * Dispatches platform channel calls to the handler selected by kind,
 * and passes key event replies on to the waiting responder.
 */
public final class ChannelHandler implements MethodCallHandler, BinaryReply {
	/**
	 * Branch selector: only 2, 3 and 4 are matched explicitly, and every other value falls into
	 * the VPN branch.
	 */
	public final int kind;
	/**
	 * Its runtime type must match kind, or the cast at the start of the branch throws
	 * ClassCastException.
	 */
	public final Object target;

	public ChannelHandler(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void handleMethodCall(MethodCall call, PendingResult result) {
		// The try lets checked exceptions from MessageDigest, URLEncoder, getPackageInfo and
		// JSONArray propagate through sneakyThrow without a throws clause.
		try {
			switch (kind) {
				case 2: {/* account */ AccountPlugin h = (AccountPlugin) this.target;
					switch ((String) call.method) {
						// Only the presence of the token key is checked, not its value or expiry.
						case "signedIn" -> result.success(h.context.getSharedPreferences("fenmenex_account", Context.MODE_PRIVATE)
								.contains("token"));
						// These hand the result to runAsync, so the task answers it later; the
						// integer or MethodCall picks what the task does.
						case "me" -> AccountPlugin.runAsync(h, result, new AccountTask(h, 0));
						case "devices" -> AccountPlugin.runAsync(h, result, new AccountTask(h, 1));
						case "deleteDevice" -> AccountPlugin.runAsync(h, result, new UpdateTask(0, h, call));
						case "syncSubscription" -> AccountPlugin.runAsync(h, result, new AccountTask(h, 3));
						case "logout" -> AccountPlugin.runAsync(h, result, new AccountTask(h, 2));
						case "login" -> {
							// PKCE: the verifier and state are kept for the redirect callback.
							final SecureRandom random = new SecureRandom();
							// 48 random bytes encode to exactly 64 unpadded base64 characters (48
							// / 3 * 4), inside the 43 to 128 character range PKCE allows.
							final byte[] verifierBytes = new byte[48];
							random.nextBytes(verifierBytes);
							final String verifier = Base64.encodeToString(verifierBytes,
									Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
							// 24 bytes give a 32 character state value by the same arithmetic.
							final byte[] stateBytes = new byte[24];
							random.nextBytes(stateBytes);
							final String pendingState = Base64.encodeToString(stateBytes,
									Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
							// Both values are written before the browser opens; apply updates the
							// in-memory preferences at once and writes to disk in the background.
							h.context.getSharedPreferences("fenmenex_account", Context.MODE_PRIVATE).edit()
									.putString("pkce_verifier", verifier)
									.putString("pkce_state", pendingState).apply();
							// The S256 challenge is the SHA-256 of the verifier's UTF-8 bytes in
							// unpadded URL-safe base64, so the 32 byte digest becomes 43
							// characters.
							final MessageDigest digest = MessageDigest.getInstance("SHA-256");
							final String challenge = Base64.encodeToString(
									digest.digest(verifier.getBytes(StandardCharsets.UTF_8)),
									Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
							// URL-safe base64 holds only letters, digits, '-' and '_', so encoding
							// leaves these values unchanged.
							final String state = URLEncoder.encode(pendingState, "UTF-8");
							final Uri url = Uri.parse("https://examplevpn.example/app/authorize?state=" + state
									+ "&code_challenge=" + URLEncoder.encode(challenge, "UTF-8")
									+ "&code_challenge_method=S256&redirect_uri="
									+ URLEncoder.encode("fenmenex://auth", "UTF-8"));
							// NEW_TASK lets the browser start from a context that may not be an
							// activity; the result is answered right away, so the login outcome is
							// not reported through this call.
							h.context.startActivity(new Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							result.success(null);
						}
						default -> result.notImplemented();
					}
					return;
				}
				case 3: {/* server picker */ MainActivity h = (MainActivity) this.target;
					switch ((String) call.method) {
						case "show" -> {
							final Boolean darkArgument = (Boolean) call.argument("dark");
							// A missing or null "dark" argument means dark mode.
							final boolean dark = darkArgument == null || darkArgument;
							// Only one picker exists at a time; when a picker is already open the
							// call gets null at once, while otherwise the result goes to
							// MapSelectCallback and is not answered here.
							if (h.picker == null) {
								final ServerPickerDialog picker = new ServerPickerDialog(h, dark, VpnHelper.getSelection(h), h.buildServerList(),
										new AutoServerPicker(0, h, MainActivity.class, "autoHint", "autoHint()Ljava/lang/String;", 0, 0), new LambdaCallback(1, h), new MapSelectCallback(h, result));
								h.picker = picker;
								// The dialog is shown, focused, and then the refresh button is
								// clicked so its listener starts the first refresh.
								picker.dialog.show();
								picker.root.requestFocus();
								picker.refreshButton.performClick();
							} else {
								result.success(null);
							}
						}
						default -> result.notImplemented();
					}
					return;
				}
				case 4: {/* settings */ MethodCall h = (MethodCall) this.target;
					// In this branch the MethodCall target only holds values. arguments is the
					// preferences object, and method is the Context used by "version".
					final SharedPreferences prefs = (SharedPreferences) h.arguments;
					switch ((String) call.method) {
						case "read" -> {
							// The null check covers a stored null, since the default is only used
							// when the key is absent.
							final String theme = prefs.getString("theme", "system");
							result.success(EventPayload.mapOf(
									new ObjectPair("theme", theme != null ? theme : "system"),
									new ObjectPair("autoConnect", prefs.getBoolean("autoConnect", false)),
									new ObjectPair("statusNotifications", prefs.getBoolean("statusNotifications", true)),
									new ObjectPair("eventNotifications", prefs.getBoolean("eventNotifications", true))));
						}
						case "write" -> {
							// Every argument must pass its type check and theme must be one of
							// three values before anything is written; commit then returns false
							// if saving fails. For example, autoConnect sent as the string "true"
							// fails instanceof Boolean, so nothing is stored and the error is
							// returned.
							final boolean ok = call.arguments instanceof Map<?, ?> a
									&& a.get("theme") instanceof String theme
									&& SetsKt.setOf("system", "light", "dark").contains(theme)
									&& a.get("autoConnect") instanceof Boolean autoConnect
									&& a.get("statusNotifications") instanceof Boolean statusNotifications
									&& a.get("eventNotifications") instanceof Boolean eventNotifications
									&& prefs.edit()
									.putString("theme", theme)
									.putBoolean("autoConnect", autoConnect)
									.putBoolean("statusNotifications", statusNotifications)
									.putBoolean("eventNotifications", eventNotifications)
									.commit();
							if (ok) result.success(null);
							else result.error("PREFERENCES_WRITE_FAILED", "Could not save local UI preferences", null);
						}
						case "version" -> {
							final Context ctx = (Context) h.method;
							final PackageInfo w = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
							// getLongVersionCode exists from API 28; older devices fall back to
							// the int versionCode, widened to long.
							final long code = Build.VERSION.SDK_INT >= 28 ? w.getLongVersionCode() : w.versionCode;
							result.success(EventPayload.mapOf(
									new ObjectPair("versionName", w.versionName == null ? "" : w.versionName),
									new ObjectPair("versionCode", code)));
						}
						default -> result.notImplemented();
					}
					return;
				}
				default: {/* vpn */
					// One shared empty set serves as the fallback for missing package lists.
					final Set<String> EMPTY_PACKAGES = Collections.emptySet();
					final ConnectionState CONNECTED = ConnectionState.CONNECTED;

					final VpnPlugin h = (VpnPlugin) this.target;
					switch ((String) call.method) {
						case "connect" -> {
							// VpnService.prepare returns an intent while VPN consent is still
							// missing, so permission is checked first and the stored "link"
							// second.
							if (VpnService.prepare(h.context) != null)
								result.error("permission_required", "Нет разрешения на VPN", null);
							else if (!h.store.store.contains("link"))
								result.error("no_subscription", "Добавьте ссылку на подписку", null);
							else {
								// Success only means the start request was sent, not that the
								// tunnel is up.
								VpnHelper.startVpnService(h.context, "ru.fenmenex.vpn.CONNECT");
								result.success(null);
							}
						}
						case "disconnect" -> {
							VpnHelper.startVpnService(h.context, "ru.fenmenex.vpn.DISCONNECT");
							result.success(null);
						}
						case "status" -> result.success(h.buildStatusMap());
						case "subscription" -> result.success(h.store.loadSubscriptionInfo().toMap());
						case "revealSubscription" -> result.success(h.store.getLink());
						case "setSubscription" -> h.runAsync(result, new UpdateTask(3, h, call));
						case "clearSubscription" -> {
							// Disconnect is requested first, then the stored preferences are
							// cleared, the expiry reminder is reset with 0, and the data file is
							// removed.
							VpnHelper.startVpnService(h.context, "ru.fenmenex.vpn.DISCONNECT");
							final SubscriptionManager store = h.store;
							store.store.edit().clear().apply();
							ExpiryReminderScheduler.setExpiry(store.app, 0L);
							((File) store.dataFile).delete();
							result.success(null);
						}
						case "refreshSubscription" -> h.runAsync(result, new DiagnosticTask(h, 0));
						case "servers" -> {
							final ProxyAccount sub = h.store.loadSubscriptionInfo();
							final List<Object> servers = new ArrayList<>();
							// countries must hold Strings; each entry's delay is whatever
							// VpnPlugin.cache holds for that name, and manual is true when the
							// name also appears in sub.manual.
							for (Object item : (Iterable<?>) sub.countries) {
								final String n = (String) item;
								servers.add(EventPayload.mapOf(
										new ObjectPair("name", n),
										new ObjectPair("delay", VpnPlugin.cache.get(n)),
										new ObjectPair("manual", ((List<?>) sub.manual).contains(n))));
							}
							result.success(servers);
						}
						case "select" -> {
							final String name = (String) call.argument("name");
							// A null name stores "AUTO".
							VpnHelper.saveSelection(h.context, name == null ? "AUTO" : name);
							result.success(h.buildStatusMap());
						}
						case "splitTunnel" -> {
							final SharedPreferences prefs = h.context.getSharedPreferences("fenmenex_split", Context.MODE_PRIVATE);
							final String mode = prefs.getString("mode", "all");
							final Set<String> stored = prefs.getStringSet("packages", EMPTY_PACKAGES);
							// The set returned by getStringSet must not be modified, so a copy is
							// returned.
							final Set<String> packages = stored != null ? CollectionsKt.toSet(stored) : EMPTY_PACKAGES;
							result.success(EventPayload.mapOf(
									new ObjectPair("mode", mode != null ? mode : "all"),
									new ObjectPair("packages", CollectionsKt.toList(packages))));
						}
						case "setSplitTunnel" -> {
							final String modeArgument = (String) call.argument("mode");
							final String mode = modeArgument != null ? modeArgument : "all";
							final List packageList = (List) call.argument("packages");
							// Converting to a set drops duplicate package names.
							final Set<String> pkgs = packageList != null ? CollectionsKt.toSet(packageList) : EMPTY_PACKAGES;
							try {
								SplitTunnelHelper.setSplitMode(h.context, mode, pkgs);
								// Reconnecting only while connected or connecting makes the new
								// split rules take effect; when disconnected they are just saved.
								// The reply is true only when the state reads CONNECTED right
								// after the reconnect request.
								if (VpnStateHolder.state == CONNECTED || VpnStateHolder.state == ConnectionState.CONNECTING) {
									VpnHelper.startVpnService(h.context, "ru.fenmenex.vpn.RECONNECT");
								}
								result.success(VpnStateHolder.state == CONNECTED);
							} catch (IllegalArgumentException invalid) {
								result.error("invalid", "Неизвестный режим", null);
							}
						}
						case "prepare" -> {
							final Intent consent = VpnService.prepare(h.context);
							// A null consent intent means permission is already granted.
							if (consent == null) {
								result.success(true);
							} else if (h.activityBinding == null || h.activityBinding.activity == null) {
								result.error("no_activity", "Откройте приложение", null);
							} else if (h.pendingResult != null) {
								result.error("busy", "Запрос разрешения уже открыт", null);
							} else {
								h.pendingResult = result;
								h.activityBinding.activity.startActivityForResult(consent, 26480);
							}
						}
						case "share" -> {
							final String text = (String) call.argument("text");
							final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
									.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
							final String title = (String) call.argument("title");
							final Intent chooser = Intent.createChooser(share, title == null ? "Поделиться" : title);
							// The activity is used when attached; otherwise the application
							// context plus NEW_TASK is used.
							final Context ctx = h.activityBinding == null || h.activityBinding.activity == null ? h.context : h.activityBinding.activity;
							// NEW_TASK is added only when there is no activity to start from.
							if (ctx == h.context) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ctx.startActivity(chooser);
							result.success(null);
						}
						case "openUrl" -> {
							final String url = (String) call.argument("url");
							if (url == null || !url.startsWith("https://")) {
								result.error("invalid", "Некорректная ссылка", null);
							} else {
								try {
									final Context ctx = h.activityBinding == null || h.activityBinding.activity == null ? h.context : h.activityBinding.activity;
									final Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									if (ctx == h.context) open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(open);
									result.success(null);
								} catch (Exception error) {
									result.error("failed", error.getMessage(), null);
								}
							}
						}
						// Traffic counters are returned only while connected, otherwise null.
						case "traffic" -> result.success(VpnStateHolder.state == CONNECTED
								? toLongMap(Core.getTraffic()) : null);
						case "connectionInfo" -> {
							JSONObject coreState;
							try {
								coreState = Core.getState();
							} catch (Throwable failure) {
								coreState = null;
							}
							final JSONArray chainArray = coreState == null ? null : coreState.optJSONArray("chain");
							final List<String> chain = new ArrayList<>();
							if (chainArray != null) {
								for (int index = 0; index < chainArray.length(); index++) {
									chain.add(chainArray.getString(index));
								}
							}
							// The node is the last chain entry, and it is dropped unless the state
							// is CONNECTED.
							String leaf = chain.isEmpty() ? null : chain.get(chain.size() - 1);
							if (VpnStateHolder.state != CONNECTED) leaf = null;

							String country = null;
							String leafProtocol = null;
							final JSONObject layout = coreState == null ? null : coreState.optJSONObject("layout");
							final JSONArray groups = layout == null ? null : layout.optJSONArray("countries");
							if (groups != null) {
								// Each group is scanned, and a later match overwrites an earlier
								// one. Example: chain ["a","b"] gives leaf "b"; a group {name:"X",
								// transports:{"b":"tcp"}} sets country X and transport tcp.
								for (int index = 0; index < groups.length(); index++) {
									final JSONObject group = groups.getJSONObject(index);
									final JSONObject transports = group.optJSONObject("transports");
									if (transports == null) continue;
									final String protocol = transports.optString(leaf == null ? "" : leaf);
									if (protocol != null && !protocol.isEmpty()) {
										country = group.getString("name");
										leafProtocol = protocol;
									}
								}
							}

							final Map<String, Long> traffic = VpnStateHolder.state == CONNECTED ? toLongMap(Core.getTraffic()) : null;
							final ProxyAccount sub = h.store.loadSubscriptionInfo();
							// The VpnStateHolder map is copied first and the entries below
							// overwrite any equal keys; LinkedHashMap keeps insertion order.
							final Map<Object, Object> info = new LinkedHashMap<Object, Object>(VpnStateHolder.toMap());
							info.putAll(EventPayload.mapOf(
									new ObjectPair("selection", VpnHelper.getSelection(h.context)),
									new ObjectPair("node", leaf),
									new ObjectPair("country", country),
									new ObjectPair("transport", leafProtocol),
									new ObjectPair("traffic", traffic),
									new ObjectPair("coreVersion", coreState == null ? null : coreState.optString("version")),
									new ObjectPair("subscriptionSource", sub.source),
									new ObjectPair("subscriptionUpdatedAt", sub.updatedAt),
									new ObjectPair("appVersion", h.context.getPackageManager().getPackageInfo(
											h.context.getPackageName(), 0).versionName)));
							result.success(info);
						}
						// These run off the calling thread and answer the result when done.
						case "testDelays" -> h.runAsync(result, new DiagnosticTask(h, 1));
						case "exitInfo" -> h.runAsync(result, new IpInfoTask());
						case "installedApps" -> h.runAsync(result, new DiagnosticTask(h, 3));
						case "diagnostics" -> h.runAsync(result, new DiagnosticTask(h, 2));
						case "logs" -> result.success(Core.getLogs());
						case "clearLogs" -> {
							Core.clearLogs();
							result.success(null);
						}
						default -> result.notImplemented();
					}
					return;
				}
			}
		} catch (Throwable error) {
			// Rethrows the original throwable, checked or not, without wrapping.
			throw sneakyThrow(error);
		}
	}

	@Override
	public void handleKeyEventReply(Object message) {
		// The reply handler's target is another ChannelHandler, whose own target is the responder
		// that receives the outcome.
		ChannelHandler self = (ChannelHandler) this.target;
		boolean handled = false;
		// A null message or a reply without a readable "handled" boolean counts as not handled.
		if (message != null) {
			try {
				JSONObject jsonMessage = (JSONObject) message;
				handled = jsonMessage.getBoolean("handled");
			} catch (JSONException e) {
				Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
			}
		}
		((KeyEventResponse) self.target).respond(handled);
	}

	/** Copies a JSON object of numeric counters into an insertion-ordered map. */
	private static Map<String, Long> toLongMap(JSONObject counters) throws JSONException {
		// getLong throws JSONException for a value that is not numeric, and the throwing caller
		// propagates it.
		final Map<String, Long> map = new LinkedHashMap<>();
		for (Iterator<String> keys = counters.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			map.put(key, counters.getLong(key));
		}
		return map;
	}

	/** Rethrows any throwable, checked ones included, unchanged. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as-is; the
		// RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}
}
