package beldetia.formats;

/**
 * Molecule file formats and the modules that import them, loaded by class
 * name as plug-ins.
 */
public enum MFileFormat {
    SMILES("beldetia.marvin.io.formats.smiles.SmilesImport");

    private final String importClassName;

    MFileFormat(String importClassName) {
        this.importClassName = importClassName;
    }

    /**
     * A new instance of the format's import module.
     */
    public Object createImportModule() throws ReflectiveOperationException {
        return Class.forName(importClassName).getDeclaredConstructor().newInstance();
    }
}
