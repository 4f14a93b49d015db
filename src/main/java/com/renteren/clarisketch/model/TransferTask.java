/*
 * Describes a named transfer with its state, attempt number and whether it can be retried.
 */
package com.renteren.clarisketch.model;

public class TransferTask {

	public enum TransferState {
		Started,
		Progress,
		OnBackground,
		Done,
	}

	private String name;
	private float progress;
	private TransferState state;
	private boolean retryable;
	private int attempt;
	
	public TransferTask(String name, int attempt, TransferState state, boolean retryable) {
		this.name = name;
		// Progress starts at 0 whatever state is passed in, and the shown class has no setter for
		// it.
		this.progress = 0;
		this.state = state;
		this.retryable = retryable;
		this.attempt = attempt;
	}

	public String getName() {
		return name;
	}

	public float getProgress() {
		return progress;
	}

	public TransferState getState() {
		return state;
	}

	public boolean isRetryable() {
		return retryable;
	}

	public int getAttempt() {
		return attempt;
	}
}
