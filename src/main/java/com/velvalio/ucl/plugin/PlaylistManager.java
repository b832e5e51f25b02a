package com.velvalio.ucl.plugin;

import com.velvalio.ucl.api.CommonBase;
import com.velvalio.ucl.api.PlaylistAPI;

/**
 * This class can be extended to make the real playlist manager
 */
public abstract class PlaylistManager extends PlaylistAPI.Stub implements CommonBase{

}
