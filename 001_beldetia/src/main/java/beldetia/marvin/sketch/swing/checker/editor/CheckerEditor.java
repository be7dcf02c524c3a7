package beldetia.marvin.sketch.swing.checker.editor;

import beldetia.checkers.StructureChecker;

import java.awt.Component;

/**
 * Editor of the settings of a structure checker.
 */
public interface CheckerEditor {

    /**
     * @return the component editing the checker's settings
     */
    Component getEditorComponent(StructureChecker checker);
}
