package org.tornenex.genee.gui.actions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.tornenex.genee.application.UserUtil;
import org.tornenex.genee.compound.MolarConcentration;

import beldetia.struc.Molecule;

/**
 * The data types an annotation can be shown and edited as, each with the class its values have.
 */
public enum MetadataDataType {

    TEXT("Text", String.class),
    NUMBER("Number", Float.class),
    URL("URL", java.net.URL.class),
    DATE("Date", Date.class),
    MOLECULE("Molecule", Molecule.class),
    MOLAR_CONCENTRATION("Molar Concentration", MolarConcentration.class);

    private final String label;

    private final Class<?> valueClass;

    MetadataDataType(String label, Class<?> valueClass) {
        this.label = label;
        this.valueClass = valueClass;
    }

    /**
     * The value class of a type.
     */
    public static Class<?> getClass(MetadataDataType type) {
        return type.valueClass;
    }

    /**
     * The type whose values the given class holds; text for anything not listed.
     */
    public static MetadataDataType getType(Class<?> c) {
        if (c != null) {
            if (Number.class.isAssignableFrom(c)) {
                return NUMBER;
            }
            for (MetadataDataType type : values()) {
                if (type.valueClass.isAssignableFrom(c)) {
                    return type;
                }
            }
        }
        return TEXT;
    }

    /**
     * The types a user may choose: molecules only for in-house users, as in the annotation popup.
     */
    public static MetadataDataType[] getAllowedValues() {
        List<MetadataDataType> list = new ArrayList<MetadataDataType>();
        list.add(TEXT);
        list.add(NUMBER);
        list.add(URL);
        list.add(DATE);
        if (UserUtil.isBroadUser()) {
            list.add(MOLECULE);
        }
        return list.toArray(new MetadataDataType[0]);
    }

    @Override
    public String toString() {
        return label;
    }
}
