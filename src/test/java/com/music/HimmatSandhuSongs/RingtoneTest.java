/*
 * Drives the main activity's track menu to make an asset track the notification, alarm or ringtone
 * sound, and checks the MediaStore insert, the new system default and the outcome names collected
 * in events. setUp mounts storage and grants the storage permission, so each test starts on the
 * path that succeeds and removes only what it needs to reach a refusal. Other cases go through the
 * write-settings screen and the runtime storage permission request, or are refused for live
 * streams, unmounted storage and devices without a phone.
 */
package com.music.HimmatSandhuSongs;

import static com.music.HimmatSandhuSongs.PlaylistManagerTest.entries;
import static com.music.HimmatSandhuSongs.PlaylistManagerTest.trackMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private List<String> events;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Listening starts before any test launches the activity, so no outcome reported by the
        // service is missed.
        events = PlaylistManagerTest.listen(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Picks an entry of a row's track menu. */
    private static void choose(Audio552480 a, int row, String entry) {
        // Searches the menu by title from position 0, so the entry must be present; idling the
        // main looper afterwards runs the work the click posts.
        ListView menu = trackMenu(a, row);
        int i = 0;
        while (!entry.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString()))
            i++;
        shadowOf(menu).performItemClick(i);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Presses a button of the newest alert dialog, such as the write-settings prompt, and lets the
     * resulting work run.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * MODE_ALLOWED lets the app change the default sounds directly; MODE_ERRORED makes it ask to
     * open the system write-settings screen first.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void eachSoundTypeCopiesTheAssetAddsItToTheMediaStoreAndBecomesTheDefault() throws Exception {
        Audio552480 a = AndroidHost.launch().get();
        // The four arrays run in parallel; kinds lists IS_ALARM, IS_NOTIFICATION and IS_RINGTONE
        // in that order, so the notification case expects "false true false".
        String[] entries = {"Set as notification sound", "Set as alarm sound", "Set as ringtone"};
        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE};
        String[] dirs = {Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_RINGTONES};
        String[] kinds = {"false true false", "true false false", "false false true"};
        // Reference bytes for the byte-for-byte check below; row 1 of the launched playlist is the
        // tone2.wav track, as the expected DISPLAY_NAME shows.
        byte[] asset = a.getAssets().open("tone2.wav").readAllBytes();
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        for (int i = 0; i < 3; i++) {
            choose(a, 1, entries[i]);
            AndroidHost.pump();
            // Insert statements pile up across iterations, one for each sound type, so get(i) is
            // the insert made in this iteration.
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals(dirs[i] + " tone2.wav " + kinds[i], values.getAsString(MediaColumns.RELATIVE_PATH) + " " + values.getAsString(MediaColumns.DISPLAY_NAME)
                    + " " + values.getAsBoolean(AudioColumns.IS_ALARM) + " " + values.getAsBoolean(AudioColumns.IS_NOTIFICATION) + " " + values.getAsBoolean(AudioColumns.IS_RINGTONE));
            // Reading the new default URI back proves that the copied file matches the asset.
            try (InputStream in = a.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(a, types[i]))) {
                assertArrayEquals(asset, in.readAllBytes());
            }
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", events.toString());
    }

    @Test
    public void writeSettingsScreenThenGoesOnAndADeclineOrARefusedPermissionDropsTheRequest() {
        // The app-op is refused before launch, so choosing a sound first shows the prompt whose
        // positive button opens the settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio552480 a = AndroidHost.launch().get();
        choose(a, 0, "Set as alarm sound");
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS package:com.music.HimmatSandhuSongs", settings.getAction() + " " + settings.getData());
        // The permission is granted while the settings screen is open; the request still completes
        // although the result code is 0, so the app checks the app-op rather than the result code.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, 0, null);
        AndroidHost.pump();
        assertEquals("[RINGTONE_SET]", events.toString());

        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(a, 0, "Set as notification sound");
        // Declining the prompt starts no settings screen and adds no event.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With write settings allowed but storage denied, the activity asks for the storage
        // permission with request code 2; answering -1, PERMISSION_DENIED, drops the request.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(a, 0, "Set as notification sound");
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        AndroidHost.pump();
        assertEquals("[RINGTONE_SET]", events.toString());
        // Neither of the dropped requests changed the notification default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamsMissingStorageAndRingtonesWithoutTelephonyAreRefused() throws Exception {
        // Saves a playlist whose first track is the live "Live" and whose second is the on-demand
        // tone1.wav, so rows 0 and 1 below pick those two.
        PlaylistTest.save(PlaylistTest.playlist(PlaylistManagerTest.NAME, "Live", "tone1.wav"), PlaylistManagerTest.FILE, 0);
        Audio552480 a = AndroidHost.launch().get();
        choose(a, 0, "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(a, 1, "Set as alarm sound");
        assertEquals("No external storage: unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Captured while a phone is present, because a menu opened after the phone type becomes
        // NONE no longer offers the ringtone entry; selecting the item directly then exercises the
        // activity's own check.
        MenuItem ringtone = (MenuItem) trackMenu(a, 1).getAdapter().getItem(1);
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(trackMenu(a, 1)).contains("ringtone"));
        a.onContextItemSelected(ringtone);
        assertEquals("This device has no phone: unable to set a ringtone.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started a service.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
