/*
 * Drives the server picker bottom sheet opened by the picker channel's show call. Show's reply
 * stays open until a row tap answers it with the selection or a dismissal answers null. Helpers
 * flatten the sheet's list layout to strings, feed touch drags to its root, and read the window
 * height. The screen size is fixed at 360×800 dp so heights repeat across runs. Opening a sheet
 * starts pings on activity.executor; the @After method drains that executor so no ping writes into
 * the static cache after the next test clears it.
 */
package ru.fenmenex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.bridge.CountryFlagView;
import app.bridge.Facet;
import app.bridge.ServerPickerDialog;
import app.bridge.SheetState;
import app.bridge.VpnPlugin;
import messaging.Reply;
import stubs.host.DeviceHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ServerPickerTest extends AppTestBase {
    /** Lets the pings a sheet started finish before the next test clears their cache. */
    @After
    public void awaitPings() throws InterruptedException {
        // shutdown still runs queued pings; awaitTermination fails the test if they do not finish
        // within 30 s.
        activity.executor.shutdown();
        assertTrue(activity.executor.awaitTermination(30, TimeUnit.SECONDS));
    }

    private Reply show(boolean dark) {
        Reply reply = messenger.call("fenmenex/picker", "show", Map.of("dark", dark));
        // Opening a sheet leaves the reply pending; it is answered later by a tap or a dismissal.
        assertFalse(reply.done);
        return reply;
    }

    /** The list's rows and texts, without the dividers. */
    private static List<View> entries(ServerPickerDialog sheet) {
        List<View> entries = new ArrayList<>();
        for (int i = 0; i < sheet.getListLayout().getChildCount(); i++) {
            View entry = sheet.getListLayout().getChildAt(i);
            // The list also holds divider views. Plain TextViews (messages) and clickable rows are
            // kept.
            if (entry instanceof TextView || entry.isClickable()) entries.add(entry);
        }
        return entries;
    }

    /** The texts of each list entry, joined by "|"; the selected row starts with "*". */
    private static List<String> rows(ServerPickerDialog sheet) {
        // Example: the selected auto row becomes "*AUTO · Самый быстрый|Сейчас: Япония".
        return entries(sheet).stream().map(entry -> (entry.isSelected() ? "*" : "") + texts(entry)).toList();
    }

    private static String texts(View view) {
        if (view instanceof TextView text) return text.getText().toString();
        List<String> texts = new ArrayList<>();
        // The pattern match is part of the loop condition, so a view that is neither a TextView
        // nor a ViewGroup yields "". Empty child texts are skipped so that no "||" appears.
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            String inner = texts(group.getChildAt(i));
            if (!inner.isEmpty()) texts.add(inner);
        }
        return String.join("|", texts);
    }

    private static View row(ServerPickerDialog sheet, int index) {
        return entries(sheet).get(index);
    }

    private int height(ServerPickerDialog sheet) {
        // Window height in pixels, as set on the dialog's layout attributes.
        return sheet.dialog.getWindow().getAttributes().height;
    }

    /** A finger on the sheet's top moves by dy in two steps; answers the height before release. */
    private int drag(ServerPickerDialog sheet, int dy) {
        long down = SystemClock.uptimeMillis();
        // The touch starts 24 dp below the sheet's top, on the handle area. The move is split in
        // two so the sheet sees a drag in progress, and the height is read before ACTION_UP
        // because release snaps it. The 300 ms idle lets the snap finish.
        float y = sheet.dp(24);
        sheet.root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
        sheet.root.dispatchTouchEvent(MotionEvent.obtain(down, down + 16, MotionEvent.ACTION_MOVE, 100, y + dy / 2f, 0));
        sheet.root.dispatchTouchEvent(MotionEvent.obtain(down, down + 32, MotionEvent.ACTION_MOVE, 100, y + dy, 0));
        int dragged = height(sheet);
        sheet.root.dispatchTouchEvent(MotionEvent.obtain(down, down + 48, MotionEvent.ACTION_UP, 100, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return dragged;
    }

    /** Imports the panel's subscription and opens the sheet once its pings are measured. */
    private Reply subscribeAndShow() {
        subscribe("picker");
        Reply reply = show(true);
        // The refresh button turns enabled once the first round of pings ends, so the rows then
        // hold measured delays.
        assertTrue(DeviceHost.await(activity.picker.refreshButton::isEnabled, 30000));
        return reply;
    }

    @Test
    public void showOpensOneSheetWithAutoAndServerRows() {
        subscribe("picker");
        // Seeds delays: 40 shows as "40 ms", -1 as no connection, and the unseeded Mobile as "—".
        // The auto row names Japan because 25 is the lowest of 40 and 25.
        VpnPlugin.cache.putAll(Map.of("DE", 40, "FI", -1, "JP", 25));
        Reply first = show(true);
        ServerPickerDialog sheet = activity.picker;
        assertSame(sheet.dialog, ShadowDialog.getLatestDialog());
        assertTrue(sheet.dialog.isShowing());
        // Dark sheets use #090909 as the background; the light sheet further down uses #f6f3ed.
        assertEquals(Color.parseColor("#090909"), ((GradientDrawable) sheet.root.getBackground()).getColor().getDefaultColor());
        assertEquals(List.of("*AUTO · Самый быстрый|Сейчас: Япония", "DE|Германия|40 ms", "FI|Финляндия|нет связи",
                "JP|Япония|25 ms", "MOBILE|Для мобильного интернета|—"), rows(sheet));
        // Germany has its own flag; the manual server's is grey.
        List<Integer> colors = new ArrayList<>();
        for (int index : new int[] {1, 4}) {
            // The flag is the first child of the row's first child; the test reads the colour of
            // its first facet.
            CountryFlagView flag = (CountryFlagView) ((ViewGroup) ((ViewGroup) row(sheet, index)).getChildAt(0)).getChildAt(0);
            colors.add(((Facet) flag.facets.get(0)).color);
        }
        assertEquals(List.of(Color.parseColor("#3b6fd4"), Color.rgb(106, 106, 106)), colors);

        // A second show while a sheet is open answers at once with null and keeps the same sheet;
        // the first reply stays pending.
        Reply second = messenger.call("fenmenex/picker", "show", Map.of("dark", false));
        assertTrue(second.done);
        assertNull(second.value);
        assertSame(sheet, activity.picker);
        assertFalse(first.done);

        // Cancelling and idling clears activity.picker, so the next show builds a new sheet, here
        // with the light background.
        sheet.dialog.cancel();
        DeviceHost.idle();
        show(false);
        assertEquals(Color.parseColor("#f6f3ed"), ((GradientDrawable) activity.picker.root.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void searchFiltersByCodeAndNameWithoutAutoRow() {
        subscribeAndShow();
        ServerPickerDialog sheet = activity.picker;
        // Matching ignores case and covers the Russian name ("фин" finds Финляндия) and the code
        // ("jp" finds JP). The auto row is hidden while searching, so exactly one row remains.
        sheet.searchField.setText("фин");
        assertEquals(1, rows(sheet).size());
        assertTrue(rows(sheet).get(0).startsWith("FI|Финляндия|"));
        sheet.searchField.setText("jp");
        assertTrue(rows(sheet).get(0).startsWith("JP|Япония|"));
        sheet.searchField.setText("zz");
        // With no match, a single message TextView replaces the list; clearing the field restores
        // auto plus four servers.
        assertEquals(List.of("Ничего не найдено"), rows(sheet));
        sheet.searchField.setText("");
        assertEquals(5, rows(sheet).size());

        sheet.dialog.cancel();
        // After the subscription is cleared, the auto row loses its current pick and a message
        // replaces the server rows.
        assertNull(call("fenmenex/vpn", "clearSubscription").errorCode);
        show(true);
        assertEquals(List.of("*AUTO · Самый быстрый|Самый низкий пинг",
                "В подписке нет серверов по странам. Обновите подписку в разделе «Аккаунт и подписка»."), rows(activity.picker));
    }

    @Test
    public void focusHandleAndDragSizeTheSheet() {
        subscribeAndShow();
        ServerPickerDialog sheet = activity.picker;
        int compact = height(sheet);
        assertEquals(SheetState.COMPACT, sheet.mode);
        // The sheet opens compact, below its maximum height.
        assertTrue(compact < sheet.maxHeight);

        // Focusing search expands the sheet; a handle click collapses it and drops focus; further
        // clicks toggle between the two heights. The third click leaves the sheet compact before
        // the drags.
        sheet.searchField.requestFocus();
        assertEquals(SheetState.EXPANDED, sheet.mode);
        assertEquals(sheet.maxHeight, height(sheet));
        View handle = sheet.root.getChildAt(0);
        handle.performClick();
        assertEquals(SheetState.COMPACT, sheet.mode);
        assertFalse(sheet.searchField.hasFocus());
        assertEquals(compact, height(sheet));
        handle.performClick();
        assertEquals(sheet.maxHeight, height(sheet));
        handle.performClick();

        // Dragging up 100 px raises the height by exactly 100 while the finger is down, and
        // release snaps to expanded.
        assertEquals(compact + 100, drag(sheet, -100));
        assertEquals(SheetState.EXPANDED, sheet.mode);
        assertEquals(sheet.maxHeight, height(sheet));
        // From expanded, a 100 px drag down collapses the sheet; a 20 px drag from compact snaps
        // back; a 100 px drag from compact dismisses it, and idling then clears activity.picker.
        drag(sheet, 100);
        assertEquals(SheetState.COMPACT, sheet.mode);
        assertEquals(compact, height(sheet));
        drag(sheet, 20);
        assertEquals(compact, height(sheet));
        assertTrue(sheet.dialog.isShowing());
        drag(sheet, 100);
        assertFalse(sheet.dialog.isShowing());
        DeviceHost.idle();
        assertNull(activity.picker);
    }

    @Test
    public void refreshDimsTheButtonUntilNewDelaysArrive() {
        subscribe("picker");
        show(true);
        ServerPickerDialog sheet = activity.picker;
        // While the first pings run, the button is dimmed to 0.45 with a checking description, and
        // rows show "—".
        assertFalse(sheet.refreshButton.isEnabled());
        assertEquals(0.45f, sheet.refreshButton.getAlpha(), 0f);
        assertEquals("Проверка задержки", sheet.refreshButton.getContentDescription());
        assertEquals("DE|Германия|—", rows(sheet).get(1));

        assertTrue(DeviceHost.await(sheet.refreshButton::isEnabled, 30000));
        // Once delays arrive, the button returns to full alpha with its action description, and
        // every server row ends in "N ms".
        assertEquals(1f, sheet.refreshButton.getAlpha(), 0f);
        assertEquals("Проверить задержку серверов", sheet.refreshButton.getContentDescription());
        for (String row : rows(sheet).subList(1, 5)) assertTrue(row, row.matches(".*\\|\\d+ ms"));
    }

    @Test
    public void rowTapSavesSelectionAndAnswersOnceDismissAnswersNull() {
        Reply reply = subscribeAndShow();
        ServerPickerDialog sheet = activity.picker;
        // Tapping DE answers the pending reply with the selection, closes the sheet, and saves DE
        // for the status call.
        row(sheet, 1).performClick();
        DeviceHost.idle();
        assertEquals(Map.of("selection", "DE"), reply.value);
        assertFalse(sheet.dialog.isShowing());
        assertNull(activity.picker);
        assertEquals("DE", ((Map<?, ?>) call("fenmenex/vpn", "status").value).get("selection"));

        Reply auto = show(true);
        // The reopened sheet marks DE as selected and not auto; tapping row 0 answers AUTO.
        assertTrue(rows(activity.picker).get(1).startsWith("*DE"));
        assertFalse(rows(activity.picker).get(0).startsWith("*"));
        row(activity.picker, 0).performClick();
        DeviceHost.idle();
        assertEquals(Map.of("selection", "AUTO"), auto.value);

        Reply dismissed = show(true);
        // Dismissing answers null and leaves the saved selection as it was.
        activity.picker.dialog.cancel();
        DeviceHost.idle();
        assertTrue(dismissed.done);
        assertNull(dismissed.value);
        assertEquals("AUTO", ((Map<?, ?>) call("fenmenex/vpn", "status").value).get("selection"));
        // The test made three shows, and exactly three lines with this prefix reach Dart.
        assertEquals(3, messenger.toDart.stream().filter(line -> line.startsWith("fenmenex/picker show")).count());
    }
}
