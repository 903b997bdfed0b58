/*
 * Represents a channel genre parsed from JSON, with an id, a name and a hidden flag. It also
 * provides two synthetic genres with fixed negative ids, "all" and "favorite", created with a
 * caller-given name. Equality compares ids only, so a synthetic genre matches any genre with the
 * same id.
 */
package com.lorlerex.otetvgrhd.model;

import com.lorlerex.otetvgrhd.utils.JsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class Genre implements Serializable {

	private static final long serialVersionUID = -1542484261623546972L;
	// very special genre values
	public static final int SPECIAL_ALL_ID = -100;
	public static final int SPECIAL_FAVORITE_ID = -200;

	private int id;
	/**
	 * Stays null until parsed or set by the constructor, and toString returns it unchanged.
	 */
	private String name = null;
	private boolean hidden;

	public Genre() {}

	public Genre(final String genreName, final int genreId) {
		this.name = genreName;
		this.id = genreId;
	}

	public void parseJson(final JsonObject jsonObject) {
		this.id = JsonHelper.getPrimitiveJsonIntValue(jsonObject, "id");
		this.name = JsonHelper.getPrimitiveJsonStringValue(jsonObject, "genre");
		this.hidden = JsonHelper.getPrimitiveJsonBooleanValue(jsonObject, "hidden");
	}

	/**
	 * Returns null rather than an empty array for null or empty input; each element must be a JSON
	 * object.
	 */
	public static Genre[] parseGenreJsonArray(final JsonArray jsonArray) {
		Genre[] genres = null;
		if (jsonArray != null && jsonArray.size() != 0) {
			genres = new Genre[jsonArray.size()];
			for (int i = 0; i < genres.length; i++) {
				genres[i] = new Genre();
				genres[i].parseJson(jsonArray.get(i).getAsJsonObject());
			}
		}
		return genres;
	}

	/**
	 * The list is replaced only when the input has elements; otherwise it is left untouched.
	 */
	public static void parseGenreJsonArrayToList(final JsonArray jsonArray, final ArrayList<Genre> genreList) {
		if (jsonArray != null && jsonArray.size() != 0) {
			genreList.clear();
			Genre g;
			for (JsonElement je : jsonArray) {
				g = new Genre();
				g.parseJson(je.getAsJsonObject());
				genreList.add(g);
			}
		}
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Name and hidden flag are ignored; for example, a genre built by getSpecialGenreAll("All")
	 * equals any Genre whose id is -100.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof Genre && ((Genre) o).getId() == this.id);
	}

	public static Genre getSpecialGenreAll(final String name) {
		return new Genre(name, SPECIAL_ALL_ID);
	}

	public static Genre getSpecialGenreFavorite(final String name) {
		return new Genre(name, SPECIAL_FAVORITE_ID);
	}
}
