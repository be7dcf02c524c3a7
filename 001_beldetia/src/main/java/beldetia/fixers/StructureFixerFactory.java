package beldetia.fixers;

import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the structure fixers known to the registry.
 */
public class StructureFixerFactory {

    private final CheckerFixerRegistry registry;

    public StructureFixerFactory() {
        this(new CheckerFixerRegistry(new DefaultConfigurationReader()));
    }

    public StructureFixerFactory(CheckerFixerRegistry registry) {
        this.registry = registry;
    }

    /**
     * @return a new instance of every known fixer
     */
    public List<StructureFixer> getFixers() {
        List<StructureFixer> fixers = new ArrayList<StructureFixer>();
        for (Class<? extends StructureFixer> cls : registry.getFixerClasses()) {
            fixers.add(CheckerFixerRegistry.newFixer(cls));
        }
        return fixers;
    }

    /**
     * Returns a new fixer named by its class name or action string token, or null if unknown.
     */
    public StructureFixer getFixer(String id) {
        Class<? extends StructureFixer> cls = registry.getFixerClass(id);
        return cls == null ? null : CheckerFixerRegistry.newFixer(cls);
    }
}
