package beldetia.marvin.sketch.swing.modules.checker.editors;

import java.lang.reflect.Field;

/**
 * Editor of the bond length checker: names the kinds it can detect.
 */
public class BondLengthCheckerEditor extends DefaultCheckerEditor {

    @Override
    protected String getLabel(Field field) {
        switch (field.getName()) {
        case "detectTooLongBonds":
            return "Too long bonds";
        case "detectTooShortBonds":
            return "Too short bonds";
        default:
            return super.getLabel(field);
        }
    }
}
