package com.valtavel.ssalmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent request(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Morning bell", "", uri, AudioItem.Source.ASSET));
        intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.AUDIO_FOLDER", "Audio169678");
        intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }

    private void handle(Intent intent) {
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void eachTypeCopiesTheAssetAndBecomesTheDefault() throws Exception {
        byte[] audio;
        try (InputStream in = app.getAssets().open("Audio169678/morning_bell.wav")) {
            audio = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        for (int i = 0; i < types.length; i++) {
            resolver.setNextDatabaseIdForInserts(40 + i);

            handle(request("morning_bell.wav", types[i]));

            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "morning_bell.wav");
            assertArrayEquals(folders[i], audio, Files.readAllBytes(copy.toPath()));
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Boolean.TRUE, row.getAsBoolean(flags[i]));
            assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(40 + i)),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals("com.valtavel.ssalmy.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
        }
    }

    @Test
    public void missingAssetReportsAnErrorAndSetsNothing() {
        handle(request("no_such_bell.wav", RingtoneManager.TYPE_ALARM));

        Intent sent = lastBroadcast();
        assertEquals("com.valtavel.ssalmy.SetRingtoneService.ERROR", sent.getAction());
        assertNotNull(sent.getStringExtra("com.valtavel.ssalmy.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
