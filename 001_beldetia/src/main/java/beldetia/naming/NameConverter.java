package beldetia.naming;

import beldetia.struc.Molecule;

/**
 * Converts names of one kind (dictionary names, CAS numbers, systematic names...) to structures.
 */
public interface NameConverter {

    /**
     * Converts the name.
     *
     * @return the structure, or null if this converter does not handle such names
     * @throws NameFormatException if the name is of this kind but cannot be converted
     */
    Molecule convert(String name) throws NameFormatException;

    /**
     * Sets data mining (prefix) mode, in which the longest convertible beginning of a text is
     * looked for.
     *
     * @return false if the converter does not support the mode
     */
    boolean setPrefixMode(boolean prefixMode);
}
