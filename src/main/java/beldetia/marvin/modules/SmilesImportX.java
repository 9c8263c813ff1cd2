/*
 * Helpers for SMILES import that work on the importer's recorded state. importRxnSmiles splits a
 * reaction string at the boundaries the importer stored and imports each dot-separated or
 * parenthesised component as its own molecule. It then files each one under reactants, products or
 * agents. splitTokens breaks the text after a SMILES into tokens and passes a leading '|' block to
 * parseExtendedFeatures. assignBondDirections copies directional bond characters onto the bonds
 * around double bonds, using a position-to-bond table from the caller, with bracket matching and
 * direction inversion as shared helpers.
 */
package beldetia.marvin.modules;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

public class SmilesImportX {

    /**
     * Returns false and imports nothing when mol is neither a reaction nor an RgMolecule. An
     * RgMolecule whose root is not a reaction gets a new empty reaction as root. Otherwise returns
     * true only if every component import returned true.
     */
    static boolean importRxnSmiles(SmilesImport smi, String st, Molecule mol)
            throws IOException {
        RxnMolecule rxnmol = null;
        RgMolecule rgmol = null;

        if (mol instanceof RxnMolecule) {
            rxnmol = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
            Molecule m = rgmol.getRoot();

            if (m instanceof RxnMolecule) {
                rxnmol = (RxnMolecule) m;
            } else {
                rxnmol = new RxnMolecule();
                rgmol.setRoot(rxnmol);
            }

            rgmol.setDim(0);
            rgmol.setInputFormat(mol.getInputFormat());
        }

        if (rxnmol == null) {
            return false;
        }

        rxnmol.setDim(0);

        // Index 0 holds the reactants, index 1 the text after the second boundary and index 2 the
        // text between the first two boundaries, so componentType matches addStructure's type.
        // Example: "A>B>C" with reactantsEnd 1, agentsEnd 3 and productsEnd 5 gives "A", "C", "B".
        String[] components = new String[3];
        int reactantsEnd = smi.reactantsEnd;
        int agentsEnd = smi.agentsEnd;
        int productsEnd = smi.productsEnd;
        components[0] = st.substring(0, reactantsEnd);
        components[1] = st.substring(agentsEnd + 1, productsEnd);
        components[2] = st.substring(reactantsEnd + 1, agentsEnd);

        boolean kekule = true;
        int start = 0;
        for (int componentType = 0; componentType < 3; ++componentType) {
            start = 0;
            while (start >= 0 && start < components[componentType].length()) {
                String next = null;

                // A component in parentheses is taken whole, dots included, and its outer brackets
                // are removed. Example: "(A.B).C" gives "A.B" and then "C", because start = i + 1
                // also skips the '.' after ')'.
                if (components[componentType].charAt(start) == '(') {
                    int open = 1;
                    int n = components[componentType].length();
                    int i = start + 1;
                    do {
                        char ch = components[componentType].charAt(i);
                        if (ch == ')') {
                            --open;
                        } else if (ch == '(') {
                            ++open;
                        }
                    } while (++i < n && open != 0);
                    // The string ran out before the opening bracket was closed.
                    if (open != 0) {
                        throw new IOException("Unmatched closing branch bracket in SMILES string at character " + i);
                    }
                    next = components[componentType].substring(start + 1, i - 1);
                    start = i + 1;
                } else {
                    int i = components[componentType].indexOf('.', start);
                    next = (i >= 0)
                            ? components[componentType].substring(start, i)
                            : components[componentType].substring(start);
                    // No further separator: this was the last component.
                    start = (i >= 0) ? i + 1 : -1;
                }

                Molecule m = new Molecule();
                // Each component is imported into its own new molecule by the shared importer.
                // kekule stays true only while every import returns true.
                smi.prepareSmiles(next);
                kekule &= smi.importSmiles(next, m);
                // One component with absolute stereo makes the whole reaction absolute.
                if (m.isAbsStereo()) {
                    rxnmol.setAbsStereo(true);
                }
                m.setInputFormat(rxnmol.getInputFormat());

                rxnmol.addStructure(m, componentType);
            }
        }

        // Parsing resumes just after the products' end when more text follows it; otherwise it
        // resumes at 0.
        smi.parsePosition = (st.length() > productsEnd) ? productsEnd + 1 : 0;

        // The reaction is set again as the RgMolecule's root, and absolute stereo is passed up to
        // it.
        if (rgmol != null) {
            rgmol.setRoot(rxnmol);
            if (rxnmol.isAbsStereo()) {
                rgmol.setAbsStereo(true);
            }
        }

        return kekule;
    }


