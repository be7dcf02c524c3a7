/*
 * Stub local worker that prints each call, tagged with the current thread's name, to standard
 * output and always reports no match.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.struc.Molecule;

public class TestLocalWorker implements LocalJcSearchWorker {

    public boolean isMatching(final String structure) {
        print("isMatching: " + structure);
        return false;
    }

    public void setQuery(final Molecule query) {
        // The query is printed in cxsmiles format, so a null query throws a NullPointerException
        // here.
        print("setQuery: " + query.toFormat("cxsmiles"));
    }

    public void setSearchType(final int searchType) {
        print("setSearchType: " + searchType);
    }
    
    private void print(final String message) {
        System.out.println("[" + Thread.currentThread().getName() + "]: " + message);
    }
    
}
