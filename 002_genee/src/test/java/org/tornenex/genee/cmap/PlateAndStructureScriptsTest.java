package org.tornenex.genee.cmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

public class PlateAndStructureScriptsTest {

    /**
     * ListToPlate lays well values out as a 384-well plate sheet, the row letters and column
     * numbers around it, wells of the same value in the same colour.
     */
    @Test
    public void listToPlateWritesThePlateSheet() throws Exception {
        File xls = File.createTempFile("plate", ".xls");
        Map<String, String> wells = new LinkedHashMap<String, String>();
        wells.put("A01", "x");
        wells.put("B3", "x");
        wells.put("P24", "y");
        new ListToPlate(xls, wells);
        try (InputStream is = new FileInputStream(xls)) {
            Workbook wb = new HSSFWorkbook(is);
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("A", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(24, sheet.getRow(0).getCell(24).getNumericCellValue(), 0);
            Cell a1 = sheet.getRow(1).getCell(1);
            Cell b3 = sheet.getRow(2).getCell(3);
            Cell p24 = sheet.getRow(16).getCell(24);
            assertEquals("x", a1.getStringCellValue());
            assertEquals("y", p24.getStringCellValue());
            assertEquals(a1.getCellStyle().getFillForegroundColor(), b3.getCellStyle().getFillForegroundColor());
            assertTrue(a1.getCellStyle().getFillForegroundColor() != p24.getCellStyle().getFillForegroundColor());
        }
    }

    /**
     * ToSmart writes, beside the structure file, a table of each molecule's name, formula,
     * properties, SMILES and fingerprint bits.
     */
    @Test
    public void toSmartTabulatesTheMolecules() throws Exception {
        File dir = Files.createTempDirectory("smart").toFile();
        File sdf = new File(dir, "mols.sdf");
        try (InputStream is = getClass().getResourceAsStream("mols.sdf")) {
            Files.copy(is, sdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ToSmart.main(new String[]{sdf.getPath()});
        List<String> lines = Files.readAllLines(new File(dir, "mols-smarts.txt").toPath(), StandardCharsets.UTF_8);
        assertEquals("Name\tFormula\tComment\tID\tSMILE\tBit String", lines.get(0));
        String[] ethanol = lines.get(1).split("\t");
        assertEquals("ethanol", ethanol[0]);
        assertEquals("C2H6O", ethanol[1]);
        assertEquals("E1", ethanol[3]);
        assertEquals("CCO", ethanol[4]);
        assertTrue(ethanol[5].matches("[01]+") && ethanol[5].contains("1"));
        assertTrue(!ethanol[5].equals(lines.get(2).split("\t")[5]));
    }
}
