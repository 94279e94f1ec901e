// Stand-in for Flutter's FlutterActivity: creates the engine, lets the app configure it,
// attaches the plugins and passes activity results on to their listeners. Its content is the
// engine's view, with the view's host-side parts: the sensitive-content channel, the key events
// sent to the Dart side, and the window-layout listener. It also installs the device's Android
// Keystore stand-in where the host offers none.
package app.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.embedding.engine.systemchannels.SensitiveContentChannel;
import app.windowlayout.RegisterCallbackAction;
import app.windowlayout.WindowLayoutInfo;
import app.windowlayout.WindowRepositoryProvider;
import engine.FlutterEngine;
import host.ActivityBinding;
import messaging.ResultListener;
import stubs.keystore.AndroidKeyStoreProvider;
import ui.ContentSensitivityController;

public class ChannelActivity extends Activity {
    public FlutterEngine engine;
    public ActivityBinding binding;
    public x.b_2 windowRepository;
    /** The last window layout the view received. */
    public WindowLayoutInfo windowLayout;
    public final WindowCallback windowCallback = info -> windowLayout = info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setId(View.generateViewId());
        setContentView(view);
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        engine = new FlutterEngine(this);
        new ContentSensitivityController(view.getId(), this, new SensitiveContentChannel(engine.messenger));
        configureEngine(engine);
        binding = new ActivityBinding(this);
        engine.attachToActivity(binding);
    }

    /** The app adds its plugins and channels here. */
    public void configureEngine(FlutterEngine engine) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        windowRepository = WindowRepositoryProvider.getWindowInfoRepository(this);
        windowRepository.a(this, getMainExecutor(), windowCallback);
    }

    @Override
    protected void onStop() {
        new RegisterCallbackAction(windowRepository, windowCallback).invoke();
        super.onStop();
    }

    /** The Dart side sees each key first; a key it leaves unhandled gets the activity's own handling. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup");
        message.put("keymap", "android");
        message.put("keyCode", event.getKeyCode());
        KeyEventResponse response = handled -> {
            if (!handled) super.dispatchKeyEvent(event);
        };
        engine.messenger.send("flutter/keyevent", message, new ChannelHandler(0, new ChannelHandler(0, response)));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ResultListener listener : binding.resultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) return;
        }
    }

    @Override
    protected void onDestroy() {
        engine.destroy();
        super.onDestroy();
    }
}
