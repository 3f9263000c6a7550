/*
 * Runs a screen that lists one audio playlist in a RecyclerView above a strip of player controls,
 * and drives playback through a bound AudioService and downloads through an AudioCacheService that
 * is both started and bound. The playlist is either built at once from resource arrays or, when
 * expandable, requested from a playlist manager service whose results come back as local
 * broadcasts and replace the playlist field. Service bindings, receivers and the cache sync task
 * are set up in onStart and torn down in onStop. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the page's playlist and the service.
 */
package com.mivorio.dev455392.app612198;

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
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
 * Acts as the click listener for the control buttons and as the item and context-menu listener for
 * the AudioListAdapter; showPlaylist passes this activity to the adapter's constructor. Track rows
 * report clicks through onItemClick and build their menus through buildContextMenu, whose group
 * ids onContextItemSelected decodes.
 */
public class Audio475114 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
   /**
    * Obtained from the binder's serviceReference when playerConnection connects. It is null until
    * then and is cleared in onDestroy, so the methods that use it check it for null before calling
    * into the service.
    */
   private AudioService audioService;
   /**
    * Set true in onServiceConnected and false on disconnect or in onStop. It only says that a
    * connection was completed; it is not cleared when audioService itself turns out null.
    */
   private boolean audioServiceBound;
   /**
    * Marks a bindService call issued from onStart or playTrackAt. onStart skips binding while it
    * is set, and onStop unbinds when either this or audioServiceBound is true, so a bind that
    * never connected is still released. Only onStop clears it.
    */
   private boolean serviceBindPending;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   /**
    * Mirrors the text last written by setTrackTitle and survives recreation through the StatusText
    * key. Several checks compare it with the no_track string to tell an idle placeholder title
    * from a real one.
    */
   private String statusText;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means unset; onCreate replaces it with the app's default theme color. It is passed to
    * AppInfo.getAppName when a fallback share text is built.
    */
   int themeColor;
   /**
    * Together with pendingTrackIndex, holds a ringtone request across the permission dialogs and
    * the system settings screen: the type is the menu group (1 ringtone, 2 notification, 3 alarm).
    * -1 in either field means nothing is pending, and the paths that finish or abandon the request
    * reset both.
    */
   private int pendingRingtoneType;
   private int pendingTrackIndex;
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The three local receivers are registered in onStart only when null, and unregistered and set
    * back to null in onStop, so each is registered at most once per started period.
    */
   private AudioServiceReceiver audioReceiver;
   /**
    * The refresh menu item whose action view shows expansion progress. It is null before the menu
    * exists and when the playlist is not expandable; showRefreshProgress then records the request
    * in startProgressWhenActionReady instead.
    */
   private MenuItem refreshItem;
   /**
    * Saved with the instance state; see showRefreshProgress.
    */
   private boolean startProgressWhenActionReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true for expandable
    * playlists and restored from the instance state.
    */
   private boolean needRefreshAction;
   /**
    * Asks for track 0 to be played once both the service and the playlist exist. The check runs in
    * onServiceConnected and in showPlaylist, and each clears it after running, also when
    * autoPlayTrack is played instead.
    */
   private boolean pendingFirstPlay;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcast;
   /**
    * True when the resource arrays describe a playlist that the manager service must expand. It
    * chooses between loading through the service and building in place in onCreate, and gates
    * saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Cleared in onPause and set in onRetainCustomNonConfigurationInstance, which the framework
    * calls after onPause when the activity is being recreated for a configuration change.
    */
   private boolean retainingConfig;
   /**
    * True while track info dialog 2 is meant to be up. Its OK and cancel listeners clear it; it is
    * saved with the instance state, and onCreate uses it to load the playlist with a max age of 0
    * instead of one day.
    */
   boolean showingTrackInfo;
   private PlayerType playerType;
   private Toast toast;
   private int activeColor;
   private int inactiveColor;
   private static boolean enabled;
   /**
    * The inflated content of dialog 2, created in onCreateDialog and filled in onPrepareDialog;
    * onSaveInstanceState reads its scroll offset while the dialog is showing.
    */
   private View trackInfoView;
   /**
    * The trackInfo fields hold what dialog 2 displays. A null or empty artist, album, year,
    * shoutcast or description hides that section's heading, divider and text together. All of them
    * persist across recreation through the TrackInfo keys.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Switches for the context menu entries and the toolbar share action. All start true in the
    * constructor, and each context-menu handler checks its switch again before acting, not only
    * when the menu is built.
    */
   private boolean showRingtoneItem;
   private boolean showNotificationItem;
   private boolean showAlarmItem;
   private boolean showShareItem;
   private boolean showShareAction;
   /**
    * Phase of the paused-time blink: each BlinkTimer tick shows timeCurrentView when this is true,
    * hides it when false, and then flips it.
    */
   private boolean blinkOn;
   /**
    * Created in the constructor, so it posts to the looper of the thread that constructs the
    * activity; the track info result and error runnables run there.
    */
   private final Handler handler;
   /**
    * The track whose info is being fetched. It is set before showDialog(3), read in
    * onPrepareDialog, cleared when the result arrives, when the progress dialog is cancelled or in
    * onDestroy, and saved so a recreated page can restart the fetch.
    */
   AudioItem pendingItem;
   /**
    * The running info task for pendingItem, kept so that cancelling the progress dialog and
    * onDestroy can cancel it.
    */
   TrackInfoTask infoTask;
   /**
    * A stream URL that isNewBadHtml compares against; it is saved and restored under the
    * LastBad7Html key.
    */
   volatile String lastBadHtml;
   private int lastRotation;
   private int playerColor;
   /**
    * Created in the static initializer and used by isParentReachable to ask whether this activity
    * is compatible with the material theme.
    */
   private static MivorioActivity.ThemeCompatChecker themeChecker;
   /**
    * Track index from the AutoPlayTrack intent extra on a first start, otherwise -1. It is played
    * and reset to -1 by whichever of onServiceConnected or showPlaylist first sees both the
    * service and the playlist.
    */
   private int autoPlayTrack;
   /**
    * Set when cacheConnection connects and cleared in onStop. cacheBound instead comes from
    * bindService's return value in onStart, so it becomes true as soon as the bind is accepted,
    * before this field is set.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private AudioCacheApi cacheApi;
   /**
    * Started once per cache connection to reconcile cache entries with files on disk and with
    * playback, and cancelled in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   private ServiceConnection cacheConnection;

   private ServiceConnection playerConnection;

   /**
    * Drives the blinking elapsed time while playback is paused. It is started on the Paused state
    * or when a paused service is found on connect or reload, and stopped through hideBlinkingText.
    */
   private BlinkTimer blinkTimer;
   /**
    * Updates the seek bar and elapsed time once a second. It reposts itself only while the service
    * reports isPlaying, so a pause or stop ends the loop until refreshPlayerUi posts it again.
    */
   private Runnable progressUpdater;

   /**
    * Sets starting values before onCreate runs: -1 marks the theme color, ringtone request, track
    * index, rotation and autoplay track as unset, the stream player type is chosen, and every menu
    * switch is on. It also builds the two service connections and the blink and progress
    * runnables, which all refer back to this activity.
    */
   public Audio475114() {
      this.themeColor = -1;
      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.activeColor = -536870913;
      this.inactiveColor = -536870913;
      this.audioServiceBound = false;
      this.serviceBindPending = false;
      this.showRingtoneItem = true;
      this.showNotificationItem = true;
      this.showAlarmItem = true;
      this.showShareItem = true;
      this.showShareAction = true;
      this.blinkOn = false;
      this.handler = new Handler();
      this.lastRotation = -1;
      this.autoPlayTrack = -1;
      this.playerConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, and its get() result is
            // stored without a check, which is why the steps after this look at audioService for
            // null before using it.
            AudioServiceBinder playerBinder = (AudioServiceBinder)service;
            Audio475114.this.audioService = (AudioService)playerBinder.serviceReference.get();
            Audio475114.this.audioServiceBound = true;
            // Runs before the playlists are reconciled so the seek bar, times and title match what
            // the service is doing at the moment of connection.
            Audio475114.this.refreshPlayerUi();
            // A service already paused on this page's playlist gets its blink restored here; the
            // Paused branch of AudioServiceReceiver is the other place that starts it.
            if(Audio475114.this.audioService != null && Audio475114.this.isPlayingPlaylist()) {
               AudioService.PlaybackState state = Audio475114.this.audioService.getPlaybackState();
               if(state == AudioService.PlaybackState.Paused && Audio475114.this.blinkTimer != null) {
                  Audio475114.this.blinkTimer.start();
               }
            }

            // Reconciles playlists. If the service holds a non-empty playlist that isSame as the
            // page's, the page adopts the service's object so both share one current index and
            // state. If the service has none or an empty one, it is given the page's playlist. A
            // different non-empty playlist in the service is left alone.
            if(Audio475114.this.playlist != null && Audio475114.this.audioService != null) {
               Playlist servicePlaylist = Audio475114.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Audio475114.this.playlist.isSame(servicePlaylist)) {
                     Audio475114.this.playlist = servicePlaylist;
                     // Zeroes resumePosition and turns position restore off, the same pair of
                     // steps that goes with each playlist handoff to the service in this class.
                     Audio475114.this.audioService.resumePosition = 0;
                     Audio475114.this.audioService.setRestorePosition(false);
                     AudioListAdapter adapter = (AudioListAdapter)Audio475114.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio475114.this.audioService.setPlaylist(Audio475114.this.playlist);
                  Audio475114.this.audioService.resumePosition = 0;
                  Audio475114.this.audioService.setRestorePosition(false);
               }

               // An intent-requested track wins over pendingFirstPlay, and both are cleared so
               // showPlaylist does not play again. Example: AutoPlayTrack 3 plays index 3, then
               // autoPlayTrack becomes -1 and pendingFirstPlay false.
               if(Audio475114.this.autoPlayTrack >= 0) {
                  Audio475114.this.playTrackAt(Audio475114.this.autoPlayTrack);
                  Audio475114.this.autoPlayTrack = -1;
                  Audio475114.this.pendingFirstPlay = false;
               } else if(Audio475114.this.pendingFirstPlay) {
                  Audio475114.this.playTrackAt(0);
                  Audio475114.this.pendingFirstPlay = false;
               }
            }

            // The indicators are redrawn last because the playlist object may have changed above.
            Audio475114.this.updateModeIndicators();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference and
            // serviceBindPending stays set, so onStop still calls unbindService.
            Audio475114.this.audioServiceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at audio_cache.dat and merges in this activity's own cache
            // file, and only after both calls starts the sync task.
            AudioServiceBinder cacheBinder = (AudioServiceBinder)service;
            Audio475114.this.audioCacheService = (AudioCacheService)cacheBinder.serviceReference.get();
            Audio475114.this.cacheBound = true;
            Audio475114.this.audioCacheService.switchTo("audio_cache.dat");
            Audio475114.this.audioCacheService.loadAndMerge("Audio475114_cache.dat");
            // The task receives the activity through a field, not a constructor argument, and it
            // must be set before execute because doInBackground reads it straight away.
            Audio475114.this.cacheSyncTask = new CacheSyncTask();
            Audio475114.this.cacheSyncTask.activity = Audio475114.this;
            Audio475114.this.cacheSyncTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService is left as it was; because cacheBound is now false, onStop will
            // not unbind or clear it.
            Audio475114.this.cacheBound = false;
            Audio475114.this.cacheApi = null;
         }
      };
      // Each tick toggles the elapsed-time view between visible and invisible. Nothing happens
      // until setTimeCurrent has looked the view up.
      this.blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if(Audio475114.this.timeCurrentView != null) {
               if(Audio475114.this.blinkOn) {
                  Audio475114.this.timeCurrentView.setVisibility(View.VISIBLE);
               } else {
                  Audio475114.this.timeCurrentView.setVisibility(View.INVISIBLE);
               }

               Audio475114.this.blinkOn = !Audio475114.this.blinkOn;
            }

         }
      });
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio475114.this.audioService != null) {
               // seekBar is set to null in onStop, which ends this loop even while the service
               // keeps playing.
               if(Audio475114.this.seekBar == null) {
                  return;
               }

               int position = Audio475114.this.audioService.getCurrentPosition();
               // A position of -1 is passed to the seek bar as is, and ProgressBar clamps it to 0,
               // while the text shows 0:00.
               if(position != -1) {
                  Audio475114.this.seekBar.setProgress(position);
                  Audio475114.this.setTimeCurrent(TimeFormat.format(position));
               } else {
                  Audio475114.this.seekBar.setProgress(position);
                  Audio475114.this.setTimeCurrent("0:00");
               }

               if(Audio475114.this.audioService.isPlaying()) {
                  Audio475114.this.seekBar.postDelayed(Audio475114.this.progressUpdater, 1000L);
               }
            }

         }
      };
   }

   @Override
   public final void onItemClick(int trackNumber) {
      // Negative positions such as RecyclerView.NO_POSITION are ignored; playTrackAt then plays
      // only when the adapter returns an item at that index.
      if (trackNumber >= 0) {
         this.playTrackAt(trackNumber);
         analyticsEventName();
         this.getActivityTitleForAnalytics();
      }
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true; }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      // The parent is reachable only when the static theme checker reports this activity
      // compatible with the material theme.
      return themeChecker.isCompatible(this, "material");
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio475114_activity_title);
   }

   /**
    * Each entry uses its menu group as the action code and the track index as its item id, which
    * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
    * share. An invalid index or missing playlist leaves the menu empty. The ringtone entry also
    * requires isPhoneIdle.
    */
   @Override
   public final void buildContextMenu(ContextMenu menu, int trackNumber) {
      if(this.playlist != null && this.playlist.isValidIndex(trackNumber)) {
         AudioItem item = this.playlist.getItem(trackNumber);
         // A null item still gets the sound and share entries under a generic header, but no info
         // entry.
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.showRingtoneItem && this.isPhoneIdle()) {
            menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.showNotificationItem) {
            menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.showAlarmItem) {
            menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.showShareItem) {
            menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Applies the mode to the page's playlist and to the service's playlist, redraws the indicator,
    * stores the mode under PLAYLIST_MODE and shows the optional toast. The stored value wins in
    * currentShuffleMode, so the preference decides every later read while preferences are
    * available.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         // When sharesShuffleWith reports that the service's list already shares the page's
         // shuffle, it is not shuffled again, so the order just produced on the page stays. With
         // no page playlist the service's list is shuffled on its own.
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesShuffleWith(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously on this thread, so the new mode is stored before the
            // toast appears.
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL resets the shuffle icon and
    * tints it inactive. Any other value takes the default branch, which does the same as
    * SEQUENTIAL and returns at once.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         int color;
         switch(shuffleMode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.inactiveColor;
               break;
            case SHUFFLE:
               color = this.activeColor;
               break;
            default:
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
    * active tint, and ALL_TRACKS the plain icon in the active tint; the tint after the switch is
    * applied with SRC_IN.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         int color;
         switch(repeatMode) {
            case OFF:
               repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.inactiveColor;
               break;
            case ONE_TRACK:
               repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = this.activeColor;
               break;
            case ALL_TRACKS:
               repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = this.activeColor;
               break;
            default:
               repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Both indicators read the stored preferences first, then the playlist, then the service.
    */
   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.currentShuffleMode());
      this.updateRepeatIndicator(this.currentRepeatMode());
   }

   /**
    * Decodes the action from the item's group id and the track from its item id, as set in
    * buildContextMenu and by AudioListAdapter's own groups. Items with id -1 and unlisted groups
    * go to the superclass; each listed group returns true whether or not it acted.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Intent activityIntent = null;
      boolean cacheChanged = false;
      int trackNumber = item.getItemId();
      if(trackNumber == -1) {
         return super.onContextItemSelected(item);
      } else {
         int groupId = item.getGroupId();
         Intent serviceIntent;

         switch(groupId) {
            case 1:
               // The sound entries first need the write-settings grant on API 23 and up. Without
               // it the user is sent to the system screen, and the request resumes in
               // onActivityResult.
               if(this.showRingtoneItem) {
                  if(this.canWriteSettings()) {
                     this.requestRingtonePermission(1, trackNumber);
                  } else {
                     this.requestWriteSettingsPermission(1, trackNumber);
                  }
               }
               break;
            case 2:
               if(this.showNotificationItem) {
                  if(this.canWriteSettings()) {
                     this.requestRingtonePermission(2, trackNumber);
                  } else {
                     this.requestWriteSettingsPermission(2, trackNumber);
                  }
               }
               break;
            case 3:
               if(this.showAlarmItem) {
                  if(this.canWriteSettings()) {
                     this.requestRingtonePermission(3, trackNumber);
                  } else {
                     this.requestWriteSettingsPermission(3, trackNumber);
                  }
               }
               break;
            case 4:
               // Shares the track as plain text through a SEND intent. An empty nowPlayingText
               // result falls back to a listening_to message with the app name; a missing playlist
               // or item shows an error toast instead.
               if(this.showShareItem) {
                  if(this.playlist != null) {
                     AudioItem shareItem = this.playlist.getItem(trackNumber);
                     if(shareItem != null) {
                        String shareText = this.nowPlayingText(shareItem);
                        if(shareText.length() == 0) {
                           shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                        }

                        activityIntent = new Intent("android.intent.action.SEND");
                        activityIntent.setType("text/plain");
                        activityIntent.putExtra("android.intent.extra.TEXT", shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(activityIntent != null) {
                     this.startActivity(activityIntent);
                  }
               }
               break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
               return super.onContextItemSelected(item);
            case 6:
               // Stores the track and shows progress dialog 3; onPrepareDialog(3) then starts the
               // fetch for pendingItem, and showTrackInfo later replaces this dialog with dialog
               // 2.
               if(this.playlist != null) {
                  AudioItem infoItem = this.playlist.getItem(trackNumber);
                  if(infoItem != null) {
                     this.pendingItem = infoItem;
                     this.showDialog(3);
                  }
               }
               break;
            case AudioListAdapter.MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY:
               // Only downloadable, non-live tracks qualify. A PLAY intent for AudioService is
               // wrapped in a PendingIntent and handed to the cache service as its autoplay
               // intent. The playlist id, the manager prefix, the title and a second PendingIntent
               // that loads the playlist JSON travel with it.
               if(this.playlist != null) {
                  AudioItem downloadItem = this.playlist.getItem(trackNumber);
                  if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                     // Fresh request codes keep these PendingIntents apart: getService with flags
                     // 0 returns an existing token when the code and the intent's action,
                     // component and data match, and that token would carry the old extras such as
                     // the track index.
                     int playRequestCode = IdGenerator.next();
                     Playlist currentPlaylist = this.playlist;
                     String playerTitle = downloadItem.title;
                     serviceIntent = new Intent("com.mivorio.dev455392.app612198.audio.action.PLAY", null, this, AudioService.class);
                     serviceIntent.putExtra("com.mivorio.dev455392.app612198.extra.TRACK_INDEX", trackNumber);
                     serviceIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
                     if(currentPlaylist != null) {
                        serviceIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYLIST_ID", currentPlaylist.id);
                     }

                     serviceIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYLIST_MANAGER_PREFIX", Audio475114_PlaylistManager.getPrefix());
                     if(playerTitle != null && !playerTitle.isEmpty()) {
                        serviceIntent.putExtra("com.mivorio.dev455392.app612198.extra.TITLE", playerTitle);
                     }

                     Intent loadIntent = Audio475114_PlaylistManager.createLoadIntent(this, "Audio475114_playlist.json");
                     serviceIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                     PendingIntent audioIntent = PendingIntent.getService(this, playRequestCode, serviceIntent, 0);
                     if(audioIntent != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise the same request goes as a DOWNLOAD intent that starts the
                        // service, with AUTOPLAY true.
                        if(this.audioCacheService != null) {
                           this.audioCacheService.download(downloadItem.uri, false, true, audioIntent);
                        } else {
                           Intent downloadIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", downloadItem.uri);
                           downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY_INTENT", audioIntent);
                           this.startService(downloadIntent);
                        }

                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            case AudioListAdapter.MENU_GROUP_TRACK_DOWNLOAD:
               // Queues a download without autoplay, by direct call when the cache service is
               // bound or by DOWNLOAD intent with AUTOPLAY false otherwise.
               if(this.playlist != null) {
                  AudioItem cacheItem = this.playlist.getItem(trackNumber);
                  if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.queueDownload(cacheItem.uri);
                     } else {
                        serviceIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", cacheItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY", false);
                        this.startService(serviceIntent);
                     }
                  }
               }
               break;
            case AudioListAdapter.MENU_GROUP_TRACK_CANCEL_DOWNLOAD:
               // Cancelling needs the bound cache service; without it this entry does nothing.
               if(this.playlist != null && this.audioCacheService != null) {
                  AudioItem cancelItem = this.playlist.getItem(trackNumber);
                  if(cancelItem != null) {
                     this.audioCacheService.cancelDownload(cancelItem.uri);
                  }
               }
               break;
            // Both play groups go through playTrackAt in the same way.
            case AudioListAdapter.MENU_GROUP_TRACK_PLAY:
            case AudioListAdapter.MENU_GROUP_TRACK_PLAY_NO_CACHE:
               this.playTrackAt(trackNumber);
               analyticsEventName();
               this.getActivityTitleForAnalytics();
               break;
            case AudioListAdapter.MENU_GROUP_TRACK_PAUSE:
               // Pause and stop act only when the service plays this page's playlist and the
               // chosen row is its current track, so a menu on another row cannot pause or stop
               // playback.
               if(this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackNumber)) {
                  this.audioService.resumePosition = 0;
                  this.audioService.setRestorePosition(false);
                  serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(serviceIntent);
               }
               break;
            case AudioListAdapter.MENU_GROUP_TRACK_STOP:
               if(this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackNumber)) {
                  this.audioService.resumePosition = 0;
                  this.audioService.setRestorePosition(false);
                  serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(serviceIntent);
               }
               break;
            case AudioListAdapter.MENU_GROUP_TRACK_REWIND:
               // For the current track of this page's playlist the service seeks to 0 and the
               // cached size is reset to 0; for any other track only the cached size is reset. Any
               // change redraws the whole list.
               if(this.audioService != null && this.playlist != null) {
                  if(this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackNumber)) {
                     this.audioService.resumePosition = 0;
                     this.audioService.setRestorePosition(false);
                     this.audioService.seekTo(0);
                     if(this.audioCacheService != null) {
                        this.audioCacheService.setSize(this.playlist.getUri(trackNumber), 0);
                     }
                     cacheChanged = true;
                  } else if(this.audioCacheService != null) {
                     this.audioCacheService.setSize(this.playlist.getUri(trackNumber), 0);
                     cacheChanged = true;
                  }

                  if(cacheChanged) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case AudioListAdapter.MENU_GROUP_TRACK_DELETE:
               // Deletes the cached file by direct call when the cache service is bound, or by a
               // DELETE intent that starts it otherwise.
               if(this.playlist != null) {
                  AudioItem deleteItem = this.playlist.getItem(trackNumber);
                  if(deleteItem != null) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.deleteCached(deleteItem.uri);
                     } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", deleteItem.uri);
                        this.startService(deleteIntent);
                     }
                  }
               }
         }

         return true;
      }
   }

   /**
    * Lower-cases the activity type and appends _event, giving audio_event.
    */
   private static String analyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Inflates the player controls stub, wires the buttons and the list, restores saved state, then
    * either builds the playlist in place or asks the playlist manager for it. The state comes back
    * before the playlist decision because showingTrackInfo and a pending info item decide the max
    * age passed to loadPlaylist.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.localBroadcast = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio475114_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated root with whatever id the music_controls layout gives it.
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Play and pause are kept in fields because updatePlayPauseButtons swaps them often; the
      // other buttons only need listeners.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so the
      // many notifyDataSetChanged calls do not force a layout of its parent.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.themeColor == -1) {
         this.themeColor = AppInfo.getDefaultThemeColor(this);
      }

      // gettingTrackInfo becomes true when the saved state had dialog 2 showing or an info fetch
      // pending; either case loads the playlist with a max age of 0.
      boolean gettingTrackInfo;
      if(bundle != null) {
         gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = gettingTrackInfo;
         this.lastBadHtml = bundle.getString("LastBad7Html");
         this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            gettingTrackInfo = true;
         }

         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         // The saved title is written back only when one was saved; the controls have been
         // inflated by now, so the title view can be found.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         // Restoring this flag lets onCreateOptionsMenu replay a progress request that was made
         // before recreation.
         this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         gettingTrackInfo = false;
      }

      Intent intent = this.getIntent();
      // Read on the first start only: a recreated page has played it already.
      if(intent != null && bundle == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.pendingFirstPlay = false;
      // When the manager is not already loading, an expandable playlist is requested with a max
      // age of 86400000 ms, one day, or 0 while track info is involved; a fixed playlist is built
      // from the resource arrays and shown at once. While the manager is loading, the flags are
      // recomputed only on a first start, and progress shows if it is expanding.
      if(!Audio475114_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio475114_track_types, R.array.Audio475114_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio475114/playlist_612198_455392_475114";
            // The expander reads four parallel string arrays (files, titles, descriptions, types)
            // under the asset path, and the built playlist takes the current shuffle and repeat
            // modes and this class's name as owner.
            Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio475114_track_files, R.array.Audio475114_track_titles, R.array.Audio475114_track_descriptions, R.array.Audio475114_track_types);
            loaded.type = Playlist.PlaylistType.AUTOMATIC;
            loaded.shuffleMode = this.currentShuffleMode();
            loaded.repeatMode = this.currentRepeatMode();
            loaded.ownerClassName = this.getClass().getName();
            this.playlist = loaded.build();
            this.showPlaylist();
         }
      } else {
         if(bundle == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio475114_track_types, R.array.Audio475114_track_files);
         }

         if(Audio475114_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
      Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(defaultDisplay != null) {
         this.lastRotation = defaultDisplay.getRotation();
      }

      // -1 asks applyToolbarColors to take the active color from the toolbar theme's text color.
      this.applyToolbarColors(-1);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // With the share action enabled the item is pinned to the toolbar with the share icon;
      // otherwise it is removed from the menu.
      if(this.showShareAction) {
         MenuItem item = menu.findItem(R.id.share);
         if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // refreshItem is kept only for expandable playlists. A showRefreshProgress request that arrived
      // before the menu existed is replayed here.
      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenActionReady) {
            this.showRefreshProgress();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout adCanvasView = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, adCanvasView, AdPlacement.Placement.CONTENT);
   }

   @Override
   public void onDestroy() {
      // Cancels a running info task and clears the pending item and the service reference before
      // the superclass tears down the activity.
      if(this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      // Dialog 2 is the track info dialog built around trackInfoView; dialog 3 is the
      // indeterminate progress shown while info is fetched. Both listeners on dialog 2 clear
      // showingTrackInfo, so onPrepareDialog and onSaveInstanceState stop treating it as open.
      switch(id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface d, int which) {
                  Audio475114.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface d) {
                  Audio475114.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling the progress cancels the fetch, forgets the item and removes the
                  // managed dialog, so it is not restored after recreation and the next
                  // showDialog(3) builds a new one.
                  if (Audio475114.this.infoTask != null) {
                     Audio475114.this.infoTask.cancel(true);
                     Audio475114.this.infoTask = null;
                     Audio475114.this.pendingItem = null;
                     Audio475114.this.removeDialog(3);
                  }

               }
            });
            dialog = progressDialog;
            break;
         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // On return to an expandable page, a manager status of EXPANDED starts a new expansion and
      // SAVED reloads with a one-day max age; any other status leaves the current list.
      if(this.playlistExpandable) {
         AdManager.onActivityRestart();
         PlaylistStatus status = Audio475114_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.startPlaylistExpand();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // For dialog 2 each section is filled from the trackInfo fields; for dialog 3 the fetch that
      // suits the pending item is started. Because onPrepareDialog runs on every showDialog, each
      // showing starts a fresh fetch.
      if(id == 2) {
         // Returns early, leaving the previous contents, when the dialog is not marked as showing
         // or its view was never inflated.
         if(!this.showingTrackInfo || this.trackInfoView == null) {
            return;
         }

         TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
         if(titleView != null) {
            // An empty title is not hidden like the other sections but replaced by the
            // track_has_no_title text.
            titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
         }

         View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
         View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
         if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }

            if(artistDivider != null) {
               artistDivider.setVisibility(View.VISIBLE);
            }

            if(artistText != null) {
               artistText.setText(this.trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         } else {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.GONE);
            }

            if(artistDivider != null) {
               artistDivider.setVisibility(View.GONE);
            }

            if(artistText != null) {
               artistText.setVisibility(View.GONE);
            }
         }

         View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
         View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
         if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }

            if(albumDivider != null) {
               albumDivider.setVisibility(View.VISIBLE);
            }

            if(albumText != null) {
               albumText.setText(this.trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         } else {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
            }

            if(albumDivider != null) {
               albumDivider.setVisibility(View.GONE);
            }

            if(albumText != null) {
               albumText.setVisibility(View.GONE);
            }
         }

         View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
         View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
         if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }

            if(yearDivider != null) {
               yearDivider.setVisibility(View.VISIBLE);
            }

            if(yearText != null) {
               yearText.setText(this.trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         } else {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
            }

            if(yearDivider != null) {
               yearDivider.setVisibility(View.GONE);
            }

            if(yearText != null) {
               yearText.setVisibility(View.GONE);
            }
         }

         View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
         if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if(shoutcastDivider != null) {
               shoutcastDivider.setVisibility(View.VISIBLE);
            }

            if(shoutcastText != null) {
               shoutcastText.setText(this.trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         } else {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
            }

            if(shoutcastDivider != null) {
               shoutcastDivider.setVisibility(View.GONE);
            }

            if(shoutcastText != null) {
               shoutcastText.setVisibility(View.GONE);
            }
         }

         View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
         View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
         if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }

            if(descriptionDivider != null) {
               descriptionDivider.setVisibility(View.VISIBLE);
            }

            if(descriptionText != null) {
               descriptionText.setText(this.trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               // The scroll is posted so it runs after layout has measured the new description;
               // ScrollView clamps scrollTo to the current content height, so an immediate call
               // could stop short of the saved offset.
               final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
               if(scrollView != null) {
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, Audio475114.this.trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.GONE);
            }

            if(descriptionDivider != null) {
               descriptionDivider.setVisibility(View.GONE);
            }

            if(descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
            }
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingItem;
         if(item != null) {
            // For live streams, a url equal to lastBadHtml is not fetched again, and empty track
            // data is shown at once. A null url also counts as not new.
            if(item.type.isLiveStream()) {
               if(!this.isNewBadHtml(item.uri)) {
                  this.showTrackInfo(item, TrackData.empty());
                  return;
               }

               this.pendingItem = item;
               // The listener is built with this activity and the item, and the task fetches
               // stream data for the item's URI.
               StreamInfoTask.ResultListener listener = new Audio475114TrackDataListener(this, item);
               StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
               this.infoTask = streamInfoTask;
               streamInfoTask.execute(new String[]{item.uri});
            } else {
               this.pendingItem = item;
               InfoCallback infoListener = new Audio475114TrackInfoCallback(this, item);
               // Asset tracks are opened from the app's assets through a file descriptor, with the
               // playlist folder prefixed when there is one; other non-live tracks are fetched by
               // URL.
               if(item.isAsset()) {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                  this.infoTask = assetInfoTask;

                  try {
                     String filename = item.uri;
                     // No playlist yet (a recreated page still loading it) gives no folder.
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     if(folder != null && !"".equals(folder)) {
                        filename = folder + "/" + filename;
                     }

                     AssetFileDescriptor afd = this.getAssets().openFd(filename);
                     assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.infoTask = null;
                     this.pendingItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Audio475114ShowItemInfoTask(this, item));
                     }
                  }
               } else {
                  UrlInfoTask urlInfoTask = new UrlInfoTask(infoListener);
                  this.infoTask = urlInfoTask;
                  urlInfoTask.execute(new String[]{item.uri});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new Audio475114TrackInfoErrorTask(this));
         }
      }

   }

   /**
    * Checks the submenu items that match the current modes each time the menu is prepared: any
    * shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and a repeat mode outside
    * ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = this.currentRepeatMode();
            int id = R.id.repeat_mode_off;
            switch(repeatMode) {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem checkedItem = subMenu.findItem(id);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean processed = false;
      switch(item.getItemId()) {
         case R.id.goto_current_track:
            // Scrolls the list to the playlist's current index, or shows a toast when there is no
            // playlist or no current track.
            if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            processed = true;
            break;
         case R.id.refresh:
            // The scroll position is saved first because the expanded list is shown through
            // showPlaylist, which restores it.
            this.saveListPosition();
            this.startPlaylistExpand();
            analyticsEventName();
            this.getActivityTitleForAnalytics();
            processed = true;
            break;
         case R.id.repeat_mode_all:
            // The repeat items need a playlist, and without one they fall through to the
            // superclass; the shuffle items apply even without one, and they also leave processed
            // false.
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               processed = true;
            }
            break;
         case R.id.repeat_mode_off:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               processed = true;
            }
            break;
         case R.id.repeat_mode_single:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               processed = true;
            }
            break;
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.share:
            // Prefers the service's now-playing text when it is prepared, ignoring the no_track
            // placeholder, and appends a web URL; otherwise it uses the page's current track.
            // Example: now playing Song from a web item gives listening_to with Song, a space and
            // the URL.
            String shareText = "";
            if(this.audioService != null && this.audioService.isPrepared()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  shareText = this.getString(R.string.listening_to, nowPlaying);
               }

               AudioItem shareItem = this.audioService.getCurrentItem();
               if(shareItem != null && shareItem.isWebUrl()) {
                  if(shareText.length() > 0) {
                     shareText = shareText + " ";
                  }

                  shareText = shareText + shareItem.uri;
               }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               shareText = this.nowPlayingText(this.playlist.getCurrentItem());
            }

            if(shareText.length() == 0) {
               shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            processed = true;
            break;
         case R.id.stop:
            // Stop is sent to the service class of the bound instance; without a service the item
            // is still reported as handled.
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
            processed = true;
            break;
         default:
            processed = false;
      }

      return processed?true:super.onOptionsItemSelected(item);
   }

   /**
    * Play hands this page's playlist to the service and starts its current index, or 0 without a
    * playlist. Prev and next go to the service only when it plays this playlist; otherwise they
    * move the page's own index and redraw the list. Shuffle toggles, and repeat cycles OFF,
    * ONE_TRACK, ALL_TRACKS, OFF.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.resumePosition = 0;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               playIntent.putExtra("com.mivorio.dev455392.app612198.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
               playIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
               analyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(pauseIntent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
         } else if(id == R.id.prev) {
            // isPlayingPlaylist is true only with a non-null audioService, so the service calls in
            // this branch have one.
            if(this.isPlayingPlaylist()) {
               Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(prevIntent);
            } else {
               if(this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }

                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingPlaylist()) {
               Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(nextIntent);
            } else {
               if(this.playlist != null) {
                  this.playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }

                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            if(this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            switch(this.currentRepeatMode()) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }

   }

   /**
    * Repeat is set on the service itself, then on the page's playlist, and stored under
    * REPEAT_MODE, where it wins in later reads while preferences are available.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * -1 derives activeColor from the toolbar theme's text color; if that theme attribute does not
    * resolve, activeColor keeps its previous value. Play, pause, prev, next and the text views
    * take the active tint, while the mode indicators take the inactive tint until
    * updateModeIndicators runs.
    */
   private void applyToolbarColors(int newColor) {
      if(newColor == -1) {
         int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(themeRes != 0) {
            newColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
            this.activeColor = newColor;
         }
      } else {
         this.activeColor = newColor;
      }

      // Starting from activeColor means inactiveColor equals it when the toolbar theme cannot be
      // resolved, and is a dimmed form of it otherwise.
      this.inactiveColor = this.activeColor;
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeRes != 0) {
         this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeRes), this.activeColor);
      }

      ImageView playButton = (ImageView)this.findViewById(R.id.play);
      if(playButton != null) {
         playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
      if(pauseButton != null) {
         pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
      if(trackTitle != null) {
         trackTitle.setTextColor(this.activeColor);
      }

      TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
      if(timeCurrent != null) {
         timeCurrent.setTextColor(this.activeColor);
      }

      ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextButton = (ImageView)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
      if(timeTotal != null) {
         timeTotal.setTextColor(this.activeColor);
      }

   }

   @Override
   public void onPause() {
      super.onPause();
      // Saves the list scroll, current track and player state each time the page leaves the
      // foreground.
      this.saveListPosition();
      this.retainingConfig = false;
   }

   /**
    * Attaches or updates the adapter, restores the saved scroll, then performs any pending
    * autoplay if the service is connected. Playback starts only when the service is stopped, or
    * paused on a different playlist, so playback already running, or paused on this list, is not
    * interrupted; autoPlayTrack is consumed either way.
    */
   private void showPlaylist() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio475114));
      } else {
         AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.restoreListPosition();
      // Without a service, autoPlayTrack and pendingFirstPlay are left for onServiceConnected to
      // handle.
      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            if(!this.pendingFirstPlay) {
               return;
            }

            boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(0);
            }
         }

         this.pendingFirstPlay = false;
      }
   }

   /**
    * Moves the page's current index even when playback cannot start. When the adapter has an item
    * at that index and the service exists, the playlist is handed over and a PLAY intent with the
    * index is sent.
    */
   private void playTrackAt(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.resumePosition = 0;
         this.audioService.setRestorePosition(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev455392.app612198.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         // The title view is forgotten so the next setTrackTitle looks it up again.
         this.trackTitleView = null;
         // When the connection was lost, the same PLAY intent is used to bind again;
         // refreshPlayerUi then runs from onServiceConnected rather than here.
         if(!this.audioServiceBound) {
            this.serviceBindPending = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.refreshPlayerUi();
      }
   }

   /**
    * Expands the refresh item's action view when the menu already exists; otherwise it records the
    * request so onCreateOptionsMenu can replay it.
    */
   private void showRefreshProgress() {
      boolean needsStart = true;
      if(this.refreshItem != null) {
         MenuItemCompat.expandActionView(this.refreshItem);
         needsStart = false;
      }

      this.startProgressWhenActionReady = needsStart;
   }

   /**
    * Asks the playlist manager to load the playlist JSON, passing maxAgeMillis as the allowed age;
    * the outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.action.LOAD", null, this, Audio475114_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", "Audio475114_playlist.json");
      intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * The playlist travels through the manager's static current-playlist slot, not through the
    * intent, so setCurrentPlaylist must run before the service is started.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.action.SAVE", null, this, Audio475114_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", "Audio475114_playlist.json");
      Audio475114_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Hands a newly loaded or expanded playlist to the service while keeping its place. A service
    * holding another playlist returns early. Otherwise, when the service's list differs from the
    * page's old one, the new index comes from the service's index, or, if that index no longer
    * matches the service's current item, from that item found by identity then by URI. Example:
    * index -1 with current item X, found at 6 in the new list, gives 6.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.logState();
            if(!servicePlaylist.isEqualTo(this.playlist)) {
               if(!servicePlaylist.isSame(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list takes over the service's playback state, which saveListPosition later
            // writes as playerState.
            newPlaylist.playerState = this.audioService.getPlaybackState();
         }

         // Also reached when the service has no playlist at all, in which case the new list is
         // installed without index changes.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.resumePosition = 0;
      }
   }

   /**
    * Looks the view up lazily and caches it; a layout without time_total makes this a no-op.
    */
   private void setTimeTotal(String text) {
      if(this.timeTotalView == null) {
         this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.timeTotalView != null) {
         this.timeTotalView.setText(text);
      }

   }

   @Override
   public void onStop() {
      super.onStop();
      // Saves an expandable playlist unless a save is already in progress, cancels cache sync,
      // unbinds both services, unregisters the three receivers and drops the cached views and
      // refresh progress. onStart sets these up again.
      if(this.playlistExpandable && !Audio475114_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // A bind still connecting, or one whose service disconnected, is unbound too.
      if(this.audioServiceBound || this.serviceBindPending) {
         this.unbindService(this.playerConnection);
         this.audioServiceBound = false;
         this.serviceBindPending = false;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
         this.audioCacheService = null;
      }

      if(this.audioReceiver != null) {
         this.localBroadcast.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.localBroadcast.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // The next start's rebind blinks again while paused.
      this.hideBlinkingText();
      // The title view and seek bar are dropped so setTrackTitle and refreshPlayerUi find them
      // again after restart.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshProgress();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Saves the info-dialog and refresh state that onCreate reads back. The scroll offset is
      // written only while dialog 2 is showing; otherwise no offset is saved and onCreate falls
      // back to 0.
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Formats the title followed by album, artist and year in parentheses, only the present parts
    * and comma-separated, adds the URI for web items, and falls back to the bare URI when there is
    * no title. The result is always wrapped in listening_to. Example: title Song, artist Band,
    * year 1999, no album gives Song (Band, 1999).
    */
   private String nowPlayingText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            text = title;
            if(hasAlbum || hasArtist || hasYear) {
               text = title + " (";
               if(hasAlbum) {
                  text = text + album;
                  if(hasArtist) {
                     text = text + ", " + artist;
                  }

                  if(hasYear) {
                     text = text + ", " + year;
                  }
               } else if(hasArtist) {
                  text = text + artist;
                  if(hasYear) {
                     text = text + ", " + year;
                  }
               } else if(hasYear) {
                  text = text + year;
               }

               text = text + ")";
            }

            if(item.isWebUrl()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.uri;
            }
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Caches the view on first use so the blink timer and hideBlinkingText act on the same view.
    */
   private void setTimeCurrent(String text) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }

   }

   /**
    * Any state other than Environment.MEDIA_MOUNTED counts as no usable external storage.
    */
   private static boolean isStorageMounted() {
      String storageState = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(storageState);
   }

   @Override
   protected void onToolbarSwatchReady(int primaryColor, int theme) {
      // Colors the player strip with the swatch's primary color unless it is -1, then passes the
      // theme value to applyToolbarColors, where -1 again means take the color from the toolbar
      // theme.
      if(primaryColor != -1) {
         this.playerColor = primaryColor;
         LinearLayout playerView = (LinearLayout)this.findViewById(R.id.music_controls);
         if(playerView != null) {
            playerView.setBackgroundColor(this.playerColor);
         }
      }

      this.applyToolbarColors(theme);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   static {
      enabled = true;
      themeChecker = new MivorioActivity.ThemeCompatChecker();
   }

   /**
    * The stored preference wins, then the page's playlist, then the service, then OFF.
    * storedRepeatMode returns a value whenever getPrefs does, so the fallbacks apply only when
    * getPrefs returns null.
    */
   private Playlist.RepeatMode currentRepeatMode() {
      Playlist.RepeatMode repeatMode = this.storedRepeatMode();
      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   private Playlist.ShuffleMode currentShuffleMode() {
      Playlist.ShuffleMode shuffleMode = this.storedShuffleMode();
      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * A missing key defaults to OFF; a stored name that is not a RepeatMode constant makes
    * Enum.valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode storedRepeatMode() {
      SharedPreferences prefs = this.getPrefs();
      return prefs != null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
   }

   /**
    * Same rules as storedRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE key.
    */
   private Playlist.ShuffleMode storedShuffleMode() {
      SharedPreferences prefs = this.getPrefs();
      return prefs != null?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
   }

   /**
    * Repeat and shuffle preferences live in one named private file. List scroll position
    * uses getPreferences, a separate per-activity file.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.mivorio.dev455392.app612198.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Shows pause instead of play only when isPlaying is true and the service plays this page's
    * playlist, so a different list playing in the service still shows play here.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean canPause = false;
      if(isPlaying && this.isPlayingPlaylist()) {
         canPause = true;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(canPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(canPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Called with fetched data, or with TrackData.empty() for a stream that is not fetched again.
    * Fetch state is cleared at once and the dialog swap is posted to the handler. Data adds the
    * stream title under the track title after a blank line, plus a block of online state,
    * listeners, peak, maximum and bitrate. Artist, album and year are cleared, the description
    * comes from the item, and the scroll resets to 0.
    */
   void showTrackInfo(final AudioItem item, final TrackData data) {
      this.infoTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         Runnable handlerRunnable = new Runnable() {
            @Override
            public final void run() {
               Audio475114.this.removeDialog(3);
               // The comparison with TrackData.empty() is by reference, so only the very object it
               // returns counts as no data.
               if(data != null && data != TrackData.empty()) {
                  String linebreak = System.getProperty("line.separator");
                  if(data.getStreamTitle().length() > 0) {
                     Audio475114.this.trackInfoTitle = item.title + linebreak + linebreak + data.getStreamTitle();
                  } else {
                     Audio475114.this.trackInfoTitle = item.title;
                  }

                  String online = Audio475114.this.getString(data.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                  String current = Audio475114.this.getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners);
                  String peak = Audio475114.this.getString(R.string.metadata_peak_listeners, data.peakListeners);
                  String max = Audio475114.this.getString(R.string.metadata_max_listeners, data.maxListeners);
                  String bitrate = Audio475114.this.getString(R.string.metadata_bitrate, data.bitrate);
                  Audio475114.this.trackInfoShoutcast = online + linebreak + current + linebreak + peak + linebreak + max + linebreak + bitrate;
               } else {
                  Audio475114.this.trackInfoTitle = item.title;
                  Audio475114.this.trackInfoShoutcast = "";
               }

               Audio475114.this.trackInfoArtist = "";
               Audio475114.this.trackInfoAlbum = "";
               Audio475114.this.trackInfoYear = "";
               Audio475114.this.trackInfoDescription = item.description;
               Audio475114.this.trackInfoScrollY = 0;
               Audio475114.this.showingTrackInfo = true;
               Audio475114.this.showDialog(2);
               Audio475114.this.isNewBadHtml(item.uri);
            }
         };
         this.handler.post(handlerRunnable);
      }

   }

   /**
    * True when url is non-null and differs from lastBadHtml. While lastBadHtml is null, every
    * non-null url counts as new.
    */
   private boolean isNewBadHtml(String url) {
      boolean isNew = false;
      if(url != null && !url.equals(this.lastBadHtml)) {
         isNew = true;
      }

      return isNew;
   }

   /**
    * Seeds the manager's current playlist with an AUTOMATIC playlist that has no tracks yet but
    * carries the path, modes and owner, then sends the four resource array ids and asks for a save
    * after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and progress shows until
    * then.
    */
   private void startPlaylistExpand() {
      Intent intent = new Intent("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio475114_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio475114/playlist_612198_455392_475114";
      expander.type = Playlist.PlaylistType.AUTOMATIC;
      expander.shuffleMode = this.currentShuffleMode();
      expander.repeatMode = this.currentRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio475114_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475114_track_files);
      intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475114_track_titles);
      intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475114_track_descriptions);
      intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475114_track_types);
      intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", "Audio475114_playlist.json");
      intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshProgress();
   }

   /**
    * The permission request code is the menu group (1 ringtone, 2 notification, 3 alarm), and
    * onRequestPermissionsResult switches on that code. The track index waits in pendingTrackIndex
    * until the result arrives.
    */
   private void requestRingtonePermission(int ringtoneType, int trackIndex) {
      this.pendingRingtoneType = ringtoneType;
      this.pendingTrackIndex = trackIndex;
      // With storage permission already granted the sound is set at once; otherwise a rationale
      // dialog may come first, and the system's answer arrives in onRequestPermissionsResult.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Any answer other than the positive button drops the pending request.
                  switch(which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The stored type is used as the request code here because this listener
                        // runs later, after the dialog is answered.
                        ActivityCompat.requestPermissions(Audio475114.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio475114.this.pendingRingtoneType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio475114.this.pendingRingtoneType = -1;
                        Audio475114.this.pendingTrackIndex = -1;
                        break;
                     default:
                        Audio475114.this.pendingRingtoneType = -1;
                        Audio475114.this.pendingTrackIndex = -1;
                  }

               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio475114.this.pendingRingtoneType = -1;
                  Audio475114.this.pendingTrackIndex = -1;
               }
            };
            String message = this.getString(R.string.file_save_permission_request);
            this.showConfirmDialog(message, clickListener, cancelListener);
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
         }
      } else {
         switch(ringtoneType) {
            case 1:
               this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         this.pendingRingtoneType = -1;
         this.pendingTrackIndex = -1;
      }
   }

   /**
    * Checks mounted storage, a playlist, a valid index and a non-live item, then hands the item,
    * folder and type to SetRingtoneService; each failed check shows its own toast. The ringtone
    * type is also refused when isPhoneIdle is false.
    */
   private void setRingtone(int trackIndex, int ringtoneType) {
      if(isStorageMounted()) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev455392.app612198.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev455392.app612198.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Maps a RingtoneManager type to its display name; any other type throws
    * IllegalArgumentException, and the callers here pass only the three handled types.
    */
   private String ringtoneTypeName(int ringtoneType) {
      int nameRes;
      if(ringtoneType != RingtoneManager.TYPE_ALARM) {
         switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
               nameRes = R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               nameRes = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      } else {
         nameRes = R.string.alarm_sound;
      }

      return this.getString(nameRes);
   }

   /**
    * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * OK opens the system screen for this package's write-settings grant with request code 50,
    * which onActivityResult checks; cancel, dismissal or any other answer drops the pending
    * request.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
      this.pendingRingtoneType = ringtoneType;
      this.pendingTrackIndex = trackIndex;
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.mivorio.dev455392.app612198"));
                  Audio475114.this.startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio475114.this.pendingRingtoneType = -1;
                  Audio475114.this.pendingTrackIndex = -1;
                  break;
               default:
                  Audio475114.this.pendingRingtoneType = -1;
                  Audio475114.this.pendingTrackIndex = -1;
            }

         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio475114.this.pendingRingtoneType = -1;
            Audio475114.this.pendingTrackIndex = -1;
         }
      };
      String message = this.getString(R.string.write_settings_permission_request);
      this.showConfirmDialog(message, clickListener, cancelListener);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
         case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
               this.requestRingtonePermission(this.pendingRingtoneType, this.pendingTrackIndex);
            }
         } else {
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   // True when the cache service knows a file path for this name and the file is on disk.
   static boolean cacheFileExists(Audio475114 activity, String cacheFilename) {
      return activity.audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheFilename)).exists();
   }

   /**
    * A null or empty message shows nothing. The toast is created once with empty text and then
    * given each new message, so successive calls reuse one Toast object.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Both buttons share clickListener, which tells them apart by its which argument; back or an
    * outside touch goes to cancelListener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Records the text in statusText even when the view is missing, so it survives recreation and
    * later comparisons with no_track.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * Resyncs the control strip with the service. When the service plays this page's playlist, the
    * seek bar is enabled and, once prepared, gets duration, position, times and title, plus the
    * one-second updater while playing. Otherwise everything resets to no track, the blink stops
    * and the list redraws. A layout without a seek bar leaves everything unchanged.
    */
   private void refreshPlayerUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service's text replaces the title only when no title view is cached, no title
               // is recorded, or the title is the no_track placeholder, so a title already shown
               // stays.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int progress = this.audioService.getCurrentPosition();
               if(progress != -1) {
                  this.seekBar.setProgress(progress);
                  this.setTimeCurrent(TimeFormat.format(progress));
               } else {
                  this.seekBar.setProgress(0);
                  this.setTimeCurrent("0:00");
               }

               int duration = this.audioService.getDuration();
               this.setTimeTotal(duration != -1?TimeFormat.format(duration):"0:00");
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Only user drags seek, and only while this page's playlist is the one playing;
            // setProgress calls from code report fromUser false and are ignored.
            SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio475114.this.audioService != null) {
                     if(Audio475114.this.isPlayingPlaylist()) {
                        Audio475114.this.audioService.seekTo(progress);
                     }

                     Audio475114.this.setTimeCurrent(TimeFormat.format(progress));
                  }

               }
            };
            this.seekBar.setOnSeekBarChangeListener(seekListener);
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setTimeCurrent("0:00");
            this.setTimeTotal("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.hideBlinkingText();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

         }
      }
   }

   /**
    * Stops the blink and leaves the time visible; before the time view has been looked up it does
    * nothing, including not stopping the timer.
    */
   private void hideBlinkingText() {
      if(this.blinkTimer != null && this.timeCurrentView != null) {
         this.blinkTimer.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * True when the service's playlist isSame as this page's; used to gate commands to the service
    * and the handling of playback broadcasts.
    */
   private boolean isPlayingPlaylist() {
      boolean isPlaying = false;
      if(this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist())) {
         isPlaying = true;
      }

      return isPlaying;
   }

   /**
    * Scrolls to the row saved by saveListPosition in the per-activity preferences, or to the top
    * when nothing was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

   }

   private void saveListPosition() {
      if(this.layoutManager != null) {
         // NO_POSITION, as with an empty or not yet laid out list, is stored as 0. Player state
         // and current track are stored only when a playlist exists.
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(index == RecyclerView.NO_POSITION) {
            index = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", index);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * True when no TelephonyManager is available, or when the phone type is anything other than
    * PHONE_TYPE_NONE. Call state is not read.
    */
   private boolean isPhoneIdle() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.audioServiceBound && !this.serviceBindPending) {
         this.serviceBindPending = true;
         Intent startIntent = new Intent("com.mivorio.dev455392.app612198.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheBound) {
         Intent cacheIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.START", null, this, AudioCacheService.class);
         this.startService(cacheIntent); // started, so a download outlives the page
         // cacheBound follows bindService's result, so a refused bind leaves it false and onStop
         // does not unbind.
         this.cacheBound = this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter audioFilter;
      if(this.audioReceiver == null) {
         audioFilter = new IntentFilter("com.mivorio.dev455392.app612198.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.mivorio.dev455392.app612198.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.mivorio.dev455392.app612198.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.mivorio.dev455392.app612198.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.mivorio.dev455392.app612198.broadcast.ERROR");
         audioFilter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.localBroadcast.registerReceiver(this.audioReceiver, audioFilter);
         }
      }

      IntentFilter filter;
      if(this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev455392.app612198.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.refreshPlayerUi();
   }

   /**
    * The counterpart of showRefreshProgress. It always clears startProgressWhenActionReady, so a
    * deferred request cannot fire after expansion has finished or the activity has stopped.
    */
   private void hideRefreshProgress() {
      if(this.refreshItem != null) {
         MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.startProgressWhenActionReady = false;
   }

   /**
    * Runs in the background to reconcile cache entries with files on disk and with playback,
    * returning whether anything changed so onPostExecute redraws the list. It reads the activity's
    * fields directly, which is why onStop cancels it; the loops also stop at the next track once
    * cancelled.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio475114 activity;

      @Override
      protected final Object doInBackground(Object... params) {
         boolean saved = false;
         if(this.activity.playlist != null && this.activity.audioCacheService != null) {
            // Queued downloads are started again only while on Wi-Fi.
            boolean gotOnWifi = NetworkChecker.isWifiConnected();
            if(this.activity.audioService != null) {
               boolean isPlaylistPlaying = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
               // When another playlist is playing, AudioItem.empty() is used so that no track
               // counts as the current one.
               AudioItem currentTrack = isPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int trackCount = this.activity.playlist.size();

               for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if(track != null) {
                     String trackUri = track.uri;
                     boolean isThisTrack = track.isSameAs(currentTrack);
                     if(this.activity.audioCacheService.hasItem(trackUri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
                        // A track marked cached is unmarked when the file is gone. A DOWNLOADED
                        // track is marked cached only when the file exists; otherwise it falls back
                        // to NONE.
                        if(cacheItem.cached) {
                           if(!Audio475114.cacheFileExists(this.activity, cacheItem.fileName)) {
                              this.activity.audioCacheService.setCached(trackUri, false);
                              saved = true;
                           }
                        } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                           if(Audio475114.cacheFileExists(this.activity, cacheItem.fileName)) {
                              this.activity.audioCacheService.setCached(trackUri, true);
                           } else {
                              this.activity.audioCacheService.setState(trackUri, CacheItem.CacheStatus.NONE);
                           }

                           saved = true;
                        }

                        CacheItem.CacheStatus cacheStatus = cacheItem.status;
                        if(gotOnWifi && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                           if(track.isDownloadable() && !track.type.isLiveStream()) {
                              this.activity.audioCacheService.queueDownload(track.uri);
                           }
                        } else if((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!isPlaylistPlaying || !isThisTrack)) {
                           this.activity.audioCacheService.setState(trackUri, CacheItem.CacheStatus.STOPPED);
                           saved = true;
                        }
                     }

                     // The current track then takes STREAMING, PLAYING or PAUSED from the service;
                     // a stopped service leaves its state as it was.
                     if(isPlaylistPlaying && isThisTrack) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setState(trackUri, CacheItem.CacheStatus.STREAMING);
                           } else {
                              this.activity.audioCacheService.setState(trackUri, CacheItem.CacheStatus.PLAYING);
                           }

                           saved = true;
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.audioCacheService.setState(trackUri, CacheItem.CacheStatus.PAUSED);
                           saved = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the file-existence checks run.
               int trackCount = this.activity.playlist.size();

               for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if(track != null) {
                     String trackUri = track.uri;
                     if(this.activity.audioCacheService.hasItem(trackUri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
                        if(cacheItem.cached) {
                           if(!Audio475114.cacheFileExists(this.activity, cacheItem.fileName)) {
                              this.activity.audioCacheService.setCached(trackUri, false);
                              saved = true;
                           }
                        } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                           if(Audio475114.cacheFileExists(this.activity, cacheItem.fileName)) {
                              this.activity.audioCacheService.setCached(trackUri, true);
                           } else {
                              this.activity.audioCacheService.setState(trackUri, CacheItem.CacheStatus.NONE);
                           }

                           saved = true;
                        }
                     }
                  }
               }
            }
         }

         return Boolean.valueOf(saved);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         boolean saved = ((Boolean)result).booleanValue();
         // A cancelled task skips the redraw, as does a run that changed nothing.
         if(!this.isCancelled() && saved && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Handles playback broadcasts only when the service plays this page's playlist; broadcasts
    * about any other list are dropped. STATE_CHANGED updates controls and redraws the list; the
    * other actions update position, title or error text.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio475114.this.isPlayingPlaylist()) {
            String text;
            if("com.mivorio.dev455392.app612198.broadcast.STATE_CHANGED".equals(action)) {
               text = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.STATE");
               intent.getIntExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
               // Enum.valueOf throws if the STATE extra is missing or not a PlaybackState name.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
               switch(state) {
                  // Preparing shows the new title and the pause button at once and zeroes the seek
                  // bar and time before audio starts.
                  case Preparing:
                     if(Audio475114.this.audioService != null) {
                        String status = Audio475114.this.audioService.getNowPlayingText();
                        Audio475114.this.setTrackTitle(status);
                     }

                     Audio475114.this.updatePlayPauseButtons(true);
                     Audio475114.this.hideBlinkingText();
                     if(Audio475114.this.seekBar != null) {
                        Audio475114.this.seekBar.setProgress(0);
                     }

                     Audio475114.this.setTimeCurrent("0:00");
                     break;
                  case Playing:
                     Audio475114.this.refreshPlayerUi();
                     Audio475114.this.updatePlayPauseButtons(true);
                     Audio475114.this.hideBlinkingText();
                     break;
                  case Paused:
                     Audio475114.this.updatePlayPauseButtons(false);
                     if(Audio475114.this.blinkTimer != null) {
                        Audio475114.this.blinkTimer.start();
                     }
                     break;
                  case Stopped:
                     // The seek bar is looked up again here because onStop may have cleared it. A
                     // real title is blanked, while the no_track placeholder is kept.
                     if(Audio475114.this.seekBar == null) {
                        Audio475114.this.seekBar = (SeekBar)Audio475114.this.findViewById(R.id.seekbar);
                     }

                     if(Audio475114.this.seekBar != null) {
                        Audio475114.this.seekBar.setProgress(0);
                     }

                     Audio475114.this.setTimeCurrent("0:00");
                     Audio475114.this.updatePlayPauseButtons(false);
                     Audio475114.this.hideBlinkingText();
                     if(Audio475114.this.statusText != null && !Audio475114.this.statusText.equals(Audio475114.this.getString(R.string.no_track))) {
                        Audio475114.this.setTrackTitle("");
                     }
                     break;
                  default:
                     break;
               }

               // Each state change redraws the list so rows can reflect the playing track.
               RecyclerView.Adapter adapter = Audio475114.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               if("com.mivorio.dev455392.app612198.broadcast.POSITION_CHANGED".equals(action)) {
                  if(Audio475114.this.seekBar != null) {
                     int position = intent.getIntExtra("com.mivorio.dev455392.app612198.extra.SEEK_POSITION", 0);
                     Audio475114.this.seekBar.setProgress(position);
                     Audio475114.this.setTimeCurrent(TimeFormat.format(position));
                  }
               } else if("com.mivorio.dev455392.app612198.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                  String nowPlaying = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.NOW_PLAYING_TEXT");
                  // While the service is stopped, a new now-playing text becomes an empty title
                  // unless the title already shows no_track; an empty or missing text becomes the
                  // no_track placeholder.
                  if(nowPlaying != null && nowPlaying.length() != 0) {
                     if(Audio475114.this.audioService != null && Audio475114.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio475114.this.statusText != null && !Audio475114.this.statusText.equals(Audio475114.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                     }
                  } else {
                     nowPlaying = Audio475114.this.getString(R.string.no_track);
                  }

                  Audio475114.this.setTrackTitle(nowPlaying);
               } else if("com.mivorio.dev455392.app612198.broadcast.ERROR".equals(action)) {
                  text = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.ERROR_MESSAGE");
                  if(text != null) {
                     Audio475114.this.setTrackTitle(text);
                  }
               }

            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Results from the playlist manager service. LOADED and EXPANDED replace this.playlist with the
    * manager's static current playlist. NOT_LOADED starts an expansion. An expansion error
    * hides the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // shouldReload is true when the service has no playlist or holds the same one as the
            // page's old list, and false when there is no service or it holds another playlist.
            boolean shouldReload = false;
            if(Audio475114.this.audioService != null) {
               if(Audio475114.this.audioService.getPlaylist() != null && !Audio475114.this.audioService.getPlaylist().isSame(Audio475114.this.playlist)) {
                  shouldReload = false;
               } else {
                  shouldReload = true;
               }
            }

            // The current modes are read and applied to the loaded list so that the modes inside
            // the loaded file do not replace them.
            Playlist.RepeatMode repeatMode = Audio475114.this.currentRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio475114.this.currentShuffleMode();
            Playlist playlist = Audio475114_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
               Audio475114.this.playlist = playlist;
               Audio475114.this.playlist.repeatMode = repeatMode;
               Audio475114.this.playlist.shuffleMode = shuffleMode;
               Audio475114.this.syncServicePlaylist(Audio475114.this.playlist);
               Audio475114.this.showPlaylist();
               Audio475114.this.updateModeIndicators();
               // The loaded list is saved back through the manager's current-playlist slot right
               // after it is shown.
               Audio475114.this.savePlaylist();
               if(shouldReload) {
                  Audio475114.this.audioService.setPlaylist(Audio475114.this.playlist);
                  Audio475114.this.audioService.resumePosition = 0;
               }

               Audio475114.this.refreshPlayerUi();
               if(Audio475114.this.audioService != null && Audio475114.this.isPlayingPlaylist()) {
                  AudioService.PlaybackState state = Audio475114.this.audioService.getPlaybackState();
                  if(state == AudioService.PlaybackState.Paused && Audio475114.this.blinkTimer != null) {
                     Audio475114.this.blinkTimer.start();
                  }
               }
            }

            return;
         } else {
            if("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
               Audio475114.this.startPlaylistExpand();
            } else if("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
               boolean shouldReload = false;
               if(Audio475114.this.audioService != null) {
                  if(Audio475114.this.audioService.getPlaylist() != null && !Audio475114.this.audioService.getPlaylist().isSame(Audio475114.this.playlist)) {
                     shouldReload = false;
                  } else {
                     shouldReload = true;
                  }
               }

               Playlist.RepeatMode repeatMode = Audio475114.this.currentRepeatMode();
               Playlist.ShuffleMode shuffleMode = Audio475114.this.currentShuffleMode();
               Playlist expanded = Audio475114_PlaylistManager.getCurrentPlaylist();
               if(expanded != null) {
                  Audio475114.this.playlist = expanded;
                  Audio475114.this.playlist.repeatMode = repeatMode;
                  Audio475114.this.playlist.shuffleMode = shuffleMode;
                  Audio475114.this.syncServicePlaylist(Audio475114.this.playlist);
                  Audio475114.this.showPlaylist();
                  Audio475114.this.updateModeIndicators();
                  if(shouldReload) {
                     Audio475114.this.audioService.setPlaylist(Audio475114.this.playlist);
                     Audio475114.this.audioService.resumePosition = 0;
                  }
               }

               // Progress is hidden even when the manager had no playlist to hand over.
               Audio475114.this.hideRefreshProgress();
            } else if("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev455392.app612198.Audio475114.PlaylistManager.broadcast.ERROR".equals(action)) {
               String statusName = intent.getStringExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.STATUS");
               if(statusName != null) {
                  // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING changes
                  // anything here.
                  PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                  switch(status) {
                     case ERROR_EXPANDING:
                        Audio475114.this.hideRefreshProgress();
                        break;
                     default:
                        break;
                  }
               }
            }

            return;
         }
      }
   }

   /**
    * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
    * ERROR broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if("com.mivorio.dev455392.app612198.SetRingtoneService.ERROR".equals(action)) {
         }

      }
   }
}
