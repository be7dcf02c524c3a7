package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.AbstractStructureChecker;
import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor;

/**
 * Creates the editor of a checker: the class its descriptor names, or the default editor.
 */
public final class CheckerEditorInstanceProvider {

    private CheckerEditorInstanceProvider() {
    }

    /**
     * @return the editor of the checker, or null if the checker has no settings
     */
    public static CheckerEditor getEditor(StructureChecker checker) {
        String className = checker.getDescriptor().getEditorClassName();
        if (className != null) {
            try {
                return Class.forName(className).asSubclass(CheckerEditor.class).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                // the default editor is used
            }
        }
        if (AbstractStructureChecker.getPersistentFields(checker.getClass()).isEmpty()) {
            return null;
        }
        return new DefaultCheckerEditor();
    }
}
