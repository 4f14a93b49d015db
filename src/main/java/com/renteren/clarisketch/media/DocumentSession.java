/*
 * Front for one document path: most getters and setters forward straight to DocumentService, while
 * recording and playback go to a DocRecorder and a DocPlayer created on first use. The session
 * registers itself as the player's listener, so playback start and stop become Playing and Idle
 * states in the service. It also caches a DocumentInfo summary and a locked flag that only this
 * object tracks.
 */
package com.renteren.clarisketch.media;

import android.content.res.Resources;

import com.renteren.clarisketch.draw.Page;
import com.renteren.language.CachedBitmap;
import com.renteren.cache.SketchProto;

import java.util.ArrayList;

public class DocumentSession implements DocPlayer.PlaybackListener {
  private Resources resources;
  private String path;
  private DocumentService store;
  private DocumentInfo info;
  private DocRecorder recorder;
  private DocPlayer player;
  private boolean titled = false;
  private boolean locked = false;

  public DocumentSession(String filePath, DocumentService store, DocRecorder recorder) {
    path = filePath;
    this.store = store;
    this.recorder = recorder;
    // A summary found at construction marks the session as titled; setInfo keeps the flag in step
    // later.
    info = store.getDocumentSummary(filePath);
    if (info != null) {
      titled = true;
    }
  }

  /**
   * Creates the recorder once; a recorder passed to the constructor is used as is.
   */
  private void ensureRecorder() {
    if (recorder == null) {
      recorder = store.createRecorder(path);
    }
  }

  private void setState(final PlayerState state) {
    store.setDocumentState(path, state);
  }

  /**
   * The listener is set right after creation, before any start can reach it, since DocPlayer's
   * start and stop call it.
   */
  private void ensurePlayer() {
    if (player == null) {
      player = store.createPlayer(path);
      player.setListener(this);
    }
  }

  /**
   * resources is whatever setResources last set, and null before that.
   */
  public CachedBitmap renderBitmap(int width, int height) {
    return store.loadObsoleteThumbnail(path, resources, width, height);
  }

  @Override
  public void onPlaybackStarted() {
    setState(PlayerState.Playing);
  }

  public void startRecording(float zero, Page template, ArrayList<Page> layout) {
    ensureRecorder();
    recorder.start(zero, template, layout);
  }

  public void seekPlayer(int position) {
    if (player != null) {
      player.seekIfPlaying(position);
    }
  }

  public void startPlayback(int position, ArrayList<Page> layout) {
    ensurePlayer();
    player.start(position, layout);
  }

  public void setResources(Resources resources) {
    this.resources = resources;
  }

  public void setInfo(DocumentInfo info) {
    this.info = info;
    titled = info != null;
  }

  public void addChunk(SketchProto.Cache cache, byte[] data, int pageNumber) {
    store.saveDocument(path, cache.toByteArray(), data, pageNumber);
  }

  public void setTitle(String text) {
    store.setDocumentMeta(path, text);
  }

  public void addLabel(String label, int count, String sessionId) {
    store.shareDocument(path, label, count, sessionId);
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  @Override
  public void onPlaybackStopped() {
    setState(PlayerState.Idle);
  }

  public void setLabel(String label) {
    store.setDocumentTitle(path, label);
  }

  public void setGain(int level) {
    // Gain is forwarded only while the recorder is recording; otherwise it is dropped.
    if (isAdjusting()) {
      recorder.setLevel(level);
    }
  }

  public boolean isTitled() {
    return titled;
  }

  public void setPageCount(int pages) {
    store.setDocumentSetting(path, pages);
  }

  public String getPath() {
    return path;
  }

  public void setFlags(final int page) {
    store.setDocumentNumber(path, page);
  }

  public boolean isLocked() {
    return locked;
  }

  /**
   * Reads the player's playing flag; false before any player exists.
   */
  public boolean isRecording() {
    return player != null ? player.isPlaying() : false;
  }

  /**
   * Creates the player if needed, so this returns 0 until a start has built a playlist.
   */
  public int getRecordingLength() {
    ensurePlayer();
    return player.getDuration();
  }

  public int getPosition() {
    // Integer.MAX_VALUE when no player exists, matching DocPlayer's value when not playing.
    return player != null ? player.getPosition() : Integer.MAX_VALUE;
  }

  public void stopRecording() {
    if (recorder != null) {
      recorder.stopRecording();
    }
  }

  public void adjustZero() {
    ensureRecorder();
    recorder.adjustZero();
  }

  public boolean isAdjusting() {
    return recorder != null && recorder.isRecording();
  }

  public void flushRecording() {
    if (recorder != null) {
      recorder.flush();
    }
  }

  public int getLevel() {
    return recorder != null ? recorder.getRecordedLength() : 0;
  }

  /**
   * Idle is set even if nothing was playing; when something was, the player's stop also reports
   * Idle through onPlaybackStopped.
   */
  public void stopPlayback() {
    if (player != null && player.isPlaying()) {
      player.stop();
    }
    setState(PlayerState.Idle);
  }

  public boolean isLocal() {
    return store.isAudioSaving(path);
  }

  public boolean isReadOnly() {
    return store.isDocumentLocked(path);
  }

  public String getTitle() {
    // Falls back to the service's stored name when no summary is cached.
    return info != null ? info.title : store.getDocumentName(path);
  }

  public boolean exists() {
    return store.isDocumentLoaded(path);
  }

  public String getSubtitle() {
    return store.getDocumentId(path);
  }

  public int getPageWidth() {
    return store.getDocumentVersion(path);
  }

  public int getFlags() {
    return store.getDocumentSize(path);
  }

  public String getAuthor() {
    return store.getDocumentFileName(path);
  }

  public String getDescription() {
    return store.getDocumentTitle(path);
  }

  /**
   * Playback and recording are stopped before the service closes the document.
   */
  public void delete() {
    if (player != null && player.isPlaying()) {
      player.stop();
    }
    if (recorder != null && recorder.isRecording()) {
      recorder.stopRecording();
    }
    store.closeDocument(path);
  }

  public DocumentInfo getInfo() {
    return info;
  }
}
