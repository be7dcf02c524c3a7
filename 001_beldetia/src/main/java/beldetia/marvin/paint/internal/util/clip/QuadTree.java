/*
 * Computes what remains of a clip region after removing a set of shapes, using a quadtree over a
 * fixed rectangle so each shape is only subtracted where it lies. Added shapes become Areas and
 * are stored in every leaf whose bounds they touch. calculate trims the clip to each leaf's
 * square, subtracts that leaf's areas and unions the pieces back up the tree. Shapes and clip
 * regions outside the root boundary are dropped.
 */
package beldetia.marvin.paint.internal.util.clip;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;

public class QuadTree {

    private Node root;

    public QuadTree(Rectangle2D boundary) {
        this.root = new Node(boundary);
    }

    public void add(Shape shape) {
        Area area = new Area(shape);
        root.add(area);
    }

    public Area calculate(Shape originalClip) {
        Area area = new Area(originalClip);
        return root.calculate(area);
    }

    private static class Node {

        /**
         * A leaf splits once it holds more than this many areas, so the 17th area added to one
         * leaf triggers a split.
         */
        private static final int MAX_SHAPE_COUNT = 16;
        /**
         * A node narrower or shorter than this never splits, so its leaf keeps accepting areas
         * past the limit. A 15-wide node splits into 7.5-wide children, which then stay leaves.
         */
        private static final double MIN_SIZE = 10;

        private Rectangle2D bounds;
        private Node northWest, northEast, southWest, southEast;
        private Collection<Area> areas;

        public Node(Rectangle2D bounds) {
            this.bounds = bounds;
            areas = new ArrayList<>();
        }

        public void add(Area area) {
            // An area spanning several quadrants passes this test in each of them, so it is
            // stored, and later subtracted, in every leaf it touches.
            if (!area.intersects(bounds)) return;

            if (isLeaf()) {
                addToLeaf(area);
            } else {
                addToChild(area);
            }
        }

        private void addToLeaf(Area area) {
            areas.add(area);
            if (areas.size() > MAX_SHAPE_COUNT) {
                split();
            }
        }

        private void addToChild(Area area) {
            northWest.add(area);
            northEast.add(area);
            southWest.add(area);
            southEast.add(area);
        }

        private void split() {
            if (bounds.getWidth() < MIN_SIZE || bounds.getHeight() < MIN_SIZE) {
                return;
            }
            double nodeHeight = bounds.getHeight() / 2.0;
            double nodeWidth = bounds.getWidth() / 2.0;
            northWest = new Node(new Rectangle2D.Double(bounds.getX(), bounds.getY(), nodeWidth, nodeHeight));
            northEast = new Node(new Rectangle2D.Double(bounds.getX() + nodeWidth, bounds.getY(), nodeWidth, nodeHeight));
            southWest = new Node(new Rectangle2D.Double(bounds.getX(), bounds.getY() + nodeHeight, nodeWidth, nodeHeight));
            southEast = new Node(new Rectangle2D.Double(bounds.getX() + nodeWidth, bounds.getY() + nodeHeight, nodeWidth, nodeHeight));
            for (Area area : areas) {
                addToChild(area);
            }
            areas.clear();
        }

        public Area calculate(Area originalClip) {
            // Trimming to this node's bounds first keeps each leaf's result inside its own square.
            // Without it, a sibling's untrimmed result could union back clip that another leaf had
            // just subtracted.
            Area actualClip = intersect(originalClip);
            return isLeaf() ? calculateShapes(actualClip) : calculateRegions(actualClip);
        }

        private Area calculateRegions(Area actualClip) {
            Area newClip = new Area();
            newClip.add(northWest.calculate(actualClip));
            newClip.add(northEast.calculate(actualClip));
            newClip.add(southWest.calculate(actualClip));
            newClip.add(southEast.calculate(actualClip));
            return newClip;
        }

        private Area intersect(Area originalClip) {
            Area intersection = new Area(originalClip);
            intersection.intersect(new Area(bounds));
            return intersection;
        }

        /**
         * Changing actualClip is harmless because intersect made it as a fresh copy.
         */
        private Area calculateShapes(Area actualClip) {
            for (Area area : areas) {
                actualClip.subtract(new Area(area));
            }
            return actualClip;
        }

        private boolean isLeaf() {
            // split creates all four children together, so checking one is enough.
            return northEast == null;
        }
    }
}
