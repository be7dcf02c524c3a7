/*
 * Stand-in for ncsa.hdf.hdf5lib.HDF5Constants of the HDF Java library: the served
 * org.hdfgroup:hdf-java needs native libraries that no registry serves and fails when the class
 * loads. genee reads and writes HDF5 through the pure Java io.jhdf library; this class only holds
 * the data type constant it names.
 */
package ncsa.hdf.hdf5lib;

public class HDF5Constants {
    /** Big-endian 32-bit IEEE float. */
    public static final int H5T_IEEE_F32BE = 1;

    private HDF5Constants() {
    }
}
