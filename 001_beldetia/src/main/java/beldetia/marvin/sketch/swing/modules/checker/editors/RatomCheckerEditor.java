package beldetia.marvin.sketch.swing.modules.checker.editors;

import java.lang.reflect.Field;

/**
 * Editor of the R-atom checker: names the kinds it can detect.
 */
public class RatomCheckerEditor extends DefaultCheckerEditor {

    @Override
    protected String getLabel(Field field) {
        switch (field.getName()) {
        case "searchAll":
            return "All R-atoms";
        case "searchDisconnected":
            return "Disconnected R-atoms";
        case "searchGeneric":
            return "Generic R-atoms";
        case "searchLinker":
            return "Linker R-atoms";
        case "searchNested":
            return "Nested R-atoms";
        default:
            return super.getLabel(field);
        }
    }
}
