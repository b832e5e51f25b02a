package com.velvalio.ucl.plugin;

import android.graphics.Bitmap;
import android.os.Environment;

import com.velvalio.ucl.api.AdapterItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a simple interface that uses as source the local file
 * system
 */

public class LocalFilePicker extends Browsable{
  /**
   * currentDir always ends with "/". browse and getFullPath append names directly to it.
   */
  protected String currentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
  protected List<AdapterItem> fileList = new ArrayList<AdapterItem>();
  
  public List<AdapterItem> browseBack(){
    
    // Drops the last path segment, so "/sdcard/Music/" becomes "/sdcard/". "/" does not match and
    // stays unchanged. browse then receives the current directory and does not append anything.
    currentDir = currentDir.replaceFirst("(.*/).+?/$", "$1");
    browse(currentDir);
    return fileList;
  }
  
  public List<AdapterItem> browse(String fileName){
    
    // Passing the current directory lists it again without descending. Any other name is treated
    // as relative to currentDir.
    if(fileName != null && !fileName.equals(getCurrentDir())){
      currentDir += fileName + "/";
    }

    File directory = new File(currentDir);

    fileList.clear();
    
    // ".." is added even when the directory cannot be read or listed (a file has no listing), so
    // the user can always go back.
    if (!currentDir.equals("/")) fileList.add(new AdapterItem(-1L, "..", null, null, null));
    File[] files = directory.listFiles();
    if (!directory.canRead() || files == null) return fileList;

    for (File f : files) {
      fileList.add(new AdapterItem(-1L, f.getName(), null, null, null));
    }
    // Sorting calls getItemType, which resolves names against currentDir. That is why currentDir
    // must already be updated at this point.
    standardSort(fileList);
    return fileList;
  }

  public String getCurrentDir(){
    return currentDir;
  }

  public int getItemType(String item){
    return (new File(currentDir + item).isDirectory()) ? ITEM_TYPE_DIRECTORY : ITEM_TYPE_FILE;
  }

  public String getFullPath(String item){
    
    return getCurrentDir() + item;
  }
  
  public Bitmap getCover(String file){
    return null;
  }

}
