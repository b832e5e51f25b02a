package com.velvalio.ucl.host;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.velvalio.ucl.R;
import com.velvalio.ucl.api.ControllerAPI;
import com.velvalio.ucl.api.PlaylistAPI;
import com.velvalio.ucl.widget.BrowserView;
import com.velvalio.ucl.widget.Key;
import com.velvalio.ucl.widget.PlaylistView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity for the remote control and its components (browser, playlist).
 * <p/>
 * When clicking on a file in the browser, the "default" action for this type of
 * file is executed.
 * <p/>
 * The "context menu" is available if multiple actions are possible for one
 * media (browser). It is also possible to add the media the the current
 * playlist (if supported). In the playlist view, it is possible to play the
 * selected item or to remove it from the list (context menu).
 *
 * @see PlaylistView
 * @see BrowserView
 *
 */
public class RemoteControl extends VelvalioActivity {

    private PowerManager.WakeLock wakeLock; // To keep the screen on
    // The current page can be a mix of both portrait and landscape modes. This
    // index will always point to the controller, wherever it is.
    private int controllerPageIndex = -10;
    private int browserPageIndex = -1;
    private int playlistPageIndex = -1;
    private boolean periodicalCheckActive = false; // Activates/deactivates the
    // periodic refresh of
    // the title entry and seek bar
    private String pendingContextMenu; // Used since the context menu for the
    // playlist and browser share callbacks
    private boolean isLandscapeMode; // True if running in landscape mode
    // References - These are used in many different places in the class.
    private BrowserView browserView;
    private PlaylistView playlistView;
    private String currentPage;
    private boolean redraw; // Setting this value to true make sure the "draw"
    // function of the controls is called again when
    // changing to this activity

