/*
 * Drives the settings side menu. The entries in VIEWS_RESOURCES_IDS all route clicks to onClick,
 * which keeps at most one entry selected and tells the host, through SettingsFragmentActions,
 * which screen to show and whether its refresh button is visible. onResume and fixSelectedMenu
 * mark the entry for the host's active screen, so the host must be set through
 * setSettingsFragmentActions before resume. enableDisableSettings toggles the host's settings
 * button: it slides the button with an animation, moves the button's real layout when the
 * animation ends, and tells the host to show or hide this fragment. The animatingSettingsButton
 * flag blocks a new toggle while a slide is in progress.
 */
package com.lorlerex.otetvgrhd.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.lorlerex.otetvgrhd.BaseActivity;
import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.OteTvApplication;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.UserPreferences;
import com.lorlerex.otetvgrhd.utils.CloseGestureDetector;
import com.lorlerex.otetvgrhd.utils.Utils;

public class SettingsFragment extends Fragment implements View.OnClickListener {

	private SettingsFragmentActions		settingsFragmentActions;
	private GestureDetector				gestureDetector;
	/**
	 * Found in onCreateView so that selectActiveScreen can mark it without a lookup; set to null
	 * in onDestroy.
	 */
	private View						mainProgramButton;
	private View						onDemandButton;
	/**
	 * True from animation start to end or cancel; while it is set, enableDisableSettings ignores
	 * calls, so two slides never overlap.
	 */
	private volatile boolean			animatingSettingsButton	= false;

