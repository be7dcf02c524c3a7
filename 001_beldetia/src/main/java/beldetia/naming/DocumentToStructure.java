package beldetia.naming;

/**
 * The Document to Structure feature: finding chemical names, CAS numbers, SMILES and InChI
 * strings in documents and converting them to structures (see
 * {@link beldetia.naming.document.D2S}); its log messages are filed under this class.
 */
public final class DocumentToStructure {

    private DocumentToStructure() {
    }
}
