package org.tornenex.genee.category;

import java.util.HashMap;
import java.util.Map;

import org.tornenex.genee.matrix.Vector;

/**
 * Maps the values of a vector to chart shape indices (see chart.ShapeUtil). A value gets the next
 * shape index the first time it is seen, per vector name, unless one was set.
 */
public class VectorShapeModel extends AbstractVectorVisualMapper<Integer> {

    private final Map<String, Map<Object, Integer>> vectorNameToShapes = new HashMap<String, Map<Object, Integer>>();

    @Override
    public Integer getMappedValue(Vector vector, Object value) {
        Map<Object, Integer> shapes = getShapes(vector);
        Integer shape = shapes.get(value);
        if (shape == null) {
            shape = shapes.size();
            shapes.put(value, shape);
        }
        return shape;
    }

    @Override
    public void setMappedValue(Vector vector, Object value, Integer shape) {
        getShapes(vector).put(value, shape);
        fireVectorVisualMapperListenerChanged(new VectorVisualMapperEvent(this));
    }

    private Map<Object, Integer> getShapes(Vector vector) {
        Map<Object, Integer> shapes = vectorNameToShapes.get(vector.getName());
        if (shapes == null) {
            shapes = new HashMap<Object, Integer>();
            vectorNameToShapes.put(vector.getName(), shapes);
        }
        return shapes;
    }
}
