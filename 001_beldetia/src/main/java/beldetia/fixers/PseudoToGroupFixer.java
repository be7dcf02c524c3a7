package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

/**
 * Converts pseudo atoms whose label is a known abbreviation into abbreviated groups, as the
 * alias to group fixer does.
 */
@FixerInfo(name = "Pseudo To Group Fixer",
        description = "Converts pseudo atoms to abbreviated groups if the pseudo label is a known abbreviated group",
        actionStringToken = "pseudotogroup",
        errorTypes = StructureCheckerErrorType.PSEUDO_ATOM)
public class PseudoToGroupFixer extends AliasToGroupFixer {
}
