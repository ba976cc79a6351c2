/*
 * Checks that SetRingtoneService, given an asset AudioItem, the asset folder and a RingtoneManager
 * type, copies the asset into the public folder for that type, flags the copy in the media store,
 * makes it the system default for that type and broadcasts RINGTONE_SET. It also checks that a
 * missing asset broadcasts ERROR with a message and leaves the default unset. request builds the
 * intent, handle runs it to completion on the test thread, and lastBroadcast reads the newest
 * broadcast recorded by Robolectric.
 */
package com.valtavel.ssalmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The AudioItem's uri holds only the file name inside the folder passed as AUDIO_FOLDER; the
     * test reads the same file as "Audio169678/morning_bell.wav", so the service must join the two
     * to find the asset.
     */
    private Intent request(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Morning bell", "", uri, AudioItem.Source.ASSET));
        intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.AUDIO_FOLDER", "Audio169678");
        intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }

    private void handle(Intent intent) {
        // Calling onHandleIntent directly runs the work on the test thread, so the copy and the
        // broadcast are done before any assertion, with no worker thread to wait for.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Fails with an index error if the service broadcast nothing, which also fails the test.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void eachTypeCopiesTheAssetAndBecomesTheDefault() throws Exception {
        byte[] audio;
        // These bytes are the expected contents of every copy, compared byte for byte below.
        try (InputStream in = app.getAssets().open("Audio169678/morning_bell.wav")) {
            audio = in.readAllBytes();
        }
        // The three arrays are parallel: index i pairs a ringtone type with its expected public
        // folder and its media store flag column.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            handle(request("morning_bell.wav", types[i]));

            assertEquals("com.valtavel.ssalmy.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
            // A null here would mean the service never stored a default for this type.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(folders[i], sound);
            // Column 0 is the file path of the copy, and column 1 is the flag that matches the
            // type.
            try (Cursor row = app.getContentResolver().query(sound,
                    new String[]{MediaStore.MediaColumns.DATA, flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                // The shared folder under the storage root the media store writes to.
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
                assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
                // A value of 1 shows that the media store marks the copy as this kind of sound.
                assertEquals(1, row.getInt(1));
            }
        }
    }

    @Test
    public void missingAssetReportsAnErrorAndSetsNothing() {
        handle(request("no_such_bell.wav", RingtoneManager.TYPE_ALARM));

        Intent sent = lastBroadcast();
        assertEquals("com.valtavel.ssalmy.SetRingtoneService.ERROR", sent.getAction());
        assertNotNull(sent.getStringExtra("com.valtavel.ssalmy.extra.ERROR_MESSAGE"));
        // Robolectric gives each test a fresh environment, so the alarm default starts unset and
        // stays null only if the failed request set nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