    /**
     * Splits a string into tokens ending at tabs, line breaks or the end of
     * the string; spaces and tabs before a token are skipped. A '|' before
     * any token starts the extended features, which are parsed into mol.
     * If the string contains quoted text, that quoted text is treated as one
     * token, and quotation marks are removed, as well as a backslash before
     * a backslash or quotation mark inside the double quotes.
     *
     * @param smi the importer that parses the extended features
     * @param st the starting position in the string where parsing begins
     * @param s the string to split
     * @param tokens the vector to put the resulting tokens into (may be null)
     * @param mol the molecule the extended features are applied to
     * @return array containing the tokens found in the input string
     */
    static String[] splitTokens(SmilesImport smi,
            int st, String s, Vector tokens, Molecule mol) throws IOException {
        if (tokens != null) {
            tokens.removeAllElements();
        }

        for (int i = st; i < s.length(); ++i) {
            char ch = s.charAt(i);
            if (ch == ' ' || ch == '\t') {
                continue;
            }
            // A quoted token ends at the next unescaped quote. A backslash before a backslash or
            // quote is removed from s itself, so j then points at the kept character, and continue
            // skips it. Example: "a\"b" yields a"b. A quote with no closing partner adds no token.
            if (ch == '\"') {
                ++i;
                for (int j = i; j < s.length(); ++j) {
                    char ch2 = s.charAt(j);

                    if (ch2 == '\\' && j + 1 < s.length()) {
                        char ch3 = s.charAt(j + 1);

                        if (ch3 == '\\' || ch3 == '\"') {
                            s = s.substring(0, j) + s.substring(j + 1);
                        }

                        continue;
                    } else if (ch2 == '\"') {
                        if (tokens == null) {
                            tokens = new Vector();
                        }
                        tokens.addElement(s.substring(i, j));

                        // i moves to the closing quote, and the outer ++i steps past it.
                        i = j;
                        break;
                    }
                }
                continue;
            }
            // '|' opens the extended features only before any token. Scanning resumes at the
            // position parseExtendedFeatures returns, and the loop's ++i steps past it.
            if (ch == '|' && (tokens == null || tokens.size() == 0)) {
                i = smi.parseExtendedFeatures(i + 1, s, mol);
                continue;
            }
            // A plain token, which may contain spaces, runs to the next tab, carriage return or
            // line feed. At j == length ch2 is 0, so the end of the string also ends it. Example:
            // "ab cd\tef" gives "ab cd" and "ef".
            for (int j = i + 1; j <= s.length(); ++j) {
                char ch2 = (j == s.length()) ? 0 : s.charAt(j);

                if (ch2 == 9 || ch2 == 13 || ch2 == 10 || ch2 == 0) {
                    if (tokens == null) {
                        tokens = new Vector();
                    }
                    tokens.addElement(s.substring(i, j));
                    // The next iteration starts on the terminator; a tab there is skipped.
                    i = j - 1;
                    break;
                }
            }
        }

        // No tokens found and no vector passed in gives an empty array.
        if (tokens == null) {
            return new String[0];
        } else {
            String[] result = new String[tokens.size()];
            tokens.copyInto(result);
            return result;
        }
    }


