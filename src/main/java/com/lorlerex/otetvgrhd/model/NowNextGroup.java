/*
 * Pairs a channel with its current and next programs. The channel is fixed at construction, while
 * either program can be set later or stay null.
 */
package com.lorlerex.otetvgrhd.model;

public class NowNextGroup {

	private Program nowProgram;
	private Program nextProgram;
	private Channel channel;

	/**
	 * Both programs start null until the setters are called.
	 */
	public NowNextGroup(final Channel channel) {
		this.channel = channel;
	}

	public NowNextGroup(final Channel channel,final Program nowProgram, final Program nextProgram) {
		this.channel = channel;
		this.nowProgram = nowProgram;
		this.nextProgram = nextProgram;
	}

	public void setNowProgram(Program nowProgram) {
		this.nowProgram = nowProgram;
	}

	public void setNextProgram(Program nextProgram) {
		this.nextProgram = nextProgram;
	}

	public Channel getChannel() {
		return channel;
	}

	public Program getNowProgram() {
		return nowProgram;
	}

	public Program getNextProgram() {
		return nextProgram;
	}

}
