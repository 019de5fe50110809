/*
 * Tests making a track the ringtone, notification or alarm sound from a row's context menu,
 * through the write-settings and storage permission steps, and SetRingtoneService's error answers.
 * LegacyMediaStore is registered as the "media" provider so inserted rows keep the _data path.
 * sound reads RingtoneManager's default URI for a type and looks that row up, giving the title,
 * the three flags and the copied file's length. launch grants storage and mounts external storage,
 * so each test starts on the path to success and removes one condition at a time.
 */
package com.music.ParmishVermaSongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /** The media store of the devices the app targets (legacy storage): Robolectric's refuses _data */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * In-memory database, since create(null) names no file; it lives only as long as the
         * provider.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // sound reads by column index, so the order matters: 1 is _data, 2 is title, and 4 to
            // 6 are the ringtone, notification and alarm flags.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data, title, mime_type, is_ringtone, is_notification, is_alarm, is_music)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Ignores the caller's selection and returns the row whose _id is the URI's last
            // segment, which suffices for the single-item URIs sound queries.
            return db.query("audio", columns, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the URI; that URI is what becomes the default sound's URI.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private Audio522385 screen;

    @Before
    public void launch() throws Exception {
        host = AppHost.install();
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = host.launch().get();
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    /** The default sound of that type: its title, ringtone/notification/alarm flags and file size */
    private String sound(int type) {
        // Pumps first so a pending set-sound job finishes before the default is read.
        host.pump();
        Uri uri = getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            row.moveToFirst();
            // For example, "Morning Raga 100 40138" is the title, ringtone 1, notification 0,
            // alarm 0, then the copied file's length in bytes.
            return row.getString(2) + " " + row.getInt(4) + row.getInt(5) + row.getInt(6) + " " + new File(row.getString(1)).length();
        }
    }

    private void canWriteSettings(int mode) {
        // MODE_ERRORED makes the app unable to write system settings, so the screen asks first;
        // MODE_ALLOWED lifts that.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Presses that button of the screen's confirm dialog */
    private void answer(int button) {
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.pump();
    }

    /** Answers the screen's storage permission request */
    private void permit(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The result is delivered by hand because Robolectric only records the request.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    @Test
    public void bundledSongBecomesEachDefaultSound() {
        host.chooseFromContextMenu(host.row(screen, 0), "Set as ringtone");
        assertEquals("Morning Raga 100 40138", sound(TYPE_RINGTONE));
        host.chooseFromContextMenu(host.row(screen, 0), "Set as notification sound");
        assertEquals("Morning Raga 010 40138", sound(TYPE_NOTIFICATION));
        host.chooseFromContextMenu(host.row(screen, 1), "Set as alarm sound");
        assertEquals("Evening Song 001 56102", sound(TYPE_ALARM));
    }

    @Test
    public void writeSettingsGrantedOnTheSystemScreenOrCancelled() {
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        host.chooseFromContextMenu(host.row(screen, 1), "Set as alarm sound");
        answer(BUTTON_POSITIVE);
        // Choosing yes sends the user to the system's write-settings screen for a result.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        // The result is CANCELED but the permission is now allowed, and the alarm is still set, so
        // the screen checks the permission again on return rather than trusting the result code.
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals("Evening Song 001 56102", sound(TYPE_ALARM));

        canWriteSettings(AppOpsManager.MODE_ERRORED);
        host.chooseFromContextMenu(host.row(screen, 0), "Set as ringtone");
        answer(BUTTON_NEGATIVE);
        // Declining clears the remembered row to -1, so a later return does not set it.
        assertEquals(-1, (int)ReflectionHelpers.getField(screen, "pendingRingtoneIndex"));
    }

    @Test
    public void storagePermissionAfterRationaleGrantedOrRequestRefused() {
        // With the rationale shown, the dialog comes first; the system request follows only after
        // yes, and granting it finishes the ringtone.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        host.chooseFromContextMenu(host.row(screen, 0), "Set as ringtone");
        answer(BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        permit(PERMISSION_GRANTED);
        assertEquals("Morning Raga 100 40138", sound(TYPE_RINGTONE));

        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Without the rationale the request is made at once with no dialog, and a denial leaves no
        // alarm sound.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        host.chooseFromContextMenu(host.row(screen, 0), "Set as alarm sound");
        permit(PERMISSION_DENIED);
        assertNull(sound(TYPE_ALARM));
    }

    @Test
    public void refusedForLiveStreamNoStorageNoPhone() {
        // Row 3 is the live stream, which cannot be a sound.
        host.chooseFromContextMenu(host.row(screen, 3), "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.chooseFromContextMenu(host.row(screen, 0), "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: there is no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AlertDialog shown = host.openContextMenu(host.row(screen, 0));
        // No phone is set after the menu opened, so the ringtone item is still listed; choosing it
        // is refused with a toast, and a freshly opened menu no longer offers it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(shown.getListView()).performItemClick(1); // "Set as ringtone", offered before the phone went
        host.pump();
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertFalse(host.chooseFromContextMenu(host.row(screen, 0), "Set as ringtone"));
        // Every refusal in this test left all three defaults unset, so each sound is null.
        assertEquals("nullnullnull", sound(TYPE_NOTIFICATION) + sound(TYPE_ALARM) + sound(TYPE_RINGTONE));
    }

    @Test
    public void remoteSongIsFetchedAndSet() {
        host.chooseFromContextMenu(host.row(screen, 2), "Set as ringtone");
        assertEquals("Remote Song 100 48106", sound(TYPE_RINGTONE));
    }

    /** Runs the service on the track: its answer's action and message */
    private String setSound(String uri) {
        // A one-element array lets the anonymous receiver store the message; it stays null if no
        // ERROR broadcast comes.
        String[] answer = new String[1];
        IntentFilter filter = new IntentFilter(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = intent.getStringExtra(SetRingtoneService.ERROR_MESSAGE);
            }
        }, filter);
        // A null uri sends a null AUDIO_ITEM extra, which the service answers with its no-track
        // message.
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.RINGTONE_TYPE, TYPE_ALARM)
                .putExtra(SetRingtoneService.AUDIO_ITEM, uri != null ? new AudioItem(uri, "Song", "", AudioItem.TrackType.FILE) : null));
        host.pump();
        return answer[0];
    }

    @Test
    public void serviceErrors() {
        assertEquals("There is no track to set as the sound", setSound(null));
        assertEquals("Unable to copy Song to the sounds folder", setSound("missing.wav"));
        assertEquals("Unable to copy Song to the sounds folder", setSound("http://songs.example.com/missing.wav"));
        // Robolectric's provider replaces LegacyMediaStore. Per the class comment, it refuses
        // _data, so the download succeeds but the store insert fails.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        assertEquals("Unable to add Song to the media store", setSound("http://songs.example.com/remote_song.wav"));
        // None of the failed runs left an alarm sound behind.
        assertNull(sound(TYPE_ALARM));
    }
}
