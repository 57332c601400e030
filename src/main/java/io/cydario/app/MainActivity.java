/*
 * Holds the web app's launch until the user has been offered one export of offline progress kept
 * in local preferences. If stored state is present and the offer flag is unset, a dialog offers to
 * save a backup or continue. Saving opens a document picker, and the result handler writes a JSON
 * envelope holding the state and its SHA-256 digest before launching. A failed or cancelled save
 * shows the dialog again, and cancelling the dialog finishes the activity.
 */
package io.cydario.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends LauncherActivity {
    /**
     * Request code that lets onActivityResult match the picker result to this export.
     */
    private static final int EXPORT_LEGACY = 41;

    private SharedPreferences legacy() {
        return getSharedPreferences("cydario_progress_v1", MODE_PRIVATE);
    }

    /**
     * True only while the offer flag is unset and the state is longer than two characters, so the
     * default "{}" never triggers the offer.
     */
    private boolean needsBackup() {
        String state = legacy().getString("state", "{}");

        return !legacy().getBoolean("connected_backup_offered", false)
                && state != null && state.length() > 2;
    }

    /**
     * Reads "locale" from the stored state JSON, falling back to the device language when the key
     * is absent or the state fails to parse.
     */
    private boolean persian() {
        try {
            return "fa".equals(new JSONObject(legacy().getString("state", "{}"))
                    .optString("locale", Locale.getDefault().getLanguage()));
        } catch (Exception ignored) {
            return "fa".equals(Locale.getDefault().getLanguage());
        }
    }

    private String text(String english, String persian) {
        return persian() ? persian : english;
    }

    @Override
    protected boolean shouldLaunchImmediately() {
        // Hold the launch while the backup offer for stored offline progress is pending.
        return !needsBackup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same check as shouldLaunchImmediately, so the dialog takes the place of the
        // immediate launch.
        if (needsBackup()) {
            offerBackup();
        }
    }

    private void offerBackup() {
        new AlertDialog.Builder(this)
                .setTitle(text("Keep your offline progress", "پیشرفت نسخهٔ آفلاین را نگه دار"))
                .setMessage(text(
                        "Save a backup before opening the connected app. Then import it in Settings after signing in. Your previous data is retained on this device.",
                        "پیش از ورود به نسخهٔ آنلاین، پشتیبان بگیر. سپس وارد حسابت شو و در تنظیمات، همان فایل را بازیابی کن. داده‌های قبلی روی گوشی نگه داشته می‌شوند."))
                .setPositiveButton(text("Save backup", "ذخیرهٔ پشتیبان"), (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/json");
                    intent.putExtra(Intent.EXTRA_TITLE, "Cydario-offline-progress.json");
                    startActivityForResult(intent, EXPORT_LEGACY);
                })
                .setNegativeButton(text("Continue", "ادامه"), (dialog, which) -> openConnected())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    /**
     * Setting the flag makes needsBackup false on later starts, so after Continue or a successful
     * save the offer is not shown again.
     */
    private void openConnected() {
        legacy().edit().putBoolean("connected_backup_offered", true).apply();
        launchTwa();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != EXPORT_LEGACY) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                String state = legacy().getString("state", "{}");
                // States over two million characters are refused; the throw reaches the catch
                // below, which reports the failure and reopens the dialog.
                if (state == null || state.length() > 2_000_000) {
                    throw new IllegalStateException();
                }
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(state.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte value : digest) {
                    // Masking with 0xff keeps each value in 0..255, so byte -1 prints as "ff"
                    // rather than a sign-extended value.
                    hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                // The digest covers the UTF-8 bytes of state_json exactly as stored, so it can be
                // recomputed from that field to check the copy.
                JSONObject backup = new JSONObject()
                        .put("format", "cydario.progress")
                        .put("backup_version", 1)
                        .put("created_at", Instant.now().toString())
                        .put("state_json", state)
                        .put("sha256", hex.toString());
                try (OutputStream out = getContentResolver()
                        .openOutputStream(data.getData())) {
                    if (out == null) {
                        throw new IllegalStateException();
                    }
                    out.write(backup.toString().getBytes(StandardCharsets.UTF_8));
                }
                Toast.makeText(this,
                        text("Backup saved. Import it in Settings after signing in.",
                                "پشتیبان ذخیره شد. پس از ورود، در تنظیمات بازیابی‌اش کن."),
                        Toast.LENGTH_LONG).show();
                // Runs only after the write completes; any exception skips it and reopens the
                // offer.
                openConnected();
            } catch (Exception ignored) {
                Toast.makeText(this,
                        text("Could not save. Your previous progress is retained.",
                                "ذخیره نشد؛ پیشرفت قبلی همچنان نگه داشته شده."),
                        Toast.LENGTH_LONG).show();
                offerBackup();
            }
        } else {
            // A cancelled picker or a missing URI shows the dialog again instead of launching.
            offerBackup();
        }
    }
}
