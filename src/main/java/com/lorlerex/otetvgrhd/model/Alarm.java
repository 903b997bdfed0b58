/*
 * Holds one alarm set on a program, built either from a Program (its start, id and alarm id) or
 * from a JSON object. Times are seconds since the epoch, as getDateFormatted multiplies them by
 * 1000 before formatting. The channel id comes from JSON, but the channel title is never parsed
 * and is only set from outside. A pass/fail flag lives in an inner Status object that starts true
 * and is read and written only through getStatus and setStatus.
 */
package com.lorlerex.otetvgrhd.model;

import com.lorlerex.otetvgrhd.utils.JsonHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Alarm implements Serializable {

	private static final long serialVersionUID = 2471198696448479717L;
	private int id;
	/**
	 * Created with every Alarm, so getStatus never sees a missing Status and reports true until
	 * setStatus changes it.
	 */
	private Status status = new Status();
	private String title;
	private long time;
	private long timeBefore;
	private int programId;
	private int channelId;
	private String channelTitle;

	/**
	 * Only time, programId and id are copied from the program; title, timeBefore, channelId and
	 * channelTitle stay at their defaults until set.
	 */
	public Alarm(final Program program) {
		this.time = program.getStart();
		this.programId = program.getId();
		this.id = program.getAlarmId();
	}

	/**
	 * The element must be a JSON object, because Gson's getAsJsonObject throws for any other kind
	 * of element.
	 */
	public Alarm(final JsonElement je) {
		parseJson(je.getAsJsonObject());
	}

	/**
	 * Overwrites six fields and leaves channelTitle and status untouched, so a title set earlier
	 * survives a re-parse.
	 */
	public void parseJson(final JsonObject jsonObject) {
		this.title = JsonHelper.getPrimitiveJsonStringValue(jsonObject, "title");
		this.id = JsonHelper.getPrimitiveJsonIntValue(jsonObject, "id");
		this.programId = JsonHelper.getPrimitiveJsonIntValue(jsonObject, "programid");
		this.time = JsonHelper.getPrimitiveJsonLongValue(jsonObject, "time");
		this.timeBefore = JsonHelper.getPrimitiveJsonLongValue(jsonObject, "time_before");
		this.channelId = JsonHelper.getPrimitiveJsonIntValue(jsonObject, "channel");
	}

	/**
	 * A time of 0 or less gives an empty string. Otherwise seconds become milliseconds and are
	 * formatted in the default time zone, as "HH:mm" for the time or as a short weekday plus
	 * "dd/MM" for the date; the locale decides the weekday name.
	 */
	public String getDateFormatted(final boolean returnTime, final Locale locale) {
		String formatted = "";
		if (time > 0) {
			final Date timeStartDate = new Date(time * 1000);
			final SimpleDateFormat dtgFormat = new SimpleDateFormat(returnTime ? "HH:mm" : "EEE dd/MM", locale);
			formatted = dtgFormat.format(timeStartDate);
		}
		return formatted;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public long getTime() {
		return time;
	}

	public long getTimeBefore() {
		return timeBefore;
	}

	public int getProgramId() {
		return programId;
	}

	public void setChannelTitle(final String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setTime(final long time) {
		this.time = time;
	}

	public void setTimeBefore(final long timeBefore) {
		this.timeBefore = timeBefore;
	}

	public void setProgramId(final int programId) {
		this.programId = programId;
	}

	public void setChannelId(final int channelId) {
		this.channelId = channelId;
	}

	public int getChannelId() {
		return channelId;
	}

	public String getChannelTitle() {
		return channelTitle;
	}

	public void setStatus(final boolean statusOk) {
		this.status.statusOk = statusOk;
	}

	public boolean getStatus() {
		return status.statusOk;
	}

	// ########################## INNER STATUS CLASS
	public class Status implements Serializable {
		/**
		 * Starts true, so an alarm counts as OK until setStatus(false) is called.
		 */
		protected boolean statusOk = true;
	}
}
