package beldetia.core.util.differ;

import beldetia.struc.MolBond;
import beldetia.struc.QueryBond;

/**
 * Compares two bonds property by property in a fixed order. Only the first difference found is
 * reported, so reordering the checks changes the message returned. Every check is on by default.
 */
public class DefaultBondDiffer implements BondDiffer {

    private boolean ignoreDynamicType = false;
    private boolean ignoreStereoQueryProperties = false;
    private boolean ignoreTopologyProperties = false;
    private boolean ignoreReactingCenterProperties = false;
    private boolean ignoreBoldProperty = false;
    private boolean ignoreHashedProperty = false;
    private boolean ignoreQueryStringProperties = false;
    private boolean ignoreStereo2Properties = false;
    private boolean ignoreStereo1Properties = false;
    private boolean ignoreType = false;

    @Override
    public String diff(final MolBond bond1, final MolBond bond2) {
        // Two null bonds are equal. Exactly one null is reported as a bond difference before any
        // property is read.
        if (bond1 == null && bond2 == null) {
            return null;
        }
        if (bond1 == null || bond2 == null) {
            return bond1 == null ?
                    DifferUtils.getAttributeDifferenceString("bond", "null", "not null") :
                    DifferUtils.getAttributeDifferenceString("bond", "not null", "null");
        }

        // Type goes first. When it is ignored, compareStereo2 may see bonds of different types.
        if (!ignoreType) {
            String difference = compareType(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }

        if (!ignoreStereo1Properties) {
            String difference = compareStereo1(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }

        if (!ignoreStereo2Properties) {
            String difference = compareStereo2(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }

        if (!ignoreStereoQueryProperties) {
            String difference = compareStereoQueryProperties(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }

        if (!ignoreTopologyProperties) {
            String difference = compareTopologyProperties(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }

        if (!ignoreReactingCenterProperties) {
            String difference = compareReactingCenterProperties(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }

        if (!ignoreHashedProperty) {
            String difference = compareHashedProperty(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }

        if (!ignoreBoldProperty) {
            String difference = compareBoldProperty(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }

        if (!ignoreQueryStringProperties) {
            String difference = compareQueryString(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }

        if (!ignoreDynamicType) {
            String difference = compareDynamicType(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }

        return null;
    }

    /**
     * Equal means diff found nothing under the current ignore settings.
     */
    @Override
    public boolean equals(final MolBond bond1, final MolBond bond2) {
        return diff(bond1, bond2) == null;
    }

    /**
     * Compares the concrete implementation types of the given bonds.
     * In case of QueryBond <-> not QueryBond difference is detected.
     *
     * @param bond1 the first bond
     * @param bond2 the second bond
     * @return non-null difference string if concrete implementation types differ, null otherwise
     */
    protected String compareDynamicType(final MolBond bond1, final MolBond bond2) {
        // Reports a difference only when exactly one bond is a QueryBond. Two different non-query
        // classes are treated as the same.
        if (!(bond1 instanceof QueryBond && bond2 instanceof QueryBond) &&
                (bond1 instanceof QueryBond || bond2 instanceof QueryBond)) {
            return DifferUtils.getAttributeDifferenceString("bond dynamic type",
                    bond1.getClass().getName(),
                    bond2.getClass().getName());
        }
        return null;
    }

    /**
     * Sets whether to ignore the concrete implementation type of the bonds during equality check. Bonds will be considered the same even if their types differ.
     * The default value is false.
     *
     * @param ignore a boolean value indicating whether to ignore the concrete implementation type of the bonds
     */
    public void ignoreDynamicType(final boolean ignore) {
        this.ignoreDynamicType = ignore;
    }

    /**
     * Compares the stereo query properties of the given bonds.
     *
     * @param bond1 the first bond
     * @param bond2 the second bond
     * @return non-null difference string if stereo query properties differ, null otherwise
     */
    protected String compareStereoQueryProperties(final MolBond bond1, final MolBond bond2) {
        // Each bit is checked separately, so the message shows the first bit that differs rather
        // than the combined mask.
        if ((bond1.getFlags() & MolBond.CTUNSPEC) !=
                (bond2.getFlags() & MolBond.CTUNSPEC)) {
            return DifferUtils.getAttributeDifferenceString("bond stereo query property",
                    bond1.getFlags() & MolBond.CTUNSPEC,
                    bond2.getFlags() & MolBond.CTUNSPEC);
        }
        if ((bond1.getFlags() & MolBond.STEREO_CARE) !=
                (bond2.getFlags() & MolBond.STEREO_CARE)) {
            return DifferUtils.getAttributeDifferenceString("bond stereo query property",
                    bond1.getFlags() & MolBond.STEREO_CARE,
                    bond2.getFlags() & MolBond.STEREO_CARE);
        }
        return null;
    }

    /**
     * Sets whether to ignore the stereo query properties of the bonds during equality check. Bonds will be considered the same even if their stereo query properties differ.
     * The default value is false.
     *
     * @param ignore a boolean value indicating whether to ignore the stereo query properties of the bonds
     */
    public void ignoreStereoQueryProperties(final boolean ignore) {
        this.ignoreStereoQueryProperties = ignore;
    }

    /**
     * Compares the topology properties of the given bonds.
     *
     * @param bond1 the first bond
     * @param bond2 the second bond
     * @return non-null difference string if topology properties differ, null otherwise
     */
    protected String compareTopologyProperties(final MolBond bond1, final MolBond bond2) {
        // Both bits under the mask are compared together as one value.
        if ((bond1.getFlags() & MolBond.TOPOLOGY_MASK) !=
                (bond2.getFlags() & MolBond.TOPOLOGY_MASK)) {
            return DifferUtils.getAttributeDifferenceString("bond topology property",
                    bond1.getFlags() & MolBond.TOPOLOGY_MASK,
                    bond2.getFlags() & MolBond.TOPOLOGY_MASK);
        }
        return null;
    }

    /**
     * Sets whether to ignore the topology properties of the bonds during equality check. Bonds will be considered the same even if their topology properties differ.
     * The default value is false.
     *
     * @param ignore a boolean value indicating whether to ignore the topology properties of the bonds
     */
    public void ignoreTopologyProperties(final boolean ignore) {
        this.ignoreTopologyProperties = ignore;
    }

    /**
     * Compares the reacting center properties of the given bonds.
     *
     * @param bond1 the first bond
     * @param bond2 the second bond
     * @return non-null difference string if reacting center properties differ, null otherwise
     */
    protected String compareReactingCenterProperties(final MolBond bond1, final MolBond bond2) {
        // All four bits under the mask are compared together as one value.
        if ((bond1.getFlags() & MolBond.REACTING_CENTER_MASK) !=
                (bond2.getFlags() & MolBond.REACTING_CENTER_MASK)) {
            return DifferUtils.getAttributeDifferenceString("bond reacting center property",
                    bond1.getFlags() & MolBond.REACTING_CENTER_MASK,
                    bond2.getFlags() & MolBond.REACTING_CENTER_MASK);
        }
        return null;
    }

    /**
     * Sets whether to ignore the reacting center properties of the bonds during equality check. Bonds will be considered the same even if their reacting center properties differ.
     * The default value is false.
     *
     * @param ignore a boolean value indicating whether to ignore the reacting center properties of the bonds
     */
    public void ignoreReactingCenterProperties(final boolean ignore) {
        this.ignoreReactingCenterProperties = ignore;
    }

    /**
     * Compares the bold property of the given bonds.
     *
     * @param bond1 the first bond
     * @param bond2 the second bond
     * @return non-null difference string if bold property differ, null otherwise
     */
    protected String compareBoldProperty(final MolBond bond1, final MolBond bond2) {
        if ((bond1.getFlags() & 0x40000000) !=
                (bond2.getFlags() & 0x40000000)) {
            return DifferUtils.getAttributeDifferenceString("bond bold property",
                    bond1.getFlags() & 0x40000000,
                    bond2.getFlags() & 0x40000000);
        }
        return null;
    }

    /**
     * Sets whether to ignore the bold property of the bonds during equality check. Bonds will be considered the same even if their bold property differ.
     * The default value is false.
     *
     * @param ignore a boolean value indicating whether to ignore the bold property of the bonds
     */
    public void ignoreBoldProperty(final boolean ignore) {
        this.ignoreBoldProperty = ignore;
    }

    /**
     * Compares the hashed property of the given bonds.
     *
     * @param bond1 the first bond
     * @param bond2 the second bond
     * @return non-null difference string if hashed property differ, null otherwise
     */
    protected String compareHashedProperty(final MolBond bond1, final MolBond bond2) {
        if ((bond1.getFlags() & 0x80000000) !=
                (bond2.getFlags() & 0x80000000)) {
            return DifferUtils.getAttributeDifferenceString("bond hashed property",
                    bond1.getFlags() & 0x80000000,
                    bond2.getFlags() & 0x80000000);
        }

        return null;
    }

    /**
     * Sets whether to ignore the hashed property of the bonds during equality check. Bonds will be considered the same even if their hashed property differ.
     * The default value is false.
     *
     * @param ignore a boolean value indicating whether to ignore the hashed property of the bonds
     */
    public void ignoreHashedProperty(final boolean ignore) {
        this.ignoreHashedProperty = ignore;
    }

    /**
     * Compares the query string properties of the given bonds.
     *
     * @param bond1 the first bond
     * @param bond2 the second bond
     * @return non-null difference string if query string properties differ, null otherwise
     */
    protected String compareQueryString(final MolBond bond1, final MolBond bond2) {
        // A null and a non-null query string differ. Two non-null strings are compared with
        // case-sensitive equals.
        if (bond1.getQuerystr() == null && bond2.getQuerystr() == null) {
            return null;
        }
        if (bond1.getQuerystr() == null || bond2.getQuerystr() == null) {
            return DifferUtils.getAttributeDifferenceString("bond query string", bond1.getQuerystr(), bond2.getQuerystr());
        } else {
            if (!bond1.getQuerystr().equals(bond2.getQuerystr())) {
                return DifferUtils.getAttributeDifferenceString("bond query string", bond1.getQuerystr(), bond2.getQuerystr());
            }
        }
        return null;
    }

    /**
     * Sets whether to ignore the query string properties of the bonds during equality check. Bonds will be considered the same even if their query string properties differ.
     * The default value is false.
     *
     * @param ignore a boolean value indicating whether to ignore the query string properties of the bonds
     */
    public void ignoreQueryStringProperties(final boolean ignore) {
        this.ignoreQueryStringProperties = ignore;
    }

    /**
     * Compares the CIS/TRANS properties of the given bonds. Only considered if the first bond's type is 2, 4 or 7.
     *
     * @param bond1 the first bond
     * @param bond2 the second bond
     * @return non-null difference string if CIS/TRANS properties differ, null otherwise
     */
    protected String compareStereo2(final MolBond bond1, final MolBond bond2) {
        // Only the first bond's type decides whether this check runs, so a non-matching first bond
        // skips it even if the second would match.
        if (bond1.getType() == MolBond.DOUBLE || bond1.getType() == MolBond.AROMATIC || bond1.getType() == MolBond.DOUBLE_OR_AROMATIC) {
            // Calculated stereo is compared only when the stored flags agree, since a flag
            // difference is reported first.
            if ((bond1.getFlags() & 0xc0) !=
                    (bond2.getFlags() & 0xc0)) {
                return DifferUtils.getAttributeDifferenceString("bond CIS|TRANS flags",
                        bond1.getFlags() & 0xc0,
                        bond2.getFlags() & 0xc0);
            } else if (bond1.calcStereo2() != bond2.calcStereo2()) {
                return DifferUtils.getAttributeDifferenceString("bond calculated CIS|TRANS information",
                        bond1.calcStereo2(),
                        bond2.calcStereo2());
            }
        }
        return null;
    }

    /**
     * Sets whether to ignore the CIS/TRANS properties of the bonds during equality check. Bonds will be considered the same even if their CIS/TRANS properties differ.
     * The default value is false.
     *
     * @param ignore a boolean value indicating whether to ignore the CIS/TRANS properties of the bonds
     */
    public void ignoreStereo2Properties(final boolean ignore) {
        this.ignoreStereo2Properties = ignore;
    }

    /**
     * Compares the UP/DOWN properties of the given bonds.
     *
     * @param bond1 the first bond
     * @param bond2 the second bond
     * @return non-null difference string if UP/DOWN properties differ, null otherwise
     */
    protected String compareStereo1(final MolBond bond1, final MolBond bond2) {
        // Both bits under the mask are compared together, so the report shows the masked values of
        // both bonds.
        if ((bond1.getFlags() & MolBond.STEREO1_MASK) != (bond2.getFlags() & MolBond.STEREO1_MASK)) {
            return DifferUtils.getAttributeDifferenceString("bond UP|DOWN information",
                    bond1.getFlags() & MolBond.STEREO1_MASK, bond2.getFlags() & MolBond.STEREO1_MASK);
        }
        return null;
    }

    /**
     * Sets whether to ignore the UP/DOWN properties of the bonds during equality check. Bonds will be considered the same even if their UP/DOWN properties differ.
     * The default value is false.
     *
     * @param ignore a boolean value indicating whether to ignore the UP/DOWN properties of the bonds
     */
    public void ignoreStereo1Properties(final boolean ignore) {
        this.ignoreStereo1Properties = ignore;
    }

    /**
     * Compares the types of the given bonds.
     *
     * @param bond1 the first bond
     * @param bond2 the second bond
     * @return non-null difference string if types differ, null otherwise
     */
    protected String compareType(final MolBond bond1, final MolBond bond2) {
        if (bond1.getType() != bond2.getType()) {
            return DifferUtils.getAttributeDifferenceString("bond type", bond1.getType(), bond2.getType());
        }
        return null;
    }

    /**
     * Sets whether to ignore the types of the bonds during equality check. Bonds will be considered the same even if their types differ.
     * The default value is false.
     *
     * @param ignore a boolean value indicating whether to ignore the types of the bonds
     */
    public void ignoreType(final boolean ignore) {
        this.ignoreType = ignore;
    }

}
