/*
 * Records voice for one page of a document: it opens an audio chunk for the page through
 * DocumentService, writes that chunk into the document file and starts a VoiceRecorder on it. Each
 * change in recording is mirrored as a PlayerState in the service, and stopping also posts a
 * RecordingStoppedEvent with the file path.
 */
package com.renteren.clarisketch.media;

import com.renteren.clarisketch.draw.Page;
import com.renteren.clarisketch.model.FloatHolder;
import com.renteren.clarisketch.model.RecordingStoppedEvent;
import com.renteren.language.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import de.greenrobot.event.EventBus;

public class DocRecorder {

	private VoiceRecorder encoder;
	private DocumentStore document;
	private DocumentService store;

	public DocRecorder(final DocumentService store, final DocumentStore document) {
		this.document = document;
		this.store = store;
		this.encoder = new VoiceRecorder(document.getFilePath());
	}
	
	private void setState(final PlayerState state) {
		store.setDocumentState(document.getFilePath(), state);
	}

	/**
	 * The chunk is written into the file before the encoder starts on it; on an IO error the state
	 * stays unchanged and the error is only printed.
	 */
	private void startRecording(final Page template) {
		try {
			ChunkWriter next = store.openPage(document.getFilePath(), template.getId());
			next.writeTo(new RandomAccessFile(document.getFilePath(), "rw"));
			encoder.start(next, template);
			setState(PlayerState.Recording);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void release() {
		encoder.stop();
		document = null;
		store = null;
	}
	
	public void start(final float zero, final Page template, final ArrayList<Page> layout) {
		encoder.setZeroFactor(zero);
		float space = AppUtils.getAvailableSpaceMb(new File(document.getFilePath()));
		// Low space, under 30 as reported by getAvailableSpaceMb, only posts a FloatHolder
		// warning; recording still starts.
		if (space < 30) {
			EventBus.getDefault().post(new FloatHolder(space));
		}
		startRecording(template);
	}

	public void setLevel(int gain) {
		if (encoder != null) {
			encoder.addPendingSilence(gain);
		}
	}

	public void stopRecording() {
		encoder.pause();
		setState(PlayerState.Encoding);
		EventBus.getDefault().post(new RecordingStoppedEvent(document.getFilePath()));
	}

	public void adjustZero() {
		encoder.startZeroAdjust();
		setState(PlayerState.AdjustingZero);
	}

	public boolean isRecording() {
		return encoder != null && encoder.isRecording();
	}
	
	/**
	 * Reports the encoder's level while recording, and 0 otherwise.
	 */
	public int getRecordedLength() {
		return isRecording() ? encoder.getLevel() : 0;
	}

	public void flush() {
		if (encoder != null) {
			encoder.toggleSpeaking();
		}
	}

}
