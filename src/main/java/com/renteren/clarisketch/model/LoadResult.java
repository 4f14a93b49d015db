/*
 * Reports a load as Loading, Finished or Error, with values while loading and a code plus messages
 * on error.
 */
package com.renteren.clarisketch.model;

public class LoadResult {

	public enum LoadState {
		Loading,
		Finished,
		Error,
	}
	
	private LoadState state = LoadState.Loading;
	private int code;
	private String[] messages;
	private Object[] values;
	public Integer count = null;
	
	/**
	 * Overrides the Loading field default, so a plain new LoadResult() reports Finished; each
	 * factory then sets its own state.
	 */
	public LoadResult() {
		state = LoadState.Finished;
	}	
	
	public static LoadResult createLoading(Object...values) {
		LoadResult result = new LoadResult(); 
		result.state = LoadState.Loading;
		result.values = values;
		return result;
	}
	
	/**
	 * For example, createError(404) gives state Error, code 404, an empty messages array and null
	 * values.
	 */
	public static LoadResult createError(int code, String...messages) {
		LoadResult result = new LoadResult(); 
		result.state = LoadState.Error;
		result.code = code;
		result.messages = messages;
		return result;
	}
	
	
	public Object[] getValues() {
		return values;
	}

	public LoadState getState() {
		return state;
	}
}
