/*
 * Tests UniqueIdentifier.uniqueId with fixed telephony values and a fixed ANDROID_ID. When
 * external storage is mounted, the id ends with a uuid part that is saved in
 * Android/data/.system_data and reused on later calls. When storage is unmounted, or the saved
 * file is a folder, the id has no uuid part. An empty saved file is replaced with a new uuid.
 */
package com.ixlaren.xumingyu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class UniqueIdentifierTest {
    /**
     * The expected prefix, made only from the three values setUp fills in, joined with '#'.
     */
    private static final String IDS = "imei:860000000000001#imsi:460001234567890#androidId:a1b2c3d4";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        tm.setDeviceId("860000000000001");
        tm.setSubscriberId("460001234567890");
        tm.setSimSerialNumber("");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @Test
    public void joinsPresentIdsAndKeepsTheUuid() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a device has this folder; Robolectric's external storage does not
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();

        String id = UniqueIdentifier.uniqueId(app);

        // 36 hex digits and dashes is the length of a UUID in its standard string form.
        assertTrue(id, id.matches(IDS + "#uuid:[0-9a-f-]{36}"));
        // 6 is the length of "#uuid:".
        String uuid = id.substring(id.indexOf("#uuid:") + 6);
        File saved = new File(Environment.getExternalStorageDirectory(), "Android/data/.system_data");
        // The file holds just the uuid, with nothing around it.
        assertEquals(uuid, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // A second call reads the saved uuid back instead of making a new one.
        assertEquals(id, UniqueIdentifier.uniqueId(app));
    }

    @Test
    public void unreadableOrEmptyUuidFileDoesNotCrash() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File saved = new File(Environment.getExternalStorageDirectory(), "Android/data/.system_data");
        // a folder in the file's place can be neither read nor replaced
        saved.mkdirs();
        // With the file unusable, the id is just the joined values with no uuid part.
        assertEquals(IDS, UniqueIdentifier.uniqueId(app));

        // an empty file, as a failed save leaves it, is replaced by a new uuid
        saved.delete();
        saved.createNewFile();
        assertTrue(UniqueIdentifier.uniqueId(app).matches(IDS + "#uuid:[0-9a-f-]{36}"));
    }

    @Test
    public void noUuidWithoutExternalStorage() {
        // Unmounted storage means no uuid is read or written, so only the joined values come back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        assertEquals(IDS, UniqueIdentifier.uniqueId(app));
    }
}
