/*
 * Bundles the inputs for matching one query structure against one target: both structures as
 * encoded byte arrays, the structure and search type codes, an options string, the absolute-stereo
 * flag and the nested standardization, tautomer and screening settings. Values are fixed in the
 * constructor and returned as they are, and the arrays are shared by reference rather than copied.
 * toString decodes both arrays and turns the structure type into text.
 */
package beldetia.jchem.cartridge.tunnel.search;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.interop.InteropOptions;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class MolSearchParams implements Serializable {
    private int structureType;
    private byte[] query;
    private byte[] target;
    private int searchType;
    private String options;
    private boolean absoluteStereo;
    private SearchStandardizationParams standardizationInfo;
    private TautomerSearchParams tautomerGenInfo;
    private ScreenParams screenInfo;
    
    /**
     * No argument is checked, so any reference, including the nested parameter objects, may be
     * null. The absStereo argument is stored as absoluteStereo.
     */
    public MolSearchParams(int structureType, byte[] query, byte[] target, int searchType, String options, boolean absStereo, 
            SearchStandardizationParams standardizationInfo, TautomerSearchParams tautomerGenInfo, ScreenParams screenInfo) {
        this.structureType = structureType;
        this.query = query;
        this.target = target;
        this.searchType = searchType;
        this.options = options;
        this.absoluteStereo = absStereo;
        this.standardizationInfo = standardizationInfo;
        this.tautomerGenInfo = tautomerGenInfo;
        this.screenInfo = screenInfo;
    }
    public int getStructureType() {
        return structureType;
    }
    public byte[] getQuery() {
        return query;
    }
    public byte[] getTarget() {
        return target;
    }
    public int getSearchType() {
        return searchType;
    }
    public String getOptions() {
        return options;
    }
    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }
    public SearchStandardizationParams getStandardizationInfo() {
        return standardizationInfo;
    }
    public TautomerSearchParams getTautomerGenInfo() {
        return tautomerGenInfo;
    }
    public ScreenParams getScreenInfo() {
        return screenInfo;
    }

    /**
     * Decoding may raise UnsupportedEncodingException, which toString cannot declare, so it
     * becomes a RuntimeException holding only the message, without the original exception as
     * cause. The output is labelled MolSearchInfo.
     */
    @Override
    public String toString() {
        try {
            return "MolSearchInfo [structureType=" + InteropOptions.tableTypeToString(structureType) + ", query=" + JFunctions.decodeDbString(query) + ", target=" 
                    + JFunctions.decodeDbString(target)+ ", searchType=" + searchType + ", options=" + options 
                    + ", absStereo=" + absoluteStereo + ", standardizationInfo=" + standardizationInfo + ", tautomerGenInfo=" + tautomerGenInfo 
                    + ", screenInfo=" + screenInfo + "]";
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
