/*
 * Shows the browsable target's directory tree in a BrowserView and forwards chosen items to the
 * playable target's controller. The view is built only once the target's profile is ready, with a
 * header naming the control set. A plain item selection passes a null action, while a context menu
 * pick passes its title as the action. The back key first returns to the home directory before
 * leaving, and the options menu stores the current directory as home.
 */
package com.velvalio.ucl.host;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velvalio.ucl.R;
import com.velvalio.ucl.api.ControllerAPI;
import com.velvalio.ucl.widget.BrowserView;

import java.util.List;

/**
 * Implements the browser capability allowing a target to browse its
 * directory/storage remotely
 */
public class Browse extends VelvalioActivity {
	/**
	 * Browsable target of the control set; when it is null, onCreate finishes the activity with an
	 * error.
	 */
	private Target target;
	/**
	 * Created inside the profile-ready callback, so it stays null until that callback runs.
	 */
	private BrowserView bv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		target = controlSet.getBrowsableTarget();
		if (null != target) {
			// All view setup is deferred until the profile is ready, since it needs
			// target.getBrowser().
			target.executeWhenProfileIsReady(new Runnable() {
				@Override
				public void run() {
					bv = new BrowserView(Browse.this, target.getBrowser());

					TextView csName = new TextView(Browse.this);
					csName.setBackgroundColor(0xFF162D50);
					csName.setText(controlSet.getName());
					csName.setTextColor(Color.WHITE);
					csName.setGravity(Gravity.RIGHT);
					csName.setSingleLine();
					csName.setPadding(0, 0, 10, 0);
					// Index 0 places the control set name above the browser's own child views.
					bv.addView(csName, 0);

					setContentView(bv);

					// This must follow setContentView, because findViewById searches the content
					// view just set.
					registerForContextMenu(findViewById(R.id.browse_listview));
					bv.setOnItemSelectedCallback(new BrowserView.Callback() {
						@Override
						public void execute(String itemPath) {
							// A null action marks a plain tap, unlike onContextItemSelected, which
							// passes the menu entry's title.
							onItemSelected(null, itemPath);
						}
					});
					onResume();
				}
			});
		} else {
			finish();
			VelvalioActivity
					.errorMessage(this,
							"The selected protocol cannot be borwsed");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Handles the events triggered by the back button
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is consumed only when the shown directory is neither home nor empty; otherwise the
		// default handling runs, and other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			TextView currentDir = (TextView) findViewById(R.id.current_dir_textview);
			try {
				String homeDir = target.getHomeDir();
				if (null != homeDir && !currentDir.getText().equals(homeDir)
						&& !currentDir.getText().equals("")) {
					// Browsing with null resets the view, which is then reported to the user as
					// the home directory.
					bv.browse(null);
					currentDir.setText(target.getBrowser().getCurrentDir());
					VelvalioActivity.infoMessage(Browse.this, "Home Directory");
					ret = true;
				} else {
					ret = super.onKeyDown(keyCode, event);
				}
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}

		return ret;
	}

	private void onItemSelected(final String action, final String itemName) {
		this.controlSet.getPlayableTarget().executeWhenProfileIsReady(
				new Runnable() {
					@Override
					public void run() {
						try {
							// Whether the controller was already playing is read before forwarding
							// the item. A playing session stays in this activity; otherwise
							// RemoteControl opens for this control set id.
							boolean needToRestart = controlSet
									.getPlayableTarget().getController()
									.isPlaying();
							controlSet
									.getPlayableTarget()
									.getController()
									.onItemSelected(action,
											target.getBrowser().getFullPath(
													itemName));

							if (needToRestart) {
								onResume();
							} else {
								Intent intent = new Intent(Browse.this,
										RemoteControl.class);
								intent.putExtra("controlSetId",
										controlSet.getId());
								startActivity(intent);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Creates an options menu offering to set the current directory as the
	 * home directory
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// The option is offered only when the browser reports a current directory; returning
			// true still shows the menu.
			if (null != target.getBrowser().getCurrentDir()) {
				menu.add(0, 0, 0, "Set Home Directory").setIcon(
						android.R.drawable.ic_menu_myplaces);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Sets the current directory as the home directory of the target
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Id 0 is the only item added in onCreateOptionsMenu.
		case 0:
			try {
				if (target.setHomeDir()) {
					VelvalioActivity.infoMessage(this,
							"Your new home directory is: \n"
									+ target.getHomeDir());
				} else {
					VelvalioActivity.errorMessage(this,
							"Could not update the home directory.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		return false;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		controlSet.getPlayableTarget().executeWhenProfileIsReady(
				new Runnable() {
					@Override
					public void run() {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						TextView tv = (TextView) info.targetView
								.findViewById(R.id.text1);
						String itemName = tv.getText().toString();

						ControllerAPI controller = controlSet
								.getPlayableTarget().getController();
						try {
							if (null != controller) {
								// Entries are the controller's actions for the long-pressed item's
								// type; a null controller or null list adds nothing.
								List<String> contextMenuItems = controlSet
										.getPlayableTarget().getController()
										.getContextMenuItems(
												target.getBrowser()
														.getItemType(itemName));
								if (null != contextMenuItems) {
									for (String s : contextMenuItems) {
										menu.add(s);
									}
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}

					}
				});
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem
				.getMenuInfo();
		TextView tv = (TextView) info.targetView.findViewById(R.id.text1);
		// The chosen entry's title becomes the action, and the row's text identifies the item.
		onItemSelected(aItem.getTitle().toString(), tv.getText().toString());
		return true;
	}
}
