package com.velvalio.ucl.plugin;

import android.os.Bundle;
import android.os.RemoteException;

import com.velvalio.ucl.api.CommonBase;
import com.velvalio.ucl.api.ConfigurationBase;
import com.velvalio.ucl.api.ControllerAPI;
import com.velvalio.ucl.api.TextParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the plugin controller. The controller defines remote
 * actions that can be performed
 */
public abstract class Controller extends ControllerAPI.Stub implements CommonBase{
  /**
   * LinkedHashMap keeps insertion order, so getActionList lists actions in the order defineCommand
   * was called.
   */
  private Map<String, String> commands;
  private Map<String, String> editableCommands;
  private List<Bundle> predefinedKeys;

  protected Controller(Profile profile){
    commands = new LinkedHashMap<String, String>();
    editableCommands = new LinkedHashMap<String, String>();
    predefinedKeys = new ArrayList<Bundle>();
    if (profile != null) {
      try {
        if (profile.isConnectable()) {
          // "Periodical check" (default "10") is defined only for connectable profiles. A failing
          // isConnectable call leaves it undefined.
          profile.defineOption("Periodical check", new TextParameter("10", false));
        }
      }
      catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Define and add a command to the command list
   * 
   * @param name
   *          Action name, that is used also as identifier
   * @param cmd
   *          Real command remote command
   * @param editable
   *          true if the command should be editable by the user
   */
  public void defineCommand(String name, String cmd, boolean editable){
    // A name is stored in exactly one map per call. Defining the same name once with each flag
    // keeps both entries.
    if (editable) {
      editableCommands.put(name, cmd);
    }
    else {
      commands.put(name, cmd);
    }
  }

  /**
   * Retrieves the command related to a specific action name
   * 
   * @param action
   *          Name of the action related to the command to retrieve
   * @return Command string if action is valid, null otherwise
   */
  public String getCommand(String action){
    // The editable map is checked first, so an editable command hides a fixed command with the
    // same name.
    if ((editableCommands != null) && (editableCommands.containsKey(action))) {
      return editableCommands.get(action);
    }
    else if ((commands != null) && (commands.containsKey(action))) {
      return commands.get(action);
    }
    else return null;
  }

  /**
   * This method adds a predefined key to the list of keys offered to the
   * remote widget
   * 
   * @param btnTag
   *          unique identifier used by the widget
   * @param action
   *          the command associated with the key
   * @param repeatOnLongpress
   *          Defines whether the key command should be iterated when long 
   *          pressing it.
   * @param caption
   *          caption shown on the button
   */
  protected void defineKey(String btnTag, String action, boolean repeatOnLongpress, String caption){
    Bundle key = new Bundle();
    // These key strings are the layout of each Bundle that getPredefinedKeys hands to the widget.
    key.putString("Tag", btnTag);
    key.putString("Command", action);
    key.putBoolean("Repeat on long press", repeatOnLongpress);
    key.putString("Caption", caption);
    predefinedKeys.add(key);
  }

  /**
   * Returns the editable command list containing the default values which can
   * be overwritten by the user in the client preferences
   * 
   * @return A ConfigurationBase instance filled with the editable commands list
   */
  public ConfigurationBase getDefaultEditableCommands() throws RemoteException{
    ConfigurationBase result = new ConfigurationBase();
    for (String name : editableCommands.keySet()) {
      result.put(name, new TextParameter(editableCommands.get(name), false));
    }
    return result;
  }

  /**
   * Retrieves the list of the pre-defined keys that should be displayed in the
   * Remote Controller Widget of the client
   */
  public List<Bundle> getPredefinedKeys(){
    // This is the live list, not a copy, so keys defined later also appear in it.
    return predefinedKeys;
  }

  /**
   * Retrieves the list of remote actions defined for this specific plugin
   */
  public List<String> getActionList(){
    Map<String, String> cmds = null;
    if (commands != null) {
      if (editableCommands != null) {
        // This merges the editable commands into the commands map itself, so fixed commands now
        // also hold copies of the editable ones as of this call. Lookups still go to
        // editableCommands first, so later user edits take effect.
        commands.putAll(editableCommands);
      }
      cmds = commands;
    }
    else {
      cmds = editableCommands;
    }
    if (cmds == null) return new ArrayList<String>();
    // The result is a new list. Fixed commands come first in definition order, then editable names
    // not already present.
    return new ArrayList<String>(cmds.keySet());
  }

  
  /**
   * Always true by default; override to change it.
   */
  public boolean isAdvancedController() throws RemoteException{
    return true;
  }

  /**
   * Updates the editable commands with new values defined by the user
   * 
   * @param newVals
   *          the commands and their new actions
   */
  void updateEditableCommands(ConfigurationBase newVals){
    if(newVals != null){
      for(String editableCommand: newVals.keySet()){
        // Every entry in newVals overwrites or adds an editable command. Names missing from
        // newVals keep their current value.
        editableCommands.put(editableCommand, newVals.get(editableCommand).getStringValue());
      }
    
    }
    
  }
  
  @Override
  public List<String> getDeviceList() throws RemoteException{
    return null;
  }

}
