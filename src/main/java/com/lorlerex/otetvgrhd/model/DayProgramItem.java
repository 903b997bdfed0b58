/*
 * Collects the programs of one channel, appended in call order to a list that the item owns and
 * exposes directly through getPrograms.
 */
package com.lorlerex.otetvgrhd.model;

import java.util.ArrayList;

public class DayProgramItem {
	private Channel channel;
	private ArrayList<Program> programs;

	public DayProgramItem(final Channel channel) {
		this.channel = channel;
		this.programs = new ArrayList<Program>();
	}

	public void addProgram(final Program program) {
		programs.add(program);
	}

	public Channel getChannel() {
		return channel;
	}

	public ArrayList<Program> getPrograms() {
		return programs;
	}
}
