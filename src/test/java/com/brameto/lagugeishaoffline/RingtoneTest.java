/*
 * Drives Audio595119's context-menu handler to set a shipped track as a ringtone, notification or
 * alarm sound. Outcomes are observed through local broadcasts whose actions carry the
 * SetRingtoneService prefix. setUp mounts external storage, starts the activity and registers a
 * receiver that records each RINGTONE_SET or ERROR suffix in results. Each test sets the
 * write-settings app op and the storage permission, picks a menu item through select, presses OK
 * in dialogs through confirm, and calls host.run before asserting. Success is checked by reading
 * back the MediaStore row behind the default sound URI; a refusal is checked by the latest toast
 * and an empty results list.
 */
package com.brameto.lagugeishaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a shipped track as ringtone, notification or alarm sound from a row's context menu
 * (groups 1, 2, 3), with the permission steps on the way and the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Action and extra names are this prefix plus a suffix; the receiver strips the prefix, so
     * results holds entries like RINGTONE_SET.
     */
    private static final String SERVICE = "com.brameto.lagugeishaoffline.SetRingtoneService.";

    private Host host;
    private Audio595119 activity;
    /**
     * Suffixes are recorded in the order their broadcasts arrive.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Storage is mounted before the activity is built; single tests unmount it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = Robolectric.buildActivity(Audio595119.class).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    @Test
    public void ringtone() throws Exception {
        setSoundFromMenu(1, RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void notificationSound() throws Exception {
        setSoundFromMenu(2, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void alarmSound() throws Exception {
        setSoundFromMenu(3, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void writeSettingsMissingAsksThenGoesOnAfterTheSettingsScreen() throws Exception {
        // Write settings is denied but storage is granted. Choosing the notification item
        // therefore asks for write settings first, using the request code 50 that is asserted
        // below.
        allowWriteSettings(false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(2, 0);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.brameto.lagugeishaoffline", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // The permission is allowed before the settings screen's result is delivered, so the
        // pending set goes on and succeeds.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        host.run();
        assertEquals(List.of("RINGTONE_SET"), results);
    }

    @Test
    public void storagePermissionMissingShowsRationaleThenRequestsIt() throws Exception {
        allowWriteSettings(true);
        // With the rationale flag on, the storage request is preceded by a dialog. The request
        // code that follows equals the menu group, 3.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        select(3, 0);
        confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(3, request.requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals(List.of("RINGTONE_SET"), results);
    }

    /**
     * With no rationale flag, the storage request comes straight away with code 2, the chosen
     * group. A denial leaves no broadcast at all.
     */
    @Test
    public void storagePermissionRefusedSetsNothing() {
        allowWriteSettings(true);
        select(2, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertTrue(results.isEmpty());
    }

    @Test
    public void liveStreamIsRefused() {
        grantAll();
        host.useStream("http://127.0.0.1:1/stream");

        select(2, 0);
        // The refusal toast names the sound kind being set, here the notification sound.
        assertRefused(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)));
    }

    @Test
    public void noExternalStorageIsRefused() {
        grantAll();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertRefused(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)));
    }

    @Test
    public void ringtoneWithoutTelephonyIsNotOfferedNorSet() {
        grantAll();
        // A phone type of none drops group 1 from the menu; groups 2, 3 and the others stay.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, 0);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        assertEquals(List.of(6, 2, 3, 4), groups);

        // Group 1 is selected anyway and must be refused with the Wi-Fi message.
        select(1, 0);
        assertRefused(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
    }

    @Test
    public void remoteFileIsCopiedFromItsUrl() throws Exception {
        // 3000 zero bytes are served, and after the alarm is set the stored file must hold exactly
        // these bytes under the item's title.
        byte[] body = new byte[3000];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3",
                    "Song", "", AudioItem.Source.REMOTE);
            // The service is started directly with the item and type extras, bypassing the menu.
            activity.startService(new Intent(activity, SetRingtoneService.class)
                    .putExtra(SERVICE + "AUDIO_ITEM", item)
                    .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
            host.run();
        } finally {
            server.stop(0);
        }
        assertEquals(List.of("RINGTONE_SET"), results);
        assertArrayEquals(body, defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Song"));
    }

    private void setSoundFromMenu(int group, int type) throws Exception {
        grantAll();
        select(group, 0);
        assertEquals(List.of("RINGTONE_SET"), results);
        // The flag column follows from the type: ringtone maps to IS_RINGTONE, notification to
        // IS_NOTIFICATION, and anything else to IS_ALARM.
        String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_ALARM;
        // The first row is the shipped asset tone_a.ogg titled Tone A, and its stored copy must
        // match it byte for byte.
        try (InputStream asset = activity.getAssets().open("tone_a.ogg")) {
            assertArrayEquals(asset.readAllBytes(), defaultSound(type, flag, "Tone A"));
        }
    }

    /** The type's default sound is a row of the host's MediaStore flagged only as flag; its bytes. */
    private byte[] defaultSound(int type, String flag, String title) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_MUSIC, MediaStore.MediaColumns.TITLE};
        try (Cursor row = activity.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Of the first four columns, only flag may be 1; IS_MUSIC must always be 0. Column 4
            // holds the title.
            for (int i = 0; i < 4; i++) {
                assertEquals(columns[i], columns[i].equals(flag) ? 1 : 0, row.getInt(i));
            }
            assertEquals(title, row.getString(4));
        }
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private void select(int group, int position) {
        // The position travels as the item id, and the group chooses the sound kind.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    /** The confirm dialog shows message; its OK is pressed. */
    private void confirm(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private void assertRefused(String toast) {
        host.run();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    private void grantAll() {
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for the write-settings permission being missing, and MODE_ALLOWED
        // for it being granted.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
