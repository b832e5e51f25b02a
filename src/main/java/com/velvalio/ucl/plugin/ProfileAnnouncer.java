package com.velvalio.ucl.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.velvalio.ucl.api.ConfigurationBase;
import com.velvalio.ucl.api.ProfileAPI;
import com.velvalio.ucl.api.ProfileBinder;

import java.util.HashMap;

/**
 * This class is the Service that must be extended in order to create customized
 * application services for UCL. It hands out the sessions of the profiles
 * defined with defineProfile().
 */
public class ProfileAnnouncer extends Service{
  private HashMap<String, Class<? extends Profile>> profiles;
  /**
   * Sessions are cached per profile type and then per configuration id. A (type, id) pair maps to
   * one Profile instance for the life of the service.
   */
  private HashMap<String, HashMap<Long,Profile>> sessions;

  public ProfileAnnouncer(){
    Profile.debug("**--**--**--** PLUGIN ANNOUNCER DEBUG - New PluginAnnouncer instance");
    profiles = new HashMap<String, Class<? extends Profile>>();
    sessions = new HashMap<String, HashMap<Long,Profile>>();
  }

  ProfileBinder profileBinder = new ProfileBinder.Stub() {

    /**
     * Inits the plugin sessions and keep a mapped reference depending on its related configuration ID
     */
    @Override
    public synchronized ProfileAPI getSession(String profileType, ConfigurationBase configuration, ConfigurationBase options, ConfigurationBase editableCommands) throws RemoteException{
      Profile retValue = null;
      Profile.debug("**--**--**--** PLUGIN ANNOUNCER DEBUG - request for profile " + profileType + " with ID " + (configuration != null ? configuration.getId() : null));
      if (profileType != null && configuration != null){
        
        // A negative id gives a fresh session that is never cached. It is returned without
        // updateConfiguration being applied.
        if(configuration.getId() < 0){
          //create a new session that is not saved in the sessions hash
          try {
            retValue = initSession(profileType);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }else{
          //session is required to be saved in the session hash, if not existing create both profileType hashmap and session
          if(!sessions.containsKey(profileType)){
            sessions.put(profileType, new HashMap<Long,Profile>());
            Profile.debug("**--**--**--** PLUGIN ANNOUNCER DEBUG - creating hash for profile "+profileType);
          }
          //create new session if the ID key is not contained
          if(!(sessions.get(profileType).containsKey(configuration.getId()))){
            try {
              sessions.get(profileType).put(configuration.getId(),initSession(profileType));
              Profile.debug("**--**--**--** PLUGIN ANNOUNCER DEBUG - creating session for "+profileType+"/"+configuration.getId());
              
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
          //update configuration for the selected session, if one could be created
          if(sessions.get(profileType).containsKey(configuration.getId()))
            sessions.get(profileType).get(configuration.getId()).updateConfiguration(configuration, options, editableCommands);
          retValue = sessions.get(profileType).get(configuration.getId());
        }
        
      }
      return retValue;
    }
    
    private Profile initSession(String profileType) throws Exception{
      // Each registered class needs a constructor whose only parameter is a ProfileAnnouncer,
      // because getDeclaredConstructor matches that exact parameter list.
      return profiles.get(profileType).getDeclaredConstructor(new Class[] { ProfileAnnouncer.class }).newInstance(ProfileAnnouncer.this);
    }
  };

  @Override
  public IBinder onBind(Intent i){
    return profileBinder.asBinder();
  }
  
  /**
   * Closes the connectable live sessions before destroying
   */
  @Override
  public void onDestroy(){
    // Only sessions reporting isConnectable are closed. Uncached sessions (negative ids) are not
    // reached here.
    for(HashMap<Long,Profile> profileSessions : sessions.values()){
      if(profileSessions != null){
        for(Profile session: profileSessions.values()){
          if(session != null){
            try {
              if(session.isConnectable()) session.close();
            }
            catch (RemoteException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
    super.onDestroy();
  }
  
  /**
   * This method defines a specific Profile that can be managed from this service
   * @param profileType is the string identifier of the plugin
   * @param className is the class used as profile (extending Profile)
   */
  public void defineProfile(String profileType, Class<? extends Profile> className){
    // Redefining a type affects only sessions created afterwards. Sessions already cached keep
    // their old class.
    profiles.put(profileType, className);
  }
}
