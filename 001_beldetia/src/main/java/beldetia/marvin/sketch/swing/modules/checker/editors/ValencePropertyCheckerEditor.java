package beldetia.marvin.sketch.swing.modules.checker.editors;

import java.lang.reflect.Field;

/**
 * Editor of the valence property checker: names the kinds it can detect.
 */
public class ValencePropertyCheckerEditor extends DefaultCheckerEditor {

    @Override
    protected String getLabel(Field field) {
        switch (field.getName()) {
        case "searchDefaultValence":
            return "Default valence properties";
        case "searchNonDefaultValence":
            return "Non-default valence properties";
        default:
            return super.getLabel(field);
        }
    }
}
