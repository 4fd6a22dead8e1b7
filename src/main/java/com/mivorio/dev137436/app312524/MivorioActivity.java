/*
 * Builds the common screen setup in a fixed order: the theme from the intent, then super.onCreate,
 * then the subclass's layout, then the toolbar lookup. That order matters because findViewById can
 * only find the toolbar once setContentView() has run. isParentReachable() gates both the Up arrow
 * and the handling of a press on it. Up starts the first class named by getParentClassNamesArray()
 * and closes this screen.
 */
package com.mivorio.dev137436.app312524;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: applies the "ThemeResourceId" extra, lets the subclass set its
 * layout, installs the layout's Toolbar (id toolbar) as the action bar with Up when the parent is
 * reachable, and takes Up back to the first parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A missing extra reads as 0, which keeps the theme the manifest gives.
		int theme = getIntent() != null ? getIntent().getIntExtra("ThemeResourceId", 0) : 0;
		if (theme != 0) {
			// This must come before super.onCreate so the window and inflated views pick the theme
			// up.
			setTheme(theme);
		}
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
		// Runs once at the end of every onCreate, even with no toolbar, so a subclass always gets
		// the hook in its "no colour" form.
		onToolbarSwatchReady(-1, -1);
	}

	/** Sets the screen's layout; called from onCreate right after super.onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Class names, relative to the package, of the screens Up may return to; the first is used. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called with a palette colour and its text colour; -1 means no swatch colour. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/** Hook for screens that load their banner again after a delay. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		setToolbarTitle(getString(resId));
	}

	/**
	 * With the toolbar disabled or absent there is no support action bar, so the title goes to the
	 * window instead.
	 */
	protected void setToolbarTitle(String title) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
		else {
			setTitle(title);
		}
	}

	/** Finishes a subclass's menu: the menu is shown when show is true. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// Returns show whatever super returns, so passing false hides the menu.
		super.onCreateOptionsMenu(menu);
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When no parent is reachable, a press on home falls through to the default handling.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String[] parents = getParentClassNamesArray();
			if (parents != null && parents.length > 0) {
				Intent intent = new Intent();
				// The relative name is joined to the application's package name; for example
				// "Main" becomes that package plus ".Main".
				intent.setClassName(this, getPackageName() + "." + parents[0]);
				// If the parent screen is already in the task, the screens above it are closed
				// instead of a second copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			// Runs even when no parent is named, so Up always closes this screen once it is
			// handled.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Decides whether a screen offers Up: in the "material" style, detail screens do. */
	public static class ParentChecker {
		public boolean isAllowed(Activity activity, String style) {
			// A null or different style, or an activity outside this hierarchy, gives false.
			return "material".equals(style) && activity instanceof MivorioActivity
					&& ((MivorioActivity) activity).isDetailActivity();
		}
	}
}
