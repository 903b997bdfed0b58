/*
 * Shows the service termination notice based on the shared model's termination time. Before that
 * time the first line includes the formatted date and a close button is available. After it, the
 * close button is hidden and the final text is shown, so the user can leave only through Back or
 * the store button. Back finishes this screen and restarts InitialActivity with an EXIT extra.
 */
package com.lorlerex.otetvgrhd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class TerminationActivity extends Activity {

	private ImageButton closeButton;
	private ImageButton openPlayStore;
	private TextView firstLine;
	private TextView secondLine;
	private TextView thirdLine;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_termination);		
		
		OteTvApplication appInstance = OteTvApplication.getInstance();		
		OteTvModel model = appInstance.getModel();
		
		closeButton = (ImageButton) findViewById(R.id.termination_close_activity);
		openPlayStore = (ImageButton) findViewById(R.id.termination_open_playstore);
		firstLine = (TextView) findViewById(R.id.termination_text_first_line);
		secondLine = (TextView) findViewById(R.id.termination_text_second_line);
		thirdLine = (TextView) findViewById(R.id.termination_text_third_line);
		
		// Html.fromHtml renders any markup in the resource strings.
		secondLine.setText(Html.fromHtml(getString(R.string.termination_line_two)));
		thirdLine.setText(Html.fromHtml(getString(R.string.termination_line_three)));
		
		// Only the pre-termination text takes the formatted date as a format argument.
		if (model.isApplicationTerminated()) {
			closeButton.setVisibility(View.GONE);
			firstLine.setText(Html.fromHtml(getString(R.string.termination_final)));
		}
		else
			firstLine.setText(Html.fromHtml(getString(R.string.termination_line_one, model.getTerminationDate())));
			
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		openPlayStore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.tvgo")));
				} catch (ActivityNotFoundException anfe) {
					// no market app installed, fall back to the browser
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.tvgo")));
				}				
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		finish(); // terminate TerminationActivity
		
		Intent terminateInitialActivity = new Intent(getApplicationContext(), InitialActivity.class);
		// CLEAR_TOP removes activities above an existing InitialActivity in the task, and
		// EXIT=true travels with the intent.
		terminateInitialActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		terminateInitialActivity.putExtra("EXIT", true);
		startActivity(terminateInitialActivity);
	}
}
