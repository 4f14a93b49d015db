/*
 * Plays a document's audio across an ordered list of pages: start builds a Playlist from the
 * DocumentStore, creates a MediaPlayer and lets the playlist load the segment at the requested
 * position. A background monitor thread polls every 100 ms, posts the position on the EventBus,
 * re-seeks when the playlist reports it finished, and stops when that seek fails. The player field
 * is shared with that thread and with MediaPlayer callbacks, so reads and swaps of it go through
 * lock. Page changes are posted as PageSelection events, and start and stop are reported to the
 * PlaybackListener, which must be set before start or stop is called.
 */
package com.renteren.clarisketch.media;

import android.media.MediaPlayer;

import com.renteren.clarisketch.draw.Page;
import com.renteren.clarisketch.model.PageSelection;
import com.renteren.clarisketch.model.ValueHolder;

import java.util.ArrayList;
import de.greenrobot.event.EventBus;

public class DocPlayer implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, Runnable {

	private MediaPlayer player;
	private Playlist playlist;
	private DocumentStore document;
	private Thread monitor;
	private final Object lock = new Object();
	private boolean playing;
	/**
	 * Page id last posted as a PageSelection; start resets it to -1 so the first segment's page is
	 * always posted.
	 */
	private int lastReportedPageId;
	private int position;
	private long clockOffset = -1;
	private PlaybackListener listener;
	
	public DocPlayer(final DocumentStore document) {
		this.document = document;
	}

	private void startMonitor() {
		monitor = new Thread(this, "DocPlayer monitor");
		monitor.start();
	}
	
	/**
	 * Detaches the player under the lock first so getPosition and seekTo see null, then stops and
	 * releases it outside the lock.
	 */
	private void releasePlayer() {
		MediaPlayer player;
		synchronized (lock) {
			player = this.player;
			this.player = null;
		}
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player.setOnCompletionListener(null);
			player.setOnPreparedListener(null);
		}
	}
	
	private void reportProgress() {
		if (playlist != null) {
			final int pageId = playlist.getSegmentPageId();
			if (pageId != lastReportedPageId) {
				EventBus.getDefault().post(new PageSelection(pageId, playlist.getSegmentPageOffset()));
				lastReportedPageId = pageId;
			}
		}
	}

	public void stop() {
		stopPlayback(false);
	}

	public void start(int position, ArrayList<Page> pages) {
		playlist = document.buildPlaylist(pages);
		// A position past the end restarts from the beginning, e.g. 7000 ms requested on a 5000 ms
		// playlist plays from 0.
		if (position > playlist.getTotalMs()) {
			position = 0;
		}
		lastReportedPageId = -1;
		this.position = 0;
		EventBus.getDefault().post(new ValueHolder(position));
		if (!document.isOpen()) {
			throw new Error("Document was not open.");
		}
		// An empty playlist creates no MediaPlayer and never sets playing, so the monitor is not
		// started.
		if (playlist.hasContent()) {
			releasePlayer();
			synchronized (lock) {
				player = new MediaPlayer();
				player.setOnCompletionListener(this);
				player.setOnPreparedListener(this);
				// The playlist loads the segment covering position into the new player; null means
				// nothing could be played there.
				PlaybackSegment segment = playlist.play(player, position, true);
				if (segment != null) {
					clockOffset = segment.getByteLength();
					this.position = position;
					// A segment without data needs no preparation, so progress and the started
					// callback are reported at once; segments with data get both from onPrepared.
					if (!segment.hasData()) {
						reportProgress();
						listener.onPlaybackStarted();
					}
					// playing must be true before the monitor starts, since its loop exits as soon
					// as it reads false.
					playing = true;
					startMonitor();
				} else {
					clockOffset = 0;
				}
			}
		} else {
			clockOffset = 0;
		}
	}

	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}
	
	public void stopPlayback(boolean completed) {
		// Clearing playing first lets the monitor loop end on its next check before the player is
		// released.
		playing = false;
		listener.onPlaybackStopped();
		releasePlayer();
	}

	/**
	 * Returns false when the document is closed, no playlist or player exists, or the playlist has
	 * no segment at position.
	 */
	public boolean seekTo(int position) {
		boolean success = false;
		if (document.isOpen() && playlist != null) {
			synchronized (lock) {
				if (player != null) {
					PlaybackSegment segment = playlist.play(player, position, false);
					if (segment != null) {
						clockOffset = segment.getByteLength();
						if (!segment.hasData()) {
							reportProgress();
						}
						success = true;
					} else {
						clockOffset = 0;
					}
				}
			}
		}
		return success;
	}

	public int getDuration() {
		return playlist != null ? playlist.getTotalMs() : 0;
	}

	public void seekIfPlaying(int position) {
		if (playing) {
			seekTo(position);
		}
	}

	public boolean isPlaying() {
		return playing;
	}
	
	/**
	 * Integer.MAX_VALUE means not playing. While the MediaPlayer runs, the position is the
	 * segment's start plus the player's offset, e.g. 12000 + 1500 = 13500 ms; otherwise the
	 * playlist's own position is used.
	 */
	public int getPosition() {
		synchronized (lock) {
			int result = Integer.MAX_VALUE;
			if (playing && playlist != null) {
				if (player != null && player.isPlaying()) {
					position = playlist.getSegmentStartMs() + player.getCurrentPosition();
				} else {
					position = playlist.getPositionMs();
				}
				result = position;
			}
			return result;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A pending seek offset from the playlist is applied once, before starting, then cleared
		// so a later prepare does not reuse it.
		if (playlist != null && playlist.getSeekOffset() != null) {
			int offset = playlist.getSeekOffset();
			synchronized (lock) {
				player.seekTo(offset);
			}
			playlist.clearSeekOffset();
		}
		reportProgress();
		synchronized (lock) {
			player.start();
		}
		listener.onPlaybackStarted();
	}

	@Override
	public void run() {
		try {
			// The second check of playing skips posting when a stop happened during the sleep.
			while (playing) {
				Thread.sleep(100);
				if (playing) {
					int position = getPosition();
					EventBus.getDefault().post(new ValueHolder(position));
					// When the playlist reports finished, seekTo is tried at the current position;
					// if it finds no segment, playback is stopped as completed.
					if (playlist.isFinished() && !seekTo(position)) {
						stopPlayback(true);
					}
				}
			}
		} catch (InterruptedException ignored) {
			// An interrupt exits without clearing monitor; only a normal loop exit clears it.
			return;
		}
		monitor = null;
	}
	
	public static interface PlaybackListener {
		void onPlaybackStarted();
		void onPlaybackStopped();
	}
}
