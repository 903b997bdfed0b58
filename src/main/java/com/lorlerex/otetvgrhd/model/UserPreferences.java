/*
 * Holds a user's language, subscription flag and program type (IPTV or satellite), filled from
 * JSON or setters, plus a startup-guide flag kept in SharedPreferences. Callers take a snapshot
 * with setChangeCheckpoint and later ask whether language, program or subscription differ from it.
 * The three change queries return false until a snapshot exists.
 */
package com.lorlerex.otetvgrhd.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorlerex.otetvgrhd.utils.JsonHelper;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class UserPreferences implements Serializable{

	
	private static final long serialVersionUID = -944738698844670932L;
	
	public static final int LANGUAGE_EL=1;
	public static final int LANGUAGE_EN=2;
	
	public static final int PROGRAM_IPTV=1;
	public static final int PROGRAM_SAT=2;
	
	private static final String PREFERENCE_GUIDE = "otetv.guide";
	
	
	private int lang;
	private boolean subscribed;
	private int program;
	private boolean doNotShowSms=false;
	
	
	
	
	
	public UserPreferences(int lang, boolean subscribed, int program) {
		this.lang = lang;
		this.subscribed = subscribed;
		this.program = program;
	}
	
	public UserPreferences(){
		// Defaults to LANGUAGE_EL, unsubscribed, satellite.
		this(LANGUAGE_EL,false,PROGRAM_SAT);
		
	}	
	public void parseJson(JsonObject json){
		lang=JsonHelper.getPrimitiveJsonIntValue(json, "lang");
		subscribed=JsonHelper.getPrimitiveJsonBooleanValue(json, "subscribed");
		String prog=JsonHelper.getPrimitiveJsonStringValue(json, "program");
		
		// Any program string other than exactly "IPTV", including other casings, maps to
		// satellite.
		if (prog.equals("IPTV"))
			program=PROGRAM_IPTV;
		else
			program=PROGRAM_SAT;
		
	}

	public int getLang() {
		return lang;
	}

	public boolean isSubscribed() {
		return subscribed;
	}
	
	public String isSubscribedString(){
		return subscribed ? "1" : "0";
	}

	public int getProgramType() {
		return program;
	}
	
	public boolean showStartupGuide(Context context){
		// The guide flag lives in the "OTETV_Tablet" preferences file rather than in this object,
		// so it is not serialized with it and reads true until set.
		SharedPreferences settings = context.getSharedPreferences("OTETV_Tablet", Context.MODE_PRIVATE);
		return settings.getBoolean(PREFERENCE_GUIDE, true);
	}
	
	public void setShowStartupGuide(Context context,boolean show){
		SharedPreferences settings = context.getSharedPreferences("OTETV_Tablet", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean(PREFERENCE_GUIDE, show);
	    // commit writes synchronously, so the value is stored when this returns.
	    editor.commit();
	}
	

	
	
	

	public boolean isSat(){
		return program==PROGRAM_SAT;
	}

	public void setLang(int lang) {
		this.lang = lang;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	public void setProgram(int program) {
		this.program = program;
	}

	public void setDoNotShowSms(boolean doNotShowSms) {
		this.doNotShowSms = doNotShowSms;
	}
	public boolean doNotShowSms(){
		return this.doNotShowSms;
	}
	
	
	
	
	/**
	 * Snapshot compared by the change queries; null until setChangeCheckpoint runs.
	 */
	private UserPreferences checkPointUserPreferences=null;
	
	
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Copies only lang, subscribed and program; the copy has doNotShowSms false and no
		// checkpoint of its own.
		return new UserPreferences(lang,subscribed,program);
	}
	
	
	public void setChangeCheckpoint(){
		try {
			checkPointUserPreferences = (UserPreferences) this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * doNotShowSms is not compared, so toggling it alone never reports a change.
	 */
	public boolean checkIfPreferencesChanged(){
		return checkPointUserPreferences!=null && 
				(checkPointUserPreferences.getLang()!=lang ||
						checkPointUserPreferences.getProgramType()!=program ||
						checkPointUserPreferences.isSubscribed() != subscribed);
	}
	
	public boolean didLanguageChanged(){
		return (checkPointUserPreferences!=null && 
				(checkPointUserPreferences.getLang()!=lang));
	}
	
	public boolean didProgramChanged(){
		return (checkPointUserPreferences!=null && 
				(checkPointUserPreferences.getProgramType()!=program));
	}
	

	
	
}
