/*
 * Shows a control set's settings as ViewPager pages, one per configuration: the control set alone,
 * or the control set with its target list and keymap when a target list exists. A header row shows
 * the current page title, with the neighbouring titles as previous and next labels. It is
 * rewritten on each page change and each page creation, and touches on it drive the pager, because
 * the pager never intercepts touches from its pages. The save button and the options menu act on
 * the inherited controlSet: validate and save, delete, or edit its init and stop sequences.
 */
package com.velvalio.ucl.host;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvalio.ucl.R;

@SuppressWarnings("deprecation")
public class Settings extends VelvalioActivity {

    ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
        pager = (ViewPager) findViewById(R.id.pager);

        // Only the settled selection matters for the header, so the scroll callbacks are left
        // empty.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int index) {
                updateHeader();
            }
            public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) { }
            public void onPageScrollStateChanged(int index) { }
        });
        // Keeps the keyboard closed when the screen opens, even if a form field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		((TextView) findViewById(R.id.title)).setText("Control Set Settings");

		// With a target list there are three pages (control set, targets, keymap); without it, a
		// single page, which also hides the header.
		if (controlSet.getTargetList() != null) {
			refreshViews(controlSet, controlSet.getTargetList(), controlSet.getKeymap());
		} else {
			refreshViews(controlSet);
		}

		Button btn = (Button) findViewById(R.id.save);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		findViewById(R.id.settings_headers).setFocusable(true);
		findViewById(R.id.settings_headers).setFocusableInTouchMode(true);
		// Returning true consumes every touch on the header after passing it to the pager, so
		// swiping on the header turns pages.
		findViewById(R.id.settings_headers).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				pager.onTouchEvent(motionEvent);
				return true;
			}
		});
        // Neither bound is checked here; ViewPager clamps the index, so "previous" on page 0 stays
        // on page 0.
        findViewById(R.id.settings_previous).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            pager.setCurrentItem(pager.getCurrentItem()-1);
        }});
        findViewById(R.id.settings_next).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }});
	}
	
	/**
	 * Saves only when checkForm() returns null, else names the field to set. Exceptions from
	 * save() are shown.
	 */
	public void save() {
		if (controlSet != null) {
			String formError = controlSet.checkForm();
			if (formError == null) {
				try {
					controlSet.save();
				} catch (Exception e) {
					errorMessage(this, "A problem occured during saving:\n\n" + e.getMessage());
					e.printStackTrace();
				}
			} else {
				errorMessage(this, "The field " + formError + " has to be set");
			}
		}
	}

	/**
	 * Rebuilds the whole adapter and restores the page index taken before the rebuild. The header
	 * is hidden when one or no configuration is passed: refreshViews(controlSet) hides it,
	 * refreshViews(a, b, c) shows it, even if some of those build no page.
	 */
	private void refreshViews(Configuration...cs) {
		int currentTab = pager.getCurrentItem();
		pager.removeAllViews();

        if (cs.length <= 1) findViewById(R.id.settings_headers).setVisibility(View.GONE);
        else findViewById(R.id.settings_headers).setVisibility(View.VISIBLE);
        SettingsPagerAdapter adapter = new SettingsPagerAdapter(cs);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentTab);
        pager.requestLayout();
        updateHeader();
	}

	/**
	 * The index is checked against the count because the adapter can have fewer pages than
	 * configurations, down to zero. With pages A, B, C: index 1 gives "< A" and "C >"; index 0
	 * gives an empty previous label; index 2 gives an empty next label.
	 */
	public void updateHeader() {
        int idx = pager.getCurrentItem();
        SettingsPagerAdapter adapter = ((SettingsPagerAdapter) pager.getAdapter());
        if (idx < adapter.getCount()) {
            ((TextView) findViewById(R.id.settings_title)).setText(adapter.getPageTitle(idx));
            String next = " >", previous = "< ";
            if (idx == 0) previous = ""; else previous += adapter.getPageTitle(idx - 1);
            if (idx == adapter.getCount() - 1) next = ""; else next = adapter.getPageTitle(idx + 1) + next;
            ((TextView) findViewById(R.id.settings_previous)).setText(previous);
            ((TextView) findViewById(R.id.settings_next)).setText(next);
        }
	}

	/**
	 * Loads the profile of a new target from the target list, then saves even if that load threw.
	 */
	private void showLoadProfileDialog() {
		showBasicDialog(controlSet.getTargetList().getEditForm(this), "Reset to defaults", null, "Reset", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                try {
					controlSet.loadProfile(controlSet.getTargetList().getNewTarget());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                save();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Drops the control set and pager references as the activity is destroyed.
		controlSet = null;
        pager = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Delete Control Set").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, 1, 1, "Edit Init Sequence").setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, 2, 2, "Edit Stop Sequence").setIcon(android.R.drawable.ic_menu_edit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids 0, 1 and 2 match those given to menu.add in onCreateOptionsMenu.
		switch(item.getItemId()) {
			case 0:
				// The activity finishes only when delete() succeeds; a null control set counts as
				// a failed delete.
				if (controlSet != null && controlSet.delete()) {
					infoMessage(Settings.this, "Item deleted successfully");
					this.finish();
				} else {
					errorMessage(Settings.this, "The selected item couldn't be deleted");
				}
				break;
			case 1:
				showEditDialog("Init Sequence", controlSet.getSequence(ControlSet.FLAG_INIT_SEQUENCE));
				break;
			case 2:
				showEditDialog("Stop Sequence", controlSet.getSequence(ControlSet.FLAG_STOP_SEQUENCE));
				break;
		}
		return false; 
	}

	/**
	 * One view per configuration. A form that holds a view tagged "target_list" is used as is. Any
	 * other non-empty form is wrapped in a ScrollView. A null configuration or an empty form gets
	 * no page. The page title comes from the configuration description, kept as the view's content
	 * description.
	 */
	private class SettingsPagerAdapter extends PagerAdapter {
		View[] configs;

		SettingsPagerAdapter(Configuration...cs) {
			// Sized for every configuration, then trimmed once the pages are counted. For
			// {controlSet, null, keymap} where the keymap form has no children, one page is built
			// and the array is cut to length 1.
			configs = new View[cs.length];
			int pages = 0;
			for (int i = 0; i < cs.length; i++) {
				if (cs[i] != null) {
					debug("initializing view for" + cs[i].getDescription());
					View v = cs[i].getEditForm(Settings.this);
					// A form holding a "target_list" view is added without a ScrollView around it.
					if (v.findViewWithTag("target_list") != null) {
						v.setContentDescription(cs[i].getDescription());
                        configs[pages++] = v;
					} else if (((ViewGroup) v).getChildCount() > 0) {
						ScrollView sv = new ScrollView(Settings.this);
						sv.setPadding(2, 2, 2, 2);
						sv.addView(v);
						sv.setTag(cs);
						sv.setContentDescription(cs[i].getDescription());
						sv.setFillViewport(true);
						configs[pages++] = sv;
					}
                }
			}
			// Drops the unused slots so getCount() equals the number of built pages.
			configs = java.util.Arrays.copyOf(configs, pages);
		}

        @Override
        public int getCount() {
            return configs.length;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View v = configs[position];
            ((ViewPager) container).addView(v, position);
			// Updates the header as pages are created, not only when the selection changes.
			updateHeader();
            return v;
        }
        @Override
        public boolean isViewFromObject(View v, Object o) { return v == o; }

        @Override
        public CharSequence getPageTitle(int position) {
            return configs[position].getContentDescription();
        }
	}
    /**
     * Returning false from onInterceptTouchEvent leaves every touch with the page's own views;
     * paging is done through the header and the previous and next labels.
     */
    public static class SettingsViewPager extends ViewPager {
        public SettingsViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) { return false; }
    }
}
