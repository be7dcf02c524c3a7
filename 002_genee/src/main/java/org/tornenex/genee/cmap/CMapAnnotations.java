/*
 * Serializable holder for three arrays: instance ids, annotation names and a two-dimensional table
 * of annotation values. The constructor stores the arrays as passed and each getter returns that
 * same array, so a change made through one reference is seen through all of them.
 */
package org.tornenex.genee.cmap;

import java.io.Serializable;

public class CMapAnnotations implements Serializable {

    private String[] annotationNames;
    private String[][] annotations;
    private String[] instanceIds;

    public CMapAnnotations(final String[] instanceIds, final String[] annotationNames, final String[][] annotations) {
        this.annotationNames = annotationNames;
        this.annotations = annotations;
        this.instanceIds = instanceIds;
    }

    public String[] getAnnotationNames() {
        return annotationNames;
    }

    public String[][] getAnnotations() {
        return annotations;
    }

    public String[] getInstanceIds() {
        return instanceIds;
    }
}
