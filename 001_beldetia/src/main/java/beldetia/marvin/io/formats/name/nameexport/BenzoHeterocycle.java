package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * A benzene ring fused to a heterocycle. The stand-in generator names no such system, so it
 * never creates one.
 */
abstract class BenzoHeterocycle extends SimplePart {

    BenzoHeterocycle(Molecule m) {
        super(m);
    }
}
