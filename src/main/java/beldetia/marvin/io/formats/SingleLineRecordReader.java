package beldetia.marvin.io.formats;

import beldetia.struc.MPropertyContainer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a file whose records are single lines: a molecule and its fields.
 * A first row that parseFieldNamesFromHeaderRow accepts names the fields.
 */
public abstract class SingleLineRecordReader {

    /**
     * The names of the fields, or null for field_0, field_1...
     */
    protected String[] fieldNames;
    private final BufferedReader reader;
    private boolean firstRow = true;

    /**
     * @param formatDefinition the format's options, which a subclass reads
     */
    protected SingleLineRecordReader(InputStream is, String formatDefinition) throws IOException {
        reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /**
     * Parses the field names from a header row.
     *
     * @return the field names, or null if the row is not a header
     */
    protected abstract String[] parseFieldNamesFromHeaderRow(String headerRow);

    /**
     * Puts the fields of a row into pc and returns its molecule's text.
     */
    protected abstract String parseFields(String row, MPropertyContainer pc);

    /**
     * Reads the next record, skipping empty lines and the header row.
     *
     * @param fields takes the record's fields
     * @return the record's molecule text, or null at the end of the input
     */
    public String readRecord(MPropertyContainer fields) throws IOException {
        String row;
        while ((row = reader.readLine()) != null) {
            if (firstRow) {
                firstRow = false;
                String[] names = parseFieldNamesFromHeaderRow(row);
                if (names != null) {
                    fieldNames = names;
                    continue;
                }
            }
            if (!row.trim().isEmpty()) {
                return parseFields(row, fields);
            }
        }
        return null;
    }
}
