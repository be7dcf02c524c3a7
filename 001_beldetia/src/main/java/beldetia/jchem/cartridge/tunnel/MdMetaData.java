package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Description of a molecular descriptor attached to an index.
 */
public class MdMetaData implements Serializable
{
    /** the name of the descriptor */
    public String name;
    /** the descriptor type (the name of its generator) */
    public String type;
    /** the generator's settings */
    public String settings;
    /** the table holding the descriptor values */
    public String tableName;

    public MdMetaData()
    {
    }

    public MdMetaData(String name, String type, String settings, String tableName)
    {
        this.name = name;
        this.type = type;
        this.settings = settings;
        this.tableName = tableName;
    }

    public String toString()
    {
        return "MdMetaData[name=" + name + ", type=" + type + ", tableName=" + tableName + "]";
    }
}
