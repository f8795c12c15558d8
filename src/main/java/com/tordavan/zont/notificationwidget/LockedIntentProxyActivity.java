/*
 * On API 26 and later, asks for the keyguard to be dismissed and forwards the widget's intent only
 * from onDismissSucceeded; any other outcome just finishes. The forwarded intent keeps the
 * original action and data, gains the IS_FROM_LOCKED_INTENT_PROXY_ACTIVITY flag, and goes to
 * ConfirmationDialogActivity or WidgetService depending on the saved settings.
 */
package com.tordavan.zont.notificationwidget;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * A widget's command while the phone is locked with a secure lock: shown over the lock screen, it
 * asks the system to dismiss the keyguard and only then forwards the command, to the confirmation
 * dialog when confirmation is on, else straight to WidgetService.
 */
public class LockedIntentProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // requestDismissKeyguard needs API 26: older phones send nothing while locked
            Log.i("ZONTWIDGETS", "LockedIntentProxyActivity: can't dismiss the keyguard");
            finish();
            return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
            @Override
            public void onDismissSucceeded() {
                forward();
                // Forward first, then finish. Every callback finishes, so the activity never stays
                // over the lock screen.
                finish();
            }

            @Override
            public void onDismissCancelled() {
                finish();
            }

            @Override
            public void onDismissError() {
                finish();
            }
        });
    }

    private void forward() {
        StartParams params = StartParams.loadFromSharedPreferences(getSharedPreferences(WidgetService.PREFS, MODE_PRIVATE));
        // The settings are read from storage at the moment of forwarding. With nothing saved, the
        // command goes straight to the service without confirmation.
        boolean confirmation = params != null && params.enable_confirmation;
        // The action and data identify the command and the device, so they are copied as they are;
        // other extras of the incoming intent are not copied.
        Intent intent = new Intent(getIntent().getAction(), getIntent().getData(), this,
                confirmation ? ConfirmationDialogActivity.class : WidgetService.class);
        intent.putExtra("IS_FROM_LOCKED_INTENT_PROXY_ACTIVITY", true);
        if (confirmation) {
            startActivity(intent);
        } else {
            startService(intent);
        }
    }
}
