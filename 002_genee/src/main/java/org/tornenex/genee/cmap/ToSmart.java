/*
 * Converts a structure file into a tab-separated table that pairs each compound with its SMILES
 * text and a chemical fingerprint bit string. An input ending in ".sdf" (any case) is read as
 * molecules. Any other path is read as a spreadsheet whose header row must name a SMILES column.
 * Both paths write "<base name>-smarts.txt" next to the input: one header line, then one line per
 * compound. A compound whose fingerprint or SMILES conversion fails still gets a line, with that
 * field left empty.
 */
package org.tornenex.genee.cmap;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.MDGeneratorException;
import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.tornenex.genee.compound.MoleculeUtil;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.IOUtil;

public class ToSmart {

    public static void main(String[] args) throws MolFormatException, IOException {
        String file = args[0];

        if (file.toLowerCase().endsWith(".sdf")) {
            File f = new File(file);
            List<Molecule> molecules = MoleculeUtil.read(f);
            PrintWriter pw = new PrintWriter(new FileWriter(new File(f.getParentFile(), IOUtil.getBaseFileName(f) + "-smarts.txt")));

            // header row
            pw.print("Name\tFormula\tComment");
            // The property columns come from the first molecule only, so keys that only later
            // molecules carry are not written. An empty input makes get(0) throw before any row is
            // written.
            Molecule test = molecules.get(0);
            String[] properties = new String[test.getPropertyCount()];
            int count = test.getPropertyCount();
            for (int i = 0; i < count; i++) {
                properties[i] = test.getPropertyKey(i);
                pw.print("\t");
                pw.print(properties[i]);
            }

            pw.print("\tSMILE\tBit String");
            pw.println();

            for (Molecule m : molecules) {
                pw.print(m.getName());
                pw.print("\t");
                pw.print(m.getFormula());
                pw.print("\t");
                pw.print(m.getComment());
                int nprops = properties.length;
                for (int i = 0; i < nprops; i++) {
                    pw.print("\t");
                    // Values are looked up by key rather than by position, so each column lines up
                    // with the header even if a molecule stores its properties in another order.
                    pw.print(m.getPropertyObject(properties[i]));
                }

                // A new fingerprint with default parameters is built for each molecule, so each
                // row's bits come from its own generator.
                ChemicalFingerprint cfp = new ChemicalFingerprint(new CFParameters());
                String bitString = "";
                try {
                    cfp.generate(m);
                    bitString = cfp.toBinaryString();
                } catch (MDGeneratorException e) {
                    // Swallow intentionally
                }
                pw.print("\t");
                // Any exception from the SMILES conversion leaves that column empty, which keeps
                // the tab count of the line equal to the header's.
                try {
                    pw.print(m.toFormat("smiles"));
                } catch (Exception x) {
                    pw.print("");
                }
                pw.print("\t");
                pw.println(bitString);
            }
            pw.close();
        }
        else {
            String[][] data = ((Array2DContentHandler) new ExcelReader(file, new Array2DContentHandler()).getContentHandler()).getData();
            File f = new File(file);
            PrintWriter pw = new PrintWriter(new FileWriter(new File(f.getParentFile(), IOUtil.getBaseFileName(f) + "-smarts.txt")));
            int smileIndex = -1;
            int cols = data[0].length;
            for (int j = 0; j < cols; j++) {
                if (j > 0) pw.print("\t");
                // The match ignores case and keeps the last matching column, so with headers
                // "SMILES" and "Canonical smile" the second one is used.
                if(data[0][j].toLowerCase().indexOf("smile") != -1) smileIndex = j;
                pw.print(data[0][j]);
            }
            pw.println("\tBit String");
            // Without a SMILES column the header line has already been written, so the output file
            // holds only that line.
            if(smileIndex == -1) {
                System.err.println("No SMILE column found.");
                pw.close();
                return;
            }

            int length = data.length;
            for(int i=1; i<length; i++) {
                // Cells are copied up to the header row's width, whatever length this row has.
                int rowCols = data[0].length;
                for(int j=0; j<rowCols; j++) {
                    if(j>0) pw.print("\t");
                    pw.print(data[i][j]);
                }
                ChemicalFingerprint cfp = new ChemicalFingerprint(new CFParameters());
                String bitString = "";
                try {
                    // The molecule is parsed from this row's SMILES cell. Only a failure of the
                    // fingerprint generator is caught here, and it leaves the bit string empty.
                    Molecule m = MoleculeUtil.read(data[i][smileIndex]);
                    cfp.generate(m);
                    bitString = cfp.toBinaryString();
                } catch (MDGeneratorException e) {
                    // Swallow intentionally
                }
                pw.print("\t");
                pw.println(bitString);
            }

            pw.close();
        }
    }
}
