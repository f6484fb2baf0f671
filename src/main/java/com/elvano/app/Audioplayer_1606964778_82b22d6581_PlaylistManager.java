/*
 * Runs playlist work (loading a playlist file, expanding the current playlist from string-array
 * resources, and saving it) on the IntentService worker thread, one intent at a time, and reports
 * each outcome as an app-local broadcast. A successful load or expansion is stored in the static
 * current playlist, which later EXPAND and SAVE requests read, so a load has to come first. Each
 * step writes its status both to a field and to shared preferences, so other components can query
 * it through readStatus and the is* helpers. ACTION_CANCEL is intercepted on the main thread in
 * onStartCommand and cancels whatever file or expander is active. The worker re-checks that state
 * after the work returns.
 */
package com.elvano.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audioplayer_1606964778_82b22d6581_PlaylistManager extends
		IntentService {

	/**
	 * Static, so it outlives any one service instance. It is set after a successful load or
	 * expansion and read by EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1606964778_82b22d6581_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These are written on the worker thread in onHandleIntent and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by an ACTION_CANCEL intent. It is checked after loading and before expanding, so
	 * results are discarded once a cancel has arrived.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1606964778_82b22d6581_PlaylistManager() {
		super("Audioplayer_1606964778_82b22d6581_PlaylistManager");
	}

	/**
	 * Shared by the command actions and the broadcast actions; extras use their own prefix.
	 */
	private static final String ACTIONS_PREFIX = "com.elvano.app.Audioplayer_1606964778_82b22d6581.PlaylistManager.";

	// name of the shared preferences holding the last status
	private static final String PREFS_NAME = "com.elvano.app.Audioplayer_1606964778_82b22d6581.PlaylistManager";

	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}

	// actions for remote commands
	public static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

	// extras for command input params
	private static final String EXTRAS_PREFIX = "com.elvano.app.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * A long value in milliseconds. LOAD defaults it to one day, and a value of 0 or less disables
	 * the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";

	// actions for broadcast events
	private static final String BROADCAST_PREFIX = ACTIONS_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts go through LocalBroadcastManager, so only receivers in this app process get
		// them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running file operation is marked cancelled unless the status is SAVING,
		// which lets a save that is under way finish.
		if ((this.status != PlaylistStatus.SAVING)
				&& ((playlistFile != null) && ((playlistFile
						.state == Playlist.PlaylistFile.PlaylistFileState.PENDING)
						|| (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)))) {
			playlistFile.
					state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}

		if ((this.expander != null)
				&& ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
						|| (this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect even while
	 * onHandleIntent is busy with an earlier intent. The intent is still queued through super and
	 * later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& (ACTION_CANCEL
						.equals(intent.getAction()))) {

			this.cancelled = true;

			// cancel any active background tasks
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String path = intent
						.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);

				if ((path == null) || ("".equals(path))) {
					// Invalid params
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(path, null);
					return;
				}

				// create and prepare the playlist
				final Playlist playlist = loadPlaylist(path, maxAge);

				// loadPlaylist returned, but a cancel arrived or the file or expander is still
				// active, so any result is dropped and reported as CANCELLED_LOADING.
				if ((this.cancelled)
						|| ((this.playlistFile != null) && 
                        (this.playlistFile.isActive()))
						|| ((this.expander != null) && (this.expander
								.isActive()))) {
					// bail out
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(path, null);
					return;
				}

				if (playlist != null) {
					// the playlist has been loaded, set the currentPlaylist
					// field and
					// broadcast a PLAYLIST_LOADED event.
					if (playlist != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers can fetch the playlist through
						// getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						i.putExtra(EXTRA_FILENAME, path);
						i.putExtra(EXTRA_PLAYLIST_ID,
								playlist.playlistId);
						broadcaster.sendBroadcast(i);
					}
				} else {
					// broadcast a PLAYLIST_NOT_LOADED event.
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist recorded, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, this.status.name());
					i.putExtra(EXTRA_FILENAME, path);
					broadcaster.sendBroadcast(i);
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// read params
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.playlistId;
				// Each extra names a string-array resource; the four arrays are passed together to
				// addTracks.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String path = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

				// An empty path cancels the follow-up save. A null path keeps the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if (("".equals(path)) && (saveAfterExpanding)) {
					saveAfterExpanding = false;
				}

				// get resources
				Playlist playlist = null;
				if (this.cancelled) {
					// bail out
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.playlistId);
					return;
				} else {
					final Resources res = getResources();
					if (res == null) {
						// cannot continue
					} else {

						this.expander = new Playlist.PlaylistExpander(
								currentPlaylist.playlistId, currentPlaylist.basePath);

						if (this.expander == null) {
							// cannot continue
						} else {
							// load codes, titles, track-types and track
							// descriptions
							final String[] itemIds = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);

							// set additional values
							this.expander.title = currentPlaylist.title;
							this.expander.author = currentPlaylist.author;
							this.expander.description = currentPlaylist.description;
							this.expander.coverArt = currentPlaylist.coverArt;

							// expand the playlist
							playlist = this.expander
									.addTracks(itemIds, titles,
											descriptions, trackTypes).build();
						}
					}
				}

				// An expander still active after build means it was cancelled mid-run, so the
				// partial result is not published.
				if ((this.expander != null) && (this.expander.isActive())) {
					// bail out
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist == null) {
					// broadcast an EXPAND_FAILED event
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);
				// The new status is stored and AudioService is notified before receivers hear of
				// the expansion.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					i.putExtra(EXTRA_PLAYLIST_ID,
							playlist.playlistId);
					broadcaster.sendBroadcast(i);
				}

				if (saveAfterExpanding) {
					// Reuses the request's path; the status then moves on to SAVING and then SAVED
					// or ERROR_SAVING.
					savePlaylist(playlist, path);
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist was last loaded or expanded. If there is none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String path = intent
						.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, path);
				return;
			}


			if (ACTION_CANCEL.equals(action)) {
				// nothing to do here, cancelling is handled in onStartCommand
				return;
			}
		}
	}

	/**
	 * checkDate is the maximum file age in milliseconds. The method returns null on any failure,
	 * after setting a status that explains why.
	 */
	private Playlist loadPlaylist(final String path,
			final long checkDate) {

		Playlist result = null;

		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();

				// load playlist file
				this.playlistFile.load(this,path);
				// If the file is still active after load (interrupted) or it FAILED, the result
				// stays null. Only FAILED sets ERROR_LOADING; otherwise the status stays LOADING.
				if ((this.playlistFile.isActive()) ||
                    ((this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED))) {
					// the playlist could not be loaded, result stays null
					if (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					}
				else {
					// check file age
					boolean isFileStale = false;

					if (checkDate > 0) {
						final long millisecondsElapsed = now - this.playlistFile.timestamp;

						// For example, with a one-day limit of 86,400,000 ms, a file stamped 25
						// hours ago gives an elapsed time of 90,000,000 ms and is stale. A
						// timestamp in the future gives a negative elapsed time and also counts as
						// stale.
						if ((millisecondsElapsed < 0)
								|| (millisecondsElapsed > checkDate)) {
							isFileStale = true;
						}
					}

					if (isFileStale) {
						// playlist file is too old, so result will be null now
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// create the playlist from the file
						result = new Playlist(this.playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(result);
	}

	private void savePlaylist(final Playlist playlist, final String path) {

		// Stays false unless save() returns normally, so invalid parameters and IOExceptions both
		// end in the ERROR_SAVING broadcast below.
		boolean ok = false;
		if ((playlist == null) || (path == null) ||
				("".equals(path))) {
			// invalid params
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			this.playlistFile = new Playlist.PlaylistFile(playlist);

			if (this.playlistFile == null) {
				return;
			} else {

				try {
					this.playlistFile.save(this, path);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(path);
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * Every status change is also persisted, so readStatus in another component sees the latest
	 * step. commit() writes synchronously on the calling thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return(status);
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return((status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Counts EXPANDING as loading too, while isBusy counts SAVING and EXPANDING but not LOADING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusy(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(final Context context, final String file) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1606964778_82b22d6581_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, file);
		// A max age of 0 skips the staleness check, so the file is accepted at any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(result);
	}

	private void broadcastSaved(final String path) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, path);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Includes the current status name so receivers can tell which step failed. The filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(final String path, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (path != null) {
			i.putExtra(EXTRA_FILENAME, path);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
}
