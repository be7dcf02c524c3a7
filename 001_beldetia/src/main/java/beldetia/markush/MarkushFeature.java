package beldetia.markush;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A feature is identified by its type and its data index. Equality and hash both use these two
 * fields, so a feature works as a hash key.
 */
public class MarkushFeature implements Serializable
{
    static final long serialVersionUID = 8770437891053649928L;

    /**
     * Upper limit on the repetition count enumerated for a repeating unit.
     */
    public static final int MAX_ENUM_COUNT = 10;

    public static final int RGROUP = 6;

    public static final int LINKNODE = 3;

    public static final int REPUNIT = 5;

    public static final int ATOMLIST = 1;

    public static final int BONDLIST = 2;

    public static final int MULTIBOND = 4;

    private int type;

    private int data;

    /**
     * Computed once, which holds because type and data are set only in the constructor.
     */
    private int hashCode;

    public MarkushFeature(int type, int data)
    {
        this.type = type;
        this.data = data;
        int[] hash = new int[] { type, data };
        hashCode = Arrays.hashCode(hash);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MarkushFeature))
            return false;
        MarkushFeature mf = (MarkushFeature)o;
        if (this.type != mf.type)
            return false;
        if (this.data != mf.data)
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        return hashCode;
    }

    public int getType()
    {
        return type;
    }

    public int getData()
    {
        return data;
    }

    /**
     * Calculates the data of a multiple feature.
     * 
     * @param index1
     *            The index of the first atom.
     * @param index2
     *            The index of the second atom.
     * @param atomCount
     *            The total number of atoms.
     */
    public static int calcMultiBondData(int index1, int index2, int atomCount)
    {
        // Encodes two atom indices in one int. For index1 = 2, index2 = 5 and atomCount = 10 the
        // result is 52. Decoding needs 0 <= index1 < atomCount, and atomCount * index2 must fit in
        // an int.
        return index1 + atomCount * index2;
    }

    /**
     * Returns the value of the variable atom stored by in the data field for multi bond features.
     * 
     * @param data
     *        The data field value of the <code>MarkushFeature</code> instance to reverse.
     * @param atomCount
     *        The number of atoms.
     * @return
     *        The index of the atom.
     */
    public static int calcVariableAtomIndex(int data, int atomCount)
    {
        // Inverse of calcMultiBondData. For data 52 and atomCount 10 this gives 2.
        return data % atomCount;
    }

    /**
     * Returns the value of the fixed atom stored by in the data field for multi bond features.
     * 
     * @param data
     *        The data field value of the <code>MarkushFeature</code> instance to reverse.
     * @param atomCount
     *        The number of atoms.
     * @return
     *        The index of the atom.
     */
    public static int calcFixedAtomIndex(int data, int atomCount)
    {
        // For data 52 and atomCount 10 this gives 5.
        return data / atomCount;
    }

    private static String getTypeString(int type)
    {
        switch (type)
        {
        case RGROUP:
            return "RG";
        case LINKNODE:
            return "LN";
        case MULTIBOND:
            return "MB";
        case REPUNIT:
            return "RU";
        case ATOMLIST:
            return "AL";
        case BONDLIST:
            return "BL";
        default:
            return null;
        }
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getTypeString(type));
        // Shown one-based: data 3 of a link node prints as "LN:4". An unknown type prints "null".
        buffer.append(":" + (data + 1));
        return buffer.toString();
    }
}
