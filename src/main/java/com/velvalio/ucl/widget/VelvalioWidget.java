package com.velvalio.ucl.widget;

/**
 * Exposes resource ids set in layout XML. 0 means none was set.
 */
public interface VelvalioWidget {
    
    /**
     * Getter method for the main image of the widget
     * @return int resource id of the picture set on this widget
     */
	public int getImageResourceId();
        
    /**
     * Getter method for the background resource set for this widget
     * @return int resource id of the background set using XML, 
     * 0 elsewhere
     */
    public int getBackgroundResourceId();
}
