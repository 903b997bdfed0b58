/*
 * Base activity that tracks whether it is between onResume and onPause, wraps its context with
 * Calligraphy, and manages fragments through the support FragmentManager. A shown fragment is
 * added to or replaces the content of a container, and goes on the back stack under a name built
 * from its hashCode. The hide path and popBackStack(String) pop back to that same name. Hiding
 * also resets the search button icon and closes the soft keyboard, while showing a SearchFragment
 * switches that icon to a close icon.
 */
package com.lorlerex.otetvgrhd;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.lorlerex.otetvgrhd.fragments.SearchFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {
	/**
	 * True only between onResume and onPause; onCreate resets it so a new instance starts as not
	 * in the foreground.
	 */
	private boolean showing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        showing = false;
    }

	@Override
	protected void onPause() {
		super.onPause();
        showing = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
        showing = true;
    }

	public boolean isOnForeground() {
        return showing;
   	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Intentionally does not call super
	}

    // Adds or removes the given fragment
    public void hideShowFragment(Fragment fragment, boolean hideAll,
                                 boolean animation, Bundle arge,
                                 int resourceIdToAddFragment) {
		// Defaults replaceIfOld and addToBackStack to true, so a fragment put in an occupied
		// container replaces the current one and can be undone with back.
		hideShowFragment(fragment, hideAll, animation, arge, resourceIdToAddFragment, true);
	}

    public void hideShowFragment(Fragment fragment, boolean hideAll,
                                 boolean animation, Bundle arge,
                                 int resourceIdToAddFragment, boolean replaceIfOld) {
		hideShowFragment(fragment, hideAll, animation, arge, resourceIdToAddFragment, replaceIfOld, true);
	}

    protected void hideShowFragment(Fragment fragment, boolean hideAll, boolean animation,
                                       Bundle arge, int resourceIdToAddFragment, boolean replaceIfOld,
                                       boolean addToBackStack) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Set before add, replace or remove, since custom animations apply only to operations
        // added to the transaction after this call.
        if (animation) {
            transaction.setCustomAnimations(R.anim.visibility_show, R.anim.visibility_hide);
        }

        // May be null when the current layout has no search button, so each use checks for it
        // first.
        ImageView searchButton = (ImageView) findViewById(R.id.search_button);

		if (hideAll) {
			if (searchButton != null) {
                searchButton.setImageResource(R.drawable.ic_search);
            }

            // Hiding keyboard if shown
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

			transaction.remove(fragment);

			DebugHelper.d("Fragment pop id:" + fragment.getId() + " hash:" + fragment.hashCode());
			// Pops entries down to and including the one named after this fragment's hashCode, the
			// name the show path gives it; a hash of 12345 gives the name "12345".
			fragmentManager.popBackStackImmediate(String.valueOf(fragment.hashCode()),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			if ((searchButton != null) && (fragment instanceof SearchFragment)) {
                searchButton.setImageResource(R.drawable.ic_close_white_24dp);
            }
			if (arge != null) {
                fragment.setArguments(arge);
            }

			// With 0 no container is used and the fragment is not placed, though the transaction
			// can still go on the back stack.
			if (resourceIdToAddFragment != 0) {
				Fragment oldFragment = fragmentManager.findFragmentById(resourceIdToAddFragment);

				// Replaces only when the container already holds a fragment and the caller allows
				// it; otherwise the new fragment is added over whatever is there.
				if ((oldFragment != null) && replaceIfOld) {
					transaction.replace(resourceIdToAddFragment, fragment);
				} else {
					transaction.add(resourceIdToAddFragment, fragment);
				}
			}

			if (addToBackStack) {
                transaction.addToBackStack(String.valueOf(fragment.hashCode()));
            }
		}
		transaction.commit();
	}

	protected Fragment getTopFragment(int resourceId) {
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    return fragmentManager.findFragmentById(resourceId);
	}

	protected void hideFragmentIfExist() {
	    FragmentManager fragmentManager = getSupportFragmentManager();

	    int backstackEntriesSize = fragmentManager.getBackStackEntryCount();
        DebugHelper.d("hideFragment -- > Backstack-entries : " + backstackEntriesSize);

        if (backstackEntriesSize > 0) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
	}

	public void popBackStack(String fragmentHashCode) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.popBackStackImmediate(fragmentHashCode, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	protected void removeAllFragments() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		int backstackEntriesSize = fragmentManager.getBackStackEntryCount();
		DebugHelper.d("Backstack-entries : " + backstackEntriesSize);

		// Re-reads the count after each pop and stops at 0; with an empty back stack the loop body
		// never runs.
		while (backstackEntriesSize > 0) {
			fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			backstackEntriesSize = fragmentManager.getBackStackEntryCount();
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply its font handling to the views this
		// activity inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

}
