package beldetia.descriptors;

/**
 * Parameters of the shape descriptor: whether the moments of inertia are weighted by atomic
 * mass.
 */
public class ShapeParameters extends MDParameters {

    public ShapeParameters() {
        super(null);
    }

    public ShapeParameters(String config) {
        super(config);
    }

    @Override
    protected void setDefaults() {
        set("MassWeighted", true);
    }

    public boolean isMassWeighted() {
        return Boolean.parseBoolean(get("MassWeighted"));
    }
}
