package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * A fused ring system named from its components. The stand-in generator names no such system,
 * so it never creates one.
 */
abstract class GeneralFusedRingSystem extends SimplePart {

    GeneralFusedRingSystem(Molecule m) {
        super(m);
    }
}
