package beldetia.marvin.alignment;

import java.io.Serializable;

/**
 * Determines the behaviour of the Alignment.
 */
public enum AlignmentProperties implements Serializable {

    /**
     * Constructor order is proximity, not-specified case, coloring, node type, orientation, shape,
     * distance ranges. Every preset uses PROX_SIMPLE, ACCEPT_ONLY_SAME, MAX_DISTANCE_WITH_CENTER
     * and no distance ranges; they differ in coloring, node type and orientation. Java serializes
     * enum constants by name, so renaming one breaks stored values.
     */
    GAUSS_44_SAME(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.SAME,
            NodeType.GAUSS_VOLUME_SIMPLE_44, OrientationType.SIMPLE, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),
    GAUSS_FAST_EXTENDED_ATOMTYPE(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.EXTENDED_ATOMTYPES,
            NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.SIMPLE, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),
    GAUSS_FAST_SHAPE_ONLY(ProximityPotentialType.PROX_SIMPLE,ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.SAME,
            NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.SIMPLE, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),
    GAUSS_FAST_PHARMACOPHORE(ProximityPotentialType.PROX_SIMPLE,ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.PHARMACOPHORE,
            NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.SIMPLE, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),
    /**
     * The only preset whose nodes are not Gauss-like and the only one using ALIGN_AS_IS.
     */
    PAIRED(ProximityPotentialType.PROX_SIMPLE,ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.EXTENDED_ATOMTYPES,
            NodeType.SIMPLE, OrientationType.ALIGN_AS_IS, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),
    GAUSS_FAST_EXTENDED_ATOMTYPE_MCS(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.EXTENDED_ATOMTYPES,
                NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.MCS, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false);
    
    private boolean distancerangeSet;
    private ProximityPotentialType proxy;
    private ColorNotSpecifiedCase notSpec;
    private ColoringScheme color;
    private NodeType type;
    private OrientationType orientation;
    private ShapeDescriptorPoints shape;

    /**
     * The parameter order differs from the field order, so new arguments must be matched by name.
     */
    AlignmentProperties(ProximityPotentialType pr, ColorNotSpecifiedCase notSpec,
            ColoringScheme color,NodeType type, OrientationType orientation, ShapeDescriptorPoints shape, boolean distancerangeSet) {
        this.notSpec = notSpec;
        this.color = color;
        this.type = type;
        this.orientation = orientation;
        this.shape = shape;
        this.distancerangeSet = distancerangeSet;
        this.proxy = pr;
    }

    public ColoringScheme getColor() {
        return color;
    }

    public boolean isDistancerangeSet() {
        return distancerangeSet;
    }

    public ColorNotSpecifiedCase getNotSpec() {
        return notSpec;
    }

    public OrientationType getOrientation() {
        return orientation;
    }

    /**
     * Package-private, unlike getOrientation, and read by AlignmentBase.setProperty.
     */
    ProximityPotentialType getProxy() {
        return proxy;
    }

    ShapeDescriptorPoints getShape() {
        return shape;
    }

    NodeType getType() {
        return type;
    }

    /**
     * Influences the function of the proximity potential
     */
    enum ProximityPotentialType implements Serializable{

        /** The potential between the termini.
         */
        PROX_SIMPLE,

        /** Complex potential. */
        PROX_COMPLEX,

        /** Potential calculated from the Gauss 3d field. */
        PROX_GAUSS,

        /* Do not add proximity potential. */
        NONE
    }

    public static enum ColorNotSpecifiedCase {

        ACCEPT_ONLY_SAME, DENY_IF_NOT_SPECIFIED, EVERY_WEIGHT_IS_ONE
    }

    /** This will influence the weight of two nodes based on their colors.
     *
     */
    public static enum ColoringScheme implements Serializable {

        /** Every nodeType is the same, so the coloring will not be taken into account. */
        SAME,
        /** Only elements are taken into account (regardless of hybridization state,
         * charges, aronaticity etc.)
         */
        ATOM_TYPES,
        EXTENDED_ATOMTYPES,
        PHARMACOPHORE
    }

    public static enum OrientationType implements Serializable {
        MCS, SIMPLE, ALIGN_AS_IS
    }
    /**
     * Describes the type of the alignment nodes.
     */
    public static enum NodeType implements Serializable{
        /**
         * gaussLike is true for the four GAUSS_VOLUME kinds and false for SIMPLE and MODEL_NODE.
         */
        SIMPLE(false),
        GAUSS_VOLUME_SIMPLE_FULL(true),
        GAUSS_VOLUME_SIMPLE_FAST(true),
        GAUSS_VOLUME_SIMPLE_45(true),
        GAUSS_VOLUME_SIMPLE_44(true),
        MODEL_NODE(false);
        private final boolean gaussLike;

        NodeType(boolean gaussLike) {
            this.gaussLike = gaussLike;
        }

        public boolean isGaussLike() {
            return gaussLike;
        }
    }

    /**Simple shape descriptor.
     */
    enum ShapeDescriptorPoints implements Serializable{

        /** Gives back the two farthest Gaussians. */
        MAX_DISTANCE,
        /** Gives back the two farthest Gaussians if the number of Gaussians is bigger than 4.
         * If less then 4 the ShapeDescription will return as many of the farthest Gaussians
         * as many there are. The center of the molecule is considered to be a Gaussian!
         */
        MAX_DISTANCE_WITH_CENTER,
        /** Gives back the biggest 4 longer axes. */
        MAX_4_DISTANT_POINTS,
        /** Gives no points back. */
        NOTHING,
        /**
         * Gives back the points with weight bigger than one. */
        ADAPTIVE
    }
}