	/**
	 * Every menu entry id. Lookups of these ids skip views that are missing, because the on-demand
	 * info entry can be removed from the tree.
	 */
	public static final int[]			VIEWS_RESOURCES_IDS		= { R.id.settings_program, R.id.settings_ondemand, R.id.settings_suggestions, R.id.settings_favorites, R.id.settings_reminder, R.id.settings_updates, R.id.settings_newsletter, R.id.settings_settings, R.id.settings_ondemand_info, R.id.settings_info, R.id.settings_terms						};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.settings_fragment, container, false);

		// Program type 1 has no on-demand info entry
		if (OteTvApplication.getInstance().getModel().getUserPreferences().getProgramType() == UserPreferences.PROGRAM_IPTV) {
			Utils.removeViewFromTree(contentView, R.id.settings_ondemand_info);
		}

		for (int i = 0; i < VIEWS_RESOURCES_IDS.length; i++) {

			View v = contentView.findViewById(VIEWS_RESOURCES_IDS[i]);
			if (v != null) {
				v.setOnClickListener(this);
				// Save these two so that we can fix them later
				if (VIEWS_RESOURCES_IDS[i] == R.id.settings_program) {
					mainProgramButton = v;
				}
				else if (VIEWS_RESOURCES_IDS[i] == R.id.settings_ondemand) {
					onDemandButton = v;
				}
			}
		}

		DebugHelper.d(" SettingsFragment onCreateView");

		return contentView;
	}

	/*
	 * Gesture listener
	 */
	private void initializeGestureListener(View v) {
		gestureDetector = new GestureDetector(getActivity(), new CloseGestureDetector(false, Utils.getScreenWidth(getActivity())));
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					if (settingsFragmentActions != null) {
						settingsFragmentActions.closeSettingsScreen();
					}
				}
				return false;
			}
		};
		v.setOnTouchListener(onTouchListener);

	}

	@Override
	public void onResume() {
		super.onResume();

		DebugHelper.d("SettingsFragment -- onResume");

		// A default entry is marked only when no entry is already selected, so a choice made
		// before a pause survives the resume.
		if (settingsFragmentActions != null) {
			View contentView = getView();
			if (contentView != null) {

				boolean alreadySelected = false;
				for (int i = 0; i < VIEWS_RESOURCES_IDS.length; i++) {
					View vTemp = contentView.findViewById(VIEWS_RESOURCES_IDS[i]);
					if (vTemp != null) {
						if (vTemp.isSelected()) {
							alreadySelected = true;
							break;
						}
					}
				}
				if (!alreadySelected) {
					selectActiveScreen();
				}
			}
		}
	}

	/**
	 * Select either mainProgramButton or onDemandButton based on current context running
	 */
	private void selectActiveScreen() {
		// Any active-screen id other than the program or on-demand entry leaves every entry
		// unselected. This relies on onCreateView having found both buttons.
		int activeScreen = settingsFragmentActions.getActiveScreen();
		if (activeScreen == R.id.settings_program) {
			mainProgramButton.setSelected(true);
		}
		else if (activeScreen == R.id.settings_ondemand) {
			onDemandButton.setSelected(true);
		}
	}

	/**
	 * Deselect all menu buttons
	 */
	private void diselectAllButtons(View contentView) {
		for (int i = 0; i < VIEWS_RESOURCES_IDS.length; i++) {
			View vTemp = contentView.findViewById(VIEWS_RESOURCES_IDS[i]);
			if (vTemp != null) {
				vTemp.setSelected(false);
			}
		}
	}

	/**
	 * Clears every selection and then marks the entry for the host's current screen.
	 */
	public void fixSelectedMenu() {
		View contentView = getView();
		if (contentView != null) {
			diselectAllButtons(contentView);
			selectActiveScreen();
		}
	}

	@Override
	public void onDestroy() {
		mainProgramButton = null;
		onDemandButton = null;
		DebugHelper.d(" SettingsFragment onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {		
		// The clicked entry becomes the only selected one before dispatch. The program, on-demand,
		// suggestions, reminder and updates entries show the refresh button, while favorites,
		// settings, on-demand info, info and terms hide it. The newsletter entry only opens a
		// browser with an ACTION_VIEW intent and calls no host method.
		View contentView = getView();
		if (contentView != null) {
			diselectAllButtons(contentView);
			v.setSelected(true);
			
			int id = v.getId();
			
			switch (id) {
			case R.id.settings_program:
				if (settingsFragmentActions != null) {
					settingsFragmentActions.showHideRefreshButton(true);
					settingsFragmentActions.showMainProgram();
				}
				break;
			case R.id.settings_ondemand:
				if (settingsFragmentActions != null) {
					settingsFragmentActions.showHideRefreshButton(true);
					settingsFragmentActions.showOnDemand();
				}
				break;
			case R.id.settings_suggestions:
			case R.id.settings_reminder:
			case R.id.settings_updates:		
				if (settingsFragmentActions != null) {
					settingsFragmentActions.showHideRefreshButton(true);
					settingsFragmentActions.showSettingsMore(id);
				}
				break;
			case R.id.settings_favorites:
			case R.id.settings_settings:
			case R.id.settings_ondemand_info:
			case R.id.settings_info:
			case R.id.settings_terms:
				if (settingsFragmentActions != null) {
					settingsFragmentActions.showHideRefreshButton(false);
					settingsFragmentActions.showSettingsMore(id);
				}
				break;
			case R.id.settings_newsletter:
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tv-provider.example/residential/program/newsletter"));
				startActivity(browserIntent);
				break;
			}
		}
	}

	public void enableDisableSettings(View v, BaseActivity activity, boolean onlyAnimation) {
		// Default form: opens or closes depending on the button's state, and always animates.
		enableDisableSettings(v, activity, onlyAnimation, false, true);
	}

	/**
	 * 
	 * @param id
	 * @return true in case the button exist otherwise it returns false
	 */
	public boolean emulateButton(int id) {
		
		// Only changes which entry is selected; unlike onClick, it calls no host action.
		View contentView = getView();
		if (contentView != null) {
			View button = contentView.findViewById(id);
			if (button != null) {
				diselectAllButtons(contentView);
				button.setSelected(true);
			}
			else {
				return false;
			}
			return true;
		}
		return false;
	}


	public void enableDisableSettings(final View v, BaseActivity activity, boolean onlyAnimation, boolean doNotOpenIfClosed, boolean animate) {
		// Toggle rules. A selected button plays the hide animation and becomes unselected. An
		// unselected button plays the show animation and becomes selected, unless
		// doNotOpenIfClosed is true, in which case it stays closed and no animation is loaded.
		if (!animatingSettingsButton) {

			boolean show = false;

			TranslateAnimation moveAnimation = null;
			if (v.isSelected()) {
				moveAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(activity, R.anim.settings_button_hide_anim);
			}
			else {
				if (!doNotOpenIfClosed) {
					show = true;
					moveAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(activity, R.anim.settings_button_show_anim);
				}
			}
			if (!doNotOpenIfClosed) {
				v.setSelected(!v.isSelected()); // toggle
			}
			else {
				if (v.isSelected()) {
					v.setSelected(!v.isSelected()); // toggle
				}
			}


			if (animate) {		
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				final int screenWidth = dm.widthPixels;

				float buttonPadding = activity.getResources().getDimension(R.dimen.refresh_button_margin_right);
				// With a 100 px button and a 10 px margin, padding is 20 and distance is 2*100 +
				// 2*20 = 240.
				final int padding = Math.round(buttonPadding) * 2;
				DebugHelper.d("---> l:" + v.getLeft() + "  r:" + v.getRight());
				final int distance = (v.getWidth() * 2) + padding * 2;;
				if (moveAnimation != null) {
					final boolean finalShow =show;
					moveAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							animatingSettingsButton = true;

							// On a 1080 px screen with the button's left edge at 900: 1080 - 900 -
							// 240 = -60, so a hide is cancelled and the button stays where it is.
							boolean buttonFitsInX = (screenWidth - v.getLeft() - distance) > 0;
							if (!finalShow && !buttonFitsInX) {
								// cancel hiding when the button does not fit on screen
								animation.cancel();
								animatingSettingsButton = false;
							}
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(final Animation animation) {
							int width = v.getWidth();
							// The view animation does not move the view's real bounds, so the
							// shift is applied here through layout. For width 100 and padding 20,
							// diff is 610: a selected button moves 610 px left, and an unselected
							// one moves 610 px right because diff is negated.
							int diff = (int) (width * 5.9F) + padding;
							if (!v.isSelected()) {
								diff *= -1;
							}
							DebugHelper.d("diff:" + diff);
							int l = v.getLeft() - diff;
							int r = v.getRight() - diff;
							DebugHelper.d("screen width is: " + screenWidth);
							// Clamping keeps the width: on a 1080 px screen with width 100 and
							// padding 20, r becomes 960 and l becomes 860.
							if (r > screenWidth) {
								// in case X is out of screen bounds of the right offset the X accordingly to maintain its width
								r = screenWidth - (padding + width);
								l = screenWidth - ((width * 2) + padding);
							}
							v.layout(l, v.getTop(), r, v.getBottom());
							DebugHelper.d("after anim---> l:" + v.getLeft() + "  r:" + v.getRight());
							animatingSettingsButton = false;
						}
					});
					v.startAnimation(moveAnimation);
				}
			}
			DebugHelper.d("Test refresh ::: onlyAnimation " + onlyAnimation);
			// The host shows this fragment while the button is selected and shows the refresh
			// button only while it is not, so the two are always opposite.
			if (!onlyAnimation) {
				if (settingsFragmentActions != null) {
					settingsFragmentActions.showHideSettingsFragment(v.isSelected());
					settingsFragmentActions.showHideRefreshButton(!v.isSelected());
					DebugHelper.d("Show refresh ::: " + !v.isSelected());
				}
			}
		}
	}

	/**
	 * Applies the same rule as above: the refresh button is visible only while v is not selected.
	 */
	public void changeRefreshButton(View v) {
		if (settingsFragmentActions != null) {
			settingsFragmentActions.showHideRefreshButton(!v.isSelected());
		}	
	}


	public void setSettingsFragmentActions(SettingsFragmentActions settingsFragmentActions) {
		this.settingsFragmentActions = settingsFragmentActions;
	}


	public interface SettingsFragmentActions {

		public void showMainProgram();

		public void showOnDemand();

		public void showSettingsMore(int id);

		public void closeSettingsScreen();

		public void showHideSettingsFragment(boolean show);

		public void showHideRefreshButton(boolean show);

		public int getActiveScreen();

	}

}
