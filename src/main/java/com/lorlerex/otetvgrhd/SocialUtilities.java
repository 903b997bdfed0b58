/*
 * Posts to two social services from an activity. publishFb opens the Facebook SDK feed dialog with
 * the caller's parameters and only logs completion. publishTwitter prepares an editable status
 * dialog. It then either shows the dialog at once with a stored access token, or runs
 * authorization first, saves the token it gets and shows the dialog afterwards. Tokens live in
 * private shared preferences named after the calling activity's class, so each activity class
 * keeps its own.
 */
package com.lorlerex.otetvgrhd;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class SocialUtilities {


	/**
	 * Throws IllegalArgumentException when facebook is null; errors and cancellation from the
	 * dialog are ignored, so the caller gets no feedback.
	 */
	public static void publishFb(Activity activity, final Facebook facebook, Bundle params) {
		if (facebook == null)
			throw new IllegalArgumentException("Facebook and appId should have non null values");
	    	
    	facebook.dialog(activity, "feed", params, new Facebook.DialogListener() {
			
			@Override
			public void onFacebookError(FacebookError e) {
			}
			
			@Override
			public void onError(DialogError e) {
			}
			
			@Override
			public void onComplete(Bundle values) {
				DebugHelper.d("FB api completed ... ");
			}
			
			@Override
			public void onCancel() {
			}
		});
    
	}
	
	public static void publishTwitter(final OteTvActivity activity, int resourceIcon, String consumerKey, String cosumerSecret, String status) {
		
		// The status is the given text followed by a fixed link suffix, and the user may edit it
		// before posting.
		final StringBuilder messageStringBuilder = new StringBuilder();
		
		messageStringBuilder.append(status);
		messageStringBuilder.append(" - http://www.tvprovider.example/");
		
		// Built before the token check so both the stored-token path and the authorize path post
		// through the same client.
		final Twitter twitter = new Twitter(resourceIcon, consumerKey, cosumerSecret);
		
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle("Twitter status");
		final EditText input = new EditText(activity);
		input.setText( messageStringBuilder.toString() );
		alert.setView(input);
		alert.setIcon(R.drawable.cosmote_tv_logo_small); 
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  // The text is read at click time, so the user's edits are what gets posted.
			  final StatusUpdate status = new StatusUpdate( input.getText().toString() );
			  // The post is a network call, so it runs off the UI thread; an error is shown on it.
			  new Thread(new Runnable() {
				  public void run() {
					  try {
						  twitter.updateStatus(status);
					  } catch (TwitterException e) {
						  e.printStackTrace();
						  // The message is read on the worker thread, and the Toast is shown
						  // through runOnUiThread because UI calls cannot run on that thread.
						  final String message = e.getErrorMessage();
						  activity.runOnUiThread(new Runnable() {
							  public void run() {
								  Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
							  }
						  });
					  }
				  }
			  }).start();
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});
	
		
		// A stored token skips authorization: the dialog is shown right away and the method
		// returns.
		AccessToken accessToken = getTwitterToken(activity);
		
		if (accessToken != null) {
			twitter.setOAuthAccessToken(accessToken);
			alert.show();
			return;
		}
		
		// Without a token, authorization runs first; every UI call in its callbacks goes through
		// runOnUiThread, and cancellation does nothing.
		twitter.authorize(activity, new Twitter.DialogListener() {
			
			@Override
			public void onTwitterError(TwitterError e) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, "Twitter connection failed", Toast.LENGTH_LONG).show();
					}
				}); 
				return;
			}
			
			@Override
			public void onError(com.sugree.twitter.DialogError e) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, "Twitter connection failed", Toast.LENGTH_LONG).show();
					}
				}); 
			}
			
			@Override
			public void onComplete(Bundle values) {
				try {
					// If reading the token throws, only the stack trace is printed: nothing is
					// saved and the dialog never appears.
					AccessToken accessToken = twitter.getTwitter().getOAuthAccessToken();
					
					saveTwitterToken(accessToken, activity);
					
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							alert.show();							
						}});
					
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onCancel() {
			}
		}, activity);
	}

	private static  void saveTwitterToken(AccessToken token, Activity activity) {
		// The preferences file is named after the activity's canonical class name, so
		// getTwitterToken finds the token only when called from the same activity class.
		String tag = activity.getClass().getCanonicalName();
		SharedPreferences settings = activity.getSharedPreferences(tag, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("token", token.getToken());
		editor.putString("tokenS", token.getTokenSecret());
		// commit writes synchronously, so the token is stored before the dialog is shown.
		editor.commit();
	}
	
	private static AccessToken getTwitterToken(Activity activity) {
		String tag = activity.getClass().getCanonicalName();
		AccessToken retToken = null;
		SharedPreferences settings = activity.getSharedPreferences(tag, Context.MODE_PRIVATE);
		String token = settings.getString("token", null);
		String tokenS = settings.getString("tokenS", null);
		// Both strings must be stored; if either is missing, null is returned and authorization
		// runs again.
		if (token != null && tokenS != null)
			retToken = new AccessToken(token, tokenS);
		return retToken;
	}
}
