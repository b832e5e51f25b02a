package com.velvalio.ucl.plugin;

import android.os.RemoteException;

import com.velvalio.ucl.api.BrowsableAPI;
import com.velvalio.ucl.api.ControllerAPI;

/**
 * This class is used in case of we want to create a local plugin like a player or whatever
 * i.e. when we don't have a device we are connecting to and we just want or need to use the 
 * same plugin architecture.
 * 
 * If the plugin is a connectable one, the isConnectable() method should be overriden to 
 * restore default behaviour
 *
 */
public class UnconnectedProfile extends Profile{

  public UnconnectedProfile(ProfileAnnouncer pa){
    super(pa);
  }
  
  /**
   * @return Always false to define a not connectable profile
   */
  public boolean isConnectable() throws RemoteException{
    // Returning false makes ProfileAnnouncer skip close() on destroy and makes Controller skip the
    // "Periodical check" option.
    return false;
  }
  
  @Override
  public boolean isActive(){
    try{
      // Connection methods log a stack trace and return a neutral value instead of throwing, so
      // callers carry on.
      throw new Exception("This function cannot be called. Class not connectable");
    }
    catch(Exception e){
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public boolean isPasswordRequired(){
    try{
      throw new Exception("This function cannot be called. Class not connectable");
    }
    catch(Exception e){
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public void setPassword(String passwd){
    try{
      throw new Exception("This function cannot be called. Class not connectable");
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }

  @Override
  public void close(){
    try{
      throw new Exception("This function cannot be called. Class not connectable");
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }

  @Override
  public boolean init(){
    // Returns false without connecting. The empty onConfigurationUpdate override means a
    // configuration change never calls this.
    try{
      throw new Exception("This function cannot be called. Class not connectable");
    }
    catch(Exception e){
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public String getTargetNameField(){
    // The descriptive fields are null. Because onConfigurationUpdate is overridden empty, the base
    // version that reads getTargetNameField is not run.
    return null;
  }

  @Override
  public String getProfileName(){
    return null;
  }

  @Override
  public String getIconName(){
    return null;
  }

  @Override
  public ControllerAPI getController(){
    // With no controller, Profile.updateConfiguration skips passing on editable commands.
    return null;
  }

  @Override
  public BrowsableAPI getBrowser(){
    return null;
  }

  /**
   * Does nothing by default
   */
  @Override
  public void onConfigurationUpdate(){
    
  }
  
  @Override
  public PlaylistManager getPlaylistManager(){
    return null;
  }

}
