package beldetia.jchem.cartridge;

/**
 * A user defined function called from SQL through jc_evaluate-like entry points.
 * The implementing class is loaded by name in the JChem Server.
 */
public interface JChemCartModule {
    Object doFunc(String[] args) throws Exception;
}
