package beldetia.reaction;

import beldetia.struc.Molecule;

/**
 * An abbreviated group: its abbreviation and structure.
 */
public class GroupDefinition {

    private final String abbreviation;
    private final Molecule group;

    public GroupDefinition(String abbreviation, Molecule group) {
        this.abbreviation = abbreviation;
        this.group = group;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public Molecule getGroup() {
        return group;
    }
}
