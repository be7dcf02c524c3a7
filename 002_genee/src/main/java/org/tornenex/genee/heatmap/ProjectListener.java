package org.tornenex.genee.heatmap;

import java.util.EventListener;

/**
 * Hears changes of a {@link Project}.
 */
public interface ProjectListener extends EventListener {
    void projectChanged(ProjectEvent e);
}
