package com.velvalio.ucl.plugin;

import android.os.RemoteException;
import android.util.Log;

import com.velvalio.ucl.api.BrowsableAPI;
import com.velvalio.ucl.api.CommonBase;
import com.velvalio.ucl.api.ConfigurationBase;
import com.velvalio.ucl.api.ControllerAPI;
import com.velvalio.ucl.api.Parameter;
import com.velvalio.ucl.api.ProfileAPI;
import com.velvalio.ucl.api.TextParameter;

/**
 * This class represents the entry-point of a plugin extension of UCL. A
 * single instance of this object represents a connection to a remote target
 * accessible through a specific protocol
 * 
 * A profile can be configured by calling the method
 * defineParameter(name,Parameter object)
 */
public abstract class Profile extends ProfileAPI.Stub implements CommonBase{
  /**
   * configuration holds the connection parameters the user fills in. options holds the
   * profile-wide settings defined through defineOption.
   */
  private ConfigurationBase configuration;
  private ConfigurationBase options;
  private ProfileAnnouncer pluginAnnouncer;
  
  public Profile(ProfileAnnouncer pa){
    configuration = new ConfigurationBase();
    options = new ConfigurationBase();
    pluginAnnouncer = pa;
  }
  
  /**
   * Used for retrieving the context of the service
   * 
   * @return Announcer instance
   */
  protected ProfileAnnouncer getPluginAnnouncer(){
    return pluginAnnouncer;
  }

  /**
   * This method is used by the child class to define parameters that will
   * communicate with the user to configure the remote session
   * 
   * @param paramId
   *          unique name that identify the parameter
   * @param parameter
   *          object representing the various kind of parameters that can be
   *          managed by the Velvalio system
   */
  public void defineParameter(String paramId, Parameter parameter){
    // Redefining an existing id replaces the earlier Parameter and its current value.
    configuration.put(paramId, parameter);
  }

  /**
   * This method is used by the child class to define options of the profile
   * 
   * @param identifier
   *          unique name that identify the parameter
   * @param parameter
   *          object representing the various kind of parameters that can be
   *          managed by the velvalio system
   */
  protected void defineOption(String identifier, Parameter parameter){
    options.put(identifier, parameter);
  }

  /**
   * This method will return the value of one of the configuration fields
   * 
   * @param paramName
   *          the name used to register the parameter
   * @return value of the parameter identified by name, null if name not found
   */
  public String getValue(String paramName){
    if (!configuration.containsKey(paramName)) return null;
    return configuration.get(paramName).getStringValue();
  }

  /**
   * This method will return the value of one of the configuration fields,
   * decrypted
   * 
   * @param paramName
   *          the name used to register the parameter
   * @return decrypted string value of the parameter, null if name not found
   *         or the parameter is not an encrypted text parameter
   */
  public String getDecryptedValue(String paramName){
    // The type check must stay before the casts: only a text parameter is cast to
    // TextParameter. A name that is missing or not encrypted yields null instead of the plain
    // value.
    if (!configuration.containsKey(paramName)
        || configuration.get(paramName).getType() != Parameter.TYPE_TEXT
        || !(((TextParameter) (configuration.get(paramName))).isEncrypted())) return null;
    return ((TextParameter) (configuration.get(paramName))).getDecryptedValue();
  }

  /**
   * This method will set the value of one of the configuration fields
   * 
   * @param paramName
   *          the name used to register the parameter
   * @param value
   *          the value that must be set
   */
  public void setValue(String paramName, String value){
    if (configuration.containsKey(paramName)) {
      // Names that were never defined are ignored, so setValue can change values but never add
      // parameters.
      configuration.get(paramName).setValue(value);
    }
  }

  /**
   * This method will return the value of one of the option
   * 
   * @param optionName
   *          the name used to register the parameter
   * @return value of the option identified by optionName, null if id not found
   */
  public String getOptionValue(String optionName){
    if (!options.containsKey(optionName)) return null;
    return options.get(optionName).getStringValue();
  }

  /**
   * This method will set the value of one of the configuration option
   * 
   * @param optionName
   *          the name used to register the parameter
   * @param value
   *          the value that must be set
   */
  public void setOptionValue(String optionName, String value){
    if (options.containsKey(optionName)) {
      options.get(optionName).setValue(value);
    }
  }

  /**
   * Used for debugging purposes only
   * 
   * @param text
   */
  public static void debug(String text){
    // All plugin debug output shares the "Velvalio Plugin" log tag.
    Log.d("Velvalio Plugin", text);
  }

