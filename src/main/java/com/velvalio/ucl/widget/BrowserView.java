package com.velvalio.ucl.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalio.ucl.R;
import com.velvalio.ucl.api.AdapterItem;
import com.velvalio.ucl.api.BrowsableAPI;
import com.velvalio.ucl.api.CommonBase;
import com.velvalio.ucl.api.VelvalioAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Vertical list that navigates a BrowsableAPI. Listings are fetched on a background thread and
 * applied on the thread that built the view, through the updateUI handler.
 */
public class BrowserView extends LinearLayout implements CommonBase {              
    
    /**
     * Main external interface that implement the list navigation functions
     */
    private BrowsableAPI browsable;    
    
    /**
     * List Adapter relative to the directory changes
     */
    VelvalioAdapter browserAdapter;
    
    /**
     * HashMap used to remember the position of last visited directories
     */
    private final HashMap<String, Integer> dirPosition;
    
    /**
     * List view that handle the current list
     */
    final ListView lv;    
    
    /**
     * TextView where the current directory is shown
     */
    private TextView currentDir;
    
    public interface Callback {
        /**
         * Custom action can be defined using this interface. A class that 
         * implements it can be set as additional action of the BrowserView.
         * @param item the selected item
         */
        public abstract void execute(final String item);
    }
    
    /**
     * Custom action defined by the controller
     */
    private Callback additionalAction;        
    
    /**
     * Set up the widget
     * @param ctx Application context
     * @param attrs 
     */
    public BrowserView(Context ctx, AttributeSet attrs) {        
        super(ctx, attrs);        
        setOrientation(LinearLayout.VERTICAL);        
        // The layout must be inflated into this view before the findViewById lookups below, or
        // they return null.
        inflate(ctx, R.layout.browse, this);

        browserAdapter = new VelvalioAdapter(ctx, R.layout.browse_list_item);
        // Keys come from getCurrentDir(), which can be null. HashMap accepts a null key.
        dirPosition = new HashMap<String, Integer>();
                        
        // setup listview
        lv = (ListView)findViewById(R.id.browse_listview);
        lv.setTextFilterEnabled(true);          
        lv.setFastScrollEnabled(true);
        
        currentDir = (TextView)findViewById(R.id.current_dir_textview);

        try {                
            lv.setAdapter(browserAdapter);     
       
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // browse receives the text shown in the row's text1 view, not the adapter
                    // position or id.
                    final String item = ((TextView)view.findViewById(R.id.text1)).getText().toString();    
                    browse(item);
                }            
            });            
        } catch (Exception e) {
            e.printStackTrace();            
        }              
    }
    
    public BrowserView(Context context, BrowsableAPI b) 
    {
        // The cast selects the XML constructor, which receives no attributes.
        this(context, (AttributeSet)null); 
        setBrowsable(b); 
    }
    
    public void setBrowsable(BrowsableAPI b) 
    {
        // A null argument is ignored, so any earlier browsable stays in place.
        if (b != null) {
            browsable = b;  
            browserAdapter.setBrowsable(browsable);
            // Loads the root listing asynchronously. The notifyDataSetChanged below runs before
            // that listing arrives.
            browse(null);
            browserAdapter.notifyDataSetChanged();              
        }
    }
    
    public VelvalioAdapter getAdapter() {
        return browserAdapter;
    }
    
    public void setOnItemSelectedCallback(Callback callback) {
        additionalAction = callback;
    }
    
    /**
     * Thread with an empty body; it is never started.
     */
    Thread workingThread = new Thread() {        
        @Override
        public void run() 
        {                    
        }        
    };            
    
    /**
     * Handler capable of executing the assigned additional action.
     */
    Handler executeAdditionalAction = new Handler() 
    {         
        @Override
        public void handleMessage(Message msg) 
        {     
            // Both handlers use the no-argument Handler constructor, so they bind to the looper of
            // the thread that constructs the view, and handleMessage runs there.
            findViewById(R.id.spinning_wheel).setVisibility(View.INVISIBLE);
            // Messages are only sent here when additionalAction was non-null at send time.
            BrowserView.this.additionalAction.execute((String)msg.obj);
        }          
    };    
    
    /**
     * Handler capable of rendering the list view when its content changes.
     */
    Handler updateUI = new Handler() 
    {         
        @Override
        public void handleMessage(Message msg) 
        {     
            findViewById(R.id.spinning_wheel).setVisibility(View.INVISIBLE);  
            
            // 1234 is sent when browse fails. It only hides the spinner and leaves the current
            // list in place.
            if (msg.what != 1234)
            {
                // A null list passed to setItemList arrives here as null and leaves the view
                // untouched.
                List<AdapterItem> items = msg.getData().getParcelableArrayList("items");
                if (items != null) {
                    browserAdapter.setItemList(items);
                    String cd = getCurrentDir();                    
                    currentDir.setText(cd);                    
                    // Restores the scroll position saved when this directory was left. Otherwise
                    // the list shows from the top.
                    if (dirPosition.containsKey(cd)) {
                        lv.setSelection(dirPosition.get(cd));                                
                    }
                    else {
                        lv.setSelection(0);                        
                    }            
                }                
            }            
        }    
    };    
    
    /**
     * null browses the root, ".." goes back, and a directory is entered. Any other item goes to
     * onItemSelected: a returned list replaces the view, otherwise the additional action runs.
     * Each call creates its own executor, so rapid calls can run at the same time and finish in
     * any order.
     */
    public void browse(final String item)
    {
        findViewById(R.id.spinning_wheel).setVisibility(View.VISIBLE);          
        Executors.newSingleThreadExecutor().execute(new Runnable() {                    
            public void run() 
            {   
                try {                                                           
                    if (item == null) {
                        setItemList(browsable.browse(null));                 
                    } 
                    else if (item.equals("..")) {
                        setItemList(browsable.browseBack());
                    }
                    else 
                    {  
                        switch (browsable.getItemType(item)) 
                        {   
                            case ITEM_TYPE_DIRECTORY:
                                // The position is recorded only when more than five rows exist as
                                // children.
                                if (lv.getChildCount() > 5) {
                                    // This must run before browsable.browse(item), so that
                                    // getCurrentDir() still names the directory being left.
                                    dirPosition.put(getCurrentDir(), lv.getFirstVisiblePosition());
                                }
                                setItemList(browsable.browse(item));
                                break; 
                                
                            default:
                                List<AdapterItem> l = browsable.onItemSelected(item);
                                if (l != null) {
                                    setItemList(l);
                                }
                                else if (additionalAction != null) 
                                {
                                    Message m = new Message();     
                                    m.obj = item;
                                    executeAdditionalAction.sendMessage(m);
                                }
                                break;
                        }                        
                    }                    
                 }
                 catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including one from the browsable, only hides the spinner.
                    updateUI.sendEmptyMessage(1234);
                 }
            }
        });        
    }
    
    /**
     * Put the passed list into the current list view
     * @param items
     */
    private void setItemList(List<AdapterItem> items) 
    {      
        Message m = new Message();     
        Bundle b = new Bundle();
        // The cast requires an ArrayList at runtime. Any other List type throws
        // ClassCastException, which inside browse ends in the 1234 message.
        b.putParcelableArrayList("items", (ArrayList<AdapterItem>)items);
        m.setData(b);        
        updateUI.sendMessage(m);       
    }   
    
    /**
     * Returns the absolute path of the current directory
     * @return path of the current directory
     */
    public String getCurrentDir() {           
        if (browsable != null) {
            try {
                return browsable.getCurrentDir();                
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }        
        // Returns null when no browsable is set or when the remote call fails.
        return null;
    } 
}
