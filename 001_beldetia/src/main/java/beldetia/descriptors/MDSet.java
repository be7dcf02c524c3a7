package beldetia.descriptors;

/**
 * The descriptors of one structure, with its id.
 */
public class MDSet {

    private final MolecularDescriptor[] descriptors;
    private int id;

    public MDSet(int count) {
        descriptors = new MolecularDescriptor[count];
    }

    public MolecularDescriptor getDescriptor(int i) {
        return descriptors[i];
    }

    public void setDescriptor(int i, MolecularDescriptor d) {
        descriptors[i] = d;
    }

    public int getDescriptorCount() {
        return descriptors.length;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
