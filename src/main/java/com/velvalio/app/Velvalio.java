package com.velvalio.app;

import com.velvalio.ucl.host.VelvalioLauncher;

/**
 * Empty subclass; all behaviour is inherited unchanged from VelvalioLauncher.
 */
public class Velvalio extends VelvalioLauncher {
}