  /**
   * Override if there are other configurations
   */
  public void updateConfiguration(ConfigurationBase newConf, ConfigurationBase newOptions, ConfigurationBase editableCmds){
    // true if some field has been changed
    boolean hasBeenModified = false;
     
    // Only ids already defined on this profile are updated. Extra keys in newConf are ignored, and
    // newConf must be non-null.
    for (String id : this.configuration.keySet()) {
      if (newConf.containsKey(id) && newConf.get(id) != null
          && !newConf.get(id).getStringValue().equals(configuration.get(id).getStringValue())) {
        setValue(id, newConf.get(id).getStringValue());
        hasBeenModified = true;
      }
    }

    // Options follow the same rule as the configuration: only defined ids are updated, and
    // newOptions must be non-null.
    for (String id : this.options.keySet()) {
      if (newOptions.containsKey(id) && newOptions.get(id) != null
          && !newOptions.get(id).getStringValue().equals(options.get(id).getStringValue())) {
        setOptionValue(id, newOptions.get(id).getStringValue());
        hasBeenModified = true;
      }
    }
    
    // Editable commands are handed on even when nothing else changed. The cast requires the
    // controller to be a subclass of Controller.
    if(getController() != null) ((Controller) getController()).updateEditableCommands(editableCmds);
    // init() is run again only when at least one value actually differs. Resending an identical
    // configuration does not reinitialize the profile.
    if (hasBeenModified) onConfigurationUpdate();
  }

  public ConfigurationBase getDefaultConfiguration(){
    // Returns the live object, not a copy, so changes made through it alter this profile's
    // parameters.
    return configuration;
  }
  
  @Override
  public ConfigurationBase getDefaultOptions() throws RemoteException{
    return options;
  }


  /**
   * This method is called when updateConfiguration method detects at
   * least a difference between last configuration and the new one.
   * 
   * Default behaviour is call again init()
   */
  public void onConfigurationUpdate(){
    // The boolean result of init() is ignored here.
    init();
    debug("\n\n" + "The Target " + getProfileName() + "(" + getValue(getTargetNameField())
        + ") has been reinitialized" + "\n\n");
  }

  /**
   * Does the profile drive a remote connectable device/server or performs local
   * operations like browsing local storage?
   * 
   * @return Always true (default behaviour)
   */
  public boolean isConnectable() throws RemoteException{
    return true;
  }

  /**
   * Returns the name of the icon of the profile
   * 
   * This method should be overridden by Plugin Developers.
   */
  public abstract String getIconName();

  /**
   * Returns the pointer to the real IBinder implementation of the 
   * browser object
   * This method should be overridden by Plugin Developers.
   */
  public abstract BrowsableAPI getBrowser();
  
  /**
   * Returns the pointer to the real IBinder implementation of the 
   * Controller object
   * This method should be overridden by Plugin Developers.
   */
  public abstract ControllerAPI getController();
  
  /**
   * Return the PlaylistManager instance to be used to manage playlist
   * This method should be overridden by Plugin Developers.
   * @return PlaylistManager instance or null if playlist is not supported
   */
  public abstract PlaylistManager getPlaylistManager();
  
  /**
   * Retrieves the name fieldName that identifies an host, relatively to this
   * specific profile
   * 
   * This method should be overridden by Plugin Developers.
   * 
   * @return the name of the configuration field that identifies the host
   */
  public abstract String getTargetNameField();

  /**
   * Retrieves the name of the profile.
   * 
   * This method should be overridden by Plugin Developers.
   * 
   * @return String with profile name
   */
  public abstract String getProfileName();

  /**
   * Starts the specific channel init procedure.
   * 
   * This method should be overridden by Plugin Developers.
   * 
   * @return true on success
   */
  public abstract boolean init();
  
  /**
   * True if the specific connection is established
   * 
   * This method should be overridden by Plugin Developers.
   */
  public abstract boolean isActive();

  /**
   * True if this profile requires a password protection.
   * 
   * This method should be overridden by Plugin Developers.
   */
  public abstract boolean isPasswordRequired();

  /**
   * Set password in order to unlock the communication with the target device
   * 
   * This method should be overridden by Plugin Developers.
   * 
   */
  public abstract void setPassword(String passwd);

  /**
   * Close the channel and free resources.
   * 
   * This method should be overridden by Plugin Developers.
   */
  public abstract void close();

}
