package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

/**
 * Name, description, action string token and error types of a structure fixer.
 */
public class StructureFixerDescriptor {

    private final String name;
    private final String description;
    private final String actionStringToken;
    private final StructureCheckerErrorType[] errorTypes;

    /**
     * Creates a descriptor from the annotation of a fixer class; a class without annotation gets
     * its simple name.
     */
    public StructureFixerDescriptor(Class<?> fixerClass) {
        FixerInfo info = fixerClass.getAnnotation(FixerInfo.class);
        if (info != null) {
            name = info.name();
            description = info.description();
            actionStringToken = info.actionStringToken();
            errorTypes = info.errorTypes();
        } else {
            name = fixerClass.getSimpleName();
            description = name;
            actionStringToken = "";
            errorTypes = new StructureCheckerErrorType[0];
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getActionStringToken() {
        return actionStringToken;
    }

    public StructureCheckerErrorType[] getErrorTypes() {
        return errorTypes.clone();
    }
}
