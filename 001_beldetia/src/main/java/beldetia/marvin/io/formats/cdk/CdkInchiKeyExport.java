package beldetia.marvin.io.formats.cdk;

/**
 * Writes InChIKeys through CDK's InChI library (see {@link CdkInchiExport}).
 */
public class CdkInchiKeyExport extends CdkInchiExport {
    public CdkInchiKeyExport() {
        keyOnly = true;
    }
}
