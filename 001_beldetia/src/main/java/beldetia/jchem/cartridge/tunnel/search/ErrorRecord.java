/*
 * Holds one row-level scan failure as five values: the scan id, the row's rowid and cdId, the
 * error message and a note. These are set once in the constructor and only read afterwards.
 * Equality and hashing both cover all five fields, so two records with identical values fall into
 * one entry of a hash set. toString renders the same five fields.
 */
package beldetia.jchem.cartridge.tunnel.search;

import java.io.Serializable;

/**
 * 
 * Class for describing an error that occurred for a row of a scan.
 *
 */
public class ErrorRecord implements Serializable {
    private long scanId;
    private String rowid;
	private int cdId;
	private String errorMessage;
	private String note;

    public ErrorRecord(
    		long scanId,
    		String rowid, 
    		int cdId, 
    		String errorMessage,
            String note) {
        this.scanId = scanId;
		this.rowid = rowid;
		this.cdId = cdId;
		this.errorMessage = errorMessage;
        this.note = note;
	}

    public long getScanId() {
        return this.scanId;
    }
	
	public String getRowid() {
		return this.rowid;
	}
	
	public int getCdId() {
        return this.cdId;
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}

    public String getNote() {
        return this.note;
    }
	
    /**
     * Uses the usual multiply-by-31 combination over the same fields that equals compares, so
     * equal records hash equally. A null string adds 0, and the long scanId is folded to an int by
     * XORing its high and low 32 bits; for example, scanId 1L<<32 contributes 1.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + cdId;
        result = prime * result + ((errorMessage == null) ? 0 : errorMessage.hashCode());
        result = prime * result + ((note == null) ? 0 : note.hashCode());
        result = prime * result + ((rowid == null) ? 0 : rowid.hashCode());
        result = prime * result + (int) (scanId ^ (scanId >>> 32));
        return result;
    }

    /**
     * Requires the exact same class rather than instanceof, so a subclass instance never equals an
     * ErrorRecord. String fields are compared null-safely, and two nulls count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ErrorRecord other = (ErrorRecord) obj;
        if (cdId != other.cdId)
            return false;
        if (errorMessage == null) {
            if (other.errorMessage != null)
                return false;
        } else if (!errorMessage.equals(other.errorMessage))
            return false;
        if (note == null) {
            if (other.note != null)
                return false;
        } else if (!note.equals(other.note))
            return false;
        if (rowid == null) {
            if (other.rowid != null)
                return false;
        } else if (!rowid.equals(other.rowid))
            return false;
        if (scanId != other.scanId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ErrorRecord [scanId=" + scanId + ", rowid=" + rowid + ", cdId=" + cdId + ", errorMessage=" + errorMessage + ", note=" + note + "]";
    }
}
