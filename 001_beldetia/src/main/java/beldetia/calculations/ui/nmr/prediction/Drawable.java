/*
 * Gives a rendered image of an object's current contents.
 */
package beldetia.calculations.ui.nmr.prediction;

import java.awt.Image;

public interface Drawable {
	Image getImage();
}
