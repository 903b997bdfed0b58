/*
 * Holds the app's in-memory catalog: channels, genres, program genres, offers, suggestions,
 * on-demand lists, banners, a string lexicon, user preferences and a termination time. parseJson
 * or initApplicationData fills the core lists, and plain setters fill the rest. resetData drops
 * the server data but keeps preferences, termination time, main banner and the program window.
 * Getters return the held lists themselves, so callers share them with the model. parseJson builds
 * the main banner from the current preferences' program type, so preferences should be set before
 * it runs.
 */
package com.lorlerex.otetvgrhd;

import android.content.Context;

import com.lorlerex.otetvgrhd.model.Banner;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Genre;
import com.lorlerex.otetvgrhd.model.Offer;
import com.lorlerex.otetvgrhd.model.OnDemandProgram;
import com.lorlerex.otetvgrhd.model.Suggestion;
import com.lorlerex.otetvgrhd.model.UserPreferences;
import com.lorlerex.otetvgrhd.utils.JsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class OteTvModel {

	/**
	 * Null until loaded; getChannelById treats null as an empty catalog.
	 */
	private ArrayList<Channel> channels = null;
	private ArrayList<Offer> offers = null;
	private ArrayList<Genre> genres = null;
	private ArrayList<Genre> programGenres = null;
	/**
	 * Keyed by the name from OteTvApplication.STRING_CODE_NAMES rather than by the numeric code;
	 * created on the first setAppString.
	 */
	private HashMap<String, String> appLexicon;
	private ArrayList<Suggestion> suggestions = null;
	private ArrayList<OnDemandProgram> onDemandPrograms = null;
	private ArrayList<OnDemandProgram> onDemandProgramsNextWeek = null;
	/**
	 * Read from available_days.since and available_days.until in parseJson, and left as they are
	 * by resetData.
	 */
	private int programSince;
	private int programUntil;
	private Banner onDemandBanner;
	private Banner suggestionsBanner;
	private Banner mainBanner;
	
	private UserPreferences userPreferences = new UserPreferences();
	
	/**
	 * Seconds since the epoch; the methods below multiply by 1000. It stays 0 until set, which
	 * isApplicationTerminated reports as terminated.
	 */
	private long terminationDate;
	
	/**
	 * Clears the server-loaded lists, lexicon and two banners. User preferences, termination date,
	 * main banner and the program window are kept.
	 */
	public void resetData() {
		channels = null;
		offers = null;
		genres = null;
		programGenres = null;
		appLexicon = null;
		onDemandBanner = null;
		suggestionsBanner = null;
		suggestions = null;
		onDemandPrograms = null;
		onDemandProgramsNextWeek = null;
	}
	
	/**
	 * Linear scan returning the first channel with the id, or null when none matches or no
	 * channels are loaded.
	 */
	public Channel getChannelById(int channelId) {
		if (channels != null) {
			for (Channel ch : channels) 
				if (ch.getId() == channelId)
					return ch;
		}
		return null;
	}
	
	public void setAppString(int stringCode, String string) {
		if (appLexicon == null)
			appLexicon = new HashMap<String, String>();
		// stringCode must be a valid index into STRING_CODE_NAMES or the array access throws; a
		// repeated code overwrites the earlier string.
		appLexicon.put(OteTvApplication.STRING_CODE_NAMES[stringCode], string);
	}
	
	public String getAppString(int stringCode) {
		// Null both when no string was set for the code and after resetData.
		return (appLexicon != null)? appLexicon.get(OteTvApplication.STRING_CODE_NAMES[stringCode]): null;
	}
	
	public ArrayList<Genre> getGenres() {		
		// Unlike the other getters this never returns null: an empty list is created and kept.
		if (genres == null)
			genres = new ArrayList<Genre>();
		return genres;
	}
	
	public ArrayList<Genre> getProgramGenres() { return programGenres; }
	
	public ArrayList<Offer> getOffers() {
		return offers;
	}

	public Banner getOnDemandBanner() {
		return onDemandBanner;
	}
	
	public Banner getSuggestionsBanner() {
		return suggestionsBanner;		
	}

	public void setOnDemandBanner(Banner banner) {
		onDemandBanner = banner;		
	} 
	
	public void setSuggestionsBanner(Banner banner) {
		suggestionsBanner = banner;		
	}

	public void setSuggestions(ArrayList<Suggestion> suggestions) {
		this.suggestions = suggestions;
	}
	
	public ArrayList<Suggestion> getSuggestions() {
		return suggestions;
	}

	public void setOffers(ArrayList<Offer> offers) {
		this.offers = offers;
	}
	
	public void setUserPreferences(UserPreferences userPrefs) {
		userPreferences = userPrefs;
	}
	public UserPreferences getUserPreferences() {
		return userPreferences;
	}

	public ArrayList<Channel> getChannels() {
		return channels;
	}

	public void setChannels(ArrayList<Channel> channels) {
		this.channels = channels;
	}
	
	public ArrayList<OnDemandProgram> getOnDemandPrograms(boolean nextWeek) {
		// The flag picks one of two independent slots, and either may be null.
		return nextWeek? onDemandProgramsNextWeek: onDemandPrograms; 
	}
	
	public void setOnDemandPrograms(ArrayList<OnDemandProgram> onDemandPrograms, boolean nextWeek) {
		if (nextWeek)
			onDemandProgramsNextWeek = onDemandPrograms;
		else
			this.onDemandPrograms = onDemandPrograms;
	}
	
	public void parseJson(JsonObject parsedJsonObject, Context context) {
		// Fresh lists replace the old ones, so references callers already hold keep the old data.
		channels = new ArrayList<Channel>();
		genres = new ArrayList<Genre>();
		programGenres = new ArrayList<Genre>();

		JsonArray jsonArray;
		
		// parse channels
		jsonArray = JsonHelper.getJsonArray(parsedJsonObject, "channels");
		Channel.parseChannelJsonArrayToList(jsonArray, channels);
				
		// parse genres
		jsonArray = JsonHelper.getJsonArray(parsedJsonObject, "genres");
		Genre.parseGenreJsonArrayToList(jsonArray, genres);
		// Each channel gets the parsed genre whose id equals its genre id; with duplicate ids the
		// last match wins, and an unmatched channel never has setGenre called.
		for (Channel c : channels)
			for (Genre g : genres)
				if (g.getId() == c.getGenreId())
					c.setGenre(g);
		// The All and Favorites genres are added after linking, so no channel is tied to them; All
		// goes first and Favorites last. For example, three parsed genres become five, with All at
		// index 0.
		genres.add(0,  Genre.getSpecialGenreAll(context.getResources().getString(R.string.genre_all)) );
		genres.add(Genre.getSpecialGenreFavorite(context.getResources().getString(R.string.genre_favorites)));
		
		jsonArray = JsonHelper.getJsonArray(parsedJsonObject, "program_genres");
		Genre.parseGenreJsonArrayToList(jsonArray, programGenres);

		// available_days must be present: a missing key makes get return null and this call throw.
		JsonObject startStopEpoch = parsedJsonObject.get("available_days").getAsJsonObject();
		programSince = JsonHelper.getPrimitiveJsonIntValue(startStopEpoch, "since");
		programUntil = JsonHelper.getPrimitiveJsonIntValue(startStopEpoch, "until");
		
		JsonElement jsonElementBanner = parsedJsonObject.get("banner");
		// When banner is absent or JSON null, the previous main banner is kept.
		if (jsonElementBanner != null && !jsonElementBanner.isJsonNull()) {
			mainBanner = new Banner(jsonElementBanner, userPreferences.getProgramType());
		}
		
	}
	
	/**
	 * A null array keeps the list already held. The two special genres are added to each new genre
	 * list.
	 */
	public void initApplicationData(Context context, Genre[] returnedGenres, Channel[] returnedChannels, Genre[] returnedProgramGenres) {
		// parse genres
		if (returnedGenres != null) {
			genres = new ArrayList<Genre>( Arrays.asList(returnedGenres) );
			genres.add(0,  Genre.getSpecialGenreAll(context.getResources().getString(R.string.genre_all)) );
			genres.add(Genre.getSpecialGenreFavorite(context.getResources().getString(R.string.genre_favorites)));
		}
		if (returnedChannels != null)
			channels = new ArrayList<Channel>( Arrays.asList(returnedChannels) );
		if (returnedProgramGenres != null)
			programGenres = new ArrayList<Genre>( Arrays.asList(returnedProgramGenres) );
	}
	
	public int getProgramSince() { return programSince; }
	
	public int getProgramUntil() { return programUntil; }
	
	public Banner getMainBanner() {
		return mainBanner;
	}

	public void setTerminationDate(long terminationDate) {
		this.terminationDate = terminationDate;		
	}

	public String getTerminationDate() {
		// convert epoch to date
		long epochMillis = terminationDate * 1000;
		Date finalDate = new Date(epochMillis);
		SimpleDateFormat sdf = new SimpleDateFormat ("dd-MM-yyyy");
		String stringDate = sdf.format(finalDate);
		
		return stringDate;
	}
	
	public boolean isApplicationTerminated() {
		// True once the termination moment is in the past; with the default 0 it is always true.
		return (terminationDate * 1000 < System.currentTimeMillis());
	}
}
