package com.velvalio.ucl.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.RemoteException;

import com.velvalio.ucl.api.AdapterItem;
import com.velvalio.ucl.api.BrowsableAPI;
import com.velvalio.ucl.api.CommonBase;
import com.velvalio.ucl.api.TextParameter;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class represents a generic plugin that allows to browse elements
 * (like directories) and to play them.
 */
public abstract class Browsable extends BrowsableAPI.Stub implements CommonBase{
  protected String lastSelectedItem;
  private Profile profile;

  public Browsable(){
    
  }
  
  /**
   * Use this method when the Browsable supports configuration and needs a valid
   * Profile
   * 
   * @param profile
   */
  protected Browsable(Profile profile){
    if(profile != null){
      this.profile = profile;
      // Only profile-backed browsers get the "Home directory" option. It is an option rather than
      // a configuration parameter, so it is stored in Profile.options.
      this.profile.defineOption("Home directory", new TextParameter("~/", false));
    }
    
  }
  
  /**
   * Needs a Browsable built with a non-null Profile, because the no-argument constructor leaves
   * profile unset. The value is the "Home directory" option, "~/" until the user changes it.
   */
  protected String getHomeDir(){
    return profile.getOptionValue("Home directory");
  }

  /**
   * This method should be called when an item is selected
   *
   * @param item
   * @return always null
   */
  public List<AdapterItem> onItemSelected(String item){
    // Only the raw item name is stored. getLastSelectedItem resolves it through getFullPath when
    // it is asked for, so it uses the directory state at that later moment.
    lastSelectedItem = item;
    return null;
  }

  /**
   * @see BrowsableAPI#getLastSelectedItem()
   * 
   * @return the full path of the item which was last chosen by the user
   */
  public String getLastSelectedItem() throws RemoteException{
    return getFullPath(lastSelectedItem);
  }

  
  /**
   * Download a bitmap from a URL location and scale it to 50 pixels width
   * 
   * @param url
   * @return the scaled bitmap, or null if it could not be downloaded
   */
  protected Bitmap downloadBitmap(String url){
    final HttpGet getRequest = new HttpGet(url);
    getRequest.addHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");

    Bitmap bitmap = null;
    DefaultHttpClient client = new DefaultHttpClient();
    try {
      // Get the downloaded image in bitmap format
        HttpResponse response = client.execute(getRequest);
        InputStream in = response.getEntity().getContent();
        BufferedInputStream buf = new BufferedInputStream(in);
        bitmap = BitmapFactory.decodeStream(buf);
        buf.close();
        in.close();
    }
    catch (Exception e) {
        e.printStackTrace();
    }
    finally {
        // Closes the client's connections, also when decoding threw
        client.getConnectionManager().shutdown();
    }
    if (bitmap == null){
      return null;
    }
    else {
        // Resize the bitmap to 50 pixels width
        int iconsize = 50;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // calculate the scale
        float scale = ((float) iconsize / width);

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scale, scale);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        // At 50 pixels the matrix is the identity and createBitmap returns the source itself
        if (resizedBitmap != bitmap) bitmap.recycle();

        return resizedBitmap;
    }
    
  }
  
  /**
   * Makes a standard sort of items, that places on the top the back items,
   * then directories, and sorts the rest alphabetically
   * 
   * @param items the items list to sort
   */
  protected void standardSort(List<AdapterItem> items){
    
    // Resulting order: back items first, then directories, then the rest. Within a
    // group, items are ordered by name, ignoring case. If getItemType throws, both types stay 0
    // and the pair is compared by name.
    Collections.sort(items,new Comparator<AdapterItem>() {
      @Override
      public int compare(AdapterItem ai1, AdapterItem ai2) {
        int result = -1;
        int type1, type2;
        type1 = 0;
        type2 = 0;
        try {
          type1 = getItemType(ai1.toString());
          type2 = getItemType(ai2.toString());
        }
        catch (RemoteException e) {
          e.printStackTrace();
        }
        if (type1 == ITEM_TYPE_BACK && type2 != ITEM_TYPE_BACK) {
          result = -1;
        }
        else if (type2 == ITEM_TYPE_BACK && type1 != ITEM_TYPE_BACK) {
          result = 1;
        }
        else if (type1 == type2) {
          result = ai1.toString().toLowerCase().compareTo(
              ai2.toString().toLowerCase());
        }
        else if (type1 == ITEM_TYPE_DIRECTORY) {
          result = -1;
        }
        else if (type2 == ITEM_TYPE_DIRECTORY) {
          result = 1;
        }
        else {
          // Two different types, neither directories nor back items (for example files and
          // multimedia), are not grouped. They are interleaved by name.
          result = ai1.toString().toLowerCase().compareTo(
              ai2.toString().toLowerCase());
        }
        return result;
      }
    });
  }
  
  
  

}