    /**
     * Handles every bond whose query string bondDirectionIndex recognises. It finds where that
     * string occurs in st and looks for a double bond directly before or after it. The other
     * directional bond of that double bond then gets a direction character. pos maps a position
     * counted from the end of st (st.length() minus the index) to a bond index.
     */
    static void assignBondDirections(MoleculeGraph mol, String st, int[] pos) {
        // First count the number of bonds with stereo description.
        int n = 0;
        for (int i = 0; i < mol.getBondCount(); ++i) {
            String s = mol.getBond(i).getQuerystr();
            if (SmilesImport.bondDirectionIndex(s) != -1) {
                ++n;
            }
        }

        // Indices of the directional bonds, in bond order.
        int[] dirBonds = new int[n];
        int j = 0;
        for (int i = 0; i < mol.getBondCount(); ++i) {
            String s = mol.getBond(i).getQuerystr();
            if (SmilesImport.bondDirectionIndex(s) != -1) {
                dirBonds[j++] = i;
            }
        }

        // done marks string positions already matched, so bonds with identical query strings take
        // successive occurrences in bond order. Example: two '/' bonds take the first and the
        // second '/' in st.
        BitSet done = new BitSet(st.length());

        for (int b = 0; b < dirBonds.length; ++b) {
            QueryBond bond = (QueryBond) mol.getBond(dirBonds[b]);
            // Find the position of the bond in the original SMILES.
            String bondQuerystr = bond.getQuerystr();
            int position = st.indexOf(bondQuerystr);

            while (done.get(position)) {
                position = st.indexOf(bondQuerystr, position + 1);
            }

            done.set(position);

            // Look before the bond.
            int beforePosition = -1;
            // Looks for a '=' with one or two characters between it and the bond. Example: in
            // "C=C/F", '=' is two characters before '/'.
            if (position - 2 >= 0 && st.charAt(position - 2) == '=') {
                beforePosition = position - 2;
            } else if (position - 3 >= 0 && st.charAt(position - 3) == '=') {
                beforePosition = position - 3;
            }
            // A bracket atom between '=' and the bond, as in "=[C@H]/": the search skips back to
            // the matching '[' and expects '=' right before it.
            if (beforePosition == -1 && position - 2 >= 0 && st.charAt(position - 2) == ']') {
                int bracketPosition = findMatchingBracket(st, position - 3, '[', ']', -1);
                if (bracketPosition - 1 >= 0 && st.charAt(bracketPosition - 1) == '=') {
                    beforePosition = bracketPosition - 1;
                }
            }
            // Same as the check above but with one more character between ']' and the bond.
            if (beforePosition == -1 && position - 3 >= 0 && st.charAt(position - 3) == ']') {
                int bracketPosition = findMatchingBracket(st, position - 4, '[', ']', -1);
                if (bracketPosition - 1 >= 0 && st.charAt(bracketPosition - 1) == '=') {
                    beforePosition = bracketPosition - 1;
                }
            }
            if (beforePosition != -1) {
                setDirectionBefore(mol, st, beforePosition, pos);
            }

            // Look after the bond.
            int afterPosition = -1;

            // endPosition is the last character of the bond's query string.
            int endPosition = position + bondQuerystr.length() - 1;
            // A bond that opens a branch, as in "C(/F)=C", is followed by the double bond only
            // after the branch closes. In that case the bond's own direction string is inverted
            // before it is used.
            if (position - 1 >= 0 && st.charAt(position - 1) == '(') {
                int bracketPosition = findMatchingBracket(st, position, ')', '(', +1);
                if (bracketPosition != -1) {
                    if (bracketPosition + 1 < st.length() && st.charAt(bracketPosition + 1) == '=') {
                        afterPosition = bracketPosition + 1;
                        // Invert bond direction
                        bond.setQuerystr(invertBondDirections(bondQuerystr));
                    }
                }
            }
            // A '=' with one character between it and the bond's end, as in "/C=".
            if (afterPosition == -1 && endPosition + 2 < st.length() && st.charAt(endPosition + 2) == '=') {
                afterPosition = endPosition + 2;
            }


            // A bracket atom after the bond, as in "/[C@H]=": the search skips to the matching ']'
            // and expects '=' right after it.
            if (afterPosition == -1 && endPosition + 1 < st.length() && st.charAt(endPosition + 1) == '[') {
                int bracketPosition = findMatchingBracket(st, endPosition + 2, ']', '[', +1);
                if (bracketPosition != -1) {
                    if (bracketPosition + 1 < st.length() && st.charAt(bracketPosition + 1) == '=') {
                        afterPosition = bracketPosition + 1;
                    } 
                }
            }
            if (afterPosition != -1) {
                setDirectionAfter(mol, st, afterPosition, pos);
            }
        } // For all directed bonds.
    }

