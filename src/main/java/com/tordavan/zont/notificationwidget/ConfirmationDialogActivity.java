/*
 * Shows a yes/no confirmation before a widget command is forwarded to WidgetService. The launching
 * Intent's action and data URI are copied into a new service Intent. The URI's second path segment
 * becomes the dialog title, and the third chooses between enable and disable wording, while the
 * action chooses the noun. Confirming starts the service and finishes the activity. Declining,
 * dismissing or a five-second timeout finishes it without sending.
 */
package com.tordavan.zont.notificationwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ConfirmationDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "activity_confirmation_dialog"));
        Intent intent = getIntent();
        // Reuses the action and data of the launching Intent so WidgetService receives the same
        // command; other extras are not copied.
        final Intent serviceIntent = new Intent(intent.getAction(),
                intent.getData(),
                getApplicationContext(),
                WidgetService.class);

        // The locked-screen marker is the only extra carried over, and only when it is true.
        if (intent.getBooleanExtra("IS_FROM_LOCKED_INTENT_PROXY_ACTIVITY", false)) {
            serviceIntent.putExtra("IS_FROM_LOCKED_INTENT_PROXY_ACTIVITY", true);
        }
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(new ContextThemeWrapper(this,
                        android.R.style.Theme_DeviceDefault));
        if (intent.getData() != null) {
            dialogBuilder.setTitle(intent.getData().getPathSegments().get(1));
            // Any third segment other than "disable" produces the enable wording.
            String commandMsg = intent.getData().getPathSegments().get(2).equals("disable")
                    ? "Отключить" : "Включить";

            // For an action not listed here, the message stays as the bare verb with no object.
            if ("com.tordavan.zont.CHANGE_GUARD".equals(intent.getAction()) || "com.tordavan.zont.CHANGE_GUARD_Z3K".equals(intent.getAction()))
                commandMsg += " охрану?";
            else if ("com.tordavan.zont.CHANGE_AUTOSTART".equals(intent.getAction()))
                commandMsg += " автозапуск?";
            else if ("com.tordavan.zont.CHANGE_SIREN".equals(intent.getAction()))
                commandMsg += " сирену?";
            else if ("com.tordavan.zont.CHANGE_ENGINE_BLOCK".equals(intent.getAction()))
                commandMsg += " блокировку двигателя?";
            else if ("com.tordavan.zont.CHANGE_WEBASTO".equals(intent.getAction()))
                commandMsg += " подогрев?";

            dialogBuilder.setMessage(commandMsg);
        } else {
            dialogBuilder.setMessage("Are you sure?");
        }
        dialogBuilder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startService(serviceIntent);
                Toast.makeText(ConfirmationDialogActivity.this, "Отправка команды...", Toast.LENGTH_LONG).show();
                finish();
            }
        });
        dialogBuilder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Back presses and outside taps also dismiss the dialog, so the activity finishes however
        // the dialog closes.
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // Timer runs its task on its own background thread, and timer.cancel inside the task ends
        // that thread after the single run.
        final Timer timer = new Timer();

        // Close the dialog automatically after 5 seconds
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Dismissing here also fires the dismiss listener, which calls finish as well.
                dialog.dismiss();
                timer.cancel();
                finish();
            }
        }, 5000);
    }
}
