/*
 * Stand-in for Flutter's FlutterActivity: on create it builds the stand-in FlutterEngine,
 * registers the generated plugins (io.flutter.plugins.GeneratedPluginRegistrant, found by name as
 * Flutter does) and attaches them to this activity; results and permission answers go to them.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, engine);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plugins were not registered", e);
        }
        engine.attachToActivity(this);
    }

    public FlutterEngine getFlutterEngine() { return engine; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        engine.getActivityPluginBinding().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        engine.getActivityPluginBinding().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        engine.detachFromActivity();
        engine.destroy();
        super.onDestroy();
    }
}
