/*
 * Exercises three host-side parts of MainActivity's engine view through AppTestBase's messenger.
 * The first is the flutter/sensitivecontent channel, which reads and writes the content view's
 * sensitivity. The second is key events, which are sent as JSON on flutter/keyevent, where the
 * Dart reply decides whether the activity still handles the key. The third is the window layout
 * callback, which must be registered only between start and stop.
 */
package ru.fenmenex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.DeviceHost;

/** The host-side parts of the engine's view: content sensitivity, key events, window layout. */
@RunWith(RobolectricTestRunner.class)
public class ViewHostPartsTest extends AppTestBase {
    @Test
    public void sensitiveContentChannelReadsAndSetsTheViewsSensitivity() {
        assertEquals(View.CONTENT_SENSITIVITY_AUTO, call("flutter/sensitivecontent", "SensitiveContent.getContentSensitivity").value);
        // The set method takes a bare int argument, so the test goes through messenger.call and
        // waits on the Reply itself.
        assertNull(DeviceHost.await(messenger.call("flutter/sensitivecontent", "SensitiveContent.setContentSensitivity",
                View.CONTENT_SENSITIVITY_SENSITIVE)).errorCode);
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, call("flutter/sensitivecontent", "SensitiveContent.getContentSensitivity").value);
        // The setting must reach the engine's view itself, which is the first child of
        // android.R.id.content.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, view.getContentSensitivity());
    }

    @Test
    public void keyGoesToDartSideAndUnhandledKeyGetsActivitysHandling() throws Exception {
        // Both replies mark the key as handled, so back never reaches the activity and it keeps
        // running.
        press(KeyEvent.KEYCODE_BACK, new JSONObject("{\"handled\":true}"), new JSONObject("{\"handled\":true}"));
        // keyCode 4 is KeyEvent.KEYCODE_BACK, sent with the android keymap on keydown.
        assertTrue(messenger.toDart.contains("flutter/keyevent message {\"type\":\"keydown\",\"keymap\":\"android\",\"keyCode\":4}"));
        assertFalse(activity.isFinishing());
        // No answer and an unreadable one count as unhandled: back reaches the activity and closes it.
        press(KeyEvent.KEYCODE_BACK, null, new JSONObject("{\"handled\":\"maybe\"}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void windowLayoutListenerIsRegisteredWhileStarted() {
        // Idling lets the layout info arrive. Under Robolectric it has no display features.
        DeviceHost.idle();
        assertEquals("WindowLayoutInfo{ DisplayFeatures[] }", String.valueOf(activity.windowLayout));
        // The callbacks map on this backend object shows whether activity.windowCallback is
        // currently registered, across pause/stop and start/resume.
        a0.n_2 backend = (a0.n_2) activity.windowRepository.c;
        assertTrue(backend.callbacks.containsKey(activity.windowCallback));
        controller.pause().stop();
        assertFalse(backend.callbacks.containsKey(activity.windowCallback));
        controller.start().resume();
        assertTrue(backend.callbacks.containsKey(activity.windowCallback));
    }

    /**
     * Each dispatch leaves one pending flutter/keyevent message. Answering it before the next
     * action pairs downReply with down and upReply with up.
     */
    private void press(int keyCode, Object downReply, Object upReply) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        messenger.answer("flutter/keyevent", downReply);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        messenger.answer("flutter/keyevent", upReply);
    }
}
