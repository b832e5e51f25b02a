/*
 * Shows the items of a PlaylistAPI in a single-choice list and keeps the row of the playing item
 * checked. refresh reloads the items and the item count in the header, then setSelectedMedia
 * checks the playing row and caches it in lastKnownPlayingIndex, so the list is touched only when
 * that index changes. A row click plays that item, runs the optional updater and refreshes with
 * the clicked position. setPlaylist has to come first, because the other calls use the playlist
 * without a null check.
 */
package com.velvalio.ucl.widget;

import android.content.Context;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalio.ucl.R;
import com.velvalio.ucl.api.CommonBase;
import com.velvalio.ucl.api.VelvalioAdapter;
import com.velvalio.ucl.api.PlaylistAPI;
import com.velvalio.ucl.host.VelvalioActivity;

public class PlaylistView extends LinearLayout implements CommonBase {              
    
    /**
     * Main external interface that implement the playlist functions
     */
    private PlaylistAPI playlist;    
    
    /**
     * List Adapter relative to the playlist changes
     */
    VelvalioAdapter playlistAdapter;
    
    /**
     * List view that handle the current playlist
     */
    final ListView listView;    
    
    /**
     * Run after a successful play and before the list is refreshed.
     */
    Runnable updater;
    
    /**
     * -1 while no row is checked.
     */
    int lastKnownPlayingIndex;

    public PlaylistView(Context ctx) {        
        super(ctx, null);
        setOrientation(LinearLayout.VERTICAL);        
        inflate(ctx, R.layout.browse, this);
        
        ((TextView)findViewById(R.id.current_dir_textview)).setBackgroundColor(0xFFFF6600);
        
        playlistAdapter = new VelvalioAdapter(ctx, R.layout.playlist_item);               
        updater = null;
        lastKnownPlayingIndex = -1;
                        
        // setup listview
        listView = (ListView)findViewById(R.id.browse_listview);
        listView.setTextFilterEnabled(true);          
        listView.setFastScrollEnabled(true);
        listView.setAdapter(playlistAdapter);  
        // In single-choice mode, checking one row unchecks the previous one, so setSelectedMedia
        // only has to clear a row when nothing is playing.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
       
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                try {
                    VelvalioActivity.debug("PLAYING: id " + id + " position " + position);
                    play(position, id);                                                     
                } catch (Exception e) {
                    e.printStackTrace();
                }                
            }            
        });            
     }
    
    public PlaylistView(Context context, PlaylistAPI pl) 
    {
        this(context); 
        setPlaylist(pl);
    }
    
    public void setPlaylist(PlaylistAPI pl) 
    {
        // A null playlist is ignored, and the current one stays.
        if (pl != null) {
            playlist = pl;  
            refresh();               
        }
    }
    
    public void refresh() {
        refresh(-1);
    }
   
    private void refresh(int selectedPosition) {
        try {            
            // Only RemoteException is caught; when it is thrown, the items, the header and the
            // checked row all stay as they were.
            playlistAdapter.setItemList(playlist.getPlaylistItems());
            ((TextView)findViewById(R.id.current_dir_textview)).setText("Playlist: " + playlistAdapter.getCount() + " items");            
            setSelectedMedia(selectedPosition);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setOnItemSelected(Runnable onItemSelected) {
        updater = onItemSelected;     
    }
    
    public void updateSelectedMedia() {
        setSelectedMedia(-1);
    }
    
    /**
     * Example: with row 2 checked and the playlist reporting 5, row 5 is checked and cached; a
     * report of -1 unchecks row 2 and caches -1; the same index as before changes nothing. If the
     * playlist query fails, the negative index is treated as nothing playing.
     */
    private void setSelectedMedia(int index) {        
        if (index < 0) {            
            try {
                index = playlist.getPlayingMediaIndex();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }                    
        if (index != lastKnownPlayingIndex) {                      
            if (index >= 0) {        
                listView.setItemChecked(index, true);
                VelvalioActivity.debug("ITEM CHECKED: " + index + "\n\n");
            } else {
                listView.setItemChecked(lastKnownPlayingIndex, false);        
                VelvalioActivity.debug("ITEM UNCHECKED: " + index + "\n\n");
            }
            lastKnownPlayingIndex = index;
        }
    }

    public void play(int position, long id) {
        try {                         
            // A failed play returns before the updater or refresh runs.
            playlist.play(position, id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }          
        // The refresh checks the clicked position without asking the playlist.
        if (updater != null) {
            updater.run();
        }
        refresh(position);
    }
    
    public void delete(int position, long id) {
        try {                                     
            playlist.remove(position, id);
            // Refreshing re-reads both the items and the playing index.
            refresh();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public void clear() {
        try {
            playlist.clear();
            refresh();
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
    }
}
