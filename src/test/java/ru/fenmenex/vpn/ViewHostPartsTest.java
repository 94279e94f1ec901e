package ru.fenmenex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.DeviceHost;

/** The host-side parts of the engine's view: content sensitivity. */
@RunWith(RobolectricTestRunner.class)
public class ViewHostPartsTest extends AppTestBase {
    @Test
    public void sensitiveContentChannelReadsAndSetsTheViewsSensitivity() {
        assertEquals(View.CONTENT_SENSITIVITY_AUTO, call("flutter/sensitivecontent", "SensitiveContent.getContentSensitivity").value);
        assertNull(DeviceHost.await(messenger.call("flutter/sensitivecontent", "SensitiveContent.setContentSensitivity",
                View.CONTENT_SENSITIVITY_SENSITIVE)).errorCode);
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, call("flutter/sensitivecontent", "SensitiveContent.getContentSensitivity").value);
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, view.getContentSensitivity());
    }
}
