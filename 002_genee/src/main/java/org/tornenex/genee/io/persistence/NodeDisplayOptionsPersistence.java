package org.tornenex.genee.io.persistence;

/**
 * Stores the window state of display options for a node
 */
public class NodeDisplayOptionsPersistence {

   /**
    * Meant to hold one of the WINDOW_STATE_* values. The default 0 is docked, and the setter
    * accepts any int.
    */
   private int windowState;


   static final int  WINDOW_STATE_DOCKED = 0;
   static final int  WINDOW_STATE_FLOATING = 1;
   static final int  WINDOW_STATE_NOT_SHOWING = 2;

   public int getWindowState() {
      return windowState;
   }

   public void setWindowState(int windowState) {
      this.windowState = windowState;

   }
}