    /**
     * Main constructor for the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPage = "";

        // Keep the screen ON
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        pendingContextMenu = null;

        // Only setLandscapeMode sets this to true. A "Screen orientation" of "Portrait" or
        // "Landscape (large screens)" forces a mode. Any other value picks landscape when the size
        // bits of screenLayout are LARGE (3) or higher: an XLARGE (4) tablet gets landscape and a
        // NORMAL (2) phone gets portrait.
        isLandscapeMode = false;

        // Portrait or landscape?
        if (controlSet.getValue("Screen orientation").equals("Portrait")) {
            setPortraitMode();
        } else if (controlSet.getValue("Screen orientation").equals("Landscape (large screens)")) {
            setLandscapeMode();
        } else {
            // First check if it is a big screen: if so, switch to landscape
            // mode
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                // Landscape
                setLandscapeMode();
            } else {
                // Portrait
                setPortraitMode();
            }
        }

        // The pager exists only after setPortraitMode or setLandscapeMode has called
        // setContentView, so it is looked up after that choice.
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Touches on the header are forwarded to the pager so swiping the header also turns pages.
        // Returning true consumes the event.
        findViewById(R.id.remote_header).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pager.onTouchEvent(event);
                return true;
            }
        });
        pager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(final int pos) {
                updateHeaders(pager);
                // Refresh the playlist when the page is selected
                if (playlistView != null && pos == playlistPageIndex) {
                    // The playlist refresh is posted to the view's queue, so it runs after the
                    // page change has been handled rather than inside the listener.
                    playlistView.post(new Runnable() {
                        @Override
                        public void run() {
                            updatePlaylist();
                        }
                    });
                }
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        findViewById(R.id.previous_page).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps an out-of-range item, so clicking before the first page or past
                // the last one stays on that page.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        findViewById(R.id.next_page).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        // Sets the initial header labels and currentPage, which updateMenu reads.
        updateHeaders(pager);

        if (findViewById(R.id.controlset_name) != null) {
            ((TextView) findViewById(R.id.controlset_name)).setText(controlSet.getName());
        }

        TextView currentMedia = ((TextView) findViewById(R.id.playing_media_textview));
        if (currentMedia != null) {
            currentMedia.setOnClickListener(showSearchBox);
            // Fills the label once right away, before any periodic refresh starts.
            updateMedia.run();
            // A TextView with marquee ellipsizing scrolls only while selected.
            currentMedia.setSelected(true);
        }
        final SeekBar seek = (SeekBar) findViewById(R.id.seek_bar);
        // Specific preparation for the seek bar
        controlSet.getPlayableTarget().executeWhenProfileIsReady(new Runnable() {
            @Override
            public void run() {
                final ControllerAPI controller = controlSet.getPlayableTarget().getController();
                try {
                    int duration = controller.getMediaDuration();
                    debug("REMOTE CONTORL - DURATION FIRST EVALUATION: " + duration);

                    // The bar is set up for any nonzero duration. A duration of zero hides it, and
                    // updateSeekBar then stays null, so updateMedia skips the seek refresh.
                    if (seek != null && duration != 0) {
                        seek.setMax(controller.getMediaDuration());
                        // A seek is sent only when the user releases the thumb. Dragging alone
                        // sends nothing, so progress changes during a drag are ignored.
                        seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // When the user release the button
                                try {
                                    controller.seek(seekBar.getProgress());
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            }
                        });
                        // This field is read by updateMedia on every refresh. Until it is assigned
                        // here, seek updates are skipped.
                        updateSeekBar = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int duration = controller.getMediaDuration();
                                    debug("REMOTE CONTORL - DURATION: " + duration);
                                    if (duration > 0) {
                                        // The max is reset when the duration changes, for example
                                        // when new media starts, and the bar is re-enabled after a
                                        // period with no valid duration.
                                        if (!seek.isEnabled() || seek.getMax() != duration) {
                                            seek.setEnabled(true);
                                            seek.setMax(duration);
                                        }
                                        seek.setProgress(controller.getMediaPosition());
                                        debug("REMOTE CONTORL - POSITION: " + controller.getMediaPosition());
                                    } else {
                                        // A non-positive duration disables the bar and parks it at
                                        // 0.
                                        seek.setEnabled(false);
                                        seek.setProgress(0);
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                    } else if (seek != null && duration < 0) {
                        seek.setEnabled(false);
                    } else if (seek != null) {
                        seek.setVisibility(View.GONE);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // This lock is acquired on focus gain and released on focus loss, pause and destroy. The
        // isHeld checks keep at most one acquisition, because releasing a reference-counted wake
        // lock more times than it was acquired throws.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "RemoteControl");

        if (controlSet.getPlayableTarget() == null) {
            errorMessage(this, "Player Controller not found - We have nothing to control!");
        } else {
            controlSet.getPlayableTarget().executeWhenProfileIsReady(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Playlist or Controller?
                        if (controlSet.getPlayableTarget().getController() != null && controlSet.getPlayableTarget().getController().isPlaying()) { // Something
                            // is
                            // being
                            // played
                            if (!isLandscapeMode) {
                                pager.setCurrentItem(controllerPageIndex);
                            } else {
                                if (playlistView != null) {
                                    pager.setCurrentItem(playlistPageIndex);
                                }
                            }
                        } else { // Maybe we have a default option?
                            if (controlSet.getStartupOption().equals("Remote Control")) {
                                // If there is no controller page, controllerPageIndex is
                                // negative, and the pager clamps it to page 0.
                                pager.setCurrentItem(controllerPageIndex);
                            } else if (controlSet.getStartupOption().equals("Playlist")) {
                                pager.setCurrentItem(playlistPageIndex);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Loads and prepares the skin for portrait mode: the controller and the
     * button column are placed together in one page of the pager.
     */
    private void setPortraitMode() {
        setContentView(R.layout.remote_control_portrait);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // If initControl returns null, rl stays null and the adapter builds no controller page.
        View controller = controlSet.initControl(controlSet.getLayout(pager), updateMedia);

        RelativeLayout rl = null; // Holder for the controller, column buttons
        // and other aspects that might be needed
        if (controller != null) {
            controller.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            rl = new RelativeLayout(this);
            rl.addView(controller);
            LayoutInflater.from(this).inflate(R.layout.button_column, rl);
            // inflate with a root attaches the column to rl and returns rl. The controller is
            // child 0, so the inflated column is child 1, and this index depends on the addView
            // order above.
            View bc = rl.getChildAt(1).findViewById(R.id.button_column);
            controlSet.initControl(bc, updateMedia);
            // The id lets onWindowFocusChanged find and redraw the controller. The content
            // description "Controller" is also the page title that updateMenu matches.
            rl.setId(R.id.controller);
            rl.setContentDescription("Controller");
        }
        new VelvalioPagerAdapter(pager, rl);
    }

