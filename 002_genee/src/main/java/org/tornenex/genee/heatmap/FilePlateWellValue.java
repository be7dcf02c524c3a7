package org.tornenex.genee.heatmap;

/**
 * A value read from one well of one plate in a plate file.
 */
public class FilePlateWellValue {

    private final String file;

    private final String plate;

    private final String well;

    private final float value;

    public FilePlateWellValue(String file, String plate, String well, float value) {
        this.file = file;
        this.plate = plate;
        this.well = well;
        this.value = value;
    }

    public String getFile() {
        return file;
    }

    public String getPlate() {
        return plate;
    }

    public String getWell() {
        return well;
    }

    public float getValue() {
        return value;
    }
}
