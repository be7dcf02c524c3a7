package beldetia.formats;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;

/**
 * A molecule file format: its name, description, file extensions, properties and the classes
 * that read and write it. Import and export modules are found by class name; where a format
 * lists several classes the first one that can be loaded is used.
 */
public final class MFileFormat {

    /** The format can be written. */
    public static final long F_EXPORT = 1;
    /** The format can be read. */
    public static final long F_IMPORT = 2;
    /** The format holds molecules. */
    public static final long F_MOLECULE = 4;
    /** The format holds reactions. */
    public static final long F_REACTION = 8;
    /** The format holds queries. */
    public static final long F_QUERY = 16;
    /** A file may hold several records. */
    public static final long F_MULTI = 32;
    /** Binary format. */
    public static final long F_BINARY = 64;
    /** Image format. */
    public static final long F_IMAGE = 128;
    /** Not offered in file dialogs (compression, documents). */
    public static final long F_INTERNAL = 256;

    private static final String IO = "beldetia.marvin.io.";
    private static final String F = IO + "formats.";
    private static final long MOLIO = F_IMPORT | F_EXPORT | F_MOLECULE;

    public static final MFileFormat MOL = new MFileFormat("mol", "MDL Molfile", new String[] {"mol", "mdl"},
            MOLIO | F_REACTION | F_QUERY, new String[] {F + "mdl.MolImport"}, new String[] {F + "mdl.MolExport"},
            F + "mdl.MdlRecordReader", true);
    public static final MFileFormat SDF = new MFileFormat("sdf", "MDL SDfile", new String[] {"sdf", "sd"},
            MOLIO | F_QUERY | F_MULTI, new String[] {F + "mdl.MolImport"}, new String[] {F + "mdl.MolExport"},
            F + "mdl.MdlRecordReader", true);
    public static final MFileFormat RXN = new MFileFormat("rxn", "MDL Rxnfile", new String[] {"rxn"},
            F_IMPORT | F_EXPORT | F_REACTION, new String[] {F + "mdl.MolImport"}, new String[] {F + "mdl.MolExport"},
            F + "WholeFileRecordReader", true);
    public static final MFileFormat RDF = new MFileFormat("rdf", "MDL RDfile", new String[] {"rdf", "rd"},
            MOLIO | F_REACTION | F_MULTI, new String[] {F + "mdl.MolImport"}, new String[] {F + "mdl.MolExport"},
            F + "mdl.RdfRecordReader", true);
    public static final MFileFormat SMILES = new MFileFormat("smiles", "SMILES",
            new String[] {"smi", "smiles"}, MOLIO | F_REACTION | F_MULTI, new String[] {F + "smiles.SmilesImport"},
            new String[] {F + "smiles.SmilesExport"}, F + "LineRecordReader", true);
    public static final MFileFormat CXSMILES = new MFileFormat("cxsmiles", "Extended SMILES",
            new String[] {"cxsmiles", "cxsmi"}, MOLIO | F_REACTION | F_MULTI,
            new String[] {F + "smiles.CxsmilesImport"}, new String[] {F + "smiles.CxsmilesExport"},
            F + "LineRecordReader", true);
    public static final MFileFormat SMARTS = new MFileFormat("smarts", "SMARTS",
            new String[] {"sma", "smarts"}, MOLIO | F_QUERY | F_MULTI, new String[] {F + "smiles.SmartsImport"},
            new String[] {F + "smiles.SmartsExport"}, F + "LineRecordReader", true);
    public static final MFileFormat CXSMARTS = new MFileFormat("cxsmarts", "Extended SMARTS",
            new String[] {"cxsmarts"}, MOLIO | F_QUERY | F_MULTI, new String[] {F + "smiles.CxsmartsImport"},
            new String[] {F + "smiles.CxsmartsExport"}, F + "LineRecordReader", true);
    public static final MFileFormat MRV = new MFileFormat("mrv", "MRV (chemical markup XML)", new String[] {"mrv"},
            MOLIO | F_REACTION | F_QUERY | F_MULTI, new String[] {F + "mrv.MrvImport"},
            new String[] {F + "mrv.MrvExport"}, F + "mrv.MrvRecordReader", true);
    public static final MFileFormat INCHI = new MFileFormat("inchi", "IUPAC InChI", new String[] {"inchi"},
            MOLIO | F_MULTI, new String[] {F + "inchi.InchiImport", F + "cdk.CdkInchiImport"},
            new String[] {F + "inchi.InchiExport", F + "cdk.CdkInchiExport"},
            F + "LineRecordReader$InchiRecordReader", true);
    public static final MFileFormat INCHIKEY = new MFileFormat("inchikey", "IUPAC InChIKey",
            new String[] {"inchikey"}, F_EXPORT | F_MOLECULE | F_MULTI, null,
            new String[] {F + "inchi.InchikeyExport", F + "cdk.CdkInchiKeyExport"}, null, false);
    public static final MFileFormat NAME = new MFileFormat("name", "IUPAC Name", new String[] {"name"},
            MOLIO | F_MULTI, new String[] {F + "name.NameImport"}, new String[] {F + "name.NameExport"},
            F + "LineRecordReader", true);
    public static final MFileFormat MOL2 = new MFileFormat("mol2", "Mol2", new String[] {"mol2", "ml2"},
            MOLIO | F_MULTI, new String[] {F + "cdk.Mol2Import"}, new String[] {F + "cdk.Mol2Export"},
            F + "WholeFileRecordReader", false);
    public static final MFileFormat XYZ = new MFileFormat("xyz", "XYZ", new String[] {"xyz"}, MOLIO | F_MULTI,
            new String[] {F + "xyz.XYZImport"}, new String[] {F + "xyz.XYZExport"}, null, false);
    public static final MFileFormat CUBE = new MFileFormat("cube", "Cube volume data", new String[] {"cube", "cub"},
            MOLIO, new String[] {F + "gaussian.CubeImport"}, new String[] {F + "gaussian.CubeExport"}, null, false);
    public static final MFileFormat GJF = new MFileFormat("gjf", "Quantum chemistry input (Cartesian)", new String[] {"gjf", "gjc"},
            F_EXPORT | F_MOLECULE, null, new String[] {F + "gaussian.GjfExport"}, null, false);
    public static final MFileFormat GZMAT = new MFileFormat("gzmat", "Quantum chemistry input (Z-matrix)",
            new String[] {"gzmat"}, F_EXPORT | F_MOLECULE, null, new String[] {F + "gaussian.GjfZExport"}, null,
            false);
    public static final MFileFormat GOUT = new MFileFormat("gout", "Quantum chemistry output", new String[] {"out", "log"},
            F_IMPORT | F_MOLECULE, new String[] {F + "gaussian.GoutImport"}, null, null, false);
    public static final MFileFormat SKC = new MFileFormat("skc", "Binary sketch", new String[] {"skc"},
            F_IMPORT | F_EXPORT | F_MOLECULE | F_BINARY, new String[] {F + "skc.SkcImport"},
            new String[] {F + "skc.SkcExport"}, F + "skc.SkcRecordReader", true);
    public static final MFileFormat JTF = new MFileFormat("jtf", "Structure table (tab separated)", new String[] {"jtf"},
            F_IMPORT | F_MOLECULE | F_MULTI, new String[] {F + "jtf.JTFImport"}, null, F + "jtf.JTFRecordReader",
            false);
    public static final MFileFormat D2S = new MFileFormat("d2s", "Document to Structure",
            new String[] {"txt", "html", "htm", "xml", "pdf", "doc", "docx", "odt", "rtf"},
            F_IMPORT | F_MOLECULE | F_MULTI | F_INTERNAL, new String[] {F + "d2s.D2SImportModule"}, null,
            F + "d2s.D2SRecordReader", true);
    public static final MFileFormat PNG = new MFileFormat("png", "PNG Image", new String[] {"png"},
            F_IMPORT | F_EXPORT | F_BINARY | F_IMAGE, new String[] {IO + "image.importer.PngImport"},
            new String[] {IO + "image.exporter.PngExport"}, null, false);
    public static final MFileFormat JPEG = new MFileFormat("jpeg", "JPEG Image", new String[] {"jpg", "jpeg"},
            F_IMPORT | F_EXPORT | F_BINARY | F_IMAGE, new String[] {IO + "image.importer.JpegImport"},
            new String[] {IO + "image.exporter.JpegExport"}, null, false);
    public static final MFileFormat PPM = new MFileFormat("ppm", "PPM Image", new String[] {"ppm"},
            F_EXPORT | F_BINARY | F_IMAGE, null, new String[] {IO + "image.exporter.PpmExport"}, null, false);
    public static final MFileFormat MSBMP = new MFileFormat("msbmp", "BMP Image", new String[] {"bmp"},
            F_EXPORT | F_BINARY | F_IMAGE, null, new String[] {IO + "image.exporter.MsbmpExport"}, null, false);
    public static final MFileFormat SVG = new MFileFormat("svg", "SVG Image", new String[] {"svg"},
            F_IMPORT | F_IMAGE, new String[] {IO + "image.importer.SvgImport"}, null, null, false);
    public static final MFileFormat GZIP = new MFileFormat("gzip", "GZIP compressed", new String[] {"gz"},
            F_IMPORT | F_BINARY | F_INTERNAL, null, null, null, false);

