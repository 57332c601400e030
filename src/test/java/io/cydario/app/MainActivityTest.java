/*
 * Robolectric tests of MainActivity's launch flow. Stored progress holds back the connected app
 * and shows an offer dialog in the progress's language. The positive button opens a document
 * picker, writes a hashed JSON backup, sets the offer flag and then opens the app. The negative
 * button sets the flag and opens the app, and cancelling the dialog finishes without changes. Each
 * test seeds preferences through start(), then drives the dialog with click() or pickInto().
 */
package io.cydario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Stored progress used by most tests. Its "en" locale decides the dialog language even when
     * the default locale is different.
     */
    private static final String STATE = "{\"locale\":\"en\",\"level\":3}";
    /**
     * The form that opened() returns for the view intent sent to the start URL: the action, then
     * the data string.
     */
    private static final String CONNECTED = "android.intent.action.VIEW https://cydario.io/";
    /**
     * The picker's result URI. pickInto() registers an output stream for it, so the backup's bytes
     * land in memory.
     */
    private static final Uri DOCUMENT = Uri.parse("content://docs/backup.json");

    /**
     * The file name and the keys "state" and "connected_backup_offered" must match the ones
     * MainActivity reads and writes.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("cydario_progress_v1", Activity.MODE_PRIVATE);
    }

    private MainActivity start(String state) {
        // commit() writes synchronously, so onCreate, run by setup(), already sees the seeded
        // state.
        prefs().edit().putString("state", state).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private boolean offered() {
        return prefs().getBoolean("connected_backup_offered", false);
    }

    /**
     * getNextStartedActivity() removes the intent it returns from the queue, so each call yields
     * the next launch, or null when none is left.
     */
    private static String opened(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getAction() + " " + started.getDataString();
    }

    /** The latest dialog, which must be showing: a dismissed one was not offered again. */
    private static AlertDialog offer() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(int button) {
        offer().getButton(button).performClick();
        // Runs the tasks posted to the main looper, so the click's launches, toasts and preference
        // writes are done before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Accepts the offer, answers the picker with RESULT_OK and DOCUMENT, and returns the picker
     * intent for checks on its action, type and title.
     */
    private static Intent pickInto(Activity activity, ByteArrayOutputStream out) {
        click(AlertDialog.BUTTON_POSITIVE);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity.getContentResolver()).registerOutputStream(DOCUMENT, out);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        return pick;
    }

    @Test
    public void noProgressOpensConnectedAppAtOnce() {
        // An empty JSON object counts as no progress, so no dialog appears.
        assertEquals(CONNECTED, opened(start("{}")));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void storedProgressHoldsLaunchAndOffersInItsLanguage() {
        assertNull(opened(start("{\"locale\":\"fa\"}")));
        assertEquals("ادامه", offer().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The default locale becomes "fa". The "en" state still gets an English title, while
        // unparsable state falls back to the default locale.
        Locale.setDefault(new Locale("fa"));
        start(STATE);
        assertEquals("Keep your offline progress", shadowOf(offer()).getTitle());
        start("not json");
        assertEquals("پیشرفت نسخهٔ آفلاین را نگه دار", shadowOf(offer()).getTitle());
    }

    @Test
    public void saveBackupWritesHashedJsonThenOpens() throws Exception {
        MainActivity activity = start(STATE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Intent pick = pickInto(activity, out);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("application/json", pick.getType());
        assertEquals("Cydario-offline-progress.json", pick.getStringExtra(Intent.EXTRA_TITLE));

        JSONObject backup = new JSONObject(out.toString("UTF-8"));
        assertEquals("cydario.progress", backup.getString("format"));
        assertEquals(1, backup.getInt("backup_version"));
        assertEquals(STATE, backup.getString("state_json"));
        // The expected hash is SHA-256 over the state's UTF-8 bytes. BigInteger(1, …) reads the
        // digest as positive, and %064x keeps leading zeros as 64 hex digits.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(STATE.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%064x", new BigInteger(1, digest)), backup.getString("sha256"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Backup saved"));
        assertTrue(offered());
        assertEquals(CONNECTED, opened(activity));
    }

    @Test
    public void failedOrAbandonedSaveOffersAgain() {
        // With this 2,000,001-character state the save fails. The stream stays empty and a "Could
        // not save" toast appears.
        MainActivity activity = start("x".repeat(2_000_001));
        click(AlertDialog.BUTTON_POSITIVE);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker shows the offer again.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        offer();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pickInto(activity, out);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not save"));
        offer();
        assertEquals(0, out.size());
        assertFalse(offered());
        // The picker is the last activity started: the connected app did not open.
        assertTrue(opened(activity).startsWith(Intent.ACTION_CREATE_DOCUMENT));
    }

    @Test
    public void continueOpensAndLaterStartsSkipTheOffer() {
        MainActivity activity = start(STATE);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(offered());
        assertEquals(CONNECTED, opened(activity));
        // With the flag set, a new launch opens the app at once even though progress is still
        // stored.
        assertNotNull(opened(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertEquals(STATE, prefs().getString("state", null));
    }

    @Test
    public void cancellingTheOfferFinishesAndChangesNothing() {
        MainActivity activity = start(STATE);
        // Cancelling the dialog, unlike either button, finishes the activity without setting the
        // flag or opening anything.
        offer().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(offered());
        assertNull(opened(activity));
    }
}
