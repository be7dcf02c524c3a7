/*
 * Event object carrying the VectorColorModel that changed as its source.
 */
package org.tornenex.genee.category;

import java.util.EventObject;

public class ColorModelEvent extends EventObject {

    public ColorModelEvent(VectorColorModel source) {
        super(source);
    }
}
