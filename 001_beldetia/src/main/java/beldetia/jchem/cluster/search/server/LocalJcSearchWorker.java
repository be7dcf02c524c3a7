package beldetia.jchem.cluster.search.server;

import beldetia.struc.Molecule;

/**
 * The search done by a worker of a node, inside the node's JVM. The class is
 * named by the system property
 * <code>beldetia.jchem.cluster.search.local.worker.impl</code>.
 */
public interface LocalJcSearchWorker {

    void setQuery(Molecule query);

    void setSearchType(int searchType);

    boolean isMatching(String structure);
}
