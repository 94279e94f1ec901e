// Stand-in for the Dart side and the user: launches MainActivity under Robolectric and reads
// one command a line from standard input (see the README for the list).
package stubs.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import app.bridge.AccountPlugin;
import messaging.Reply;
import ru.fenmenex.vpn.MainActivity;
import ru.fenmenex.vpn.vpn.BootReceiver;
import ru.fenmenex.vpn.vpn.FenmenexVpnService;
import ru.fenmenex.vpn.vpn.VpnTileService;
import stubs.host.DeviceHost;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private org.robolectric.android.controller.ServiceController<VpnTileService> tile;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Console.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer.start();
        // The user allows notifications when the app first asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        DeviceHost.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.engine.messenger.echo = System.out;
        activity.engine.messenger.listen("fenmenex/vpn/events");
        activity.engine.messenger.listen("fenmenex/account/events");
        DeviceHost.idle();
        System.out.println("NIMBUS started; type 'help' for the commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            DeviceHost.idle();
        }
        controller.pause().stop().destroy();
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "help":
                System.out.println("<channel> <method> [json]  call a method, e.g. fenmenex/vpn status\n"
                        + "wait <seconds>            keep the host running, printing what arrives\n"
                        + "consent allow|deny        answer the VPN consent screen\n"
                        + "browser [deny]            sign in (or refuse) on the page the app opened\n"
                        + "redirect <url>            return a fenmenex://auth?... redirect to the app\n"
                        + "opened                    list the screens the app opened\n"
                        + "tile listen|tap|stop      the quick-settings tile\n"
                        + "revoke                    the system withdraws the running VPN\n"
                        + "notifications             list the notifications the app shows\n"
                        + "boot                      send BOOT_COMPLETED\n"
                        + "alarm                     fire the next scheduled alarm\n"
                        + "grant install             allow installing unknown apps\n"
                        + "key <code> [handled|unhandled|none|garbage]  press a key; the Dart side answers so\n"
                        + "layout                    the window layout the view received\n"
                        + "picker [tap <row|name>|handle|refresh|type <text>|focus|drag <dy px>|dismiss]\n"
                        + "                          act in the open server picker sheet and show it\n"
                        + "app <package> <label>     install a launchable app\n"
                        + "quit");
                return;
            case "wait":
                DeviceHost.await(() -> false, (long) (Double.parseDouble(words[1]) * 1000));
                return;
            case "consent": {
                org.robolectric.shadows.ShadowActivity.IntentForResult request = resultScreen() == null ? null : shadowOf(activity).getNextStartedActivityForResult();
                if (request == null) {
                    System.out.println("! no consent screen is open");
                    return;
                }
                boolean allow = words.length > 1 && words[1].equals("allow");
                if (allow) ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                return;
            }
            case "browser": {
                Intent open = nextOpened();
                String url = open == null || open.getData() == null ? null : open.getData().toString();
                if (url == null) {
                    System.out.println("! the app opened no page");
                    return;
                }
                String redirect = StubServer.authorize(url + (words.length > 1 && words[1].equals("deny") ? "&deny=1" : ""));
                System.out.println("browser: " + url + "\n  -> " + redirect);
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
                return;
            }
            case "redirect":
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
                return;
            case "opened":
                for (Intent open; (open = nextOpened()) != null; ) {
                    System.out.println("opened: " + open.toUri(0));
                }
                return;
            case "tile":
                if (tile == null) tile = Robolectric.buildService(VpnTileService.class).create();
                if (words[1].equals("listen")) tile.get().onStartListening();
                else if (words[1].equals("tap")) tile.get().onClick();
                else tile.get().onStopListening();
                DeviceHost.idle();
                System.out.println("tile: " + describeTile());
                return;
            case "revoke":
                DeviceHost.service(FenmenexVpnService.class).onRevoke();
                DeviceHost.await(() -> DeviceHost.service(FenmenexVpnService.class) == null, 10000);
                return;
            case "notifications":
                printNotifications();
                return;
            case "boot":
                new BootReceiver().onReceive(activity.getApplicationContext(), new Intent(Intent.ACTION_BOOT_COMPLETED));
                return;
            case "alarm": {
                AlarmManager alarms = activity.getSystemService(AlarmManager.class);
                org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
                if (alarm == null) {
                    System.out.println("! no alarm scheduled");
                    return;
                }
                System.out.println("alarm at " + new java.util.Date(alarm.getTriggerAtMs()));
                shadowOf(alarms).fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                printNotifications();
                return;
            }
            case "app":
                DeviceHost.installApp(words[1], words[2], false);
                return;
            case "grant":
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                return;
            case "key": {
                // Unlike the Flutter framework, which answers each key event on its own, both the
                // down and the up event here get the same chosen reply, and "none" or "garbage"
                // send no reply or a non-boolean "handled" value.
                String answer = words.length > 2 ? words[2] : "handled";
                Object reply = answer.equals("none") ? null
                        : new JSONObject(answer.equals("garbage") ? "{\"handled\":\"maybe\"}" : "{\"handled\":" + answer.equals("handled") + "}");
                for (int action : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
                    activity.dispatchKeyEvent(new android.view.KeyEvent(action, Integer.parseInt(words[1])));
                    activity.engine.messenger.answer("flutter/keyevent", reply);
                }
                System.out.println("activity finishing: " + activity.isFinishing());
                return;
            }
            case "layout":
                System.out.println(activity.windowLayout);
                return;
            case "picker":
                picker(words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "");
                return;
            default:
                // As the Dart side's codec delivers them: maps, lists and plain values.
                Object arguments = words.length > 2 ? AccountPlugin.toPlainJson(new JSONTokener(words[2]).nextValue()) : null;
                android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                Reply reply = activity.engine.messenger.call(words[0], words[1], arguments);
                // A call that opens a screen (the VPN consent, the picker sheet) is answered once
                // the user is done with it.
                DeviceHost.await(() -> reply.done || resultScreen() != null
                        || org.robolectric.shadows.ShadowDialog.getLatestDialog() != sheet, 30000);
        }
    }

    /**
     * The open screen that awaits a result (the VPN consent). Robolectric logs every start here
     * too, plain ones with code -1 and pending-intent ones with 0: those are left to 'opened'.
     */
    private org.robolectric.shadows.ShadowActivity.IntentForResult resultScreen() {
        while (shadowOf(activity).peekNextStartedActivityForResult() != null
                && shadowOf(activity).peekNextStartedActivityForResult().requestCode <= 0) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        return shadowOf(activity).peekNextStartedActivityForResult();
    }

    private void printNotifications() {
        for (android.app.Notification n : shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " · " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
    }

    private Intent nextOpened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private String describeTile() {
        android.service.quicksettings.Tile qs = tile.get().getQsTile();
        return qs == null ? "(none)" : qs.getLabel() + " · " + qs.getSubtitle() + " · " + (qs.getState() == 2 ? "active" : "inactive");
    }

    /** The user's hand in the server picker sheet; then prints what the sheet shows. */
    private void picker(String action, String argument) {
        app.bridge.ServerPickerDialog sheet = activity.picker;
        if (sheet == null) {
            System.out.println("! no picker sheet is open");
            return;
        }
        List<android.view.View> rows = new ArrayList<>();
        for (int i = 0; i < sheet.getListLayout().getChildCount(); i++) {
            android.view.View row = sheet.getListLayout().getChildAt(i);
            if (row.isClickable()) rows.add(row);
        }
        switch (action) {
            case "tap" -> {
                for (int i = 0; i < rows.size(); i++) {
                    if (argument.equals(String.valueOf(i))
                            || String.valueOf(rows.get(i).getContentDescription()).toUpperCase().startsWith(argument.toUpperCase() + ",")) {
                        rows.get(i).performClick();
                        break;
                    }
                }
            }
            case "handle" -> sheet.root.getChildAt(0).performClick();
            case "refresh" -> {
                sheet.refreshButton.performClick();
                showSheet(sheet);
                DeviceHost.await(sheet.refreshButton::isEnabled, 30000);
            }
            case "type" -> sheet.searchField.setText(argument);
            case "focus" -> sheet.searchField.requestFocus();
            case "drag" -> {
                float y = sheet.dp(24), dy = Float.parseFloat(argument);
                long down = android.os.SystemClock.uptimeMillis();
                sheet.root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, 0, 100, y, 0));
                for (int step = 1; step <= 4; step++) {
                    sheet.root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + step * 16, 2, 100, y + dy * step / 4, 0));
                }
                System.out.println("drag: height " + sheet.dialog.getWindow().getAttributes().height + " px before release");
                sheet.root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 80, 1, 100, y + dy, 0));
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); // the height animation
            }
            case "dismiss" -> sheet.dialog.cancel();
            default -> { }
        }
        DeviceHost.idle();
        if (activity.picker != sheet || !sheet.dialog.isShowing()) System.out.println("sheet: closed");
        else showSheet(sheet);
    }

    private void showSheet(app.bridge.ServerPickerDialog sheet) {
        android.widget.TextView refresh = sheet.refreshButton;
        System.out.println("sheet: " + sheet.mode + ", height " + sheet.dialog.getWindow().getAttributes().height + " px of "
                + sheet.maxHeight + "; search \"" + sheet.searchField.getText() + "\"" + (sheet.searchField.hasFocus() ? " (focused)" : "")
                + "; refresh " + (refresh.isEnabled() ? "enabled" : "disabled") + ", alpha " + refresh.getAlpha()
                + ", \"" + refresh.getContentDescription() + "\"");
        for (int i = 0, row = 0; i < sheet.getListLayout().getChildCount(); i++) {
            android.view.View view = sheet.getListLayout().getChildAt(i);
            if (view instanceof android.widget.TextView text) System.out.println("  " + text.getText());
            if (!view.isClickable()) continue;
            StringBuilder line = new StringBuilder("  " + row++ + (view.isSelected() ? " [x]" : " [ ]"));
            texts(view, line);
            System.out.println(line);
        }
    }

    /** The texts of a row in order, and its flag's colour. */
    private static void texts(android.view.View view, StringBuilder line) {
        if (view instanceof android.widget.TextView text) line.append(" | ").append(text.getText());
        if (view instanceof app.bridge.CountryFlagView flag) {
            line.append(String.format(" flag #%06x", ((app.bridge.Facet) flag.facets.get(0)).color & 0xffffff));
        }
        if (view instanceof android.view.ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), line);
        }
    }

}
