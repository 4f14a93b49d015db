package com.renteren.clarisketch.model;

import com.renteren.clarisketch.command.Command;

public class GroupHolder {

	private Command source;
	
	public GroupHolder(Command source) {
		this.source = source;
	}

	public Command getSource() {
		return source;
	}
	
}
