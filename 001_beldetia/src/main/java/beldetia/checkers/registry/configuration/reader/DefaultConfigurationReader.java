package beldetia.checkers.registry.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.fixers.StructureFixer;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the checker and fixer classes that come with the toolkit.
 */
public class DefaultConfigurationReader {

    private static final String CHECKER_PACKAGE = "beldetia.checkers.";
    private static final String FIXER_PACKAGE = "beldetia.fixers.";

    private static final String[] CHECKERS = {
        "AbbreviatedGroupChecker", "AliasChecker", "AromaticityErrorChecker", "AtomMapChecker",
        "AtomQueryPropertyChecker", "AtomValueChecker", "AttachedDataChecker", "BondAngleChecker",
        "BondLengthChecker", "ChiralFlagErrorChecker", "CoordinationSystemErrorChecker",
        "CovalentCounterionChecker", "CrossedDoubleBondChecker", "EmptyStructureChecker",
        "ExplicitHydrogenChecker", "ExplicitLonePairChecker", "IsotopeChecker", "MetalloceneChecker",
        "MissingAtomMapChecker", "MoleculeChargeChecker", "MulticenterChecker",
        "MultipleComponentChecker", "OCRErrorChecker", "OverlappingAtomsChecker",
        "OverlappingBondsChecker", "PseudoAtomChecker", "QueryAtomChecker", "QueryBondChecker",
        "RacemateChecker", "RadicalChecker", "RareElementChecker", "RatomChecker",
        "ReactionMapErrorChecker", "RgroupAttachmentCountErrorChecker", "RgroupAttachmentErrorChecker",
        "RgroupOrphanAttachmentErrorChecker", "RgroupReferenceErrorChecker", "RingStrainErrorChecker",
        "SolventChecker", "StarAtomChecker", "SubstructureChecker", "ThreeDimensionChecker",
        "UnbalancedReactionChecker", "ValenceErrorChecker", "ValencePropertyChecker",
        "WedgeErrorChecker", "WigglyDoubleBondChecker"
    };

    private static final String[] FIXERS = {
        "AliasToAtomFixer", "AliasToGroupFixer", "AliasToCarbonFixer", "RemoveAliasFixer",
        "ClearAbsoluteStereoFixer", "CleanFixer", "ContractGroupFixer", "ExpandGroupFixer",
        "UngroupFixer", "ConvertToElementalFormFixer", "ConvertToIonicFormFixer",
        "ConvertToMetalloceneFormFixer", "CrossedDoubleBondFixer", "CrossedToWigglyFixer",
        "RearomatizeFixer", "DearomatizeFixer", "FixRgroupAttachmentFixer", "FixValenceFixer",
        "MapMoleculeFixer", "MapReactionFixer", "NeutralizeFixer", "PseudoToGroupFixer",
        "RemoveExplicitHydrogenFixer", "RemoveAtomFixer", "RemoveAtomMapFixer",
        "RemoveAtomQueryPropertyFixer", "RemoveAtomValueFixer", "RemoveAttachedDataFixer",
        "RemoveBondFixer", "RemoveRadicalFixer", "RemoveValencePropertyFixer",
        "RemoveZCoordinateFixer", "TransformFixer", "WedgeCleanFixer"
    };

    /**
     * @return the checker classes, in the order they are offered
     */
    public List<Class<? extends StructureChecker>> getCheckerClasses() {
        List<Class<? extends StructureChecker>> result = new ArrayList<Class<? extends StructureChecker>>();
        for (String name : CHECKERS) {
            result.add(load(CHECKER_PACKAGE + name, StructureChecker.class));
        }
        return result;
    }

    /**
     * @return the fixer classes; for an error type, the fixer listed first is its default
     */
    public List<Class<? extends StructureFixer>> getFixerClasses() {
        List<Class<? extends StructureFixer>> result = new ArrayList<Class<? extends StructureFixer>>();
        for (String name : FIXERS) {
            result.add(load(FIXER_PACKAGE + name, StructureFixer.class));
        }
        return result;
    }

    private static <T> Class<? extends T> load(String className, Class<T> type) {
        try {
            return Class.forName(className).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Missing class: " + className, e);
        }
    }
}
