// Stand-in for Flutter's FlutterActivity: creates the engine, lets the app configure it,
// attaches the plugins and passes activity results on to their listeners. It also installs the
// device's Android Keystore stand-in where the host offers none.
package app.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.security.Security;

import engine.FlutterEngine;
import host.ActivityBinding;
import messaging.ResultListener;
import stubs.keystore.AndroidKeyStoreProvider;

public class ChannelActivity extends Activity {
    public FlutterEngine engine;
    public ActivityBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        engine = new FlutterEngine(this);
        configureEngine(engine);
        binding = new ActivityBinding(this);
        engine.attachToActivity(binding);
    }

    /** The app adds its plugins and channels here. */
    public void configureEngine(FlutterEngine engine) {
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
