/*
 * Generates an InChIKey for a molecule: inherited InchiExport steps prepare the molecule and the
 * library structure, the JNI wrapper builds the InChI, and the key is then derived from that InChI
 * string.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import net.sf.jniinchi.JniInchiInput;
import net.sf.jniinchi.JniInchiOutput;
import net.sf.jniinchi.JniInchiStructure;
import net.sf.jniinchi.JniInchiWrapper;

public class InchikeyExport extends InchiExport{

    static{
        // Loads the library when the class is first initialised.
        Inchi.init();
    }

	public Object convert(Molecule mol) throws MolExportException{
        
        try{
            
            mol = initInchi(mol);
            // Both inherited flags are set on each call, before the option string is created.
            auxInfoNeeded = true;
            inchikeyNeeded = true;
            
            String inchiopts = createOptionString();
            
            JniInchiStructure jnistruc = new JniInchiStructure();
            convertStructure(mol, jnistruc);
            
            JniInchiOutput jniout =
                JniInchiWrapper.getInchi(new JniInchiInput(jnistruc, inchiopts));
            // A warning may be printed to standard error; EOF and other non-OK statuses throw.
            switch(jniout.getReturnStatus()){
            case OKAY:
                break;
            case WARNING:
                if(warningsNeeded){
                    System.err.println(jniout.getMessage());
                }
                break;
            case EOF:
                throw new MolExportException("No structure found.");
            default:
                throw new MolExportException(jniout.getMessage());
            }

            // the key is computed from the generated InChI string
            String inchiKey = JniInchiWrapper.getInchiKey(jniout.getInchi()).getKey();
            // A null or empty key is an error; otherwise the result is one line, "InChIKey="
            // followed by the key and a newline.
            if(inchiKey != null && inchiKey.length() > 0){
                return "InChIKey=" + inchiKey + "\n";
            }
            throw new MolExportException("Native code can not generate inchikey from structure.");
        }catch(Exception e) {
            // Every exception, those thrown above included, becomes a MolExportException carrying
            // only its message.
            throw new MolExportException(e.getMessage());
        }
    }
}
