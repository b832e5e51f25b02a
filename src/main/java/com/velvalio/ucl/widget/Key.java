/*
 * A button that sends one configured command when it is touched, with its settings held in a
 * Configuration under the K_ names. A press calls onClick at once; if repeat is on, a Handler
 * keeps calling it every 100 ms after a 1000 ms hold until the touch ends. onClick runs the
 * command through the assigned Target on a new thread or, when there is no target, runs the
 * assigned Task on the calling thread. A key without an image draws its caption, and save, load,
 * delete and saveAsChild pass straight to the Configuration.
 */
package com.velvalio.ucl.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.velvalio.ucl.api.BooleanParameter;
import com.velvalio.ucl.api.SpinnerParameter;
import com.velvalio.ucl.api.TextParameter;
import com.velvalio.ucl.host.Configuration;
import com.velvalio.ucl.host.VelvalioActivity;
import com.velvalio.ucl.host.Target;
import com.velvalio.ucl.host.Task;

public class Key extends ImageButton implements VelvalioWidget { 
       
    /**
     * Names under which the constructor defines each parameter in conf; every getter and setter
     * here looks up its value by one of them.
     */
    public static final String K_TAG = "Tag";
    public static final String K_TARGET_ID = "Target/Device";
    public static final String K_ACTION = "Command";
    public static final String K_REPEAT = "Repeat on long press";
    public static final String K_CAPTION = "Caption";
    
    /**
     * Read from the android:src and android:background XML attributes and left 0 when they are
     * absent or the key is built in code; an image id of 0 makes the key draw its caption.
     */
    private int imageResourceId, backgroundResourceId;    
    private Handler  repeatHandler  = new Handler();
    private Configuration conf;
    
    private Target target;     // Handle to the virtual device associated with this key
    /**
     * Used by onClick only while target is null.
     */
    private Task sequence;
    private boolean editable;  // If a caption has been defined the key is editable

    // Repeated action performed while the user keeps the key pressed
    private Runnable repeatButton = new Runnable() {
        @Override
        public void run() {     
            onClick();
            // Posting itself 100 ms ahead keeps the chain going until onTouchEvent removes it on
            // ACTION_UP or ACTION_CANCEL.
            repeatHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
        }
    };  
    
    // This action  is performed when the user clicks on the key
    private Runnable action = new Runnable() {
        @Override
        public void run() {    
            // The command is read from conf when this thread runs, not at the moment of the click.
            try {
                // Runs on its own thread. Failures are logged and never reach the caller.
                target.execute(conf.getValue(Key.K_ACTION));
            } catch (Exception e) {
                VelvalioActivity.debug("Error on click: " + e.getMessage());
                e.printStackTrace();
            }
        }
    };  
    
    public Key(Context ctx, AttributeSet attrs) 
    {
        super(ctx, attrs);
        
        conf = new Configuration(Configuration.TYPE_KEY, this.getContext());
        
        conf.defineParameter(K_TAG, new TextParameter("", true));
        conf.defineParameter(K_TARGET_ID, new SpinnerParameter(true));
        ((SpinnerParameter)conf.get(K_TARGET_ID)).setStoreId(true);
        conf.defineParameter(K_ACTION, new SpinnerParameter(true));        
        conf.defineParameter(K_REPEAT, new BooleanParameter(false, true));
        conf.defineParameter(K_CAPTION, new TextParameter(null, true));
        
        setHapticFeedbackEnabled(true);
        setSoundEffectsEnabled(false);
        setScaleType(ScaleType.CENTER_INSIDE);        
        
        target = null;
        sequence = null;
        // getTag here runs the override below, which falls back to the K_TAG parameter, so that
        // parameter has to be defined first; a tag the View constructor took from android:tag is
        // returned instead of the default "".
        conf.get(K_TAG).setValue(this.getTag());
        editable = false;
        if (attrs != null) 
        {                    
            setCaption(attrs.getAttributeValue("com.velvalio.ucl.schemas", "caption"));
            imageResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
            backgroundResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", 0);            
            // Only keys inflated from XML with a caption become editable; the String and long
            // constructors pass null attributes and leave editable false.
            if (getCaption() != null) {
                editable = true;                
            }            
        } 
    }
    
    public Key(Context ctx, String tag) 
    {
        this(ctx, (AttributeSet)null);
        // A missing tag is only logged; the key is still built, and setTag stores the null or
        // empty value.
        if (tag == null || tag.equals("")) 
        {
            VelvalioActivity.debug("The TAG attribute should be defined when initializing a KEY.");
        }
        setTag(tag);
    }
        
    public Key(Context ctx, long id) 
    {
        this(ctx, (AttributeSet)null);  
        // The stored parameters replace the defaults just defined, while editable and the resource
        // ids keep their code-built values of false and 0.
        conf.load(id);        
    }
   
    // Defined in VelvalioWidget
    public int getImageResourceId() {
        return imageResourceId;
    }

    // Defined in VelvalioWidget
    public int getBackgroundResourceId() {
        return backgroundResourceId;
    }
    
