/*
 * Shows one episode of a shared podcast playlist and drives its playback and offline caching. On
 * start it takes the playlist from the playlist manager and loads the chosen track. It then binds
 * to the audio service and the cache service and registers local receivers for playback,
 * downloader and cache broadcasts; onStop undoes all of these. The service connections and the
 * receivers keep the screen in step with the services: whether the audio service holds this
 * playlist and this track decides if the seek bar follows the live position or the position stored
 * in the cache. Requests go as direct calls on a bound service, or as intents started on the
 * service class when it is not bound.
 */
package cloud.torviria.nasseralghamidi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast26186_Episode extends AndromoActivity {
	/**
	 * Set when bindService is called for the audio service and cleared only in onStop, so onStart
	 * does not bind a second time while a connection is still pending; serviceConnected becomes
	 * true only once the binder yields a live service.
	 */
	private boolean audioBindRequested;
	private boolean serviceConnected;
	private AudioService audioService;
	/**
	 * Set from the cache service binder and cleared on disconnect or in onStop; every use is
	 * null-checked because broadcasts and clicks can arrive before the bind completes.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Stays -1 until onCreate finds the position of the parent activity class in the activity
	 * class array; loadTrack passes it to the activity name lookup.
	 */
	int parentIndex = -1;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, -1 while none is loaded; it is written under
	 * "Track" in onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsContainer;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Flipped on every blinker tick, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean statusBlinkOn;
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	/**
	 * Tint for the control icons and header texts, used until applyToolbarColor takes a color from
	 * the theme or from the toolbar swatch.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private FileDownloaderReceiver downloadReceiver;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Gates the download entries in the context menu and in onPrepareOptionsMenu; when false,
	 * those entries are neither added nor shown.
	 */
	private static boolean downloadEnabled;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Reconciles this screen's playlist with the one the service holds. An empty service playlist
	 * is replaced by ours. An equal one is adopted, so current index and playback state are shared
	 * objects. A different one is replaced only when it is not preparing, playing or paused, so
	 * another screen's active playback is never cut off.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder hands out a reference that can yield null; in that case serviceConnected
			// stays false and onStart or startAndBindAudioService will try again.
			audioService = (AudioService)((LocalBinder)service).serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceConnected = true;
			// Runs before the playlist reconciliation below, so it compares against the service's
			// playlist as it was at bind time.
			updateSeekBarState();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerMode = 2;
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
				} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerMode = 2;
				}
				supportInvalidateOptionsMenu();
				// If the service is paused on exactly the shown item, the blinking time display of
				// a paused track is resumed after rebinding.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// Reached when the screen was opened without a playlist: it adopts the service's
				// playlist, but only when the service runs in player mode 2 and the playlist
				// belongs to this activity, by full class name or by name fragment.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.getSize() > 0 && audioService.getPlayerMode() == 2) {
					String activityName = Podcast26186_Episode.this.getClass().getName();
					if (activityName.equals(servicePlaylist.className) || activityName.contains(servicePlaylist.classNamePart)) {
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceConnected = false;
			audioService = null;
		}
	};
	/**
	 * Loads the cache state, then refreshes the status text and seek position for the shown track.
	 * switchCurrentFile must come before loadAndMerge so the podcast-specific cache file is merged
	 * into the shared one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
			cacheServiceBound = true;
			if (cacheService != null) {
				cacheService.switchCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast26186_cache.dat");
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						refreshCacheStatus(currentItem.fileUri);
						// When the audio service is already on this playlist and track, the live
						// position set by updateSeekBarState wins over the stored position, so
						// restoreSeekPosition is skipped.
						boolean startingSamePlaylist = false;
						if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
							startingSamePlaylist = true;
						}
						if (!startingSamePlaylist) {
							restoreSeekPosition(currentItem.fileUri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};
	/**
	 * Each tick toggles the current-time text; stopBlinking forces it back to visible, because a
	 * tick may have left it hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (statusBlinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});
	/**
	 * Polls the service once per second while it plays this playlist and track, copying the
	 * position to the seek bar and the time text. It reposts itself only while the service reports
	 * playing, so a pause stops the loop; updateSeekBarState starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean showCurrentTime = false;
				if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
					showCurrentTime = true;
				}
				if (showCurrentTime) {
					int audioServicePosition = audioService.getPosition();
					// Zero or negative positions are shown as the start of the track instead of
					// being formatted.
					if (audioServicePosition > 0) {
						seekBar.setProgress(audioServicePosition);
						setCurrentTimeText(TimeFormatter.formatTime(audioServicePosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Adds an entry with group 0 and order 0 only when the ID is not in the menu yet, so a
	 * repeated call with the same ID leaves one entry.
	 */
	private static void addContextMenuItem(ContextMenu contextMenu, int itemId, int stringResId) {
		MenuItem item = contextMenu.findItem(itemId);
		if (item == null) {
			contextMenu.add(0, itemId, 0, stringResId);
		}
	}

	/**
	 * A color of -1 means the toolbar theme attribute is resolved instead; if that attribute
	 * resolves to 0, the previous toolbarTextColor is kept. The resulting color tints the play and
	 * pause icons with SRC_IN, which keeps only their shape, and colors the five header texts.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			color = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
			if (color != 0) {
				color = ThemeUtils.getThemeValue(this, color);
				color = ThemeUtils.getColorValue(color);
				toolbarTextColor = color;
			}
		} else {
			toolbarTextColor = color;
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		textView = findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		textView = findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
	}

	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * True when the bound service holds a playlist equal to ours, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index with the shown track and does not consult the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * The strictest check: the service is bound, holds our playlist, and its own trackIndex is the
	 * shown track. Pause, rewind and seeking act on the service only when this holds.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * The cache entry is marked PAUSED before the PAUSE intent goes out, so the status survives
	 * even if the screen is left before the state broadcast arrives.
	 */
	private void pausePlayback() {
		if (isPlayingCurrentTrack()) {
			if (cacheService != null) {
				cacheService.setState(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent("cloud.torviria.nasseralghamidi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; the broadcast handlers check
	 * the incoming URI for non-empty length first, so "" never counts as a match.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.fileUri;
			}
		}
		return "";
	}

	private boolean isCurrentFile(String fileUri) {
		return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
	}

	private CacheItem.CacheStatus getCacheStatus(String fileUri) {
		if (cacheService != null) {
			return cacheService.getState(fileUri);
		} else {
			return CacheItem.CacheStatus.NONE;
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows the label the enum
	 * supplies.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			switch (status) {
				case STOPPED:
				case READY:
					statusText.setText("");
					break;
				default:
					statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String text) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * False without a bound cache service, so cancel entries are not offered before the bind
	 * completes.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getState(fileUri);
		return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
	}

	private boolean isDownloading(String fileUri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getState(fileUri);
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Any state other than queued, downloading, downloaded or playing allows a new download,
	 * including NONE, PAUSED, CANCELLED and ERROR.
	 */
	private boolean isDownloadable(String fileUri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getState(fileUri);
		return !(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING);
	}

	private void refreshCacheStatus(String fileUri) {
		if (cacheService != null) {
			CacheItem.CacheStatus itemStatus = cacheService.getState(fileUri);
			setStatusText(itemStatus);
		}
	}

	/**
	 * Brings the download, cancel and delete items in line with the cache state of the shown file.
	 * Visibility is changed only when it differs from what is needed, and the menu is invalidated
	 * once at the end, so repeated progress broadcasts do not rebuild the menu each time. Without
	 * a cache service or playlist, all three items are hidden.
	 */
	private void updateMenuItems() {
		boolean invalidateOptionsMenu = false;
		if (cacheService != null && playlist != null) {
			String currentFileUri = getCurrentFileUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// An item counts as downloadable here only when it allows downloading and the cache
			// does not already hold the file.
			boolean downloadable = (currentItem != null && currentItem.isDownloadable() && !cacheService.isAvailable(currentFileUri));
			if (downloadItem != null) {
				boolean downloadItemVisible = downloadItem.isVisible();
				boolean downloadItemVisibleNeeded = (downloadable && isDownloadable(currentFileUri));
				if (downloadItemVisible != downloadItemVisibleNeeded) {
					invalidateOptionsMenu = true;
					downloadItem.setVisible(downloadItemVisibleNeeded);
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelItemVisible = cancelDownloadItem.isVisible();
				boolean cancelItemVisibleNeeded = (downloadable && isDownloading(currentFileUri));
				if (cancelItemVisible != cancelItemVisibleNeeded) {
					invalidateOptionsMenu = true;
					cancelDownloadItem.setVisible(cancelItemVisibleNeeded);
				}
			}
			if (deleteItem != null) {
				boolean deleteItemVisible = deleteItem.isVisible();
				boolean deleteItemVisibleNeeded = cacheService.isAvailable(getCurrentFileUri());
				if (deleteItemVisible != deleteItemVisibleNeeded) {
					invalidateOptionsMenu = true;
					deleteItem.setVisible(deleteItemVisibleNeeded);
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				invalidateOptionsMenu = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				invalidateOptionsMenu = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				invalidateOptionsMenu = true;
				deleteItem.setVisible(false);
			}
		}
		if (invalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Maps the service's playback state to controls and status. While playing or stopped, a cache
	 * state such as DOWNLOADED takes precedence over the plain PLAYING or STOPPED label through
	 * resolveCacheStatus.
	 */
	private void refreshPlaybackState() {
		if (audioService != null) {
			updateControlButtons(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			CacheItem.CacheStatus itemStatus = null;
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBarState();
				stopBlinking();
				itemStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();
				itemStatus = CacheItem.CacheStatus.PAUSED;
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				itemStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !(cacheService != null && cacheService.isAvailable(item.fileUri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			if (itemStatus != null) {
				setStatusText(itemStatus);
			}
		}
	}

	/**
	 * Returns the cache state of fileUri, falling back to defaultStatus when the cache has no
	 * entry or is unbound. Example: a cached file that starts playing yields DOWNLOADED, an
	 * uncached one yields the PLAYING default.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileUri, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status;
		if (cacheService != null) {
			status = cacheService.getState(fileUri);
		} else {
			status = CacheItem.CacheStatus.NONE;
		}
		if (status == CacheItem.CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Fills the header for playlist item index and makes it the shown track. An index with no item
	 * leaves trackIndex and every view unchanged. After the texts it refreshes the cache status,
	 * restores the stored position and sets the bar maximum, and finally updates the menu items
	 * and playback controls.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String titleText = item.title;
				String descriptionText = item.description;
				String dateText = "";
				// A date that DateParser understands is shown relative to now at minute resolution
				// with abbreviated units; an unparseable date is shown as it came.
				if (item.dateText != null && item.dateText.length() > 0) {
					Date date = DateParser.parse(item.dateText);
					Date currentDate = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.dateText;
					}
				}
				boolean showAuthors = false;
				String artistText = "";
				TextView textView = findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(titleText);
				}
				textView = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Displayed numbers are one-based: index 0 in a playlist of 12 reads as 1 of
					// 12.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.getSize());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText(descriptionText != null ? descriptionText : getString(R.string.no_description));
				}
				TextView artistTextView = findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				textView = findViewById(R.id.artist_text);
				// showAuthors is false here, so the artist heading, divider and text are hidden.
				if (showAuthors) {
					if (artistTextView != null) {
						artistTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artistText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				refreshCacheStatus(item.fileUri);
				// The download bar stays visible only while this file is actually downloading; a
				// queued or finished file hides it.
				if (getCacheStatus(item.fileUri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreSeekPosition(item.fileUri);
				int duration = item.duration;
				// A duration of 0 or less leaves the total time text and the bar maximum as they
				// were. Otherwise the bar maximum is item.duration * 1000, e.g. 90 becomes 90000,
				// which is the unit that stored and live positions use.
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(duration));
					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
					}
				}
				updateGotoTrackItem();
				updateMenuItems();
				refreshPlaybackState();
				getActivityTitleForAnalytics();
				// the screen name is built but not used
				new StringBuilder("Podcast (").append(ActivityNames.getName(this, parentIndex)).append(")");
			}
		}
	}

	/**
	 * The "go to current track" item is shown only when the service plays this playlist but its
	 * current index differs from the shown track; the menu is invalidated only when visibility
	 * actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean visibilityNeeded = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (isVisible != visibilityNeeded) {
				gotoCurrentTrackItem.setVisible(visibilityNeeded);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Only positive stored positions are applied; 0 or a missing entry leaves the bar where it is.
	 */
	private void restoreSeekPosition(String fileUri) {
		if (cacheService != null) {
			int position = cacheService.getProgress(fileUri);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call, because onStop clears the field. When the service
	 * has this playlist and track loaded, the bar takes the service's duration and position and
	 * the one-second poll starts if playing. Otherwise it shows the position the cache stored for
	 * the shown file. The change listener is reinstalled each time.
	 */
	private void updateSeekBarState() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			AudioItem item = null;

			boolean samePlaylist = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
			boolean sameTrack = (audioService.trackIndex == trackIndex);
			boolean samePlaylistAndTrack = samePlaylist && sameTrack;
			if (audioService.isLoaded() && samePlaylistAndTrack) {
				seekBar.setMax(audioService.getDuration());
				String timeText;
				int audioServicePosition = audioService.getPosition();
				if (audioServicePosition > 0) {
					seekBar.setProgress(audioServicePosition);
					timeText = TimeFormatter.formatTime(audioServicePosition);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				int currentDuration = audioService.getDuration();
				setTotalTimeText(currentDuration > 0 ? TimeFormatter.formatTime(currentDuration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (cacheService != null && item != null) {
					int seekPosition = cacheService.getProgress(item.fileUri);
					String timeText;
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.formatTime(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
				} else {
					seekBar.setProgress(0);
				}
			}
			// A user drag seeks the service only when it is on this track, but the position is
			// always written to the cache. startPlayback later sends the bar position as SEEK_TO,
			// so a drag on an idle track sets where playback will begin.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean samePlaylist = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
						boolean sameTrack = (audioService.trackIndex == trackIndex);
						boolean samePlaylistAndTrack = samePlaylist && sameTrack;
						if (samePlaylistAndTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Shows the pause button only when the service plays this exact track, so another
			// track's playback leaves this screen showing play.
			updateControlButtons(audioService.isPlaying() && samePlaylistAndTrack);
		}
	}

	/**
	 * Swaps which of the play and pause buttons is visible and points the container's click at the
	 * matching action, so a tap on the whole control area toggles playback.
	 */
	private void updateControlButtons(boolean playing) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		if (buttonsContainer != null) {
			buttonsContainer.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	// blinks the current time while paused
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Without the current-time view there is nothing to restore, so the blinker is only stopped
	 * once the view is known.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the shown track. The service receives our playlist with player mode 2 and autoplay.
	 * Local and live items play at once. Stream-only or non-downloadable items do nothing here.
	 * Cached files play from the cache, and uncached ones stream in STREAM mode or are otherwise
	 * queued for download with autoplay. Every play intent carries the track index, player type 2
	 * and the bar position, which is also written to the cache so the service and a later visit
	 * agree.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerMode = 2;
			}
			if (audioService != null) {
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isLive()) {
					Intent intent = new Intent("cloud.torviria.nasseralghamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("cloud.torviria.nasseralghamidi.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("cloud.torviria.nasseralghamidi.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekProgress();
					intent.putExtra("cloud.torviria.nasseralghamidi.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setProgress(item.fileUri, seekPosition);
					}
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAndBindAudioService(intent);
				} else {
					// Items that may not be cached are not started from here.
					if (item.isStreamOnly() || !item.isDownloadable()) {
						// no action
					} else {
						if (cacheService != null) {
							if (cacheService.isAvailable(item.fileUri)) {
								Intent intent = new Intent("cloud.torviria.nasseralghamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("cloud.torviria.nasseralghamidi.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("cloud.torviria.nasseralghamidi.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekProgress();
								intent.putExtra("cloud.torviria.nasseralghamidi.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.fileUri, seekPosition);
								// The label is STREAMING only if the service is already streaming
								// this very file; in every other case it is PLAYING.
								setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								startAndBindAudioService(intent);
							} else {
								if (playMode == PlayMode.STREAM) {
									Intent intent = new Intent("cloud.torviria.nasseralghamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("cloud.torviria.nasseralghamidi.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("cloud.torviria.nasseralghamidi.extra.PLAYER_TYPE", 2);
									int seekPosition = getSeekProgress();
									intent.putExtra("cloud.torviria.nasseralghamidi.extra.SEEK_TO", seekPosition);
									cacheService.setProgress(item.fileUri, seekPosition);
									// The label is PLAYING only if the service is already playing
									// this file from local storage; in every other case it is
									// STREAMING.
									setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isLocalPlayback() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
									startAndBindAudioService(intent);
								} else {
									// The download with autoplay is requested only when the cache
									// state allows a new download; while a download is queued or
									// running, another tap does nothing.
									if (isDownloadable(item.fileUri)) {
										String fileUri = item.fileUri;
										if (fileUri != null && fileUri.length() > 0) {
											// Storage is checked before the download starts; a
											// missing storage and a refused download each get
											// their own toast, and the seek position is saved
											// first so playback after the download can begin
											// there.
											if (ConnectivityChecker.isStorageAvailable()) {
												cacheService.setProgress(item.fileUri, getSeekProgress());
												if (!cacheService.downloadFile(fileUri, true)) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26186_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the audio context menu built in onCreateContextMenu. Download, download-and-play and
	 * delete call the bound cache service directly, or fall back to an intent on the cache service
	 * class when it is unbound. Cancel needs a bound service and otherwise does nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case 12: // download
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					intent = new Intent("cloud.torviria.nasseralghamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 11: // download and play
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// A fresh request code keeps this PendingIntent distinct from those made
						// for other tracks, which the system would otherwise treat as the same
						// intent and reuse.
						int requestCode = RequestCodes.nextCode();
						PendingIntent autoPlayIntent = Podcast26186.createDownloadIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						if (cacheService != null) {
							cacheService.startDownload(getCurrentFileUri(), false, true, autoPlayIntent);
						} else {
							intent = new Intent("cloud.torviria.nasseralghamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY", true);
							intent.putExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 13: // cancel download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case 14: // stream
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 15: // play
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			case 16: // pause
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case 17: // stop
				if (isPlaylistActive()) {
					intent = new Intent("cloud.torviria.nasseralghamidi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18: // rewind
				// Rewind resets the stored position of the playlist's current item, which can
				// differ from the shown one; the bar is reset only if the service is on the shown
				// track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.fileUri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case 19: // delete
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileUri());
				} else {
					intent = new Intent("cloud.torviria.nasseralghamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the episode controls into the stub and registers long-press context menus on the
	 * play button, the pause button and their container. It looks up the parent index and then
	 * shows the ad and sets the volume keys to the music stream.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast26186_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedLayout = stub.inflate();
			if (inflatedLayout == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		if (buttonsContainer != null) {
			registerForContextMenu(buttonsContainer);
		}

		// Finds where the parent class name appears in the activity class array by prefixing each
		// entry with the package name; the labelled break leaves both loops at the first match,
		// and no match leaves parentIndex at -1.
		if (parentIndex == -1) {
			int[] stringArrayResources = {
				R.array.activity_000_classes,
			};
			out:
			for (int i = 0; i <= 0; i++) {
				int stringArrayResId = stringArrayResources[i];
				String[] activityClasses = getResources().getStringArray(stringArrayResId);
				String packageName = getPackageName() + ".";
				for (int j = 0, activityClassesLen = activityClasses.length; j < activityClassesLen; j++) {
					String className = packageName + activityClasses[j];
					if ("cloud.torviria.nasseralghamidi.Podcast26186".equals(className)) {
						parentIndex = j;
						break out;
					}
				}
			}
		}

		// Restores the shown track after recreation; the track is loaded here only when a playlist
		// is already present, otherwise onStart loads it.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26186_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.showAd(this, adLayout);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(-1);
	}

	/**
	 * Builds the long-press audio menu. With no cache service or no playlist, only the header
	 * title is shown. A downloadable item not yet cached gets download, cancel and stream entries
	 * plus pause and stop when the service is on it. Any other item gets play, pause and stop
	 * according to the service state. Rewind and delete depend on the bar position and on whether
	 * the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService == null || playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null && item.isDownloadable() && !cacheService.isAvailable(getCurrentFileUri())) {
			boolean canDownload = Podcast26186_Episode.downloadEnabled;
			if (canDownload && isDownloadable(getCurrentFileUri())) {
				addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUri())) {
				addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			String fileUri = getCurrentFileUri();
			boolean canStream = false;
			// Streaming is offered only for files the cache is not already streaming, downloading,
			// holding, playing or pausing; NONE and any other state allow it.
			if (cacheService != null) {
				CacheItem.CacheStatus status = cacheService.getState(fileUri);
				switch (status) {
					case STREAMING:
					case DOWNLOADING:
					case DOWNLOADED:
					case PLAYING:
					case PAUSED:
						canStream = false;
						break;
					default:
						canStream = true;
				}
			}
			if (canStream) {
				addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// With the service unbound, isPlayingCurrentTrack is false, so only the play entry can
			// be added here.
			if (audioService == null) {
				if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		if (seekBar != null && seekBar.getProgress() > 0) {
			addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		if (cacheService.isAvailable(getCurrentFileUri())) {
			addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the items whose visibility updateMenuItems and onPrepareOptionsMenu
	 * later toggle; the share item is removed entirely when sharing is off, so it cannot be shown
	 * later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.showAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Adopts the manager's current playlist if there is one and loads the requested track; an
	 * intent without a TRACK_INDEX keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast26186_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Handles toolbar actions, which mirror the context menu actions for download, cancel, stop,
	 * rewind and delete.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						loadTrack(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.share:
				// Builds "title (author, subtitle, date) uri" from whatever parts exist. Example:
				// title "Ep 5", an author, no subtitle and a parsable date give "Ep 5 (author,
				// date) uri". A date that does not parse is dropped, so an item with only such a
				// date ends up with "()". Without a playlist the activity title is shared; without
				// an item, an empty text.
				String playlistTitle = getTitle().toString();
				String shareText = playlistTitle;
				if (playlist != null) {
					shareText = "";
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						shareText = currentItem.title;
						String author = currentItem.author;
						String subtitle = currentItem.subtitle;
						String dateText = currentItem.dateText;
						boolean hasAuthor = (author != null && author.length() > 0);
						boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
						boolean hasDateText = (dateText != null && dateText.length() > 0);
						if (hasAuthor || hasSubtitle || hasDateText) {
							shareText += " (";
							if (hasAuthor) {
								shareText += author;
								if (hasSubtitle) {
									shareText += ", " + subtitle;
								}
								if (hasDateText) {
									Date parsedDate = DateParser.parse(dateText);
									if (parsedDate != null) {
										shareText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasSubtitle) {
								shareText += subtitle;
								if (hasDateText) {
									Date parsedDate = DateParser.parse(dateText);
									if (parsedDate != null) {
										shareText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDateText) {
								Date parsedDate = DateParser.parse(dateText);
								if (parsedDate != null) {
									shareText += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareText += ")";
						}
						shareText += " ";
						shareText += currentItem.fileUri;
					}
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					intent = new Intent("cloud.torviria.nasseralghamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("cloud.torviria.nasseralghamidi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.fileUri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileUri());
				} else {
					intent = new Intent("cloud.torviria.nasseralghamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Computes the same visibilities as updateMenuItems from scratch each time the menu is
	 * prepared. Here the cancel item also shows for queued downloads, and all three download items
	 * stay hidden unless downloading is enabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isPlayingPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		boolean canDownload = Podcast26186_Episode.downloadEnabled;
		if (canDownload && cacheService != null && playlist != null) {
			String currentFileUri = getCurrentFileUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean fileAvailable = cacheService.isAvailable(currentFileUri);
			boolean downloadable = (currentItem != null && currentItem.isDownloadable() && !fileAvailable);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(currentFileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(fileAvailable);
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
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
	 * Saves the shown track so onCreate can restore it after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * The order matters. The playlist and track are loaded first, then the play mode is read, then
	 * the audio service is bound with player type 2. The cache service is started and bound so it
	 * keeps running after unbinding; when it is already bound, its cache files are reloaded. The
	 * three receivers are registered once per start. The closing updateSeekBarState takes effect
	 * only if the service is already connected; otherwise the connection callback does it.
	 */
	@Override
	public void onStart() {
		Intent intent;
		super.onStart();
		if (playlist == null) {
			playlist = Podcast26186_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int trackIndex;
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			} else {
				intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.loadPlayMode(this);
		if (!serviceConnected && !audioBindRequested) {
			audioBindRequested = true;
			intent = new Intent("cloud.torviria.nasseralghamidi.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.nasseralghamidi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			intent = new Intent("cloud.torviria.nasseralghamidi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheServiceBound) {
				if (cacheService != null) {
					cacheService.switchCurrentFile("audio_cache.dat");
					cacheService.loadAndMerge("Podcast26186_cache.dat");
				}
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.nasseralghamidi.broadcast.STATE_CHANGED");
			filter.addAction("cloud.torviria.nasseralghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("cloud.torviria.nasseralghamidi.broadcast.POSITION_CHANGED");
			filter.addAction("cloud.torviria.nasseralghamidi.broadcast.TRACK_CHANGED");
			filter.addAction("cloud.torviria.nasseralghamidi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloadReceiver, filter);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.nasseralghamidi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.LOADED");
			filter.addAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.DELETED");
			filter.addAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		updateSeekBarState();
	}

	@Override
	public void onStop() {
		// Saving runs before cacheService is cleared below, so the cache state reaches storage
		// while the reference is still held.
		super.onStop();
		AudioCacheService.requestSave(this, cacheService);
		// Clearing the request flags lets the next onStart bind again; clearing the services makes
		// every later handler take its unbound path.
		if (audioBindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The views are looked up again after a restart, because the lazy getters only search
		// while these fields are null.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A background color of -1 leaves the control and header backgrounds unchanged; the text
	 * color, including -1, is passed on to applyToolbarColor, where -1 selects the theme value.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * The service is started before binding so it keeps playing after this screen unbinds. When
	 * already connected, the screen is refreshed at once instead of waiting for a connection
	 * callback.
	 */
	private void startAndBindAudioService(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBarState();
		}
	}

	/**
	 * Reacts to cache service broadcasts about the shown file only. Downloading, cancellation,
	 * errors and status changes update the status line and menu items. Completion also hides the
	 * download bar and stores the state. Deletion shows a message that is replaced by the real
	 * state 4500 ms later.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.nasseralghamidi.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILENAME");
				if (filename != null) {
					// Both the shared cache file and the podcast-specific one are merged into the
					// same state, so either finishing its load triggers a refresh.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast26186_cache.dat")) {
						updateMenuItems();
						// The loaded entries replace the placeholder read when the service bound.
						String fileUri = getCurrentFileUri();
						if (fileUri.length() > 0) {
							refreshCacheStatus(fileUri);
							// A stored position is restored only when the service is not playing
							// this track; otherwise the live position already on the bar wins.
							if (!isPlayingCurrentTrack()) {
								restoreSeekPosition(fileUri);
							}
						}
					}
				}
			} else if ("cloud.torviria.nasseralghamidi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if ("cloud.torviria.nasseralghamidi.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.torviria.nasseralghamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
				if (fileUri == null || fileUri.length() <= 0 || !fileUri.equals(getCurrentFileUri())) {
					return;
				}
				hideDownloadProgress();
				updateMenuItems();
				setStatusText(CacheItem.CacheStatus.DOWNLOADED);
				// fileUri was already checked above; cacheService and playlist can still be null
				// if the service unbound while the broadcast was queued.
				if (fileUri != null && cacheService != null && playlist != null) {
					// -1 means the service is not on this track; only the state is then stored, so
					// any previously saved position is kept.
					int playbackPosition = -1;
					if (isPlayingCurrentTrack()) {
						playbackPosition = audioService.getPosition();
					}
					if (playbackPosition != -1) {
						cacheService.setProgressState(fileUri, playbackPosition, CacheItem.CacheStatus.DOWNLOADED);
					} else {
						cacheService.setState(fileUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ("cloud.torviria.nasseralghamidi.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" message stays for 4500 ms, then is replaced by the service
						// state if playing or paused, or else by the cache state of the file shown
						// at that moment.
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else if (cacheService != null) {
										setStatusText(cacheService.getState(getCurrentFileUri()));
									}
								} else if (cacheService != null) {
									setStatusText(cacheService.getState(getCurrentFileUri()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast26186_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("cloud.torviria.nasseralghamidi.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("cloud.torviria.nasseralghamidi.AudioCache.broadcast.ERROR".equals(action)) {
				// Error and status broadcasts name the file in the FILE extra, the others in
				// FROM_URI.
				String fileUri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("cloud.torviria.nasseralghamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					String statusName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.STATUS");
					if (statusName != null) {
						// valueOf throws IllegalArgumentException when the name matches no
						// constant of CacheStatus.
						CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(statusName);
						setStatusText(newStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Pauses only when the service is on this track; otherwise the click has no effect.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Plays in the mode loaded from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Reacts to audio service broadcasts. State changes update controls and status only for player
	 * type 2 when the broadcast item is this screen's track; any other state change resets this
	 * screen to idle controls. Position changes are copied to the bar and the cache, and a track
	 * change loads the new index.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("cloud.torviria.nasseralghamidi.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.STATE");
				int playerType = intent.getIntExtra("cloud.torviria.nasseralghamidi.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("cloud.torviria.nasseralghamidi.extra.CURRENT_ITEM");
				// The shown track must be the playlist's current index and the broadcast item must
				// match that entry, so playback of another track leaves this screen idle.
				if ((playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem()))) {
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					updateControlButtons(playbackState == AudioService.PlaybackState.Playing);
					CacheItem.CacheStatus itemStatus = null;
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBarState();
						stopBlinking();
						itemStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						itemStatus = CacheItem.CacheStatus.PAUSED;
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						itemStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable() && !(cacheService != null && cacheService.isAvailable(item.fileUri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
						// Preparing returns early, so the status text and the goto item are left
						// as they are until a later state arrives.
						return;
					}
					if (itemStatus != null) {
						setStatusText(itemStatus);
					}
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetSeekBar();
					updateControlButtons(false);
					stopBlinking();
				}
			} else if ("cloud.torviria.nasseralghamidi.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILE");
				// Each position broadcast for the shown file is also written to the cache, so
				// leaving the screen and coming back restores the latest position.
				if (isCurrentFile(fileUri)) {
					int seekPosition = intent.getIntExtra("cloud.torviria.nasseralghamidi.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(fileUri, seekPosition);
					}
				}
			} else if ("cloud.torviria.nasseralghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update on this screen
			} else if ("cloud.torviria.nasseralghamidi.broadcast.TRACK_CHANGED".equals(action)) {
				int playlistTrackIndex = intent.getIntExtra("cloud.torviria.nasseralghamidi.extra.TRACK_INDEX", -1);
				// The same index is not reloaded, so repeated broadcasts do not rebuild the
				// header.
				if (playlistTrackIndex != trackIndex) {
					loadTrack(playlistTrackIndex);
				}
			} else if ("cloud.torviria.nasseralghamidi.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Tracks downloader progress, cancellation and errors for the shown file and updates the
	 * status line, the download bar and the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURI = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileUri())) {
					long progress = intent.getLongExtra("cloud.torviria.nasseralghamidi.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("cloud.torviria.nasseralghamidi.extra.TOTAL_BYTES", 0L);
					// With a known total, the text shows both sizes and the bar shows the
					// fraction. The bar hides itself once progress reaches the total. An unknown
					// total of 0 shows only the downloaded bytes.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Byte counts are longs, but the ProgressBar takes ints, so both are
						// converted the same way to keep their ratio.
						int progressInt = TimeFormatter.toProgressValue(progress);
						int totalInt = TimeFormatter.toProgressValue(total);
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalInt);
							downloadProgress.setProgress(progressInt);
							downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURI = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileUri())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURI = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					// An error or a cancellation ends the download, so the bar is hidden and the
					// menu again offers a new download.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
}
