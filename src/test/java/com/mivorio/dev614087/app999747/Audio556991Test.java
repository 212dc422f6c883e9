/*
 * Checks Audio556991's user-facing jobs under Robolectric with feeds served, services bound and a
 * 10000 ms length registered for each track. Most tests use the no-argument open, which waits for
 * PLAYLIST_EXPANDED because no list has been saved yet; the shuffle-and-repeat test closes the
 * page and reopens it waiting for PLAYLIST_LOADED. Results come from the page's views and options
 * menu, the bound AudioService, toasts, started activities and the rows of a test MediaStore
 * provider. The sound tests must call soundsReady before opening the page, so the provider,
 * storage state and permission are in place when a context-menu entry is chosen.
 */
package com.mivorio.dev614087.app999747;

import static com.mivorio.dev614087.app999747.PageTestSupport.P;
import static com.mivorio.dev614087.app999747.PageTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Audio556991's jobs as a user does them, the page opened from the launcher and talking to the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio556991Test {
    /**
     * Prefix of the playlist manager's broadcast actions; each open appends the status it waits
     * for.
     */
    private static final String PM = P + "Audio556991.PlaylistManager.broadcast.";
    private PageTestSupport support;
    private Audio556991 page;

    @Before
    public void setUp() throws Exception {
        support = new PageTestSupport();
        support.serveFeeds();
        support.bindServices();
        PageTestSupport.registerDurations(10000);
    }

    @After
    public void tearDown() {
        support.tearDown();
    }

    private void open() throws Exception {
        open("PLAYLIST_EXPANDED"); // the first start: nothing saved, LOAD finds no file, the page expands its list
    }

    /**
     * Blocks until the named list status is broadcast, then idles so the list's rows are bound
     * before a test taps them.
     */
    private void open(String listReady) throws Exception {
        page = support.openFromLauncher(Audio556991.class);
        support.awaitBroadcast(PM + listReady);
        idle();
    }

    private View row(int position) {
        return PageTestSupport.row(page, position);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE; GONE and INVISIBLE both count as not shown.
     */
    private boolean shown(int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        support.click(page.findViewById(id));
    }

    @Test
    public void showsItsTracks() throws Exception {
        open();
        RecyclerView list = page.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount()); // 4 entries + the feed's 2 episodes
        assertEquals("Morning Theme 1", ((TextView) row(0).findViewById(R.id.list_item_title)).getText().toString());
        // Index 5 is the last of the six rows, the feed's second episode.
        assertEquals("Episode 2", ((PlaylistAdapter) list.getAdapter()).getItem(5).title);
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollow() throws Exception {
        open();
        // Row 1 is the second bundled track, so the title and the 0:10 total follow from the
        // registered 10000 ms length.
        support.click(row(1));
        assertEquals(AudioService.PlayerState.Playing, support.audioService.getState());
        assertEquals("Evening Theme 1", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // 10000 ms written as minutes:seconds is 0:10, and the seek bar's maximum is the same
        // 10000.
        assertEquals("0:10", text(R.id.time_total));
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());

        // Advancing the main looper by 3 s moves playback to 3000 ms, shown as 0:03 and as
        // progress 3000 of 10000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, seekBar.getProgress());
        // The activated row marks the track that is playing.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        open();
        support.click(row(0));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, support.audioService.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the time blinks while paused
        // After 500 ms paused, the current time is hidden by the blink.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.time_current).getVisibility());

        // Next resumes playback on the second track, so the pause button is back and the time no
        // longer blinks.
        click(R.id.next);
        assertEquals("Evening Theme 1", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));
        click(R.id.prev);
        assertEquals("Morning Theme 1", text(R.id.track_title));
        assertTrue(row(0).isActivated());

        // Stop is a menu item handled by a started service, which must run before the state reads
        // Stopped and the time resets to 0:00.
        shadowOf(page).clickMenuItem(R.id.stop);
        support.runStartedServices();
        idle();
        assertEquals(AudioService.PlayerState.Stopped, support.audioService.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theSeekBarSeeksTheTrack() throws Exception {
        open();
        support.click(row(0));
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 7000 must become the
        // service position and read 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        idle();
        assertEquals(7000, support.audioService.getCurrentPosition());
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreRememberedOnTheNextStart() throws Exception {
        open();
        // Each indicator click shows a toast; two repeat clicks go from off through one track to
        // ALL_TRACKS.
        click(R.id.indicator_shuffle);
        assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audioService.getShuffleMode());

        // The options menu sets the same modes; the last choices, shuffle on and repeat single,
        // are what the reopened page must restore.
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, support.audioService.getShuffleMode());
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(page).clickMenuItem(R.id.repeat_mode_single);
        support.close(page);

        open("PLAYLIST_LOADED"); // the list saved by the first start
        Menu menu = shadowOf(page).getOptionsMenu();
        // The menu's check marks are set only when it is prepared, so the test prepares it by hand
        // after the reload.
        page.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audioService.getShuffleMode());
    }

    @Test
    public void refreshReExpandsThePlaylistWithProgressOnTheRefreshItem() throws Exception {
        open();
        // Drops the broadcasts recorded so far, including the PLAYLIST_EXPANDED from open, before
        // the refresh.
        support.broadcasts.clear();
        shadowOf(page).clickMenuItem(R.id.refresh);
        Menu menu = shadowOf(page).getOptionsMenu();
        // While the list is expanding, the refresh item shows a ProgressBar in place of its icon;
        // after expansion, the action view is removed.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);

        support.awaitBroadcast(PM + "PLAYLIST_EXPANDED");
        idle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(6, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void sharesTheNowPlayingTrackAndATrack() throws Exception {
        open();
        support.click(row(0));
        shadowOf(page).clickMenuItem(R.id.share);
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The now-playing bundled track is shared by title alone, with no URL.
        assertEquals("Listening to Morning Theme 1", send.getStringExtra(Intent.EXTRA_TEXT));

        PageTestSupport.chooseFromContextMenu(row(2), page.getString(R.string.audio_context_menu_share));
        send = shadowOf(page).getNextStartedActivity();
        // A remote track's share text adds its URL after the title.
        assertEquals("Listening to Remote Track 1 http://localhost:28655/Audio556991/remote_1.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Empties the rows the MediaStore provider kept from earlier tests, registers it under the
     * media authority, mounts external storage and grants write permission.
     */
    private void soundsReady() {
        SetRingtoneServiceTest.MediaStoreProvider.rows.clear();
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The default sound's URI ends in its row id, which keys the provider's stored values.
     */
    private ContentValues defaultSound(int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(page, type);
        return SetRingtoneServiceTest.MediaStoreProvider.rows.get(ContentUris.parseId(sound));
    }

    /**
     * The three arrays line up by index: each entry sets the matching default type and raises the
     * matching MediaStore flag on the same file, row 1's track_2.mp3.
     */
    @Test
    public void eachSoundEntryMakesTheBundledTrackTheDefaultSound() throws Exception {
        soundsReady();
        open();
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            PageTestSupport.chooseFromContextMenu(row(1), page.getString(entries[i]));
            // Each entry is set through the service, so each round waits for its own RINGTONE_SET
            // before reading the default.
            support.awaitBroadcast(P + "SetRingtoneService.RINGTONE_SET");
            ContentValues sound = defaultSound(types[i]);
            assertTrue(sound.getAsString(MediaStore.MediaColumns.DATA).endsWith("/track_2.mp3"));
            assertTrue(flags[i], sound.getAsBoolean(flags[i]));
        }
    }

    @Test
    public void withoutWriteSettingsThePageAsksThenOpensTheSettingsScreen() throws Exception {
        soundsReady();
        AppOpsManager appOps = support.app.getSystemService(AppOpsManager.class);
        // Write-settings denied for this app, so choosing a sound must first ask the user.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), support.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        PageTestSupport.chooseFromContextMenu(row(0), page.getString(R.string.audio_context_menu_alarm_sound));
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.write_settings_permission_request), ((TextView) request.findViewById(android.R.id.message)).getText().toString());
        // Accepting the request opens the system's write-settings screen for this package, started
        // for a result.
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + support.app.getPackageName(), settings.intent.getDataString());

        // allowed there, back on the page: the sound is set
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), support.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning RESULT_OK with write-settings now allowed makes the page carry on with the
        // alarm sound it was asked for, row 0's track_1.mp3.
        shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
        support.awaitBroadcast(P + "SetRingtoneService.RINGTONE_SET");
        assertTrue(defaultSound(RingtoneManager.TYPE_ALARM).getAsString(MediaStore.MediaColumns.DATA).endsWith("/track_1.mp3"));
    }

    @Test
    public void aLiveStreamCantBeSet() throws Exception {
        soundsReady();
        open();
        PageTestSupport.chooseFromContextMenu(row(3), page.getString(R.string.audio_context_menu_notification_sound));
        // The toast names the kind of sound that could not be set.
        assertEquals(page.getString(R.string.unable_to_set_live_stream, page.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // Even after started services run, no RINGTONE_SET has been recorded, so nothing was set
        // for the stream.
        support.runStartedServices();
        assertNull(support.last(P + "SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        open();
        shadowOf(page).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(page).getNextStartedActivity();
        assertNotNull(up);
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        // Up returns to the launcher with CLEAR_TOP and finishes this page.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }
}