    private static final List<MFileFormat> ALL = Collections.unmodifiableList(java.util.Arrays.asList(MOL, SDF,
            RXN, RDF, SMILES, CXSMILES, SMARTS, CXSMARTS, MRV, INCHI, INCHIKEY, NAME, MOL2, XYZ, CUBE, GJF, GZMAT,
            GOUT, SKC, JTF, D2S, PNG, JPEG, PPM, MSBMP, SVG, GZIP));

    private final String name;
    private final String description;
    private final String[] extensions;
    private final long flags;
    private final String[] importClasses;
    private final String[] exportClasses;
    private final String recordReaderClass;
    private final boolean recordMode;

    private MFileFormat(String name, String description, String[] extensions, long flags, String[] importClasses,
            String[] exportClasses, String recordReaderClass, boolean recordMode) {
        this.name = name;
        this.description = description;
        this.extensions = extensions;
        this.flags = flags;
        this.importClasses = importClasses;
        this.exportClasses = exportClasses;
        this.recordReaderClass = recordReaderClass;
        this.recordMode = recordMode;
    }

    /**
     * Returns every known format.
     */
    public static List<MFileFormat> getAll() {
        return ALL;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the file extensions (without dot), the usual one first.
     */
    public String[] getExtensions() {
        return extensions.clone();
    }

    public String getDefaultExtension() {
        return extensions.length > 0 ? extensions[0] : name;
    }

    public long getFlags() {
        return flags;
    }

    public boolean isImportable() {
        return (flags & F_IMPORT) != 0 && importClasses != null;
    }

    public boolean isExportable() {
        return (flags & F_EXPORT) != 0 && exportClasses != null;
    }

    public boolean isBinary() {
        return (flags & F_BINARY) != 0;
    }

    public boolean isImage() {
        return (flags & F_IMAGE) != 0;
    }

    public boolean hasExtension(String ext) {
        for (String e : extensions) {
            if (e.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the importer reads this format record by record through its record reader.
     */
    boolean isRecordMode() {
        return recordMode && recordReaderClass != null;
    }

    /**
     * Class whose static init() tells whether the InChI modules of the project can run (their
     * native library loads); if not, the CDK based modules are used.
     */
    private static final String INCHI_INIT = F + "inchi.Inchi";

    private static boolean ready(String cn) {
        if (!cn.startsWith(F + "inchi.")) {
            return true;
        }
        try {
            Object r = Class.forName(INCHI_INIT).getMethod("init").invoke(null);
            return !Boolean.FALSE.equals(r);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return false;
        }
    }

    private static Object create(String[] classes, String what) throws MolFormatException {
        if (classes == null) {
            return null;
        }
        Throwable last = null;
        for (String cn : classes) {
            if (!ready(cn)) {
                continue;
            }
            try {
                return Class.forName(cn).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                last = e;
            }
        }
        throw new MolFormatException("cannot create " + what + " " + classes[0] + ": " + last,
                last);
    }

    /**
     * Returns a new import module, null if the format cannot be read.
     */
    public MolImportModule createImportModule() {
        try {
            return (MolImportModule) create(importClasses, "import module");
        } catch (MolFormatException e) {
            return null;
        }
    }

    /**
     * Returns a new import module; throws if the module cannot be created.
     */
    MolImportModule createImportModuleOrThrow() throws MolFormatException {
        if (importClasses == null) {
            throw new MolFormatException("Format \"" + name + "\" cannot be imported");
        }
        return (MolImportModule) create(importClasses, "import module");
    }

    /**
     * Returns a new export module, null if the format cannot be written.
     */
    public MolExportModule createExportModule() {
        try {
            return (MolExportModule) create(exportClasses, "export module");
        } catch (MolFormatException e) {
            return null;
        }
    }

    /**
     * Returns a new export module; throws if the module cannot be created.
     */
    MolExportModule createExportModuleOrThrow() throws MolFormatException {
        if (exportClasses == null) {
            throw new MolFormatException("Format \"" + name + "\" cannot be exported");
        }
        return (MolExportModule) create(exportClasses, "export module");
    }

    /**
     * Returns a record reader for the stream, null if the format has none.
     */
    public MRecordReader createRecordReader(MolInputStream mis, String opts) throws IOException {
        if (recordReaderClass == null) {
            return null;
        }
        try {
            Class<?> c = Class.forName(recordReaderClass);
            Constructor<?> k = c.getDeclaredConstructor(java.io.InputStream.class, String.class);
            k.setAccessible(true);
            return (MRecordReader) k.newInstance(mis, opts);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            throw new MolFormatException("cannot create record reader: " + t, t);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new MolFormatException("cannot create record reader " + recordReaderClass + ": " + e, e);
        }
    }

    /**
     * Returns the formats with the extension (null: any) whose flags masked by mask equal
     * value.
     */
    static MFileFormat[] find(String ext, long value, long mask) {
        List<MFileFormat> l = new ArrayList<MFileFormat>();
        for (MFileFormat f : ALL) {
            if ((ext == null || f.hasExtension(ext)) && (f.flags & mask) == value) {
                l.add(f);
            }
        }
        return l.toArray(new MFileFormat[l.size()]);
    }

    @Override
    public String toString() {
        return name;
    }
}
