package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Common names of structures.
 */
class TraditionalDictionaryFromStructure {

    private TraditionalDictionaryFromStructure() {
    }

    /**
     * @throws IUPACNamer.Error if the structure has no common name
     */
    static String getTraditionalName(Molecule m) {
        String name = TraditionalDictionary.getTraditionalName(Util.getDictionarySmiles(Canonicalizer.prepareForS2N(m)));
        if (name == null) {
            throw new IUPACNamer.Error("No common name known");
        }
        return name;
    }
}
