package com.brameto.lagugeishaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the transport buttons, for row taps and for row context menus;
 * refreshAdapter builds the PlaylistAdapter with this activity passed once for each of the two
 * adapter listener interfaces.
 */
public class Audio595119 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 means no theme has been chosen yet; onCreate then takes ThemeHelper's default, whose name
     * the share text uses as its last fallback.
     */
    int themeColor = -1;
    private Toast toast = null;
    /**
     * Tint for play, pause, prev and next, for the title and time texts, and for an active shuffle
     * or repeat icon. The starting value holds only until applyThemeColors runs at the end of
     * onCreate.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons in their inactive modes; applyThemeColors starts it
     * equal to primaryColor and replaces it with the toolbar theme's accent when a toolbar theme
     * resolves.
     */
    private int accentColor = 0xdfffffff;
    private int swatchColor;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested is set as soon as bindService is called, so onStart issues no second bind
     * while the first connection is still on its way, and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each option flag gates one context-menu entry in both onCreateContextMenu and
     * onContextItemSelected; showShareAction decides whether the toolbar keeps its share item.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink on the current-time text; each run of the blink runnable applies it and
     * then flips it, so successive ticks alternate.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread;
     * showTrackInfo and the track-info error and clear paths post through it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation taken in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    private AudioService audioService;
    /**
     * Receives the AudioService binding. On connect it syncs the seek bar and buttons, restarts
     * the paused blink, reconciles the activity's playlist with the service's, and only then runs
     * any auto-play that refreshAdapter had to leave pending because no service was bound yet.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks that follow cover a
            // reference that yields null.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A track left paused on this playlist resumes the blinking time display, just as a
            // Paused broadcast would.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                int newIndex = 0;
                // A service with no tracks takes this playlist without starting it; startIndex 0
                // with autoStart off leaves playback to an explicit play request.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = newIndex;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = newIndex;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An index from the launching intent takes priority over autoPlayPending, and both
                // are consumed here so a later reconnect does not play again. Example:
                // AutoPlayTrack 2 plays row 2 and the index goes back to -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons come from getShuffleMode and getRepeatMode, which read the preferences before
            // looking at any playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // bindRequested stays set, so onStop still unbinds this connection.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Binding to the cache service; onStart stores bindService's return value in cacheBound before
     * this callback runs, and the callback sets it again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then records from the activity's own file
            // are merged into it and that file removed; only after both steps is the cache
            // compared with the playlist.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio595119_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            cacheBound = false;
            pendingCacheItem = null;
        }
    };
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation and compared with the no_track string to decide whether new text may replace it.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Drives the paused display: each tick alternates the current-time text between visible and
     * invisible. resetTimeBlink stops it and leaves the text visible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Content of the track-info dialog (id 2). showTrackInfo fills these, onPrepareDialog copies
     * them into the view, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Whether the playlist comes from Audio595119_PlaylistManager rather than straight from
     * resources; it gates reloading in onRestart and saving in onStop.
     */
    private boolean expandable;
    /**
     * Request to play the first track once a playlist and a bound service are both present;
     * refreshAdapter and onServiceConnected check and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is kept through a configuration change and cleared in onPause.
     */
    private boolean retained;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshAction;
    /**
     * Records a refresh animation asked for before the menu item existed; onCreateOptionsMenu
     * starts it once refreshItem has been found.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    /**
     * Latest cache reconciliation task, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or by cancelling, and
     * saved so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details dialog 3 is fetching. onPrepareDialog reads it to pick the fetch task;
     * showTrackInfo, cancelling dialog 3 and a failed asset open clear it.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task for pendingItem, kept so cancelling dialog 3 or destroying the activity
     * can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNotLastBadHtml: a live stream whose URL equals this value skips the network
     * fetch and opens dialog 2 with empty stream info. Volatile, so a write from any thread is
     * seen on the UI thread.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 when no set-as-sound request is in progress; it doubles as the permission request code,
     * so onRequestPermissionsResult can tell which sound type to set.
     */
    private int requestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheInterface pendingCacheItem;
    /**
     * Polls the service position once a second while it plays. Each run reposts itself on the seek
     * bar only while isPlaying holds, so the loop ends by itself after a pause or stop.
     * refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    // -1 means the service reports no position, so the time reads 0:00.
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Track to play from the launching intent's AutoPlayTrack extra, -1 for none; it returns to -1
     * once used.
     */
    private int autoPlayIndex = -1;
    /**
     * Looked up lazily, because the controls come from a view stub inflated in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the sharing text: the title, then a parenthesised list of whichever of album, artist
     * and year are non-empty, then the URL when the item is shareable, all placed into the
     * listening_to string. Example: title Song, empty album, artist Ann, year 1999 gives Song
     * (Ann, 1999). With no title only the URL is used; a null item passes an empty string to the
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String eventText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                eventText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                // Commas go only between parts that exist; with only a year the group reads
                // (1999), with album and year it reads (Album, 1999).
                if (validAlbum || validArtist || validYear) {
                    eventText += " (";
                    if (validAlbum) {
                        eventText += album;
                        if (validArtist) {
                            eventText += ", " + artist;
                        }
                        if (validYear) {
                            eventText += ", " + year;
                        }
                    } else if (validArtist) {
                        eventText += artist;
                        if (validYear) {
                            eventText += ", " + year;
                        }
                    } else if (validYear) {
                        eventText += year;
                    }
                    eventText += ")";
                }

                // A space separates the URL from any text in front of it.
                if (item.isShareable()) {
                    if (eventText.length() > 0) {
                        eventText += " ";
                    }
                    eventText += item.url;
                }
            } else {
                // An untitled item falls back to its URL alone, without details and without the
                // shareable check.
                title = item.url;
                if (title != null && title.length() > 0) {
                    eventText = item.url;
                }
            }
        }
        eventText = getString(R.string.listening_to, eventText);
        return eventText;
    }

    /**
     * requestCode 1, 2 and 3 stand for ringtone, notification and alarm. pendingTrackIndex holds
     * the track index. Both are stored first so the dialog, onRequestPermissionsResult and
     * onActivityResult can resume the same action later.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        this.requestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without WRITE_EXTERNAL_STORAGE the action waits for the permission flow; with it, the
        // sound is set at once below.
        if (ContextCompat.checkSelfPermission(Audio595119.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a confirm dialog comes first, and only
            // its OK button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio595119.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onResult = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter because this listener
                                // runs later, after the dialog is answered.
                                ActivityCompat.requestPermissions(Audio595119.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio595119.this.requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, clears the stored action, so
                                // onActivityResult finds nothing left to resume.
                                Audio595119.this.requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio595119.this.requestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onResult, onCancel);
            } else {
                // The grant or refusal arrives in onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(Audio595119.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the sound type follows from the code, and any code other
            // than 1, 2 or 3 does nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }
            // Cleared after a direct run, just as every other path clears it when it finishes or
            // gives up.
            this.requestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts Audio595119_PlaylistManager with the LOAD action, the saved playlist file name and
     * maxAgeMillis as the maximum age. PlaylistManagerReceiver handles the outcome:
     * PLAYLIST_LOADED installs the list, PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.action.LOAD",
                null,
                Audio595119.this,
                Audio595119_PlaylistManager.class);
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILENAME", "Audio595119_playlist.json");
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other tap plays that row through playTrack and sends a
     * Play analytics event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio595119");
    }

    /**
     * Encodes each action as a menu group id and the row position as the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Nothing is added without a playlist or for a position outside it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem playlistItem = playlist.getItem(position);
        // Track info needs an item, so it is offered only when the row has one; otherwise a
        // generic header title is used.
        if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only when hasTelephony returns true, as setAsSound refuses ringtones
        // without it.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio595119_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Fills the dialog-2 fields from an item and optional stream statistics, then shows the
     * dialog. Pending fetch state is dropped at once; the dialog work is posted to handler so it
     * runs on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes progress dialog 3 and discards it, so the next fetch builds a new
                    // one.
                    removeDialog(3);

                    String lineBreak = System.getProperty("line.separator");
                    String description = "";
                    // ShoutcastInfo.empty() is compared by identity, so only that exact instance
                    // counts as having no stream info.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (!shoutcastInfo.getName().isEmpty()) {
                            // A station name goes below the title after a blank line; an empty
                            // name leaves the title alone.
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + shoutcastInfo.getName();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Any non-zero online value reads as online. The block lists status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        description = ((shoutcastInfo.online != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineBreak
                                + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + lineBreak;
                        description += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + lineBreak;
                        description += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // and shows only the title, the stream block and the description.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A freshly opened dialog starts at the top; only a restored one uses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog copies the fields into the view each time dialog 2 is shown.
                    showDialog(2);
                    isNotLastBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle drawable and tint it accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageButton = findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, stores it and shows
     * optional feedback. The preference written here is what getShuffleMode returns from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the local list right away.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = ((audioService != null)
                ? audioService.getPlaylist()
                : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled when there is no local list or hasSameTracks
                // reports a different track set; otherwise the local shuffle above is the only
                // one.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name; readShuffleMode turns it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor; ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS to the plain icon, both ending in primaryColor; any other mode looks like
     * OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ScreenUtils.resolveColor(Audio595119.this,
                            R.attr.colorPrimary));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and to the local playlist, redraws the icon and stores
     * the mode under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant passed
     * in; cancelling the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String confirmation,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio595119.this)
                .setMessage(confirmation)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist; in every
     * other case the play button shows. Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPlay = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio595119.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Static and given the activity so CacheSyncTask can call it. A file counts as cached only
     * while the cache service is bound and the path names an existing file; a null or empty path
     * gives false.
     */
    private static boolean isFileCached(Audio595119 activity, String path) {
        if (activity.audioCacheService != null
                && path != null && path.length() > 0) {
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNotLastBadHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared navigation helper with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(Audio595119.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission now holds and an action is stored, the
     * flow continues to the storage permission step; otherwise the stored action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (Audio595119.this.requestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(Audio595119.this.requestCode, pendingTrackIndex);
                    }
                } else {
                    Audio595119.this.requestCode = -1;
                    pendingTrackIndex = -1;
                }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Prev and next control the service when it holds this
     * playlist; otherwise they move the local current index and redraw the rows. Shuffle toggles
     * between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the local playlist to the service and asks it to start at the playlist's
            // current index, or at 0 without a playlist; PLAYER_TYPE 0 is passed as in onStart.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio595119.this,
                        audioService.getClass());
                intent.putExtra("com.brameto.lagugeishaoffline.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brameto.lagugeishaoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Play", "Audio595119");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        Audio595119.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Audio595119.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist already implies audioService is non-null.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        Audio595119.this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // No service on this list: only the local cursor moves, and the rows are redrawn
                // to reflect the new index.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio595119.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        Audio595119.this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio595119.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, toastText);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, toastText);
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: OFF becomes ONE_TRACK with the repeating-current-song toast, a second tap
            // gives ALL_TRACKS, and a third returns to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, toastText);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, toastText);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, toastText);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the row position, the group id the action.
     * Sound groups 1 to 3 need write-settings access and then storage permission; 4 shares, 6
     * fetches track info, 11 downloads and then plays, 12 downloads, 13 cancels a download, 14 and
     * 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 carries no row, so the base class handles the item.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        // Write-settings access comes first; without it the user is sent to the
                        // system screen, and onActivityResult resumes from there.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    // Share builds the same text as buildNowPlayingText, with the theme name as
                    // fallback when that text is empty.
                    Intent intent = null;
                    if (showShareOption) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String title = buildNowPlayingText(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ThemeHelper.getName(Audio595119.this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(Audio595119.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio595119.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to pick and start the fetch task.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);
                        // Only playable items that are not live streams are downloaded for
                        // autoplay.
                        if (playlistItem != null &&
                                playlistItem.isPlayable() &&
                                !playlistItem.source.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps the play and load
                            // intents distinct, since PendingIntent matching ignores extras.
                            int playRequestCode = RequestCodes.next();
                            String title = playlistItem.title;
                            Intent playIntent = new Intent("com.brameto.lagugeishaoffline.audio.action.PLAY",
                                    null,
                                    Audio595119.this,
                                    AudioService.class);
                            playIntent.putExtra("com.brameto.lagugeishaoffline.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.brameto.lagugeishaoffline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.brameto.lagugeishaoffline.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.brameto.lagugeishaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio595119_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brameto.lagugeishaoffline.extra.TITLE", title);
                            }
                            // The playlist load intent travels inside the play intent, wrapped in
                            // its own PendingIntent with its own request code.
                            Intent loadIntent = Audio595119_PlaylistManager.createLoadIntent(Audio595119.this,
                                    "Audio595119_playlist.json");
                            playIntent.putExtra("com.brameto.lagugeishaoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio595119.this, RequestCodes.next(), loadIntent, 0));
                            // The play intent is wrapped so it can be handed to the cache service
                            // together with the download request.
                            PendingIntent pi = PendingIntent.getService(Audio595119.this,
                                    playRequestCode,
                                    playIntent,
                                    0);
                            if (pi != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same request goes out as a started-service DOWNLOAD intent with
                                // AUTOPLAY true and the wrapped play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(playlistItem.url,
                                            false,
                                            true,
                                            pi);
                                } else {
                                    Intent downloadIntent = new Intent("com.brameto.lagugeishaoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.brameto.lagugeishaoffline.extra.FROM_URI", playlistItem.url);
                                    downloadIntent.putExtra("com.brameto.lagugeishaoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brameto.lagugeishaoffline.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.sendEvent("Audio", "Play", "Audio595119");
                            } else {
                                Toast.makeText(Audio595119.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null &&
                                playlistItem.isPlayable() &&
                                !playlistItem.source.isLiveStream()) {
                            // Plain download without autoplay, by direct call when the cache
                            // service is bound and by started-service intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(playlistItem.url);
                            } else {
                                Intent downloadIntent = new Intent("com.brameto.lagugeishaoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.brameto.lagugeishaoffline.extra.FROM_URI", playlistItem.url);
                                downloadIntent.putExtra("com.brameto.lagugeishaoffline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; while unbound the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Audio", "Play", "Audio595119");
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // playable; startIndex and autoStart are reset before the intent is sent.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio595119.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                Audio595119.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // Rewinding on the playing list seeks to 0 and zeroes the stored progress; for
                    // any other list only the stored progress is zeroed, which needs the cache
                    // service. Rows are redrawn only when one of these happened.
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            updated = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(id), 0);
                            }
                        } else if (audioCacheService != null) {
                            updated = true;
                            audioCacheService.setItemProgress(playlist.getUrl(id), 0);
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Delete runs directly when the cache service is bound, else as a
                            // DELETE started-service intent with the item's URL.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.brameto.lagugeishaoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.brameto.lagugeishaoffline.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every group handled above reports true, even when its checks left it doing nothing.
        return true;
    }

    /**
     * Sets up the controls, list and theme, restores dialog and title state, then picks where the
     * playlist comes from. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio595119_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            // onToolbarSwatchReady finds the controls by R.id.music_controls only if the layout's
            // root carries that id.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control present in the inflated layout reports to onClick; controls the layout
        // lacks are skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the rows do not resize the list view
        // itself.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(Audio595119.this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeHelper.getDefault(Audio595119.this);
        }

        boolean showingTrackInfo = false;
        final String EXTRA_FROM_NOTIFICATION = "fromNotification";
        // Restores what onSaveInstanceState stored under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress when the activity went away counts as showing track info,
            // which below shortens the playlist's maximum age to 0.
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title goes back into the view only if one was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request; refreshAdapter or onServiceConnected plays the index
            // once both a list and a bound service exist.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // With no playlist held by the manager, an expandable list is loaded from its saved file
        // in the background. Any other list is built at once from the resource arrays. A list the
        // manager holds is shown as it is.
        if (Audio595119_PlaylistManager.getCurrentPlaylist() == null) {
            // Decided from the track type and file resource arrays.
            expandable = Playlist.isExpandable(this, R.array.Audio595119_track_types, R.array.Audio595119_track_files);
            if (expandable) {
                refreshAction = true;
                long maxAgeMillis;
                // Restoring the info dialog asks for a max age of 0. Otherwise the saved copy may
                // be up to one day old.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built right here from four resource arrays, with modes
                // from the preferences and this class as owner, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio595119/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(Audio595119.this,
                        R.array.Audio595119_track_files,
                        R.array.Audio595119_track_titles, R.array.Audio595119_track_descriptions,
                        R.array.Audio595119_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.owner = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // Only a first creation recomputes expandable; a recreation keeps the values restored
            // above.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Audio595119_track_types, R.array.Audio595119_track_files);
                refreshAction = expandable;
            }
            playlist = Audio595119_PlaylistManager.getCurrentPlaylist();
            refreshAdapter();
            // An expansion under way shows the refresh animation; PLAYLIST_EXPANDED or
            // ERROR_EXPANDING stops it.
            if (Audio595119_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(Audio595119.this,
                findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 lets applyThemeColors take the colors from the toolbar theme; onToolbarSwatchReady
        // applies them again later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 3 is an indeterminate progress dialog whose cancel also
     * cancels the fetch, 2 wraps the track-info layout. Both are removed rather than just
     * dismissed, so each showing builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                // progress while track info is loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel cleans up only while a fetch is running; cancel(true) allows the
                        // task's thread to be interrupted.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                // track info
                LayoutInflater inflater = LayoutInflater.from(Audio595119.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag on OK or cancel stops the dialog from
                                        // being restored after recreation. Removing it makes the
                                        // next track's info build and fill a new one.
                                        showingTrackInfo = false;
                                        removeDialog(2);
                                    }
                                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                        removeDialog(2);
                    }
                });
                AlertDialog alert = builder.create();
                dialog = alert;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is shown as an icon when enabled; refresh is kept only for
     * expandable playlists, and refreshItem is saved so the refresh animation can be driven.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed starts now.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(Audio595119.this, adLayout);
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding and unregistering already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices need a playlist, otherwise they pass to the base
     * class; shuffle choices change the mode and still pass to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio595119.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // refreshAdapter can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Refresh", "Audio595119");
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String title = "";
                // Share text prefers the service's current track: its title, unless it is the
                // no_track text, plus the URL when shareable. Without a service track it uses the
                // playlist's current item, and failing both the theme name.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getTitle();
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        title = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            ThemeHelper.getName(Audio595119.this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio595119.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position, current track and player state each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    /**
     * Prepares a managed dialog each time it is shown. For dialog 2 it copies the track-info
     * fields into the view; for dialog 3 it starts the fetch task that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without the flag the view keeps whatever it showed before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView descTextView;
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                descTextView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream, description) shows its
                // heading, divider and text only when its field is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoArtist);
                        descTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                descTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoAlbum);
                        descTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                descTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoYear);
                        descTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                descTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoShoutcast);
                        descTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                descTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog lays out the new text;
                        // trackInfoScrollY holds the offset saved before recreation, or 0.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no pending item, a runnable that clears the track info is posted instead of a
            // fetch.
            AudioItem audioItem = pendingItem;
            boolean running = audioItem != null;
            if (running) {
                // Live streams query the stream for statistics, unless the URL equals lastBadHtml,
                // in which case dialog 2 opens with empty stream info.
                if (audioItem.source.isLiveStream()) {
                    if (isNotLastBadHtml(audioItem.url)) {
                        pendingItem = audioItem;
                        StreamTrackInfoCallback callback = new StreamTrackInfoCallback(Audio595119.this,
                                audioItem);
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-live items read their tags: local ones from an APK asset file
                    // descriptor, others from their URL.
                    pendingItem = audioItem;
                    LocalTrackInfoCallback callback = new LocalTrackInfoCallback(Audio595119.this,
                            audioItem);
                    if (audioItem.isLocal()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String url = audioItem.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Local items are read from the APK assets, under the playlist folder
                            // if one is set; a list still loading has none. For example, folder
                            // "tracks" and URL "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(getAssets().openFd(url));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(Audio595119.this, audioItem));
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                        pendingTask = fileTask;
                        fileTask.execute(audioItem.url);
                    }
                }
            } else if (handler != null) {
                handler.post(new ClearTrackInfoRunnable(Audio595119.this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        MenuItem checkedItem;
        int itemId;
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode not listed keeps the off entry.
                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 match the sound types stored by ensureStoragePermission. An empty
     * result array, as from an interrupted request, sets nothing. Stored state is cleared after
     * every result, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists refresh here. An EXPANDED status expands again and a SAVED one
     * reloads the file with a one-day maximum age; any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio595119_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a restart through a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title and refresh state under the keys onCreate reads. The scroll offset comes
     * from the live view only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshAction);
        state.putBoolean("PlaylistIsExpandable", expandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers. Each step is guarded, so a
     * repeated onStart does not bind or register twice before onStop releases them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio595119.this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action intent binds with BIND_AUTO_CREATE; onServiceConnected follows
            // later.
            Intent intent = new Intent("com.brameto.lagugeishaoffline.audio.action.START",
                    null,
                    Audio595119.this,
                    AudioService.class);
            intent.putExtra("com.brameto.lagugeishaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records whether binding succeeded, before the connection callback sets it
            // again.
            cacheBound = bindService(new Intent(Audio595119.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.lagugeishaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.brameto.lagugeishaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameto.lagugeishaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameto.lagugeishaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameto.lagugeishaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.lagugeishaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameto.lagugeishaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.lagugeishaoffline.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls from the current service state; with no service yet they show the
        // idle state.
        refreshPlaybackUi();
    }

    /**
     * Releases what onStart took, and first saves an expandable playlist that the manager does not
     * report as SAVED.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (expandable &&
                Audio595119_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset, so the next onStart binds again, also when stopped before the
        // connection arrived.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Views cached by setTrackTitle and the progress loop are dropped here and looked up again
        // on next use.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch; otherwise the controls bar takes that color. bodyTextColor then becomes
     * primaryColor, or with -1 the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring every one while the service
     * holds some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brameto.lagugeishaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.brameto.lagugeishaoffline.extra.STATE");
                intent.getIntExtra("com.brameto.lagugeishaoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.PlayerState name, since valueOf throws
                // on any other value.
                switch (AudioService.PlayerState.valueOf(playerStateName)) {
                    // Preparing shows the service's title and the pause button, and resets time,
                    // blink and progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());

                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing goes through refreshPlaybackUi, which sets the duration and restarts
                    // the one-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // Stopped resets the controls; the title is blanked unless it already shows
                    // the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brameto.lagugeishaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brameto.lagugeishaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.brameto.lagugeishaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brameto.lagugeishaoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; real text is blanked while the service is
                // stopped and the title is not already the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state =
                                audioService.getState();
                        if (state == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.brameto.lagugeishaoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brameto.lagugeishaoffline.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.brameto.lagugeishaoffline.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * The cache file's records arrive after the service is bound in a new process, so the sync
     * runs again once the current file is loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the file chosen in cacheConnection triggers a new sync.
            if ("audio_cache.dat".equals(intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FILENAME"))) {
                startCacheSync();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.lagugeishaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brameto.lagugeishaoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the activity's
     * playlist, takes the preference modes, is merged into the service and shown; a list that
     * could not be loaded is expanded from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares against the list
                // shown until now; a service without any list counts as playing this one.
                boolean playingThis = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist stored = Audio595119_PlaylistManager.getCurrentPlaylist();
                if (stored != null) {
                    playlist = stored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist carries the service's current track position over to the new
                    // list and may hand the list to the service itself.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // savePlaylist publishes this list to the manager and starts a SAVE.
                    savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist stored = Audio595119_PlaylistManager.getCurrentPlaylist();
                if (stored != null) {
                    playlist = stored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation ends whether or not a list was stored.
                stopRefreshAnimation();
            } else if ("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the refresh animation; a STATUS
                // extra naming no PlaylistStatus makes valueOf throw.
                String playlistStatus = intent.getStringExtra(
                        "com.brameto.lagugeishaoffline.PlaylistManager.extra.STATUS");
                PlaylistStatus status = (playlistStatus != null) ? PlaylistStatus.valueOf(playlistStatus) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service's current track position onto a freshly loaded list and gives the service
     * that list. Example: the service plays item X at index 3; if its list's index 3 still holds
     * X, index 3 is set on the new list, otherwise X is searched in the new list by item and then
     * by URL. A service list for another playlist stops the merge before anything is handed over.
     */
    private void mergePlaylist(Playlist freshPlaylist) {
        if (audioService != null && freshPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(freshPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = freshPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = freshPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (freshPlaylist.isValidIndex(index)) {
                        freshPlaylist.setCurrentIndex(index);
                    }
                }
                // saveListPosition later stores this state under playerState.
                freshPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(freshPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts a new background reconciliation; it needs audioCacheService, so it runs from
     * cacheConnection and again each time the cache file finishes loading.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio595119.this;
        cacheTask.execute();
    }

    /**
     * Compares each cache record for the playlist's URLs with the files on disk and with the
     * service state, correcting saved flags and statuses. activity must be set before execute;
     * doInBackground returns whether anything changed and onPostExecute redraws the rows in that
     * case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio595119 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both checks are taken once, before the loop.
                final boolean allowCache = NetworkUtils.isCacheAllowed();
                final boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentItemMatches only counts where playingThis also holds, so the value
                    // compared while another list plays has no effect.
                    AudioItem currentItem = (playingThis) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    boolean currentItemMatches;
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            currentItemMatches = playlistItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A saved record loses its saved flag when caching is not allowed
                                // or its file is gone.
                                if (cacheItem.saved) {
                                    if (!allowCache || !isFileCached(activity, cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (allowCache && isFileCached(activity, cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads resume when the network is available, for
                                // playable, non-live items only.
                                if (isNetworkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (playlistItem.isPlayable() && !playlistItem.source.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(playlistItem.url);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingThis || !currentItemMatches) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, unchanged otherwise.
                            if (playingThis && currentItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only saved and downloaded records are checked;
                    // continue skips the changed flag for a saved record whose file is still there
                    // and for every other status.
                    for (int i = 0, trackCount = activity.playlist.size(); i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (!allowCache || !isFileCached(activity, cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (allowCache && isFileCached(activity, cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only for a finished, uncancelled run that changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Derives primaryColor and accentColor and tints the controls: transport buttons and time and
     * title text use the primary, shuffle and repeat icons the accent. With color -1 the primary
     * comes from the toolbar theme style, and when no toolbar theme resolves the earlier
     * primaryColor stays. The accent is asked of the same theme style with primaryColor passed
     * along.
     */
    private void applyThemeColors(int color) {
        int toolbarTheme;
        if (color == -1) {
            toolbarTheme = ScreenUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ScreenUtils.getPrimaryColor(
                        ScreenUtils.resolveThemeStyle(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        toolbarTheme = ScreenUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ScreenUtils.getAccentColor(
                    ScreenUtils.resolveThemeStyle(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Stores the pending sound action, then asks for confirmation. OK opens the system
     * write-settings screen for this package under result code 50, handled in onActivityResult;
     * any other outcome drops the action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.requestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onResult = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brameto.lagugeishaoffline"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default :
                        Audio595119.this.requestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio595119.this.requestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onResult, onCancel);
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays a row through the service. The item is looked up in the adapter, so nothing happens
     * without an adapter item or a bound service. The play intent carries the row index; if the
     * service is not bound yet, the same intent is also used to bind, otherwise the controls are
     * redrawn at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem playlistItem = (adapter != null) ? adapter.getItem(position) : null;
        if (playlistItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio595119.this,
                    audioService.getClass());
            intent.putExtra("com.brameto.lagugeishaoffline.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view lets refreshPlaybackUi write the service's new title.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException. setAsSound is only ever called with the three types below.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons and saved state
     * still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone, that hasTelephony holds; the first
     * failing check shows its own toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type, and SetRingtoneReceiver listens for its broadcasts.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem playlistItem = (playlist.isValidIndex(trackIndex))
                        ? playlist.getItem(trackIndex)
                        : null;
                if (playlistItem != null) {
                    if (!playlistItem.source.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio595119.this, SetRingtoneService.class);
                            intent.putExtra("com.brameto.lagugeishaoffline.SetRingtoneService.AUDIO_ITEM", playlistItem);
                            intent.putExtra("com.brameto.lagugeishaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brameto.lagugeishaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio595119.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio595119.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio595119.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio595119.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False only for a TelephonyManager that reports PHONE_TYPE_NONE; a null manager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Has the playlist manager rebuild the list from the four resource arrays and save it
     * afterwards. A list built from just the name, modes and owner is installed in the manager
     * before the service starts, and the refresh animation runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio595119_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio595119/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        Audio595119_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio595119_track_files);
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio595119_track_titles);
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio595119_track_descriptions);
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio595119_track_types);
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILENAME", "Audio595119_playlist.json");
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter once and swapping its list afterwards, then
     * scrolls to the saved position. Pending auto-play runs only with both a playlist and a bound
     * service, and starts a track only when the service is stopped or paused on another list, so a
     * track playing, or paused on this list, keeps going.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio595119.this,
                    this, this, playlist, R.layout.audio_list_row_audio595119));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayIndex);
                }
                // The index is consumed even when nothing was started.
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            } else {
                // No auto-play request pending, so nothing more to do.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Modes live in this named preference file; the list position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brameto.lagugeishaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference wins; readShuffleMode gives null only when no preferences object is returned,
     * and only then do the playlist's mode, the service's mode or SEQUENTIAL apply.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A missing key reads as OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * A missing key reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under listIndex, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with 0 when no row is fully visible, plus the playlist's
     * player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * With the refresh item present its action view expands now; otherwise progressWhenReady keeps
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean progress = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progress = false;
        }
        progressWhenReady = progress;
    }

    /**
     * Also drops any request that had not started yet.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the playback controls from the service. When the service holds this playlist, the
     * seek bar is enabled, sized to the duration and set to the position, the title is filled in
     * if needed, and the one-second progress loop starts while playing. Otherwise every control
     * returns to idle and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // An existing title is kept unless no view has been found yet or the text is
                    // empty or the no-track string, so an error message or stream text stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service; progress set by the loop or by
                        // broadcasts also arrives here, with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the activity's playlist to the manager's holder, then starts the manager with the
     * SAVE action and the playlist file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.brameto.lagugeishaoffline.Audio595119.PlaylistManager.action.SAVE",
                null,
                Audio595119.this,
                Audio595119_PlaylistManager.class);
        final String FILENAME = "Audio595119_playlist.json";
        intent.putExtra("com.brameto.lagugeishaoffline.PlaylistManager.extra.FILENAME", FILENAME);
        Audio595119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs currentTimeView to have been found already; before that nothing is reset.
     */
    private void resetTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