    /**
     * Prepares the current screen (layout) to be used in landscape mode.
     */
    private void setLandscapeMode() {
        setContentView(R.layout.remote_control_landscape);
        // Set before anything else reads it: updateMenu and the startup page choice in onCreate
        // both depend on it.
        isLandscapeMode = true;
        View controllerSlot = findViewById(R.id.controller);
        View columnSlot = findViewById(R.id.button_column);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // If the skin exists, "initControl" draws it and returns it. Its
        // content is thus
        // transferred to a hosting view.
        ViewGroup parent = (ViewGroup) controllerSlot.getParent();
        View controller = controlSet.initControl(controlSet.getLayout(parent), updateMedia);

        if (controller == null) {
            errorMessage(this, "Player Controller not found - We have nothing to control!");
            errorMessage(this, "An error occured while initializing the skin.\n\n"
                    + "You might want to get the latest version of Velvalio and/or of the corresponding plugin.\n");
        } else {
            // The drawn skin takes the slot's id so later lookups of R.id.controller, such as the
            // redraw in onWindowFocusChanged, reach it.
            controller.setId(R.id.controller);
            switchViews(controllerSlot, controller);

            // The button column is inflated, detached and moved into its slot
            ViewGroup drawer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.button_column, null);
            View column = controlSet.initControl(drawer.findViewById(R.id.button_column), updateMedia);
            // A View can have only one parent, so the column is detached from its inflated holder
            // before it moves into the slot.
            drawer.removeView(column);
            column.setPadding(0, 0, 0, 0);
            column.setVisibility(View.VISIBLE);
            switchViews(columnSlot, column);
        }
        // No controller view is passed, so in landscape the pager holds only the browser and
        // playlist pages. It is set up even without a skin, as in portrait mode.
        new VelvalioPagerAdapter((ViewPager) findViewById(R.id.pager), null);
    }

    /**
     * Refresh the different headers for the remote control - This is basically
     * to display correctly the previous/next item in the list if possible (or a
     * default string if unavailable).
     *
     * @param pager The view displaying all pages (we need it as a reference to
     *              update the headers) - The current page must have been
     *              registered
     * @see VelvalioPagerAdapter#VelvalioPagerAdapter(ViewPager,View)
     */
    private void updateHeaders(ViewPager pager) {
        // At either end the matching label is blank. For example, with 3 pages at position 2 only
        // the "< " label for page 1 is shown.
        int position = pager.getCurrentItem();
        if (position > 0) {
            ((TextView) findViewById(R.id.previous_page)).setText("< " +
                    pager.getAdapter().getPageTitle(position - 1));
        } else {
            ((TextView) findViewById(R.id.previous_page)).setText("");
        }
        if (position < pager.getAdapter().getCount() - 1) {
            ((TextView) findViewById(R.id.next_page)).setText(pager.getAdapter()
                    .getPageTitle(position + 1) + " >");
        } else {
            ((TextView) findViewById(R.id.next_page)).setText("");
        }
        // currentPage holds the page's content description, "Controller", "Browser" or "Playlist",
        // and updateMenu compares it against those exact strings.
        currentPage = pager.getAdapter().getPageTitle(position).toString();
        TextView cp = ((TextView) findViewById(R.id.current_page));
        if (cp != null) {
            cp.setText(currentPage);
        }
    }

    /**
     * Adapt the menu according to the current view
     *
     * @see RemoteControl#updateHeaders(ViewPager)
     */
    private void updateMenu(Menu menu) {
        if (menu != null) {
            // Ids 0 to 4 are decoded by onOptionsItemSelected, so both places must change
            // together. In landscape mode the keymap entry is offered on every page because the
            // controller stays on screen.
            menu.clear();
            if (currentPage.equals("Controller") || isLandscapeMode) {
                menu.add(Menu.NONE, 0, 3, "Edit Keymap").setIcon(android.R.drawable.ic_menu_manage);
            }
            if (currentPage.equals("Playlist")) {
                menu.add(Menu.NONE, 1, Menu.NONE, "Refresh Playlist").setIcon(R.drawable.ic_menu_refresh);
                menu.add(Menu.NONE, 2, Menu.NONE, "Clear Playlist").setIcon(android.R.drawable.ic_menu_delete);
            } else if (currentPage.equals("Browser")) {
                menu.add(Menu.NONE, 3, Menu.NONE, "Set Home Directory").setIcon(android.R.drawable.ic_menu_myplaces);
                menu.add(Menu.NONE, 4, Menu.NONE, "Home").setIcon(R.drawable.ic_menu_home);
            }
        }
    }

    /**
     * Simple method to refresh the current playlist. Makes sure the playlist
     * view is not null (just in case).
     *
     * @see PlaylistView#refresh()
     */
    private void updatePlaylist() {
        if (playlistView != null) {
            playlistView.refresh();
        }
    }

    /**
     * This stays null unless the seek bar setup in onCreate found a nonzero duration.
     */
    private Runnable updateSeekBar = null;
    /**
     * Updates some elements of the view that should be regularly refreshed:
     * labels for the current media and seek bar content (if supported by the
     * controller).
     * <p/>
     * This task can be started many times without any repercussion although it
     * is more or less useless: an obsolete or unnecessary thread will run one
     * more loop and will exit when it realizes that the interface has been
     * unloaded (deactivated).
     *
     * @see RemoteControl#onWindowFocusChanged(boolean)
     */
    private Runnable updateMedia = new Runnable() {
        public void run() {
            final TextView tv = (TextView) findViewById(R.id.playing_media_textview);

            final SeekBar seek = (SeekBar) findViewById(R.id.seek_bar);
            // A label that is not attached has no handler, and then nothing is refreshed. Posting
            // makes the UI work run on the main thread even when this is called from the polling
            // thread.
            if (tv != null && tv.getHandler() != null) {

                tv.getHandler().post(new Runnable() {
                    public void run() {
                        if (controlSet.getPlayableTarget().isConnectable()) {
                            try {
                                String playingMedia = controlSet.getPlayableTarget().getController().getPlayingMedia()
                                ;

                                // The text is replaced only when it differs, so an unchanged title
                                // is not reset on every poll.
                                if (!tv.getText().toString().equals(playingMedia)) {
                                    tv.setText(playingMedia);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // update playlist if item highlighted
                        if (playlistView != null) {
                            // The highlighted playlist entry is updated only while the playlist
                            // has focus.
                            if (playlistView.hasFocus()) {
                                playlistView.updateSelectedMedia();
                            }
                        }
                        if (updateSeekBar != null && seek != null) {
                            updateSeekBar.run();
                        }
                    }
                });
            }
        }
    };

    /**
     * OnClick listener for the entry displaying information about the current
     * song is played (text view).<br>
     * Opens a new dialog to search a file on the default search engines
     * (Wikipedia, IMDB, Google).
     *
     * @see #updateMedia
     */
    private OnClickListener showSearchBox = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final RelativeLayout rl = (RelativeLayout) LayoutInflater.from(RemoteControl.this).inflate(
                    R.layout.search_box, null);
            ((EditText) rl.findViewById(R.id.media_to_search)).setText(((TextView) v).getText());
            OnClickListener searchBtn = new OnClickListener() {
                @Override
                public void onClick(View btn) {
                    Intent intent = new Intent();
                    String media = ((EditText) rl.findViewById(R.id.media_to_search)).getText().toString();
                    if (btn.getId() == R.id.search_google) {
                        intent.setAction(Intent.ACTION_WEB_SEARCH);
                        intent.putExtra(SearchManager.QUERY, media);
                    } else if (btn.getId() == R.id.search_imdb) {
                        intent.setAction(Intent.ACTION_VIEW);
                        // The query is URL-encoded, so "a b" becomes "a%20b".
                        intent.setData(Uri.parse("http://www.imdb.com/find?q=" + Uri.encode(media)));
                    } else if (btn.getId() == R.id.search_wiki) {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://m.wikipedia.org/w/index.php?title=Special%3ASearch&search=" + Uri.encode(media)));
                    }
                    startActivity(intent);
                }
            };
            ((ImageButton) rl.findViewById(R.id.search_imdb)).setOnClickListener(searchBtn);
            ((ImageButton) rl.findViewById(R.id.search_google)).setOnClickListener(searchBtn);
            ((ImageButton) rl.findViewById(R.id.search_wiki)).setOnClickListener(searchBtn);
            showBasicDialog(RemoteControl.this, rl, "More info", null, null, null);
        }
    };

    /**
     * When the window gains focus, holds the wake lock and starts the periodic
     * refresh of the media information; when it loses focus, stops both.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            // Clearing this flag ends the polling loop after its current sleep. An old thread can
            // therefore run one more refresh after focus is lost.
            periodicalCheckActive = false;
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } else if (controlSet != null) {
            // Reload the control set in case the keymap has been edited
            if (redraw) {
                // redraw is set by the "Edit Keymap" menu item. Reloading and redrawing here
                // applies the edited keymap when the window regains focus.
                controlSet.load(controlSet.getId());
                // Draw the layout again if it has been edited
                controlSet.initControl(findViewById(R.id.controller), updateMedia);
                controlSet.initControl(findViewById(R.id.button_column), updateMedia);
                redraw = false;
            }

            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            periodicalCheckActive = true;
            if (controlSet.getPlayableTarget() != null) { // Might not be connected
                final int queriesInterval = controlSet.getQueriesInterval();
                debug("Interval: " + queriesInterval);

                // An interval of 0 or less disables polling. Otherwise each focus gain starts a
                // new single-thread executor whose loop runs until periodicalCheckActive is
                // cleared.
                if (queriesInterval > 0) {
                    ExecutorService eService = Executors.newSingleThreadExecutor();
                    eService.execute(new Runnable() {
                        @Override
                        public void run() {
                            while (periodicalCheckActive) {
                                updateMedia.run();
                                try {
                                    // The interval is in seconds. For example, 2 gives 2000 ms
                                    // between refreshes.
                                    Thread.sleep(queriesInterval * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    // The thread ends once the loop does
                    eService.shutdown();
                }
            }
        }
    }

    /**
     * Instructs the player to play an item (usually the file selected from the
     * browser)
     *
     * @param action (optional) The name of the action requested, or
     *               <i>null</i>
     * @param item   A string identifying the selected item in the browser
     */
    private void onItemSelected(final String action, final String item) {
        controlSet.getPlayableTarget().executeWhenProfileIsReady(new Runnable() {
            @Override
            public void run() {
                try {
                    // The browser turns the item name into a full path before the controller
                    // receives it. The label is refreshed right after, so it does not wait for the
                    // next poll.
                    controlSet.getPlayableTarget().getController().onItemSelected(action,
                            controlSet.getBrowsableTarget().getBrowser().getFullPath(item));
                    updateMedia.run();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Volume keys trigger the corresponding keys of the skin; other keys are
     * handled by the system.
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Volume keys press the skin keys tagged "volume_up" and "volume_down". If no
                    // such key exists, the exception is caught and handled stays false.
                    Key volumeUp = (Key) getWindow().getDecorView().findViewWithTag("volume_up");
                    volumeUp.onClick();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    Key volumeDown = (Key) getWindow().getDecorView().findViewWithTag("volume_down");
                    volumeDown.onClick();
                    handled = true;
                    break;
                default:
                    handled = super.onKeyDown(keyCode, event);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // Key-ups for both volume keys are consumed so they match the key-downs handled in
            // onKeyDown.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                handled = true;
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        periodicalCheckActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (controlSet != null && controlSet.getPlayableTarget() != null) {
            controlSet.getPlayableTarget().executeWhenProfileIsReady(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        periodicalCheckActive = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenu(menu);
        return true;
    }

    /**
     * Executes an action from the selected menu item
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // These cases match the ids given in updateMenu. "Clear Playlist" is only added on the
            // "Playlist" page, which exists only when playlistView does.
            case 0:
                showEditDialog("Keymap", controlSet.getKeymap());
                // The redraw itself happens in onWindowFocusChanged when this activity regains
                // focus.
                redraw = true;
                break;
            case 1:
                updatePlaylist();
                break;
            case 2:
                playlistView.clear();
                break;
            case 3:
                if (controlSet.getBrowsableTarget().setHomeDir()) {
                    infoMessage(this, "Your new home directory is: \n" + controlSet.getBrowsableTarget().getHomeDir());
                } else {
                    errorMessage(this, "Could not update the home directory.");
                }
                break;
            case 4:
                if (browserView != null) {
                    browserView.browse(null);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Modifies a menu when it is loaded (it is a "context menu" for the
     * selected item) and prepares the next user interaction
     *
     * @param menu     Menu to load with the possible actions
     * @param v        View requesting the menu (helps to find which item was long
     *                 pressed)
     * @param menuInfo Object containing additional information about the context menu
     *                 (used to find the selected item)
     */
    public void onCreateContextMenu(final ContextMenu menu, View v,
                                    final ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        debug("VIEW TRIGGERING THE CONTEXT MENU: " + v);

        // Both lists share onContextItemSelected, so pendingContextMenu records which one opened
        // the menu.
        if (v.equals(browserView.findViewById(R.id.browse_listview))) {
            pendingContextMenu = "browser";
            controlSet.getPlayableTarget().executeWhenProfileIsReady(new Runnable() {
                @Override
                public void run() {
                    // Browser entries are built from the long-pressed row's text and the item type
                    // reported by the browser. Each title is later sent back to the controller as
                    // an action name.
                    String item = ((TextView) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.findViewById(R.id.text1)).getText()
                            .toString();
                    debug("SELECTED ITEM: " + item);
                    try {
                        if (controlSet.getPlayableTarget().getController() != null) {
                            List<String> controllerOptions = controlSet.getPlayableTarget().getController()
                                    .getContextMenuItems(controlSet.getBrowsableTarget().getBrowser().getItemType(item));
                            if (controllerOptions != null) {
                                for (String s : controllerOptions) {
                                    menu.add(s);
                                }
                            }
                        }
                        if (controlSet.getPlayableTarget().getPlaylistManager() != null) {
                            // This title is matched literally in onContextItemSelected and must
                            // stay identical there.
                            menu.add("Add to Playlist");
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (v.equals(playlistView.findViewById(R.id.browse_listview))) {
            pendingContextMenu = "playlist";
            // "Play" and "Delete" are matched by title in onContextItemSelected.
            menu.add("Play");
            menu.add("Delete");
        }
    }

    /**
     * Callback for the context menu options. This is the place where the action
     * is executed - The corresponding action is requested from the API.
     *
     * @param mi Selected option from the context menu
     * @see #onCreateContextMenu(ContextMenu, View, ContextMenuInfo)
     */
    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        boolean result = false;
        if (pendingContextMenu != null) {
            String action = mi.getTitle().toString();
            if (pendingContextMenu.equals("browser")) {
                String item = ((TextView) ((AdapterView.AdapterContextMenuInfo) mi.getMenuInfo()).targetView.findViewById(R.id.text1)).getText()
                        .toString();
                // "Add to Playlist" goes to the playlist manager. Every other browser title is
                // passed to the controller as the action name.
                if ("Add to Playlist".equals(action) && controlSet.getPlayableTarget().getPlaylistManager() != null) {
                    try {
                        controlSet.getPlayableTarget().getPlaylistManager().add(controlSet.getBrowsableTarget().getBrowser().getFullPath(item));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    onItemSelected(action, item);
                }
            } else if (pendingContextMenu.equals("playlist")) {
                // The playlist is addressed by both the list position and the adapter row id of
                // the long-pressed entry.
                int position = ((AdapterView.AdapterContextMenuInfo) mi.getMenuInfo()).position;
                long itemId = ((AdapterView.AdapterContextMenuInfo) mi.getMenuInfo()).id;
                if (action.equals("Delete")) {
                    playlistView.delete(position, itemId);
                } else if (action.equals("Play")) {
                    playlistView.play(position, itemId);
                }
            } else {
                // Only menus opened from the browser or the playlist are handled, and true is
                // returned only for those.
                return false;
            }
            result = true;
        }
        return result;
    }

    /**
     * Pager adapter to switch between different pages.
     *
     * @see ViewPager
     */
    private class VelvalioPagerAdapter extends PagerAdapter {

        /**
         * The order in this list is the page index, and the *PageIndex fields must match it.
         */
        public ArrayList<View> pages;

        public VelvalioPagerAdapter(final ViewPager container, View controller) {
            pages = new ArrayList<View>();
            if (controller != null) {
                // controllerPageIndex starts at -10 so that the browser's increment below keeps
                // it negative when there is no controller page (-10 + 1 = -9). The check
                // controllerPageIndex > 0 then skips the jump.
                controllerPageIndex = 0;
                pages.add(controller);
            }
            if (controlSet.getBrowsableTargetId() > 0) {
                browserView = new BrowserView(RemoteControl.this, (AttributeSet) null);
                browserView.setContentDescription("Browser");
                registerForContextMenu(browserView.findViewById(R.id.browse_listview));
                browserPageIndex = 0;
                controllerPageIndex++;
                // The browser is inserted in front, so with all three pages the order is browser
                // 0, controller 1, playlist 2. In landscape mode it is browser 0, playlist 1.
                pages.add(0, browserView);
                browserView.setOnItemSelectedCallback(new BrowserView.Callback() {
                    @Override
                    public void execute(String item) {
                        onItemSelected(null, item);
                        if (controllerPageIndex > 0) {
                            container.setCurrentItem(controllerPageIndex);
                        }
                    }
                });
                // At this point, we have a controlSet.. So time to make sure it's ready..
                controlSet.getBrowsableTarget().executeWhenProfileIsReady(new Runnable() {
                    @Override
                    public void run() {
                        browserView.setBrowsable(controlSet.getBrowsableTarget().getBrowser());
                        PlaylistAPI playlist = controlSet.getBrowsableTarget().getPlaylistManager();
                        if (playlist != null) {
                            playlistView = new PlaylistView(RemoteControl.this);
                            playlistView.setPlaylist(playlist);
                            playlistView.setContentDescription("Playlist");
                            playlistView.setOnItemSelected(updateMedia);
                            registerForContextMenu(playlistView.findViewById(R.id.browse_listview));
                            // The playlist is always appended last, so its index is the page count
                            // before the add.
                            playlistPageIndex = pages.size();
                            pages.add(playlistView);
                            notifyDataSetChanged();
                            // The headers are recomputed because a page was added after the
                            // initial labels were drawn.
                            updateHeaders(container);
                        }
                    }
                });
            } else {
                // Without a browsable target there is no browser or playlist page, only the
                // controller.
                browserView = null;
                playlistView = null;
            }
            container.setAdapter(VelvalioPagerAdapter.this);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }

        /**
         * Unlike an usual adapter, we already have our view - we cannot switch
         * it
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position));
            // The same view object is returned as the page key, which is why isViewFromObject
            // compares identity.
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns a title (content description for each view)
         *
         * @see View#setContentDescription(CharSequence)
         */
        public CharSequence getPageTitle(int position) {
            // Positions past the end get "-" as their title.
            return position < pages.size() ? pages.get(position).getContentDescription() : "-";
        }
    }
}
