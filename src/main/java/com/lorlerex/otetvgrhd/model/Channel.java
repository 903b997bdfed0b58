/*
 * Models a TV channel parsed from JSON, together with its schedule split into broadcast days that
 * run from 06:00 to 06:00. setPrograms fills two parallel arrays, days and programsArrayLists, so
 * index i of both refers to the same day. getProgramsAsArrayList, getTodayDay and findProgram read
 * those arrays. resetPrograms nulls both, and hasPrograms then stays false until setPrograms runs
 * again. Only the genre id is parsed; the Genre object must be attached with setGenre.
 */
package com.lorlerex.otetvgrhd.model;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.utils.JsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Channel implements Serializable {

	private static final long serialVersionUID = 3035908913809760442L;
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
	 */
	private static final int DAY_IN_MILLIS = 86400000;
	private int id;
	private boolean favorite;
	private Genre genre;
	private int genreId;
	private String title;
	private String logoUrl;
	private String zapping;
	/**
	 * Same length and order as programsArrayLists; dayTime is the day's 06:00 anchor in seconds.
	 */
	private Day[] days;
	private ArrayList<Program>[] programsArrayLists;

	public void parseJson(final JsonObject jsonObject) {
		this.title = JsonHelper.getPrimitiveJsonStringValue(jsonObject, "title");
		this.id = JsonHelper.getPrimitiveJsonIntValue(jsonObject, "id");
		this.genreId = JsonHelper.getPrimitiveJsonIntValue(jsonObject, "genre");
		this.logoUrl = JsonHelper.getPrimitiveJsonStringValue(jsonObject, "logo");
		this.favorite = JsonHelper.getPrimitiveJsonBooleanValue(jsonObject, "favorite");
		this.zapping = JsonHelper.getPrimitiveJsonStringValue(jsonObject, "zapping");
	}

	/**
	 * Returns null rather than an empty array when the input is null or empty; each element must
	 * be a JSON object.
	 */
	public static Channel[] parseChannelJsonArray(final JsonArray jsonArray) {
		Channel[] channels = null;
		if (jsonArray != null && jsonArray.size() != 0) {
			channels = new Channel[jsonArray.size()];
			for (int i = 0; i < channels.length; i++) {
				channels[i] = new Channel();
				channels[i].parseJson(jsonArray.get(i).getAsJsonObject());
			}
		}
		return channels;
	}

	/**
	 * On null or empty input the list is left as it was, not cleared.
	 */
	public static void parseChannelJsonArrayToList(final JsonArray jsonArray, final ArrayList<Channel> channelList) {
		if (jsonArray != null && jsonArray.size() != 0) {
			channelList.clear();
			Channel c;
			for (JsonElement je : jsonArray) {
				c = new Channel();
				c.parseJson(je.getAsJsonObject());
				channelList.add(c);
			}
		}
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getTitle() {
		return title;
	}

	public int getId() {
		return id;
	}

	public int getGenreId() {
		return genreId;
	}

	public Genre getGenre() {
		return genre;
	}

	public void setLogoUrl(final String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setGenreId(final int genreId) {
		this.genreId = genreId;
	}

	public void setGenre(final Genre genre) {
		this.genre = genre;
	}

	public void setFavorite(final boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public String getZapping() {
		return zapping;
	}

	/**
	 * Programs must come sorted by start time in seconds. A new day opens only when the computed
	 * day starts later than the last one, so an earlier one joins the current day. Each program is
	 * linked back to this channel.
	 */
	@SuppressWarnings("unchecked")
	public void setPrograms(final Program[] programs, final Locale locale) {
		// Days and their program lists are built together here and copied into the two arrays at
		// the end, so both arrays keep the same length.
		final ArrayList<ArrayList<Program>> tempProgramsArrayLists = new ArrayList<ArrayList<Program>>();
		final ArrayList<Day> tempDaysArrayList = new ArrayList<Channel.Day>();
		final Calendar calendar = Calendar.getInstance();
		ArrayList<Program> tempProgramArrayList = null;
		long programStartTime;
		for (Program program : programs) {
			program.setChannel(this);
			// Start is in seconds; for example 5400 becomes 5,400,000 ms.
			programStartTime = program.getStart() * 1000;
			calendar.setTimeInMillis(programStartTime);
			int computedDayOfTheYear = calendar.get(Calendar.DAY_OF_YEAR);
			// a program day runs from 6 AM to 6 AM of the next day
			calendar.clear(Calendar.MINUTE);
			calendar.clear(Calendar.SECOND);
			calendar.clear(Calendar.MILLISECOND);
			calendar.set(Calendar.HOUR_OF_DAY, 6);
			long today6AM = calendar.getTimeInMillis();
			// A program before 06:00 belongs to the previous broadcast day. For example, a 02:30
			// start is earlier than that date's 06:00, so the day is decremented and the program
			// is listed under the day before.
			if (programStartTime < today6AM) {
				computedDayOfTheYear--;
			} else if (programStartTime > today6AM + DAY_IN_MILLIS) {
				computedDayOfTheYear++;
			}

			// The day is anchored at 6:00 of its computed day and stored in seconds;
			// getTodayDay matches against this value. Days are compared by it, so 1 January
			// follows 31 December.
			calendar.set(Calendar.DAY_OF_YEAR, computedDayOfTheYear);
			// The first program always opens a day, so tempProgramArrayList is non-null when the
			// program is added below. A program whose anchor is not later than the last day's
			// anchor joins the current list.
			if (tempDaysArrayList.isEmpty() || calendar.getTimeInMillis() / 1000L > tempDaysArrayList.get(tempDaysArrayList.size() - 1).getDayTime()) {
				Date date = calendar.getTime();
				final SimpleDateFormat dtgFormat = new SimpleDateFormat("E dd/MM", locale);
				tempDaysArrayList.add(new Day(dtgFormat.format(date), date.getTime() / 1000L));
				tempProgramArrayList = new ArrayList<Program>();
				tempProgramsArrayLists.add(tempProgramArrayList);
			}
			tempProgramArrayList.add(program);
		}
		days = new Day[tempDaysArrayList.size()];
		for (int i = 0; i < days.length; i++) {
			days[i] = tempDaysArrayList.get(i);
		}

		// Java cannot create a generic array directly, hence the raw array and the unchecked
		// suppression.
		programsArrayLists = new ArrayList[tempProgramsArrayLists.size()];
		for (int i = 0; i < programsArrayLists.length; i++) {
			programsArrayLists[i] = tempProgramsArrayLists.get(i);
		}
	}

	public void resetPrograms() {
		programsArrayLists = null;
		days = null;
	}

	public ArrayList<Program>[] getProgramsArrayLists() {
		return programsArrayLists;
	}

	public Day[] getDays() {
		return days;
	}

	/**
	 * Rebuilds 06:00 of the current calendar date in seconds and looks for a day whose anchor
	 * equals it exactly; returns null when no day matches.
	 */
	public Day getTodayDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);
		calendar.set(Calendar.HOUR_OF_DAY, 6);

		long timeToSearch = calendar.getTimeInMillis() / 1000;
		DebugHelper.d("getTodayDay time to search : " + timeToSearch);
		for (Day day : days) {
			DebugHelper.d("test : " + day.getDayTime() + " with " + timeToSearch);
			if (day.getDayTime() == timeToSearch) {
				return day;
			}
		}
		return null;
	}

	public boolean hasPrograms() {
		return programsArrayLists != null;
	}

	/**
	 * Returns null when no programs are set or the index is outside the array.
	 */
	public ArrayList<Program> getProgramsAsArrayList(final int day) {
		return programsArrayLists != null && day >= 0 && day < programsArrayLists.length ? programsArrayLists[day] : null;
	}

	@Override
	public String toString() {
		return title;
	}

	/**
	 * Inner (non-static) class, so each Day keeps a reference to its Channel and is serialized
	 * along with it.
	 */
	public class Day implements Serializable {
		private static final long serialVersionUID = 1L;
		String dayName;
		long dayTime;

		public Day(String dayName, long dayTime) {
			super();
			this.dayName = dayName;
			this.dayTime = dayTime;
		}

		public String getDayName() {
			return dayName;
		}

		public long getDayTime() {
			return dayTime;
		}

		/**
		 * Two days are equal when their 06:00 anchors are equal; the name is ignored.
		 */
		@Override
		public boolean equals(Object o) {
			return ((Day) o).getDayTime() == dayTime;
		}
	}

	/**
	 * Linear search across all days in order; returns the first match, or null when nothing
	 * matches or no programs are set.
	 */
	public Program findProgram(int programId) {
		if (programsArrayLists != null) {
			for (ArrayList<Program> arrayList : programsArrayLists) {
				for (Program program : arrayList) {
					if (program.getId() == programId) {
						return program;
					}
				}
			}
		}
		return null;
	}

}