    public void onClick() 
    {        
        // With no target the Task runs synchronously on the calling thread, and with neither one
        // set the thrown exception is only logged. Haptic feedback is given only on the target
        // path.
        if (target == null) 
        {
            try {
                if (sequence == null) {
                    throw new Exception("Target not defined for this key");
                } sequence.execute();        
            } catch (Exception e) {
                VelvalioActivity.debug("Error on click: " + e.getMessage());
            }
        }
        else {
            // A new thread is started per click, so repeated clicks are not serialized. It ends
            // with the action.
            new Thread(action).start();
        }
        if (target != null)
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); 
    }
    
    @Override
    public String getTag() {
        // The view tag wins over the stored parameter; a view tag that isn't a String makes the
        // cast throw ClassCastException.
        return super.getTag() != null ? (String)super.getTag() : conf.get(K_TAG).getStringValue();        
    }
    
    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // Keeping K_TAG in step with the view tag lets saveAsChild use the tag as its description.
        conf.get(K_TAG).setValue((String)tag);        
    }   
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        // A caption-only key measured narrower than 70 px is widened to 100 px and given the
        // suggested minimum height: a width of 60 becomes 100, while a width of 80 stays as
        // measured.
        if (getImageResourceId() <= 0 && getCaption() != null && !getCaption().equals(""))
        {
            if (super.getMeasuredWidth() < 70) {
               this.setMeasuredDimension(100, this.getSuggestedMinimumHeight());                   
            }
        }
    }    
    
    @Override
    protected void onDraw(Canvas canvas) {
         super.onDraw(canvas);        
         if (getImageResourceId() <= 0 && getCaption() != null && !getCaption().equals("")) 
         {             
             Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG);          
             paint.setColor(Color.WHITE);
             paint.setTextSize(20);
             paint.setTextAlign(Paint.Align.LEFT);
             paint.setAntiAlias(true);
             // Centers the caption: with a width of 100 and a text width of 40, x is 30; with a
             // height of 60 and a text size of 20, the baseline y is (60 + 20 - 4) / 2 = 38.
             int x = (int) ((this.getWidth() - paint.measureText(getCaption())) / 2);
             int y = (int) ((this.getHeight() + paint.getTextSize() - 4) / 2);
             canvas.drawText(getCaption(), x, y, paint);
         }             
    }
    
    public void setDefaultTargetId(long id) {
        conf.setValue(K_TARGET_ID, String.valueOf(id));        
    }    
    
    public long getTargetId() {
        // The id is kept as a string, so a null or non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        return Long.valueOf(conf.getValue(K_TARGET_ID));        
    }  
    
    public void setSequence(Task t) {
        sequence = t;        
    }
    
    public void setTarget(Target t) {
        target = t;
    }
    
    public String getAction() {
        return conf.getValue(K_ACTION);
    } 
    
    public boolean getRepeat() {
        return ((BooleanParameter)conf.get(K_REPEAT)).getBooleanValue();
    }
    
    public String getCaption() {
        return conf.getValue(K_CAPTION);
    }   
    
    public void setCaption(String text) {
        conf.get(K_CAPTION).setValue(text);        
    }
    
    /**
     * Sets the key parameters from the views of a setup form.
     * @param target Spinner which contains all available devices.
     * @param action Spinner which contains all available actions for the
     * selected device.
     * @param repeat check button set by the user to allow the repetition of the
     * action when long click on the key.
     * @param caption The text to be displayed on this key.
     */
    public void setKeyFromViews(Spinner target, Spinner action, CheckBox repeat, EditText caption)
    {
        conf.get(K_TARGET_ID).setValue(target);                 
        conf.get(K_ACTION).setValue(action);        
        conf.get(K_REPEAT).setValue(repeat);
        conf.get(K_CAPTION).setValue(caption);
    }    
    
    public void setKey(long id, long targetId, String action, boolean repeat, String caption)
    {
        conf.setId(id);
        conf.get(K_TARGET_ID).setValue(String.valueOf(targetId));
        conf.get(K_ACTION).setValue(action);
        ((BooleanParameter)conf.get(K_REPEAT)).setValue(repeat);
        conf.get(K_CAPTION).setValue(caption);
    }
    
    public void setKey(String action) 
    {                     
        conf.get(K_ACTION).setValue(action);
        // The match ignores case, so "Volume_Up" turns repeat on while "play_pause" turns it off;
        // a null action is stored first and then throws NullPointerException here.
        if (action.equalsIgnoreCase("rewind") || 
            action.equalsIgnoreCase("forward") || 
            action.equalsIgnoreCase("volume_down") || 
            action.equalsIgnoreCase("volume_up")) 
        {
            ((BooleanParameter)conf.get(K_REPEAT)).setValue(true);
        } else ((BooleanParameter)conf.get(K_REPEAT)).setValue(false);
    }
    
    public boolean isEditable() {
        return editable;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent me) 
    {               
        int action = me.getAction();        
        // The click fires at once and the first repeat is scheduled 1000 ms later; removing
        // pending runs first keeps a second chain from starting. A hold of 1.35 s gives clicks at
        // 0, 1.0, 1.1, 1.2 and 1.3 s.
        if(action==MotionEvent.ACTION_DOWN) 
        {       
            onClick();
            if (getRepeat()) {
                repeatHandler.removeCallbacks(repeatButton);                
                repeatHandler.postAtTime(repeatButton, SystemClock.uptimeMillis() + 1000);  
            }
        }
        else if (action==MotionEvent.ACTION_UP) {                           
            repeatHandler.removeCallbacks(repeatButton);             
        }
        else if (action==MotionEvent.ACTION_CANCEL) {                           
            repeatHandler.removeCallbacks(repeatButton);                         
        }
        // The superclass still updates the pressed state and calls any OnClickListener on release,
        // apart from this class's own onClick.
        return super.onTouchEvent(me);
    }    
    
    public boolean save() throws Exception 
    {     
         return conf.save();
    }
    
    public String getDebugInfo() {
        return conf.getDebugInfo();
    }
    
    public boolean delete() 
    {    
        return conf.delete();
    }
    
    public boolean saveAsChild(long id) throws Exception 
    {
        // The tag becomes the record description before the save with the given id.
        conf.setDescription(getTag());
        return conf.saveAsChild(id);
    }
    
    public boolean load(long id) {
        return conf.load(id);
    }
}
