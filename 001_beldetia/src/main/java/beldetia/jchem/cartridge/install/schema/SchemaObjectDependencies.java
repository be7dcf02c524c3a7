/*
 * Builds a dependency graph of the schema's objects from the database dictionary and turns it into
 * an ordered list of upgrade steps, with each object's dependees placed before the object. build
 * must run first. It reads same-owner dependency pairs and links them into Node objects, keeping
 * every node in flat for lookup and only the nodes that nothing depends on in topDependents.
 * getUpgradeSteps then walks depth first from those top nodes and takes each node's steps from a
 * copy of the given object list. Objects the graph never reached are appended at the end.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchemaObjectDependencies {
    private static final Logger logger = Logger.getLogger(SchemaObjectDependencies.class.getName());
    
    /**
     * One row of the dependency view: pendent depends on pendee.
     */
    private static class DependencyPair {
        private SchemaObjectId pendent;
        private SchemaObjectId pendee;
        
        @Override
        public String toString() {
            return "DependencyPair[dpendent=" + pendent + ",dpendee=" + pendee + "]";
        }
    }
    
    /**
     * Graph vertex for one schema object. Equality and hash use only the object id, so
     * topDependents.remove finds a node by its id. planned records that its steps were already
     * emitted, because one dependee can be reached through several dependents.
     */
    private static class Node {
        private SchemaObjectId o;
        private List<Node> dependees = new ArrayList<Node>();
        public boolean planned;
        
        public Node(SchemaObjectId o, Node dependee) {
            if (o == null) {
                throw new IllegalArgumentException("Schema object id must not be null");
            }
            this.o = o;
            if (dependee != null) {
                dependees.add(dependee);
            }
        }
        
        @Override
        public String toString() {
            return "PlSqlProgramDependencies.Node[o=" + o + "dependees=" + dependees + "]";
        }
        
        @Override
        public int hashCode() {
            return o.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            Node other = (Node) obj;
            return o.equals(other.o);
        }
    }
    
    /**
     * flat holds each node once and is searched linearly by find; topDependents holds only the
     * nodes not yet seen as a dependee of anything.
     */
    private List<Node> flat = new ArrayList<Node>(); //used for lookup
    private List<Node> topDependents = new ArrayList<Node>();//used for iteration
    
    
    public void build(Schema schema) throws SQLException {
        List<DependencyPair> pairList = buildPairList(schema);
        build(pairList);
        if (logger.isLoggable(Level.FINEST)) {
            logTop();
        }
    }
    
    private List<DependencyPair> buildPairList(Schema schema) throws SQLException {
        List<DependencyPair> list = new ArrayList<DependencyPair>();
        // Only dependencies whose referenced object has the same owner and exists are read. The
        // owner is bound upper-cased. Closing the statement in finally also closes its result set.
        String sql = new StringBuilder()
            .append("select type, name, referenced_type, referenced_name from all_dependencies ")
            .append("where referenced_owner = owner ")
            .append("and owner = ? ")
            .append("and referenced_type <> 'NON-EXISTENT' ")
            .toString();
        String owner = schema.getUsername().toUpperCase();
        PreparedStatement stmt = schema.getConnection().prepareStatement(sql);
        try {
            stmt.setString(1, owner);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                DependencyPair pair = new DependencyPair();
                pair.pendent = new SchemaObjectId(rs.getString("type"), rs.getString("name"));
                pair.pendee = new SchemaObjectId(rs.getString("referenced_type"), rs.getString("referenced_name"));
                list.add(pair);
            }
            return list;
        } finally {
            stmt.close();
        }
    }
    
    /**
     * Example: pairs (A→B) then (B→C). For the first pair neither node exists, so B is created in
     * flat only, and A is created with dependee B and added to both lists. For the second pair B
     * is found, and C is created and added to B's dependees. topDependents ends as [A], and the
     * steps later come out as C, B, A.
     */
    private void build(List<DependencyPair> pairs) {
        for(DependencyPair pair : pairs) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("pair=" + pair);
            }
            Node pendent = find(pair.pendent, flat);
            Node pendee = find(pair.pendee, flat);
            
            
            // A pendent seen for the first time starts as a top dependent. One that already exists
            // was created earlier as a dependee, so it stays out of topDependents.
            if (pendent == null) {
                pendee = checkCreatePendee(pendee, pair.pendee);
                pendent = new Node(pair.pendent, pendee);
                flat.add(pendent);
                topDependents.add(pendent);
            } else {
                pendee = checkCreatePendee(pendee, pair.pendee);
                pendent.dependees.add(pendee);
            }
            if (logger.isLoggable(Level.FINEST)) {
                logTop();
            }
        }
    }

    /**
     * Returns the existing node or creates one in flat only. An existing node is now known to be
     * depended on, so it is dropped from topDependents if it is there.
     */
    private Node checkCreatePendee(Node pendeeNode, SchemaObjectId pendee) {
        if (logger.isLoggable(Level.FINEST) && pendee.getName().equals("JCC_IDX_STATS")) {
            logger.finest("pendee=" + pendee);
        }

        if (pendeeNode == null) {
            pendeeNode = new Node(pendee, null);
            flat.add(pendeeNode);
        } else {
            boolean found = topDependents.remove(pendeeNode);
            if (logger.isLoggable(Level.FINEST) && pendee.getName().equals("JCC_IDX_STATS")) {
                logger.finest((found ? "" : "NOT ") + "found in topDendependts");
            }
        }
        return pendeeNode;
    }
    
    
    private Node find(SchemaObjectId id, List<Node> list) {
        for(Node n : list) {
            if (n.o.equals(id)) {
                return n;
            }
        }
        return null;
    }
    
    /**
     * findSteps removes matched objects from cpy, so the final loop appends steps only for objects
     * the graph did not reach, in list order. The walk clears topDependents and the dependee
     * lists, so a second call without a new build puts every object in that final loop.
     */
    public List<UpgradeStep> getUpgradeSteps(List<? extends SchemaObject> objList) throws Exception {
        //We recursively iterate the hierarchy from the top dependents, dependees first.
        //For each iterated node, we select the steps from the objList and add them to the output list.
        
        List<UpgradeStep> seq = new ArrayList<UpgradeStep>();
        List<SchemaObject> cpy = new ArrayList<SchemaObject>();
        cpy.addAll(objList);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Object list copy: " + cpy);
        }
        recurse(topDependents,seq, cpy);
        
        //Other objects (independent of pl-sql program): 
        for(SchemaObject so : cpy) {
            seq.addAll(so.getUpgradeSteps());
        }
        
        return seq;
    }

    /**
     * Clearing each list after its loop empties topDependents and every visited dependee list.
     */
    private void recurse(List<Node> list, List<UpgradeStep> seq, List<? extends SchemaObject> objList) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("list=" + list);
        }
        for(Node n : list) {
            // Recursing first puts all of a node's dependees' steps before its own.
            recurse(n.dependees,seq, objList); 
            if (!n.planned) {
                List<UpgradeStep> steps = findSteps(n.o, objList);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Object list copy: " + objList);
                }
                seq.addAll(steps);
                n.planned = true;
            }
        } 
        //All of the dependees are added to seq by now...
        list.clear();
    }
    
    
    /**
     * Takes the first object with the given id out of objList and returns its steps. A node with
     * no matching object throws, so every object named in the dependency pairs must be in the list
     * passed to getUpgradeSteps.
     */
    private List<UpgradeStep> findSteps(SchemaObjectId o, List<? extends SchemaObject> objList) throws Exception {
        Iterator<? extends SchemaObject> iter = objList.iterator();
        while (iter.hasNext()) {
            SchemaObject schemaObject = iter.next();
            if (schemaObject.id.equals(o)) {
                iter.remove();
                return schemaObject.getUpgradeSteps();
            }
        }
        throw new RuntimeException(o + " could not be found in " + objList);
    }
    
    
    private void logTop() {
        StringBuilder b = new StringBuilder();
        for(Node n : topDependents) {
            if (b.length() > 0) {
                b.append(",");
            }
            b.append(n.o);
        }
        logger.finest("top=" + b.toString());
    }
    
}
