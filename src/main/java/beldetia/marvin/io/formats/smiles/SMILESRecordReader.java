package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.formats.SingleLineRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * SMILESRecordReader reads lines containing tab-separated SMILES strings and
 * optional attributes.
 *
 */
public final class SMILESRecordReader extends SingleLineRecordReader {

    /**
     * Parametrized constructor with optional format definition. The format
     * definition is a comma-separated list; entries starting with 'f' give
     * the field names.
     */
    public SMILESRecordReader(InputStream is, String formatDefinition)
            throws IOException {
        super(is, formatDefinition);

        // Collect the field names given as f<name> entries
        if (formatDefinition != null && formatDefinition.length() != 0) {
            ArrayList fieldList = new ArrayList();
            for (int i = 0; i < formatDefinition.length(); i++) {
                char c = formatDefinition.charAt(i);
                if (c == 'f') {
                    int start = ++i; // Eat up the 'f' character
                    int end = formatDefinition.indexOf(',', start);
                    if (end < 0) {
                        end = formatDefinition.length();
                    }
                    if (end > start) {
                        fieldList.add(formatDefinition.substring(start, end));
                        i = end;
                    }
                }
            }
            if (fieldList.size() != 0) {
                fieldNames = new String[fieldList.size()];
                fieldList.toArray(fieldNames);
            }
        }
    }

    /**
     * Parses the field names from header row.
     * @return The field names or null if headerRow cannot be parsed.
     */
    protected String[] parseFieldNamesFromHeaderRow(String headerRow) {
        String head;
        if (headerRow == null
                || !((head = headerRow.toLowerCase()).startsWith("smiles")
                || head.startsWith("#smiles")
                || head.startsWith("smarts")
                || head.startsWith("#smarts")
                || head.startsWith("#cxsmiles")
                || head.startsWith("#cxsmarts"))) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(headerRow, "\t");
        int count = st.countTokens() - 1;
        st.nextToken();
        String fieldNames[] = new String[count];
        for (int i = 0; i < count; i++) {
            fieldNames[i] = st.nextToken().trim();
        }
        return fieldNames;
    }

    /**
     * Parses the fields from a single line into the PropertyContainer given.
     * If the line begins with a SMILES string, the SMILES is returned for
     * later processing.
     */
    protected String parseFields(String row, MPropertyContainer pc) {
        int foundAt = -1; // location of the whitespace
        for (int i = 0; i < row.length(); i++) {
            char c = row.charAt(i);
            if (c == ' ' || c == '\t') {
                foundAt = i;
                break;
            }
        }
        if (foundAt >= 0) {
            // Skip an extension block enclosed in '|' characters
            // following the whitespace
            if (foundAt + 1 < row.length() && row.charAt(foundAt + 1) == '|') {
                boolean closePipeFound = false;
                for (int i = foundAt + 2; i < row.length(); i++) {
                    if (!closePipeFound) {
                        char c = row.charAt(i);
                        if (c == '|') {
                            foundAt = i + 1;
                            closePipeFound = true;
                        } else if (c == '{') {
                            // skip everything until the next '}'
                            for (i += 1; i < row.length(); i++) {
                                if (row.charAt(i) == '}') {
                                    break;
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
                if (!closePipeFound) {
                    foundAt = row.length();
                }
            }
            String fields[] = splitFields(row, foundAt);

            // Add the smiles fields into the property container
            for (int i = 0; i < fields.length; i++) {
                String key = (fieldNames != null && i < fieldNames.length)
                        ? fieldNames[i] : "field_" + i;
                String value = (fields[i].length() == 0) ? null : fields[i];
                pc.setString(key, value);
            }

            return row.substring(0, foundAt);
        } else {
            // The line contains only a SMILES
            return row;
        }
    }

    // Splits rows into fields
    private String[] splitFields(String row, int fieldStart) {
        ArrayList strings = new ArrayList();
        for (int i = fieldStart; i < row.length(); i++) {
            char c = row.charAt(i);
            if (c == ' ' || c == '\t') {
                if (c != '\t') {
                    continue;
                }

                // An empty field between two tabulators.
                if (i <= 0 || row.charAt(i - 1) != '\t') {
                    continue;
                }
                strings.add("");
            } else if (c == '"') {
                // String field start;
                i++;
                int end = i;
                boolean closefound = false;
                while (!closefound && end < row.length()) {
                    char next = row.charAt(end);
                    if (next == '\\' && end + 1 < row.length()) {
                        char escaped = row.charAt(end + 1);
                        if (escaped == '\\' || escaped == '"') {
                            row = row.substring(0, end) + row.substring(end + 1);
                        } else if (escaped == 'n') {
                            // Go for a newline
                            if (end + 2 < row.length()) {
                                row = row.substring(0, end) + "\n" + row.substring(end + 2);
                            }
                        }
                    } else if (next == '"') {
                        strings.add(row.substring(i, end));
                        i = end;
                        closefound = true;
                        break;
                    }
                    end++;
                }
                if (!closefound) {
                    // an unclosed " takes the rest of the row (nothing if it is a single ")
                    strings.add(row.substring(i));
                    i = row.length();
                }
                continue;
            } else if (c != '|' || strings.size() != 0) {
                for (int end = i + 1; end <= row.length(); end++) {
                    char next = (end == row.length()) ? '\u0000' : row.charAt(end);
                    if (next == '\t' || next == '\r' || next == '\n' || next == '\u0000') {
                        strings.add(row.substring(i, end));
                        i = end - 1;
                        break;
                    }
                }
                continue;
            }
        }
        String fields[] = new String[strings.size()];
        strings.toArray(fields);
        return fields;
    }
}
