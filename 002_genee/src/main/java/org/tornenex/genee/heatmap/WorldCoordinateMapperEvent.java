/*
 * Event object whose source is a WorldCoordinateMapper, fixed at construction.
 */
package org.tornenex.genee.heatmap;

import java.util.EventObject;

public class WorldCoordinateMapperEvent extends EventObject
{
    public WorldCoordinateMapperEvent(WorldCoordinateMapper source)
    {
        super(source);
    }
}