    /**
     * Walks backwards from before the '=', skipping bracket atoms and whole branches, to the first
     * '/' or backslash. That bond gets the character as its query string only if it has none yet.
     * Reaching the start of st does nothing.
     */
    private static void setDirectionBefore(MoleculeGraph mol, String st, int position, int[] pos) {
        int stlen = st.length();
        --position;

        while (true) {
            if (position < 0) {
                return;
            }
            char ch = st.charAt(position);

            // Skip over all atoms...
            if (ch == ']') {
                position = findMatchingBracket(st,position - 1,'[',']',-1);
            } else if (ch == ')') {
                position = findMatchingBracket(st,position - 1,'(',')',-1);
            } else if (ch == '\\' || ch == '/') {
                // pos is indexed by distance from the end of st, not by the position itself.
                int bondIndex = pos[stlen - position];
                QueryBond b = (QueryBond) mol.getBond(bondIndex);
                if (b.getQuerystr() == null) {
                    b.setQuerystr(String.valueOf(ch));
                }
                return;
            }
            --position;
        }
    }

    /**
     * Walks forward from after the '=', skipping bracket atoms, to the first '/' or backslash. An
     * empty query string is filled as in setDirectionBefore, and a single bond also gets
     * setFlags(1, 7).
     */
    private static void setDirectionAfter(MoleculeGraph mol, String st, int position, int[] pos) {
        int stlen = st.length();
        ++position;

        while (true) {
            if (position >= stlen) {
                return;
            }

            char ch = st.charAt(position);

            // Skip over all atoms...
            if (ch == '[') {
                position = findMatchingBracket(st,position + 1,']','[',+1);                
            } else if (ch == '\\' || ch == '/') {
                int bondIndex = pos[stlen - position];
                QueryBond bond = (QueryBond) mol.getBond(bondIndex);
                boolean singleBond = bond.getType() == 1;

                if (bond.getQuerystr() == null) {
                    bond.setQuerystr(String.valueOf(ch));
                }
                if (singleBond) {
                    bond.setFlags(1, 7);
                }
                return;
            }
            ++position;
        }
    }
    
    // Scans from start in steps of direction (1 forward, -1 backward)
    // and returns the position of target with no unmatched opposite before it, or -1.
    private static int findMatchingBracket(String st, int start, char target, char opposite, int direction) {
        // brackets counts opposite characters seen, and each one cancels one later target, so
        // nested pairs are skipped. Example: forward from index 2 in "a(b(c)d)e" looking for ')'
        // returns 7.
        int brackets = 0;
        
        for (int i = start; i >= 0 && i < st.length(); i += direction) {
            if (st.charAt(i) == target) {
                if (brackets == 0) {
                    return i;
                } else {
                    --brackets;
                }
            } else if (st.charAt(i) == opposite) {
                ++brackets;
            }
        }
        return -1;
    }

    private static String invertBondDirections(String bondQuerystr) {
        // Swaps every '/' with a backslash and every backslash with '/', leaving all other
        // characters unchanged.
        char[] chars = bondQuerystr.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            char ch = chars[i];
            if (ch == '/') {
                chars[i] = '\\';
            } else if (ch == '\\') {
                chars[i] = '/';
            }
        }
        return new String(chars);
    }
}
