/*
 * Listener interface with one callback receiving a WorldCoordinateMapperEvent.
 */
package org.tornenex.genee.heatmap;

import java.util.EventListener;

public interface WorldCoordinateMapperListener extends EventListener
{
    public void scaleChanged(WorldCoordinateMapperEvent ev);
}
