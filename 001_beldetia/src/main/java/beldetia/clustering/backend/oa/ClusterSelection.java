package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.ClusterNode;
import beldetia.clustering.backend.HC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The clusters an output action writes: a level ("f", "fine", "finest",
 * "l", "lower", "lowest" for level 1; "r", "rough", "roughest", "u", "upper"
 * for the top level; "+N"/"-N" appended moves N levels), an order ("ascs",
 * "descs" by size) and selections of sizes ("s" + list) and identifiers
 * ("id" + list), where a list is "all" or comma separated values and
 * intervals such as "-4,6,8-10,12-".
 */
class ClusterSelection {

    private boolean top = false;
    private int offset = 0;
    private int order = 0;
    private String sizes = "all";
    private String ids = "all";

    /**
     * @param opts the options separated by ';', may be null
     * @throws OAException for an invalid option
     */
    ClusterSelection(String opts) throws OAException {
        if (opts == null) {
            return;
        }
        for (String o : opts.split(";")) {
            o = o.trim();
            if (o.length() == 0) {
                continue;
            }
            if (o.equals("ascs")) {
                order = 1;
            } else if (o.equals("descs")) {
                order = -1;
            } else if (o.equals("all")) {
                ids = "all";
            } else if (o.startsWith("id")) {
                ids = check(o.substring(2));
            } else if (o.startsWith("s") && o.length() > 1
                    && (Character.isDigit(o.charAt(1)) || o.charAt(1) == '-' || o.startsWith("sall"))) {
                sizes = check(o.substring(1));
            } else {
                parseLevel(o);
            }
        }
    }

    private void parseLevel(String o) throws OAException {
        String name = o;
        int sign = Math.max(o.indexOf('+'), o.indexOf('-'));
        if (sign > 0) {
            name = o.substring(0, sign);
            try {
                offset = Integer.parseInt(o.substring(sign + (o.charAt(sign) == '+' ? 1 : 0)));
            } catch (NumberFormatException e) {
                throw new OAException("Invalid level step: " + o);
            }
        }
        if (name.equals("f") || name.equals("fine") || name.equals("finest") || name.equals("l")
                || name.equals("lower") || name.equals("lowest")) {
            top = false;
        } else if (name.equals("r") || name.equals("rough") || name.equals("roughest")
                || name.equals("u") || name.equals("upper")) {
            top = true;
        } else {
            throw new OAException("Invalid cluster export option: " + o);
        }
    }

    private static String check(String list) throws OAException {
        if (list.equals("all")) {
            return list;
        }
        for (String part : list.split(",")) {
            if (!part.trim().matches("\\d+|\\d*-\\d*") || part.trim().equals("-")) {
                throw new OAException("Invalid list: " + list);
            }
        }
        return list;
    }

    /**
     * Whether a value is in a list.
     */
    static boolean contains(String list, int v) {
        if (list.equals("all")) {
            return true;
        }
        for (String part : list.split(",")) {
            part = part.trim();
            int dash = part.indexOf('-');
            if (dash < 0) {
                if (Integer.parseInt(part) == v) {
                    return true;
                }
            } else {
                String lo = part.substring(0, dash);
                String hi = part.substring(dash + 1);
                if ((lo.length() == 0 || v >= Integer.parseInt(lo))
                        && (hi.length() == 0 || v <= Integer.parseInt(hi))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The level selected in a hierarchy, within 1 and its top level. */
    int getLevel(HC hc) {
        int n = Math.max(hc.getLevelCount(), 1);
        int level = (top ? n : 1) + offset;
        return Math.max(1, Math.min(n, level));
    }

    /** The clusters selected, in the order asked for. */
    List<ClusterNode> select(HC hc) {
        List<ClusterNode> result = new ArrayList<ClusterNode>();
        for (ClusterNode c : hc.getLevelGroup(getLevel(hc))) {
            if (contains(ids, c.getId()) && contains(sizes, c.getSize())) {
                result.add(c);
            }
        }
        if (order != 0) {
            Collections.sort(result, new Comparator<ClusterNode>() {
                public int compare(ClusterNode x, ClusterNode y) {
                    return order * (x.getSize() - y.getSize());
                }
            });
        }
        return result;
    }
}
