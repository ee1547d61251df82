// Stand-in for the Flutter embedding: io.flutter.embedding.android.FlutterActivity.
// A plain FrameLayout stands for the Flutter view.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationTargetException;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        // A new engine is made for each activity and runs no Dart code here, unlike Flutter, whose
        // engine runs the app's entrypoint.
        engine = new FlutterEngine(this);
        configureFlutterEngine(engine);
        engine.getPlugins().attachToActivity(this);
    }

    /** Runs the program's GeneratedPluginRegistrant.registerWith(engine) when that class exists. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Class<?> registrant;
        try {
            registrant = Class.forName("io.flutter.plugins.GeneratedPluginRegistrant");
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            registrant.getMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
        } catch (InvocationTargetException e) {
            // A failure inside registerWith is rethrown, unwrapped where possible, so onCreate
            // fails. The Flutter embedding logs such failures instead.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    protected void onDestroy() {
        if (engine != null) {
            engine.getPlugins().detachFromActivity();
            cleanUpFlutterEngine(engine);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (engine != null) {
            engine.getPlugins().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (engine != null) {
            engine.getPlugins().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
