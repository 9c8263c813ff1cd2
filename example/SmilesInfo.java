/*
 * Pulls each record's molecule text and fields from a SMILESRecordReader over standard input,
 * parses the text with a fresh CxsmilesImport into the molecule that importer creates, and prints
 * one line per record.
 */
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.marvin.io.formats.smiles.SMILESRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

/**
 * Reads SMILES and CXSMILES lines from standard input and prints, for each
 * record, its atom and bond counts and its fields.
 */
public class SmilesInfo {

    public static void main(String[] args) throws Exception {
        // The first argument, if there is one, goes to the reader as its format definition.
        SMILESRecordReader reader = new SMILESRecordReader(System.in, args.length > 0 ? args[0] : null);
        MPropertyContainer fields = new MPropertyContainer();
        String smiles;
        while ((smiles = reader.readRecord(fields)) != null) {
            CxsmilesImport importer = new CxsmilesImport();
            Molecule mol = importer.createMol();
            importer.readMol(smiles, mol);
            StringBuilder line = new StringBuilder(smiles + ": " + mol.getAtomCount() + " atoms, "
                    + mol.getBondCount() + " bonds");
            for (String key : fields.getKeys()) {
                line.append(", ").append(key).append('=').append(fields.get(key));
            }
            System.out.println(line);
            // A fresh container keeps one record's fields from being printed again with the next
            // record.
            fields = new MPropertyContainer();
        }
    }
}
