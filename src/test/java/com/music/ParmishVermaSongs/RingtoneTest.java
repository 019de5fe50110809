package com.music.ParmishVermaSongs;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The media store of a device this app targets (SDK 28, legacy storage): it takes rows naming
     * their file in _data. Robolectric's FakeMediaProvider is the scoped one, which refuses _data.
     */
    public static class LegacyMediaStore extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data, title, mime_type, is_ringtone, is_notification, is_alarm, is_music)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return db.query("audio", columns, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
        }

        @Override
        public String getType(Uri uri) {
            Cursor row = query(uri, new String[] {"mime_type"}, null, null, null);
            return row.moveToFirst() ? row.getString(0) : null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return db.delete("audio", where, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startHosts() throws Exception {
        standin.StandInHost.start(new File("stubs"));
    }

    /** Runs the service on the track and answers its broadcast: the action, and the message if any */
    private String setSound(AudioItem item, int type) {
        final String[] answer = new String[1];
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(SetRingtoneService.ERROR_MESSAGE);
                answer[0] = intent.getAction().replaceAll(".*\\.", "") + (message != null ? ": " + message : "");
            }
        }, filter);
        Intent intent = new Intent().putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio").putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        return answer[0];
    }

    private static AudioItem track(String uri) {
        return new AudioItem(uri, "Song", "", AudioItem.TrackType.FILE);
    }

    @Test
    public void copyFailures() {
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        assertEquals("ERROR: Unable to copy Song to the sounds folder", setSound(track("missing.wav"), RingtoneManager.TYPE_ALARM));
        assertEquals("ERROR: Unable to copy Song to the sounds folder", setSound(track("http://songs.example.com/missing.wav"), RingtoneManager.TYPE_ALARM));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void scopedMediaStoreRefusesTheFile() {
        assertEquals("ERROR: Unable to add Song to the media store", setSound(track("morning_raga.wav"), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void noTrack() {
        assertEquals("ERROR: There is no track to set as the sound", setSound(null, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setsTheSound() {
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        assertEquals("RINGTONE_SET", setSound(track("morning_raga.wav"), RingtoneManager.TYPE_NOTIFICATION));
        Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION), null, null, null, null);
        row.moveToFirst();
        System.out.println(android.database.DatabaseUtils.dumpCurrentRowToString(row));
    }
}
