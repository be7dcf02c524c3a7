package beldetia.marvin.alignment;

/**
 * Potential that keeps two nodes of one molecule apart; its radius is set from the nodes' van der
 * Waals radii.
 */
interface ProximityPotential extends PotentialFunction, VanDerWaalsInterface {
}
