package com.renteren.clarisketch.command;

public class SeekDrawingCommand extends Command {
	private int page;

	public SeekDrawingCommand(int page) {
		type = CommandType.SeekDrawing;
		this.page = page;
	}

	public int getPage() {
		return page;
	}
}
