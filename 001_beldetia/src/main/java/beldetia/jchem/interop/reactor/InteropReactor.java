package beldetia.jchem.interop.reactor;

import beldetia.reaction.ReactionException;
import beldetia.reaction.Standardizer;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Transform;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Runs a prepared reaction on a set of reactants: the reactants, standardized
 * when the reaction has a standardizer, are put side by side and the reaction
 * transformation (CDK SMIRKS) is applied to each match. Each distinct
 * outcome gives one product molecule (its fragments are the products of
 * that outcome), carrying the product id built from the reactant ids. When
 * the reaction maps hydrogen atoms, the hydrogens of the reactants are made
 * explicit for the matching and implicit again in the products.
 */
public class InteropReactor implements InteropReactorConsts {

    /**
     * @param reactantIds the ids of the reactant slots, used for reactants without their own id; may be null
     * @return the products, one molecule for each outcome; empty when the reaction does not apply
     * @throws ReactionException if the reactants cannot be processed
     */
    public Molecule[] reactCore(CachedReactData rData, Reactant[] reactants, String[] reactantIds)
            throws ReactionException {
        try {
            Molecule all = new Molecule();
            String[] ids = new String[reactants.length];
            Standardizer standardizer = rData.getStandardizer();
            for (int i = 0; i < reactants.length; i++) {
                Molecule m = reactants[i].getMolecule().cloneMolecule();
                if (standardizer != null) {
                    standardizer.standardize(m);
                }
                all.fuse(m);
                ids[i] = reactants[i].getReactantId() != null ? reactants[i].getReactantId()
                        : (reactantIds != null && i < reactantIds.length ? reactantIds[i] : null);
            }
            String productId = rData.getSynthCodeInfo().createProductId(ids);
            IAtomContainer input = CDKConverter.toCDK(all);
            Kekulization.kekulize(input);
            SmartsPattern.prepare(input);
            boolean explicitH = rData.isMappingHydrogens();
            if (explicitH) {
                AtomContainerManipulator.convertImplicitToExplicitHydrogens(input);
            }
            List<Molecule> products = new ArrayList<Molecule>();
            Set<String> seen = new HashSet<String>();
            SmilesGenerator unique = new SmilesGenerator(SmiFlavor.Unique);
            for (IAtomContainer result : rData.getTransform().apply(input, Transform.Mode.Unique)) {
                if (explicitH) {
                    result = AtomContainerManipulator.suppressHydrogens(result);
                }
                if (!seen.add(unique.create(result))) {
                    continue;
                }
                Molecule p = CDKConverter.fromCDK(result);
                if (productId != null) {
                    p.setProperty(PRODUCT_ID_PROPERTY, productId);
                }
                products.add(p);
            }
            return products.toArray(new Molecule[products.size()]);
        } catch (Exception e) {
            throw new ReactionException("Reaction " + rData.getReaction() + " failed: " + e.getMessage(), e);
        }
    }
}
