/*
 * Finds the column position of each field in a fixed set of names within a header row, matching
 * without regard to case, so that other code can read a row's values by field. A field missing
 * from the header gets -1. When a name occurs more than once, its first position is used.
 */
package org.tornenex.genee.io.matrix;

import java.util.List;

public class MafHeader {
    /**
     * Each public field holds a column index into the header list, or -1 if that column is absent.
     */
    public int contig;
    public int covered;
    public int Genome_Change;
    public int Hugo_Symbol;
    public int judgement;
    public int n_alt_count;
    public int n_ref_count;
    public int normal_name;
    public int position;
    public int Protein_Change;
    public int Start_Position;
    public int t_alt_count;
    public int t_ref_count;
    public int tumor_f;
    public int tumor_name;
    public int Variant_Classification;
    public int t_q20_count;

    public MafHeader(List<String> header) {
        tumor_name = indexOf(header, "tumor_name");
        normal_name = indexOf(header, "normal_name");
        contig = indexOf(header, "contig");
        position = indexOf(header, "position");
        judgement = indexOf(header, "judgement");
        Hugo_Symbol = indexOf(header, "Hugo_Symbol");
        Genome_Change = indexOf(header, "Genome_Change");
        tumor_f = indexOf(header, "tumor_f");
        covered = indexOf(header, "covered");
        t_ref_count = indexOf(header, "t_ref_count");
        t_alt_count = indexOf(header, "t_alt_count");
        n_ref_count = indexOf(header, "n_ref_count");
        n_alt_count = indexOf(header, "n_alt_count");
        Protein_Change = indexOf(header, "Protein_Change");
        Variant_Classification = indexOf(header, "Variant_Classification");
        Start_Position = indexOf(header, "Start_Position");
        t_q20_count = indexOf(header, "t_q20_count");
    }

    /**
     * Scans in order and returns the first match. For example, searching ["hugo_symbol", "Contig"]
     * for "contig" returns 1.
     */
    private static int indexOf(List<String> header, String field) {
        for (int i = 0, size = header.size(); i < size; i++) {
            if (field.equalsIgnoreCase(header.get(i))) {
                return i;
            }
        }
        return -1;
    }
}
