/*
 * Checks that SMILESRecordReader splits tab-separated lines into a SMILES string and named fields,
 * taking the names from a '#' header line or from a format definition.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MPropertyContainer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SMILESRecordReaderTest {

    static SMILESRecordReader reader(String text, String format) throws Exception {
        return new SMILESRecordReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), format);
    }

    @Test
    void readsRecordsWithTheirFields() throws Exception {
        // Quoted fields lose their quotes and backslash escapes, empty and "" fields come back as
        // null, the blank line is skipped and the space inside the SMILES column stays part of it.
        SMILESRecordReader reader = reader("#SMILES\tname\tnote\tmass\n"
                + "CCO\t\"ethyl \\\"alcohol\\\"\"\t\t46.07\n\n"
                + "CC[C@H](C)O |a:2|\tbutanol\n"
                + "CN\t\"\\\"a\\\" b\"\t\"\"\t1\n", null);
        MPropertyContainer fields = new MPropertyContainer();
        assertEquals("CCO", reader.readRecord(fields));
        assertArrayEquals(new String[] {"name", "note", "mass"}, fields.getKeys());
        assertEquals("ethyl \"alcohol\"", fields.getString("name"));
        assertNull(fields.getString("note"));
        assertEquals("46.07", fields.getString("mass"));
        fields = new MPropertyContainer();
        assertEquals("CC[C@H](C)O |a:2|", reader.readRecord(fields));
        assertEquals("butanol", fields.getString("name"));
        fields = new MPropertyContainer();
        assertEquals("CN", reader.readRecord(fields));
        assertEquals("\"a\" b", fields.getString("name"));
        assertNull(fields.getString("note"));
        assertEquals("1", fields.getString("mass"));
        // After the last record readRecord returns null.
        assertNull(reader.readRecord(fields));
    }

    @Test
    void formatDefinitionNamesTheFieldsWithoutAHeader() throws Exception {
        // Each name in the definition loses its leading f, and the unnamed third field gets the
        // key field_2, its zero-based index.
        SMILESRecordReader reader = reader("CCO\tethanol\t46.07\tx\n", "fname,fmass");
        MPropertyContainer fields = new MPropertyContainer();
        assertEquals("CCO", reader.readRecord(fields));
        assertArrayEquals(new String[] {"name", "mass", "field_2"}, fields.getKeys());
    }
}
