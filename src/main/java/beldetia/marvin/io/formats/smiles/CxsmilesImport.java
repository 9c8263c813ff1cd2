/*
 * Reads the extension block that follows a SMILES string and applies each feature to the molecule,
 * reaction or R-group molecule built by the SmilesImport superclass. readExtendedFeatures walks
 * the block one character at a time: letters select a Status, and each following number is read
 * according to that status, so in 'wU:3.4' the 3 is stored as a from-atom and the 4 is then
 * handled as a bond. Indexes in the block follow the reactants, agents, products order and are
 * turned into the internal reactants, products, agents order by recalculateAtomIndexIfReaction and
 * its bond twin. readSgroup and readDataSgroup append to the shared sgroups list that the later
 * SgH hierarchy feature indexes by position. Every normal return goes through finishMolecule,
 * which stores the dimension, builds pending multicenter s-groups and derives parities, and
 * readMol resets the per-string state around each parse.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.common.util.IntVector;
import beldetia.core.calculations.stereo.BicycloStereoRecognizer;
import beldetia.formats.MolFormatException;
import beldetia.struc.AtomProperty;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * File format: CXSMILES<br>
 * The SMILES extension of BeldeTia.
 */
public class CxsmilesImport extends SmilesImport {

    /**
     * Bit values kept per bond in the local cisTransStates array of readExtendedFeatures: a bond
     * listed under 'c' gets FCXCIS and under 't' FCXTRANS, and a bond already holding exactly the
     * other bit gets the combined flag value 192 instead of a ligand-based one.
     */
    static final int FCXCIS = 1;
    static final int FCXTRANS = 2;
    /**
     * reactants (component type) 0
     */
    static final int REACTANTS = 0;
    /**
     * agents (component type) 2
     */
    static final int AGENTS = 2;
    /**
     * products (component type) 1
     */
    static final int PRODUCTS = 1;

    /**
     * Data s-group fields are separated by ':', which parseLinetoString consumes as a stop
     * character, while ',' or '|' ends the whole data s-group and is left in place for the caller.
     */
    private static final String stepCharDataSgroup = ":";
    private static final String separatorDataSgroup = ",|";
    /**
     * Separator between component indexes in the relative-stereo list 'r:...', used by
     * readRelativeStereo and skipIndexDigits.
     */
    private static final char CXSMILES_FEATURE_SEPARATOR = ',';
    /**
     * S-groups created while reading one extension block, in the order their Sg or SgD features
     * appear; SgH entries refer to s-groups by their position here, and readMol clears the list
     * before each parse so positions never carry over from an earlier string.
     */
    private final List<Sgroup> sgroups = new ArrayList<>();
    
    /**
     * Parser state of readExtendedFeatures: a letter sequence selects a state, and the state
     * decides what the next decimal number means and which state follows, so most features
     * alternate between an index state and a value state until another letter or a terminator
     * appears.
     */
    private enum Status {
        NONE,
        STEREO_CHEMICAL_GROUP,
        ENHANCED_STEREO_ATOM_NUMBER, 
        WIGGLY_FROMATOM_NUMBER, 
        WIGGLY_BOND_NUMBER, 
        FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO, 
        FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH, 
        CIS_BONDS,
        TRANS_BONDS, 
        UNSPEC_BONDS, 
        ODD_LOCAL_PARITY, 
        EVEN_LOCAL_PARITY, 
        RADICAL_TYPE, 
        RADICAL_ATOM_NUMBER,
        LONE_PAIR_CONNECTION_ATOM_NUMBER,
        MULTICENTER_ATOM_NUMBER, 
        MULTICENTER_ATOM_CONNECTIONS, 
        SPECIAL_BOND_FIRST_ATOM,
        SPECIAL_BOND_NUMBER,
        LINKNODE_ATOM,
        LINKNODE_MIN_NUM_OF_REPS,
        LINKNODE_MAX_NUM_OF_REPS,
        LINKNODE_OUTER_CONNECTION_0,
        LINKNODE_OUTER_CONNECTION_1,
        IMPLICIT_LP_ATOM_INDEX,
        IMPLICIT_LP_NUMBER,
        ATTACHMENTPOINT_INDEXES, 
        UP_BOND_FROMATOM_INDEX, 
        UP_BOND_INDEX,
        DOWN_BOND_FROMATOM_INDEX,
        DOWN_BOND_INDEX,
        BICYCLO_ATOM_INDEX,
        BICYCLO_CONNECTION_INDEX,
        BICYCLO_LOWBRIDGE_INDEX,
        BICYCLO_HIGHBRIDGE_INDEX,
        
        RGMOLECULE_READ,
        RGMOLECULE_INDEX_READ, 
        
        LIGAND_ORDER_ATOM_INDEX,
        LIGAND_ORDER_ORDER,
        
        UNSATURATED_ATOM_INDEX,
        RINGBOND_COUNT_VALUE,
        RINGBOND_COUNT_ATOM_INDEX,
        
        SUBSTITUTION_COUNT_VALUE,
        SUBSTITUTION_COUNT_ATOM_INDEX
    };
    
    /**
     * Multicenter center atoms of an RgMolecule mapped to the atoms they connect; filled by the
     * 'm' feature only for RgMolecule targets, turned into s-groups by addMulticenterSgroups in
     * finishMolecule and cleared after each readMol. It is created on first use, so null means no
     * such center was seen yet.
     */
    private HashMap<MolAtom, LinkedList<MolAtom>> multicenterAtoms = null;
    
    /**
     * Set if an 's' flag follows the SMILES; otherwise absolute stereo is assumed.
     */
    private boolean relativeStereo = false;
    
    public CxsmilesImport() {
    };
    
    /**
     * Used for R-group definitions embedded in the block: the sub-importer takes the 's' flag, the
     * SMARTS query mode and the superclass settings of this importer, so a definition is read
     * under the same rules as the string that contains it.
     */
    CxsmilesImport(CxsmilesImport src) {
        this();
        relativeStereo = src.relativeStereo;
        querySmarts = src.querySmarts;
        super.copySettings(src);
    }
    
    /**
     * Lets the superclass consume the SMILES part first, then takes one optional 's' character
     * right after it and returns the position past it, so the caller continues after the flag.
     */
    @Override
    int readAfterSmiles(String smiles, int pos0, List<String> featureLines) {
        int pos = super.readAfterSmiles(smiles, pos0, featureLines);
        if (pos >= smiles.length()) {
            return pos;
        }
        // an 's' flag right after the parsed part
        if (smiles.charAt(pos) == 's') {
            relativeStereo = true;
            ++pos;
        }
        return pos;
    }

    /**
     * Parses one string into molecule through the superclass and labels its input format; sgroups
     * is cleared first so SgH indexes refer to this string's s-groups only, and the multicenter
     * map is emptied afterwards so centers of this molecule are not reused by a later parse.
     */
    @Override
    public boolean readMol(String smiles, Molecule molecule) throws IOException {
        // the s-groups that SgH indexes are this block's
        sgroups.clear();
        boolean res;
        // The reset sits in a finally block so a parse error does not leave the 's' flag set for
        // the next string read with this importer.
        try {
            res = super.readMol(smiles, molecule);
        } finally {
            // the 's' flag holds for this SMILES (and its R-group definitions) only
            relativeStereo = false;
        }
        // Reached only after a successful parse; an exception from the superclass skips it.
        molecule.setInputFormat(querySmarts ? "cxsmarts" : "cxsmiles");
        if (multicenterAtoms != null) {
            multicenterAtoms.clear();
        }
        return res;
    }
    
    /**
     * Without an 's' flag the molecule is marked absolute and true is returned without consulting
     * the superclass; with the flag the superclass logic decides.
     */
    @Override
    boolean setAbsStereoFlag(MoleculeGraph mol) {
        if (relativeStereo) {            
            return super.setAbsStereoFlag(mol);
        } else {
            // assume absolute stereo
            mol.setAbsStereo(true);
            return true;
        }
    }

    /**
     * Reads the extension block starting at pos, applies each feature to m and returns the
     * position where reading stopped. Section atom and bond counts are taken once at the start, so
     * every index is resolved against the structure as parsed before the block. Unknown feature
     * characters and indexes naming missing atoms or bonds throw MolFormatException.
     */
    int readExtendedFeatures(int pos, String s, Molecule m) throws MolFormatException, IOException {
        int dim = 0;
        boolean wglyBonds = false;
        // Counts taken before any feature adds atoms; the range checks below compare the raw index
        // against them, so atoms created here for lone pairs or attachment points are never valid
        // targets.
        int maxNumOfAtoms = m.getAtomCount();
        int maxNumOfBonds = m.getBondCount();
        // cis/trans bits (FCXCIS, FCXTRANS) already set for the bonds
        int[] cisTransStates = new int[maxNumOfBonds];
        // stereo group type; also holds the attachment point type
        int stereoChemicalGroupType = -1;
        // Group number read after '&' or 'o'; atoms of type 1 ('a') never receive it.
        int stereoChemicalGroupID = -1;
        int radicalType = -1;
        // Shared scratch atom: it holds the from-atom of wiggly, up, down and special bonds, the
        // link node atom and the implicit lone pair atom, each set by the index state just before
        // the value state that uses it.
        MolAtom wedgeAtom = null;
        MulticenterSgroup multicenterSgroup = null;
        Molecule multicenterMol = null;
        MolAtom multicenterAtom = null;
        int specialBondType = 0;
        Molecule groupFragment = null;
        // number of fragments already removed by fragment grouping
        int removedFragments = 0;
        int sLen = s.length();
        MolAtom bicycloAtom = null;
        MolAtom bicycloConnectionAtom = null;
        int bicycloType = 0;
        IntVector lowbridge = null;
        IntVector highbridge = null;
        int rgroupIndex = -1;
        MolAtom ligandOrderAtom = null;
        IntVector ligandorder = null;
        // Non-null only for a reaction or an R-group molecule whose root is a reaction; when null
        // all six section counts are 0 and the index conversions return indexes unchanged.
        RxnMolecule molecule = getRxnMolecule(m);
        // atom and bond counts of the different sections of the reaction
        int numReactantAtoms = getComponentNodeCount(molecule, REACTANTS);
        int numAgentAtoms = getComponentNodeCount(molecule, AGENTS);
        int numProductAtoms = getComponentNodeCount(molecule, PRODUCTS);
        int numReactantBonds = getComponentEdgeCount(molecule, REACTANTS);
        int numAgentBonds = getComponentEdgeCount(molecule, AGENTS);
        int numProductBonds = getComponentEdgeCount(molecule, PRODUCTS);
        // index of the atom whose ring bond or substitution count is read next
        int queryAtomIndex = 0;
        Status status = Status.NONE;

        int i = 0;// numbers
        char c;
        char b;
        // Each pass handles the character at pos and the trailing increment moves on; branches
        // that consume more characters leave pos on the last character they used so that the
        // increment lands on the next unread one.
        while( pos<sLen ) {
            i=0;
            c = s.charAt(pos);
            switch (c) {
                case '^': {
                    // radical
                    status = Status.RADICAL_TYPE;
                    break;
                }
                case '&': {
                    // '&' and 'o' start a stereo group whose number comes next and then its member
                    // atoms, while 'a' has no number; the values 3, 2 and 1 go to
                    // setStereoGroupType unchanged, e.g. '&1:2,5' puts atoms 2 and 5 into group 1
                    // with type 3.
                    status = Status.STEREO_CHEMICAL_GROUP;
                    stereoChemicalGroupType = 3;
                    break;
                }
                case 'o': {
                    status = Status.STEREO_CHEMICAL_GROUP;
                    stereoChemicalGroupType = 2;
                    break;
                }
                case 'a': {
                    status = Status.ENHANCED_STEREO_ATOM_NUMBER;
                    stereoChemicalGroupType = 1;
                    break;
                }
                case '{': {
                    // Inside 'RG:' the text between braces is a full CXSMILES string for the
                    // R-group number read after '_R'; a sub-importer parses it and pos jumps to
                    // the closing brace, so nothing inside the braces reaches this loop. Outside
                    // that state a brace is ignored.
                    if (status == Status.RGMOLECULE_READ) {
                        if (rgroupIndex < 0) {
                            throw new MolFormatException("Invalid string representation in RGMolecule index information");
                        }
                        int end = s.indexOf('}', pos + 1);
                        if (end < 0) {
                            throw new MolFormatException("Invalid string representation in RGMolecule RGroup");
                        }
                        Molecule rgroup = readRgroupMolecule(s.substring(pos + 1, end));
                        ((RgMolecule) m).addRgroup(rgroupIndex, rgroup);                        
                        pos = end;
                    }
                    break;
                }
                case '@': {
                    // In '@@' the first '@' selects odd parity and the second, seeing the '@'
                    // before it, switches to even, so the atom numbers that follow get the parity
                    // of the whole run.
                    status = pos > 0 ?
                            (s.charAt(pos - 1) == '@' ?
                                    Status.EVEN_LOCAL_PARITY 
                                    : Status.ODD_LOCAL_PARITY)
                            : Status.ODD_LOCAL_PARITY;
                    break;
                }
                case '*': {
                    // '*' as a ring bond or substitution value stores -2 instead of a count; for
                    // ring bonds the first 'x' followed by a digit is also removed from the query
                    // string, and the state returns to reading an atom index.
                    if (status == Status.RINGBOND_COUNT_VALUE) {
                        MolAtom matom = m.getAtom(queryAtomIndex);
                        matom.setQProp("rb", -2);
                        replaceQueryString(matom, "x[0-9]", true);
                        status = Status.RINGBOND_COUNT_ATOM_INDEX;
                    } else if (status == Status.SUBSTITUTION_COUNT_VALUE) {
                        MolAtom matom = m.getAtom(queryAtomIndex);
                        matom.setQProp("s", -2);
                        matom.setQProp("D", -1);
                        status = Status.SUBSTITUTION_COUNT_ATOM_INDEX;
                    }
                    break;
                }
                case '_': {
                    // '_R' inside an R-group list introduces the R-group number; the length check
                    // keeps at least one character after 'R', and any other character after '_' is
                    // rejected.
                    if (status == Status.RGMOLECULE_READ) {
                        if (s.length() > pos + 2) {
                            ++pos;
                            if (s.charAt(pos) == 'R') {
                                status = Status.RGMOLECULE_INDEX_READ;
                                break;
                            }
                        }
                        throw new MolFormatException("Invalid string representation in RGMolecule index information");
                    }
                    break;
                }
                case 'R': {
                    // 'R' must begin 'RG:'; the three characters are consumed so the next pass
                    // starts after the colon, and any other text throws.
                    if ((m instanceof RgMolecule) || s.length() > pos + 3) {
                        ++pos;
                        if (s.charAt(pos) == 'G') {
                            ++pos;
                            if (s.charAt(pos) == ':') {
                                status = Status.RGMOLECULE_READ;
                                break;
                            }
                        }
                    }
                    throw new MolFormatException("Invalid string representation in RGMolecule information");
                }
                case 'w': {
                    // 'w' alone lists wiggly bonds as from-atom and bond pairs, while 'wU' and
                    // 'wD' list up and down wedges; wglyBonds is set in all three cases, which
                    // later keeps finishMolecule from deriving parities from 2D coordinates. With
                    // fewer than two characters after 'w' the state is left unchanged.
                    wglyBonds = true;
                    if (pos + 2 < sLen) {
                        b = s.charAt(pos+1);
                        if (b=='U') {
                            status = Status.UP_BOND_FROMATOM_INDEX;
                            pos += 2;
                        } else if (b=='D') {
                            status = Status.DOWN_BOND_FROMATOM_INDEX;
                            pos += 2;
                        } else {
                            status = Status.WIGGLY_FROMATOM_NUMBER;
                        }
                    }
                    break;
                }
                case 'T': {
                    // 'T' plus a two-letter code selects the type handed to
                    // BicycloStereoDescriptor: 'LB' 5, 'HB' 4, 'EB' 6, and any other pair keeps
                    // the previous type (0 at first). The numbers that follow are the atom, its
                    // connection atom, the low bridge atoms and, after a separator, the high
                    // bridge atoms.
                    if (s.length() <= pos + 3) {
                        throw new MolFormatException("Invalid string representation in Bicyclo Stereo information");
                    }
                    ++pos;
                    b = s.charAt(pos);
                    ++pos;
                    char c2 = s.charAt(pos);
                    if (b == 'L' && c2 == 'B') {
                        bicycloType = 5;
                    } else if (b == 'H' && c2 == 'B') {
                        bicycloType = 4;
                    } else if (b == 'E' && c2 == 'B') {
                        bicycloType = 6;
                    }
                    status = Status.BICYCLO_ATOM_INDEX;
                    break;
                }
                case 'c': {
                    // 'ctu' lists bonds whose cis/trans state is unspecified and plain 'c' lists
                    // cis bonds; the test needs two more characters, so a 'c' among the last two
                    // characters leaves the state unchanged.
                    if (pos + 2 < sLen) {
                        if ( s.charAt(pos+1) == 't' && s.charAt(pos+2) == 'u') {
                            status = Status.UNSPEC_BONDS;
                            pos += 2;
                        } else {
                            status = Status.CIS_BONDS;
                        }
                    }
                    break;
                }
                case 't': {
                    status = Status.TRANS_BONDS;
                    break;
                }
                case 'S': {
                    // S-group features: 'Sg:' for ordinary s-groups, 'SgD:' for data s-groups and
                    // 'SgH:' for the hierarchy, which must follow the s-groups it names because it
                    // looks them up in sgroups by position.
                    status = Status.NONE;
                    if (s.length() <= pos + 3) {
                        throw new MolFormatException("Invalid string representation in DataSgroup");
                    } else {
                        b = s.charAt(pos+1);       
                        int c2 = s.charAt(pos+2);
                        int c3 = s.charAt(pos+3);
                        if ( b == 'g' && c2 == 'D' && c3 == ':') {
                            // DataSgroup
                            pos += 3;
                            ++pos;
                            if ((c = s.charAt(pos)) >= '0' && c <= '9') {
                                pos = readDataSgroup(s, pos, m, numReactantAtoms, numProductAtoms, numAgentAtoms, sgroups);
                                c = s.charAt(pos);
                            }
                            // The data s-group reader returns the position of the character that
                            // ended it; stepping back one lets the loop's increment land on that
                            // character, so it is handled as the next feature or terminator.
                            --pos;
                        } else if ( (b == 'g' && c2 == ':')) {
                            // SGroup
                            pos += 3;
                            // readSgroup starts at the type name right after 'Sg:' and returns the
                            // position where it stopped; the loop's increment then moves past that
                            // character.
                            pos = readSgroup(s, pos, m, numReactantAtoms, numProductAtoms, numAgentAtoms,
                                    numReactantBonds, numProductBonds, numAgentBonds, sgroups);
                        } else if (b == 'g' && c2 == 'H' && c3 == ':') {
                            // sgroup hierarchy
                            pos += 4;
                            // Each readChildSgroups call consumes one 'parent:child.child,' entry
                            // and the loop stops at the first non-digit, e.g. 'SgH:2:0.1,3:4|'
                            // makes s-groups 0 and 1 children of s-group 2 and s-group 4 a child
                            // of 3.
                            while (pos < s.length()) {
                                if (s.charAt(pos) == '|' || !Character.isDigit(s.charAt(pos))) {
                                    break;
                                }
                                pos = readChildSgroups(s, pos, m);
                            }
                        } else {
                            throw new MolFormatException("Invalid string representation in DataSgroup");
                        }
                    }
                    break;
                }
                case ',':
                case ':': {
                    // A separator means different things per state: in fragment grouping it starts
                    // a new group, in bicyclo reading it moves from the low to the high bridge
                    // once the low bridge has atoms and then completes the descriptor, and in
                    // ligand order it applies the collected order. In every other state ',' and
                    // ':' only delimit numbers.
                    if (status == Status.FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH) {
                        status = Status.FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO;
                        break;
                    } else if (status == Status.BICYCLO_LOWBRIDGE_INDEX) {
                        if (lowbridge != null && lowbridge.size() != 0) {
                            status = Status.BICYCLO_HIGHBRIDGE_INDEX;
                        }
                        break;
                    } else if (status == Status.BICYCLO_HIGHBRIDGE_INDEX) {
                        // The new descriptor is merged with any descriptor the atom already
                        // carries, so one atom can hold several; the bridge vectors are then
                        // cleared and the state returns to reading the next bicyclo atom.
                        bicycloAtom.setBicycloStereo(BicycloStereoRecognizer.addStereoDescriptor(
                                createBicycloSD(bicycloAtom, bicycloConnectionAtom, bicycloType, lowbridge, highbridge, m),
                                bicycloAtom.getBicycloStereo()));
                        bicycloAtom = null;
                        bicycloConnectionAtom = null;
                        lowbridge.clear();
                        highbridge.clear();
                        status = Status.BICYCLO_ATOM_INDEX;
                        break;
                    } else if (status == Status.LIGAND_ORDER_ORDER) {
                        // Ligand order positions are 1-based: the first listed neighbour becomes
                        // order 1.
                        for (int k = 0; k < ligandorder.size(); ++k) {
                            ligandOrderAtom.setLigandOrder(k+1, m.getAtom(ligandorder.get(k)));
                        }
                        status = Status.LIGAND_ORDER_ATOM_INDEX;
                        break;
                    }
                    break;
                }
                case '.': {
                    // '.' only separates numbers; the current state is kept.
                    break;
                }
                case '|':
                case ' ':
                case '\t': {
                    // A terminator or whitespace still completes a pending bicyclo descriptor or
                    // ligand order; in those two states the loop goes on with the next character,
                    // while in any other state the block ends and pos is set to the string length.
                    if (status == Status.BICYCLO_HIGHBRIDGE_INDEX) {
                        bicycloAtom.setBicycloStereo(BicycloStereoRecognizer.addStereoDescriptor(
                                createBicycloSD(bicycloAtom, bicycloConnectionAtom, bicycloType, lowbridge, highbridge, m),
                                bicycloAtom.getBicycloStereo()));
                        bicycloAtom = null;
                        bicycloConnectionAtom = null;
                        lowbridge.clear();
                        highbridge.clear();
                        break;
                    } else if (status == Status.LIGAND_ORDER_ORDER) {
                        for (int k = 0; k < ligandorder.size(); ++k) {
                            ligandOrderAtom.setLigandOrder(k+1, m.getAtom(ligandorder.get(k)));
                        }
                        break;
                    }
                    // end of the extended features
                    pos = sLen;
                    break;
                }
                case '$': {
                    // '$...$' holds one label per atom in CXSMILES order, separated by ';', and an
                    // empty entry skips an atom; with the '$_AV:' prefix labels become extra
                    // labels, otherwise setAliasString chooses among pseudo atom, extra type,
                    // R-group, attachment point and alias. For example '$;abc;;_AP1$' gives atom 1
                    // the alias 'abc' and makes atom 3 an attachment point of order 1.
                    boolean loadingav = false; // currently loaded alias/valence
                            // check for alias value pair
                    StringBuffer label = new StringBuffer();
                    if (pos + 4 < sLen) {
                        int c2 = s.charAt(pos+1);
                        int c3 = s.charAt(pos+2);
                        int c4 = s.charAt(pos+3);
                        int c5 = s.charAt(pos+4);
                        if ( c2 == '_' && c3 == 'A' && c4 == 'V' && c5 == ':') {
                            loadingav = true;
                            pos += 4;
                        }
                    }
                    
                    int atomIndex = 0;
                    for (pos = pos + 1; pos < sLen; pos++, atomIndex++) {                        
                        label.setLength(0);
                        // parseLinetoString stops at ';', '$' or '|' without consuming it, so the
                        // delimiter is inspected below; '&#NNN;' escapes inside a label are
                        // decoded there.
                        pos = parseLinetoString(s, pos, label, null, ";$|");
                        if (label.length() != 0) {
                            setAliasString(m, numReactantAtoms, numAgentAtoms, numProductAtoms, atomIndex, loadingav, label.toString());
                        }
                       
                        c = s.charAt(pos);
                        // On ';' the for loop's increment steps past it and atomIndex moves on to
                        // the next atom.
                        if (c == ';') {
                            continue;
                        }
                        if (c == '$') {
                            break;
                        }
                        // A '|' inside the list ends the whole extension block, so the molecule is
                        // finished here and the position of the bar is returned.
                        if (c == '|') {
                            finishMolecule(m, dim, wglyBonds);
                            return pos;
                        }
                        throw new MolFormatException("Extended Feature import error. Definition end missing.");
                    }
                    break;
                }
                case '(': {
                    // atom coordinates
                    int atomIndex = 0;
                    // Coordinates come as 'x,y,z' per atom in CXSMILES order, separated by ';' and
                    // closed by ')', e.g. '(1,0,0;;0,2,)' puts atom 0 at (1,0,0), atom 1 at the
                    // origin and atom 2 at (0,2,0), and dim becomes 2 only at atom 2.
                    ++pos;
                    while (pos < sLen) {
                        c = s.charAt(pos);
                        if (c == ';') {
                            ++atomIndex;
                            ++pos;
                            continue;
                        }
                        if (c == ')') {
                            break;
                        }
                        // A terminator before ')' ends the whole extension block here, keeping the
                        // coordinates read so far.
                        if (c == '|' || c == ' ' || c == '\t') {
                            finishMolecule(m, dim, wglyBonds);
                            return pos;
                        }
                        int startpos = pos;
                        while (pos < sLen 
                                && (c != ')') && (c != ';')) {
                            ++pos;
                            c = s.charAt(pos);
                        }
                        int len = pos - startpos;
						MolAtom atom = m.getAtom(recalculateAtomIndexIfReaction(atomIndex, numReactantAtoms,
								numProductAtoms, numAgentAtoms));
						// When ';' or ')' follows at once, len is 0 and pos is not advanced, so
						// the next pass sees that delimiter and moves to the next atom or stops.
						if (len == 0) {
							atom.setXYZ(0.0, 0.0, 0.0);
							continue;
						}
						int startpos2 = startpos;
						double[] xyz = new double[3];
						int j = 0;
						// The first two commas close x and y; once both are read, the first
						// further character closes z with all text up to pos, and an empty field
						// counts as 0.
						for (int i2 = startpos; i2 < pos; ++i2) {
							c = s.charAt(i2);
							if (j < 2 && c == ',') {
								String convertedStr = s.substring(startpos2, i2);
								xyz[j++] = convertedStr.length() == 0 ? 0 : Double.valueOf(convertedStr);
								startpos2 = i2+1;
							} else if (j==2) {
								String convertedStr = s.substring(startpos2, pos);
								xyz[j++] = convertedStr.length() == 0 ? 0 : Double.valueOf(convertedStr);
							}
						}
						atom.setXYZ(xyz[0],xyz[1],xyz[2]);
						// The dimension only grows: a nonzero z gives 3, otherwise a nonzero y
						// gives 2, and a later nonzero z lifts 2 to 3; a nonzero x alone never
						// sets it.
						if (dim==0) {
							if(xyz[2] != 0) {
								dim = 3;
							} else if (xyz[1] != 0) {
								dim = 2;
							}
						} else if (dim==2 && xyz[2]!=0) {
							dim = 3;
						}
                    }                    
                    // Runs after the coordinates unless the superclass flag smallRingCisFixed is
                    // set; a reaction with coordinates also gets setReactionArrow called.
                    if (!smallRingCisFixed) {
                        fixCisInSmallRings(m, false);
                    }
                    if (dim > 0 && molecule != null) {
                        molecule.setReactionArrow();
                    }
                    break;
                }
                case 'A': {
                    // attachment point: AP_<type>
                    if (s.length() <= pos + 3) {
                        throw new MolFormatException("Invalid string representation in Attachment Point");
                    }
                    // The digit after 'AP_' is kept in stereoChemicalGroupType for the attachment
                    // point index state: 1 adds an order-1 point, 2 an order-2 point and 3 both.
                    // Other text after 'A' leaves the state unchanged but still consumes three
                    // characters.
                    ++pos;
                    b = s.charAt(pos);
                    ++pos;
                    char c2 = s.charAt(pos);
                    ++pos;
                    char c3 = s.charAt(pos);
                    if (b == 'P' && c2 == '_' && 
                            c3 >= '0' && c3 <= '9') {
                        stereoChemicalGroupType = c3 - '0';
                        status = Status.ATTACHMENTPOINT_INDEXES;
                    }
                    break;
                }
                case 's': {
                    // 's' lists substitution counts as atom and value pairs, e.g. 's:4:2' stores 2
                    // as the 's' query property of atom 4 and sets 'D' to -1; a '*' value stores
                    // -2.
                    status = Status.SUBSTITUTION_COUNT_ATOM_INDEX;
                    break;
                }
                case 'r': {
                    // 'rb' starts ring bond count pairs, read like substitution counts. A bare 'r'
                    // marks relative stereo: on m when there is no reaction, otherwise on the
                    // whole reaction or, with 'r:' and indexes, on the listed components only.
                    if (pos + 1 < sLen) {
                        c = s.charAt(pos+1);
                        if (c == 'b') {
                            status = Status.RINGBOND_COUNT_ATOM_INDEX;
                            ++pos;
                        } else if (molecule == null) {
                            m.setAbsStereo(false);
                        } else {
                            pos = readRelativeStereo(s, molecule, pos, removedFragments);
                        }
                    }
                    break;
                }
                case 'l': {
                    // 'lp' lists implicit lone pair counts as atom and count pairs; the atom index
                    // is used as given, without the reaction reordering other features apply.
                    b = s.charAt(pos+1);
                    if (b == 'p') {
                        status = Status.IMPLICIT_LP_ATOM_INDEX;
                        ++pos;
                    }
                    break;
                }
                case 'L': {
                    // 'LP' adds an extra bonded atom to each listed atom, 'LN' reads link nodes
                    // and 'LO' ligand orders; after any other second letter only the 'L' is
                    // consumed.
                    if ((c = s.charAt(pos+1)) == 'P') {
                        status = Status.LONE_PAIR_CONNECTION_ATOM_NUMBER;
                        ++pos;
                    } else if (c == 'N') {
                        status = Status.LINKNODE_ATOM;
                        ++pos;
                    } else if (c == 'O') {
                        status = Status.LIGAND_ORDER_ATOM_INDEX;
                        ++pos;
                    }
                    break;
                }
                case 'm': {
                    // 'm' lists multicenter groups as a center followed by its connected atoms,
                    // e.g. 'm:3:4.5.6,8:9.10' makes atom 3 the center for atoms 4, 5 and 6 and
                    // atom 8 the center for 9 and 10; the comma after a connected atom starts the
                    // next group.
                    status = Status.MULTICENTER_ATOM_NUMBER;
                    break;
                }
                case 'C':
                case 'H': {
                    // 'C' gives bond type 9 and 'H' bond type 10 to bonds listed as first atom and
                    // bond index pairs. The letter loop consumes matching letters one at a time,
                    // so 'C', 'CO' and 'COORDINATE' are all accepted.
                    status = Status.SPECIAL_BOND_FIRST_ATOM;
                    boolean isCoord = c == 'C';
                    specialBondType = isCoord ? 9 : 10;
                    if (isCoord) {
                        String coord = "COORDINATE";
                        for (int i1 = 1; i1 < coord.length(); i1++) {
                            c = s.charAt(pos+1);
                            if (c == coord.charAt(i1)) {
                                pos++;
                            } else {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 'f': {
                    // 'f' groups reaction components: each group names a component to keep, then
                    // components fused into it and removed. Removal shifts later components down,
                    // so indexes are reduced by removedFragments; in 'f:0.2,3.4' component 2 joins
                    // 0, then the original 3 and 4 are found at 2 and 3. Without a reaction the
                    // numbers are ignored.
                    status = Status.FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO;
                    break;
                }
                case 'u': {
                    status = Status.UNSATURATED_ATOM_INDEX;
                    break;
                }
                default: {
                    // Any other letter or symbol is rejected; a digit starts a number whose
                    // meaning depends on the current state.
                    if (!((c >= '0') && (c <= '9'))) {
                        throw new MolFormatException(c + ": unknown BeldeTia Extended SMILES feature");
                    }
                    // index for specific status
                    for (; pos < sLen; ++pos) {
                        c = s.charAt(pos);
                        if (c <'0' || c > '9') {
                            --pos;
                            break;
                        }
                        i = (i * 10) + (c - '0');
                    }
                    switch (status) {
                        // A stereo group number is read once; every later number is a member atom
                        // until another feature letter appears.
                        case STEREO_CHEMICAL_GROUP: {
                            stereoChemicalGroupID = i;
                            status = Status.ENHANCED_STEREO_ATOM_NUMBER;
                            break;
                        }
                        case ENHANCED_STEREO_ATOM_NUMBER: {
                            // Only types 2 and 3 store the group number; a type 1 atom keeps only
                            // its type.
                            int iatom = recalculateAtomIndexIfReaction(i, numReactantAtoms, numProductAtoms, numAgentAtoms);
                            MolAtom currentAtom = m.getAtom(iatom);
                            if (currentAtom != null) {                                    
                                currentAtom.setStereoGroupType(stereoChemicalGroupType);
                                if (stereoChemicalGroupType != 1) {
                                    currentAtom.setStereoGroupNumber(stereoChemicalGroupID);
                                }                                                
                            } else {
                                throw new MolFormatException("Extended Feature import error.\nCould not set atom "+iatom+" to group"+stereoChemicalGroupID+". The atom "+"doesn't exist.");
                            }
                            break;
                        }
                        case WIGGLY_FROMATOM_NUMBER: {
                            // Wiggly bonds come as from-atom and bond pairs; the from-atom is held
                            // until the bond number arrives.
                            wedgeAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                            status = Status.WIGGLY_BOND_NUMBER;
                            break;
                        }
                        case WIGGLY_BOND_NUMBER: {
                            int ibond = recalculateBondIndexIfReaction(i,numReactantBonds,numProductBonds,numAgentBonds);
                            MolBond bond = m.getBond(ibond);
                            if (bond != null && wedgeAtom != null) {
                                // Both bits of mask 48 are set on the bond, the bond is turned so
                                // the from-atom is atom 1, and the from-atom gets value 3 in the
                                // bits of mask 3, the mask the parity states use. The state flips
                                // back so another pair can follow; a missing bond or from-atom
                                // throws.
                                bond.setFlags(48, 48);
                                if (bond.getAtom1() != wedgeAtom) {
                                    bond.swap();
                                }
                                wedgeAtom.setFlags(3, 3);
                                status = Status.WIGGLY_FROMATOM_NUMBER;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\nCould not set wiggly bond "+ibond+". The bond, or the from atom "+"doesn't exist.");
                            }
                            break;
                        }
                        case FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO: {
                            if (molecule == null) {
                                break;
                            }
                            // The kept component is looked up without removal, its index shifted
                            // by the number of components already fused away.
                            groupFragment = getFragment(molecule, i - removedFragments, false);
                            status = Status.FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH;
                            break;
                        }
                        case FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH: {
                            // The component is removed from the reaction before fusing, so
                            // removedFragments grows and later indexes shift by one more.
                            groupFragment.fuse(getFragment(molecule, i - removedFragments, true));
                            removedFragments++;
                            break;
                        }
                        case CIS_BONDS: {
                            int ibond = recalculateBondIndexIfReaction(i,numReactantBonds,numProductBonds,numAgentBonds);
                            MolBond bond = m.getBond(ibond);
                            if (bond != null) {
                                int flags;
                                // A bond not yet marked trans is set relative to the
                                // lowest-indexed neighbour at each end other than the double-bond
                                // partner; transformCT receives both ligands and the value 128 and
                                // its result is stored. If either end has no other neighbour, an
                                // exception is thrown.
                                if (cisTransStates[ibond] != FCXTRANS) {
                                    int[][] ctab = m.getCtab();
                                    int atom1 = m.indexOf(bond.getAtom1());
                                    int atom2 = m.indexOf(bond.getAtom2());
                                    int ligand1 = Integer.MAX_VALUE;
                                    int[] neighbours = ctab[atom1];
                                    for (int i1 = 0; i1 < neighbours.length; i1++) {
                                        int neighbour = neighbours[i1];
                                        if ((neighbour != atom2 && (neighbour) < ligand1)) {
                                            ligand1 = neighbour;
                                        }
                                    }
                                    if (ligand1 == Integer.MAX_VALUE) {
                                        throw new MolFormatException("CIS bond cannot be set for bond "+ibond+" between atoms "+(m.indexOf(bond.getAtom1())+1)+","+(m.indexOf(bond.getAtom2())+1));
                                    }
                                    int ligand2 = Integer.MAX_VALUE;
                                    neighbours = ctab[atom2];
                                    for (int i1 = 0; i1 < neighbours.length; i1++) {
                                        int neighbour = neighbours[i1];
                                        if ((neighbour != atom1 && (neighbour) < ligand2)) {
                                            ligand2 = neighbour;
                                        }
                                    }
                                    if (ligand2 == Integer.MAX_VALUE) {
                                        throw new MolFormatException("CIS bond cannot be set for bond "+ibond+" between atoms "+(m.indexOf(bond.getAtom1())+1)+","+(m.indexOf(bond.getAtom2())+1));
                                    }
                                    flags = bond.transformCT(m.getAtom(ligand1), m.getAtom(ligand2), 128);
                                } else {
                                    // already marked trans: both cis and trans
                                    flags = 192;
                                }
                                // The state bit is set in both branches, and setFlags writes only
                                // the bits of mask 448, which covers 64, 128 and 256.
                                cisTransStates[ibond] |= FCXCIS;
                                bond.setFlags(flags, 448);
                            }
                            break;
                        }
                        case TRANS_BONDS: {
                            int ibond = recalculateBondIndexIfReaction(i,numReactantBonds,numProductBonds,numAgentBonds);
                            MolBond bond = m.getBond(ibond);
                            if (bond != null) {
                                int flags;                                    
                                // Mirrors the cis case with the value 64, again using the
                                // lowest-indexed other neighbour at each end as ligands.
                                if (cisTransStates[ibond] != FCXCIS) {
                                    int[][] ctab = m.getCtab();
                                    int atom1 = m.indexOf(bond.getAtom1());
                                    int atom2 = m.indexOf(bond.getAtom2());
                                    int[] neighbours = ctab[atom1];
                                    int ligand1 = Integer.MAX_VALUE;
                                    for (int i1 = 0; i1 < neighbours.length; i1++) {
                                        int neighbour = neighbours[i1];
                                        if ((neighbour != atom2 && (neighbour) < ligand1)) {
                                            ligand1 = neighbour;
                                        }
                                    }
                                    if (ligand1 == Integer.MAX_VALUE) {
                                        throw new MolFormatException("TRANS bond cannot be set for bond "+ibond+" between atoms "+(m.indexOf(bond.getAtom1())+1)+","+(m.indexOf(bond.getAtom2())+1));
                                    }
                                    
                                    neighbours = ctab[atom2];
                                    int ligand2 = Integer.MAX_VALUE;
                                    for (int i1 = 0; i1 < neighbours.length; i1++) {
                                        int neighbour = neighbours[i1];
                                        if ((neighbour != atom1 && (neighbour) < ligand2)) {
                                            ligand2 = neighbour;
                                        }
                                    }
                                    if (ligand2 == Integer.MAX_VALUE) {
                                        throw new MolFormatException("TRANS bond cannot be set for bond "+ibond+" between atoms "+(m.indexOf(bond.getAtom1())+1)+","+(m.indexOf(bond.getAtom2())+1));
                                    }
                                    flags = bond.transformCT(m.getAtom(ligand1), m.getAtom(ligand2), 64);
                                } else {
                                    // already marked cis: both cis and trans
                                    flags = 192;
                                }
                                cisTransStates[ibond] |= FCXTRANS;
                                bond.setFlags(flags, 448);
                            }
                            
                            break;
                        }
                        case UNSPEC_BONDS: {
                            int ibond = recalculateBondIndexIfReaction(i,numReactantBonds,numProductBonds,numAgentBonds);
                            MolBond bond = m.getBond(ibond);
                            if (bond != null) {
                                // Adds 0x100 to the current flags and writes them back under mask
                                // 448, so 0x100 is set while cis or trans bits already present
                                // stay.
                                int flags = bond.getFlags();
                                bond.setFlags(flags | 0x100, 448);
                            }
                            
                            break;
                        }
                        case ODD_LOCAL_PARITY: {
                            // Odd parity writes 1 and even parity 2 into the bits of mask 3;
                            // finishMolecule later reads the low three bits as parities.
                            MolAtom currentAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                            if (currentAtom != null) {
                                currentAtom.setFlags(1, 3);
                            }
                            break;
                        }
                        case EVEN_LOCAL_PARITY: {
                            MolAtom currentAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                            if (currentAtom != null) {
                                currentAtom.setFlags(2, 3);
                            }
                            break;
                        }
                        case RADICAL_TYPE: {
                            final AtomProperty.Radical[] radicals = AtomProperty.Radical.values();
                            // The number indexes AtomProperty.Radical.values(); 0, values past the
                            // end and entries whose int value is 0 all throw, and e.g. '^1' picks
                            // the second constant.
                            radicalType = (i < 1 || i >= radicals.length) ? 
                                    0 : radicals[i].getIntValue();
                            if (radicalType != 0) {
                                status = Status.RADICAL_ATOM_NUMBER;
                            } else {
                                throw new MolFormatException("Radical type not supported.");
                            }
                            break;
                        }
                        case RADICAL_ATOM_NUMBER: {
                            int iatom = recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms);
                            MolAtom currentAtom = m.getAtom(iatom);
                            if (currentAtom != null) {
                                // valenceCheck runs right after the radical is set on each atom.
                                currentAtom.setRadical(radicalType);
                                currentAtom.valenceCheck();
                            } else {
                                throw new MolFormatException("Extended Feature import error.\nCould not set atom "+iatom+" to radical"+radicalType+". The atom "+"doesn't exist.");
                            }
                            break;
                        }
                        case LONE_PAIR_CONNECTION_ATOM_NUMBER: {
                            // The index is checked against the atom count before reordering; each
                            // listed atom gets a new atom with number 130 appended after all
                            // parsed atoms and a new bond to it.
                            if (i >= 0 && i < maxNumOfAtoms) {
                                MolAtom currentAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                                MolAtom lonePair = new MolAtom(130);
                                m.add(lonePair);
                                m.add(new MolBond(currentAtom,lonePair,1));
                            } else {
                                throw new MolFormatException("Extended Feature import error.\nCould not set the lone pair to the atom "+i);
                            }
                            break;
                        }
                        case MULTICENTER_ATOM_NUMBER: {
                            if (i >= 0 && i < maxNumOfAtoms) {
                                MolAtom currentAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));                                    
                                // The center atom's number becomes 137. For an RgMolecule only the
                                // center and its list are recorded and the s-group is built in
                                // addMulticenterSgroups; otherwise a MulticenterSgroup is created
                                // at once on the center's parent molecule.
                                currentAtom.setAtno(137);
                                if (m instanceof RgMolecule) {                                        
                                    if (multicenterAtoms == null) {
                                        multicenterAtoms = new HashMap<MolAtom, LinkedList<MolAtom>>();
                                    }
                                    multicenterAtom = currentAtom;
                                    multicenterAtoms.put(currentAtom, new LinkedList<MolAtom>());
                                } else {
                                    multicenterMol = (Molecule) currentAtom.getParent();
                                    multicenterSgroup = new MulticenterSgroup(multicenterMol);
                                    multicenterSgroup.setCentralAtom(currentAtom);
                                }
                                status = Status.MULTICENTER_ATOM_CONNECTIONS;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\nCould not set MULTICENTER atom "+i);
                            }
                            break;
                        }
                        case MULTICENTER_ATOM_CONNECTIONS: {
                            // c is the character after this number: a comma ends this center's
                            // list, so the next number is read as a new center.
                            if (c == ',') {
                                status = Status.MULTICENTER_ATOM_NUMBER;
                            }
                            if (i >= 0 && i < maxNumOfAtoms) {
                                MolAtom currentAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                                if (m instanceof RgMolecule) {
                                    // For an RgMolecule the atom is queued under the current
                                    // center; otherwise it is linked to the s-group through
                                    // setSgroupParent on the molecule that owns the center.
                                    multicenterAtoms.get(multicenterAtom).add(currentAtom);
                                } else {
                                    multicenterMol.setSgroupParent(currentAtom, multicenterSgroup, true);
                                }
                            } else {
                                throw new MolFormatException("Extended Feature import error.\nCould not set MULTICENTER atom "+i);
                            }
                            break;
                        }
                            
                        case SPECIAL_BOND_FIRST_ATOM: {
                            if (i >= 0 && i < maxNumOfAtoms) {
                                wedgeAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                                status = Status.SPECIAL_BOND_NUMBER;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\nCould not set special bond to atom "+i);
                            }
                            break;
                        }
                        
                        case SPECIAL_BOND_NUMBER: {
                            int ibond = recalculateBondIndexIfReaction(i,numReactantBonds,numProductBonds,numAgentBonds);
                            MolBond bond = m.getBond(ibond);
                            if (bond != null && wedgeAtom != null) {
                                // The type read for 'C' or 'H' replaces the bond type and the bond
                                // is turned so the named atom comes first; the state then returns
                                // to reading a first atom.
                                bond.setType(specialBondType);
                                if (bond.getAtom1() != wedgeAtom) {
                                    bond.swap();
                                }
                                status = Status.SPECIAL_BOND_FIRST_ATOM;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\nCould not set special bond "+ibond);
                            }
                            break;
                        }
                            
                        case LINKNODE_ATOM: {
                            if (i < 0 || i >= maxNumOfAtoms) {
                                throw new MolFormatException("Extended Feature import error.\nCould not set Link Node "+i);
                            }
                            wedgeAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                            status = Status.LINKNODE_MIN_NUM_OF_REPS;
                            break;
                        }
                            
                        case LINKNODE_MIN_NUM_OF_REPS: {
                            if (i < 0) {
                                throw new MolFormatException("Extended Feature import error.\nLink Node minimum repetition "+i);
                            }
                            wedgeAtom.setMinRepetitions(i);
                            status = Status.LINKNODE_MAX_NUM_OF_REPS;
                            break;
                        }
                        case LINKNODE_MAX_NUM_OF_REPS: {
                            if (i < 0) {
                                throw new MolFormatException("Extended Feature import error.\nLink Node maximum repetition "+i);
                            }
                            wedgeAtom.setMaxRepetitions(i);
                            // A '.' right after the maximum means two outer atom indexes follow;
                            // otherwise the outer atoms default to ligand positions 0 and 1 and
                            // the next number starts a new link node.
                            if (s.charAt(pos+1) != '.') {
                                // no outer connection
                                wedgeAtom.setLinkNodeOuterAtom(0,0);
                                wedgeAtom.setLinkNodeOuterAtom(1,1);
                                status = Status.LINKNODE_ATOM;
                            } else {
                                status = Status.LINKNODE_OUTER_CONNECTION_0;
                            }
                            break;
                        }
                        case LINKNODE_OUTER_CONNECTION_0: {
                            if (i>=0) {
                                // An outer atom is stored as the position of the named atom among
                                // the link node's ligands; the index is used without reaction
                                // reordering.
                                wedgeAtom.setLinkNodeOuterAtom(0,wedgeAtom.getLigandIndex(m.getAtom(i)));
                            }
                            status = Status.LINKNODE_OUTER_CONNECTION_1;
                            break;
                        }
                        case LINKNODE_OUTER_CONNECTION_1: {
                            if (i >= 0) {
                                wedgeAtom.setLinkNodeOuterAtom(1,wedgeAtom.getLigandIndex(m.getAtom(i)));
                            }
                            status = Status.LINKNODE_ATOM;
                            break;
                        }
                        case IMPLICIT_LP_ATOM_INDEX: {
                            if (i >= 0 && i < maxNumOfAtoms) {
                                // The atom index is used as given; the count that follows goes to
                                // setElectronProp.
                                wedgeAtom = m.getAtom(i);
                                status = Status.IMPLICIT_LP_NUMBER;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\nCould not set implicit lone pair to the atom "+i);
                            }                                
                            break;
                        }
                            
                        case IMPLICIT_LP_NUMBER: {
                            // A count of 0 is rejected.
                            if (i > 0) {
                                wedgeAtom.setElectronProp(i);
                                status = Status.IMPLICIT_LP_ATOM_INDEX;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\nCould not set implicit lone pair value to "+i);
                            }
                            break;
                        }
                            
                        case ATTACHMENTPOINT_INDEXES: {
                            if (i < 0 || i >= maxNumOfAtoms) {
                                throw new MolFormatException("Extended Feature import error.\nCould not set attachment point to "+i);
                            }
                            // Any radical on the atom is cleared, then one or two new atoms with
                            // number 138 are bonded to it with attachment orders 1 and 2 as the
                            // AP_ digit requires, e.g. 'AP_3:5' gives atom 5 both.
                            MolAtom currentAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                            currentAtom.setRadical(0);
                            if (stereoChemicalGroupType == 1 || stereoChemicalGroupType == 3) {
                                MolAtom rgAtom = new MolAtom(138);
                                rgAtom.setRgroupAttachmentPointOrder(1);
                                MolBond bond = new MolBond(currentAtom,rgAtom,1);
                                m.add(rgAtom);
                                m.add(bond);
                            }
                            if (stereoChemicalGroupType == 2 || stereoChemicalGroupType == 3) {
                                MolAtom rgAtom = new MolAtom(138);
                                rgAtom.setRgroupAttachmentPointOrder(2);
                                MolBond bond = new MolBond(currentAtom,rgAtom,1);
                                m.add(rgAtom);
                                m.add(bond);
                            }
                        }
                            break;
                            
                        case UP_BOND_FROMATOM_INDEX: {
                            wedgeAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                            status = Status.UP_BOND_INDEX;
                            break;
                        }
                        case UP_BOND_INDEX: {
                            int ibond = recalculateBondIndexIfReaction(i,numReactantBonds,numProductBonds,numAgentBonds);
                            MolBond bond = m.getBond(ibond);
                            if (bond != null && wedgeAtom != null) {
                                // The bond is turned before the flags are set so the named atom is
                                // atom 1, then 16 replaces the bits of mask 48.
                                if (bond.getAtom1() != wedgeAtom) {
                                    bond.swap();
                                }
                                bond.setFlags(16, 48);
                                status = Status.UP_BOND_FROMATOM_INDEX;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\nCould not set UP bond "+ibond+". The bond, or the from atom "+"doesn't exist.");
                            }
                            break;
                        }
                        case DOWN_BOND_FROMATOM_INDEX: {
                            wedgeAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                            status = Status.DOWN_BOND_INDEX;
                            break;
                        }
                            
                        case DOWN_BOND_INDEX: {
                            int ibond = recalculateBondIndexIfReaction(i,numReactantBonds,numProductBonds,numAgentBonds);
                            MolBond bond = m.getBond(ibond);
                            if (bond != null && wedgeAtom != null) {
                                // Down bonds mirror up bonds with the value 32.
                                if (bond.getAtom1() != wedgeAtom) {
                                    bond.swap();
                                }
                                bond.setFlags(32, 48);
                                status = Status.DOWN_BOND_FROMATOM_INDEX;
                            } else {
                                throw new MolFormatException("Extended Feature import error.\nCould not set DOWN bond "+ibond+". The bond, or the from atom "+"doesn't exist.");
                            }
                            break;
                        }
                        
                        case BICYCLO_ATOM_INDEX: {
                            // Each bicyclo index must be below the original atom count and is
                            // converted to internal order before use.
                            if (i < 0 || i >= maxNumOfAtoms) {
                                throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
                            }
                            bicycloAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                            status = Status.BICYCLO_CONNECTION_INDEX;
                            break;
                        }
                        case BICYCLO_CONNECTION_INDEX: {
                            if (i >= 0 && i < maxNumOfAtoms) {
                                bicycloConnectionAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                                status = Status.BICYCLO_LOWBRIDGE_INDEX;
                            } else {
                                throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
                            }
                            break;
                        }
                        case BICYCLO_LOWBRIDGE_INDEX: {
                            if (i >= 0 && i < maxNumOfAtoms) {
                                i = recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms);
                                // The bridge vectors are created once and cleared after each
                                // descriptor, so later descriptors reuse them.
                                if (lowbridge == null) {
                                    lowbridge = new IntVector();
                                }
                                lowbridge.add(i);
                            } else {
                                throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
                            }
                            break;
                        }
                        case BICYCLO_HIGHBRIDGE_INDEX: {
                            if (i >= 0 && i < maxNumOfAtoms) {
                                i = recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms);
                                if (highbridge == null) {
                                    highbridge = new IntVector();
                                }
                                highbridge.add(i);
                            } else {
                                throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
                            }
                            break;
                        }
                        case RGMOLECULE_INDEX_READ: {
                            ++pos; // the digits were parsed above
                            // An R-group index must be followed directly by '='; pos now points at
                            // it, so the next pass sees the opening brace.
                            if (s.charAt(pos) != '=') {
                                throw new MolFormatException("Invalid string representation in RGMolecule index information: missing '='");
                            }
                            rgroupIndex = i;
                            status = Status.RGMOLECULE_READ;
                            break;
                        }
                        case LIGAND_ORDER_ATOM_INDEX: {
                            // ligand order: atom index, ':' and the ordered neighbour atom indexes
                            ++pos; // the digits were parsed above
                            // pos moves onto the ':' so the next pass starts at the first
                            // neighbour index, e.g. 'LO:3:5.6.7,' orders the ligands of atom 3 as
                            // 5, 6, 7.
                            if (s.charAt(pos) != ':') {
                                throw new MolFormatException("Invalid string representation in ligand order: missing ':'");
                            }
                            ligandOrderAtom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                            // A new vector per atom, so orders of different atoms never mix.
                            ligandorder = new IntVector();
                            status = Status.LIGAND_ORDER_ORDER;
                            break;
                        }
                        case LIGAND_ORDER_ORDER: {
                            // Neighbour indexes are collected in order and applied when a
                            // separator or terminator follows.
                            ligandorder.add(
                                recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                            break;
                        }
                        case UNSATURATED_ATOM_INDEX: {
                            MolAtom matom = m.getAtom(recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms));
                            // query feature for unsaturation
                            replaceQueryString(matom, "$([*,#1]=,#,:[*,#1])", false);
                            if (matom.getQueryAromaticity() == 3) {
                                matom.setQueryAromaticity(0);
                            }
                            matom.setQProp("u", 1);
                            break;
                        }
                        case RINGBOND_COUNT_VALUE: {
                            // The value applies to the atom stored by the preceding index state;
                            // every literal 'x' plus the value is removed from its query string,
                            // e.g. value 2 removes each 'x2'.
                            MolAtom matom = m.getAtom(queryAtomIndex);
                            replaceQueryString(matom, "x"+i, false);
                            matom.setQProp("rb", i);
                            status = Status.RINGBOND_COUNT_ATOM_INDEX;
                        }
                            break;
                        case RINGBOND_COUNT_ATOM_INDEX: {
                            // Ring bond and substitution counts alternate between an atom index
                            // and a value, e.g. 'rb:0:2,3:*' sets 2 on atom 0 and -2 on atom 3.
                            queryAtomIndex = recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms);
                            status = Status.RINGBOND_COUNT_VALUE;
                            break;
                        }
                        case SUBSTITUTION_COUNT_VALUE: {
                            MolAtom matom = m.getAtom(queryAtomIndex);
                            matom.setQProp("s", i);
                            matom.setQProp("D",-1);
                            status = Status.SUBSTITUTION_COUNT_ATOM_INDEX;
                        }
                            break;
                        case SUBSTITUTION_COUNT_ATOM_INDEX: {
                            queryAtomIndex = recalculateAtomIndexIfReaction(i,numReactantAtoms,numProductAtoms,numAgentAtoms);
                            status = Status.SUBSTITUTION_COUNT_VALUE;
                            break;
                        }
                        default:
                            break;
                    }// end switch  
                }// close default of the main case
            }// main switch case end
            ++pos;
        }
        // Reached when the block ends at a terminator or at the string end; the valence check is
        // then set to the inherited vcstate and run once over the whole molecule.
        finishMolecule(m, dim, wglyBonds);
        m.setValenceCheckEnabled(vcstate);
        m.valenceCheck();
        return pos;
    }

    /**
     * Removes str from the atom's query string, the first regex match when isRegex and every
     * literal occurrence otherwise; if nothing or only '[]' remains the query string becomes null,
     * e.g. '[x2]' minus 'x2' leaves '[]'. Atoms without a query string are untouched.
     */
    private void replaceQueryString(final MolAtom atom, final String str, final boolean isRegex) {
        String oldQueryString = atom.getQueryString();
        if (oldQueryString != null) {
            String newQueryStr = null;
            if (isRegex) {
                newQueryStr = oldQueryString.replaceFirst(str, "");
            } else {
                newQueryStr = oldQueryString.replace(str, "");
            }
            if (newQueryStr.length() == 0 || "[]".equals(newQueryStr)) {
                atom.setQueryString(null);
            } else {
                atom.setQueryString(newQueryStr);
            }
        } 
    }
    
    /**
     * Called at an 'r' of a reaction. With 'r:' each comma-separated component index, shifted by
     * the components fused away, is marked non-absolute and endIndex - 1 is returned so the
     * caller's increment lands after the list; e.g. 'r:1,3' after one fusion marks components 0
     * and 2. Otherwise the whole reaction is marked and the position of the 'r' is returned.
     */
    private int readRelativeStereo(final String s, final RxnMolecule molecule, final int index, final int baseEndSubPos) {
        int pos = index;
        char c = s.charAt(++pos);
        if (c == ':') {
            ++pos;
            final int start = pos;
            final int endIndex = skipIndexDigits(s, start);
            int end;
            for (int i = start; i < endIndex; i = end + 1) {
                end = s.indexOf(CXSMILES_FEATURE_SEPARATOR, i);
                if (end < 0) {
                    end = endIndex;
                }
                getFragment(molecule, Integer.parseInt(s.substring(i, end)) - baseEndSubPos, false).setAbsStereo(false);
            }
            return endIndex - 1;
        } else {
            // r operator in the whole molecule
            molecule.setAbsStereo(false);
        }
        return index;
    }

    /**
     * Returns the index of the first character at or after startPos that is neither a digit nor a
     * comma.
     */
    private int skipIndexDigits(final String s, final int startPos) {
        int pos = startPos;
        char c = s.charAt(pos);
        while (c == CXSMILES_FEATURE_SEPARATOR || Character.isDigit(c)){
            ++pos;
            c = s.charAt(pos);
        }
        return pos;
    }

    /**
     * Rules when not loading extra labels:
     *  "_p" at end: pseudo atom type
     *  "_e" at end: extra atom type
     *  "_R" at begin followed by digits: R-group number of an R-group atom
     *  "_AP" at begin followed by digits: attachment point order
     *  otherwise: atom alias string
     * When loading extra labels, the string is set as the atom's extra label.
     * 
     * @param mol molecule in which the target atom can be found
     * @param numReactantAtoms number of reactant atoms
     * @param numAgentAtoms number of agent atoms
     * @param numProductAtoms number of product atoms
     * @param cxsmilesAtomIndex atom index in the CXSMILES atom order
     * @param loadingExtraLabel true: extra atom label loading
     * @param str string we decide what to do with
     */
    private final static void setAliasString(Molecule mol, int numReactantAtoms, int numAgentAtoms, int numProductAtoms, int cxsmilesAtomIndex, boolean loadingExtraLabel, String str) throws MolFormatException {
        int slen = str.length();
        // The index is converted from CXSMILES order first and must name an existing atom.
        int atomIndex = recalculateAtomIndexIfReaction(cxsmilesAtomIndex, numReactantAtoms, numProductAtoms, numAgentAtoms);   
        if (atomIndex >= mol.getAtomCount() ) {
            throw new MolFormatException("Extended Feature import error. \nCould not set alias string to the "+atomIndex+"th atom. No such atom.");
        }
        MolAtom atom = mol.getAtom( atomIndex );            
        
        // The suffix tests come first, so '_R1_p' sets the pseudo atom type '_R1' rather than an
        // R-group number.
        if (!loadingExtraLabel && slen > 1 && str.charAt(slen-1) == 'p' && str.charAt(slen-2) == '_') {
            CxsConstants.SpecialAtoms.setPseudoAtomType(atom, str.substring(0,slen-2));
        } else if (!loadingExtraLabel && slen > 1 && str.charAt(slen-1)=='e' && str.charAt(slen-2) == '_' ) {
            // extra atom type
            CxsConstants.SpecialAtoms.setExtraAtomType(atom, str.substring(0,slen-2));
        } else if (!loadingExtraLabel && slen > 1 && str.charAt(0) == '_' && str.charAt(1)=='R') {
            // r group definition
            int number = 0;
            for (int k=2; k<slen; ++k ) {
                final char oneDigit = str.charAt(k);
                if ((oneDigit>'9' || oneDigit<'0')) {
                    break;
                } else {
                    number = (number*10)+(oneDigit-'0');
                } 
            }
            // Only atoms with number 131 change: they become number 134 with the parsed R-group
            // number, e.g. '_R12' gives 12, and the query string is dropped when it equals the
            // exact text below. Digits stop at the first non-digit, so '_Rx' gives 0.
            if (atom.getAtno() == 131) {
                String actQueryStr = atom.getQueryString();
                atom.setAtno(134);// rgroup atom
                atom.setRgroup(number);
                if (actQueryStr != null && actQueryStr.equals("[$([#1,*])]")) {
                    atom.setQueryString(null);
                }
            }
        } else if (!loadingExtraLabel && slen > 2 && str.charAt(0) == '_' && str.charAt(1)=='A' && str.charAt(2)=='P') {
            // attachment point alias label
            int number = 0;
            for (int k=3; k<slen; ++k ) {
                final char oneDigit = str.charAt(k);
                if ((oneDigit>'9' || oneDigit<'0')) {
                    break;
                } else {
                    number = (number*10)+(oneDigit-'0');
                }
            }
            // For '_AP' the atom loses its query string and becomes number 138 with the parsed
            // order, e.g. '_AP2' gives order 2.
            atom.setQueryString(null);
            atom.setAtno(138);                
            atom.setRgroupAttachmentPointOrder(number);
        } else if (loadingExtraLabel) {
            atom.setExtraLabel(str);
        } else {
            atom.setAliasstr(str);
        }
    }
    
    /**
     * Parses an R-group definition with a sub-importer that copies this importer's settings; if
     * the sub-importer produces an RgMolecule, only its root is returned.
     */
    private Molecule readRgroupMolecule(final String s) throws IOException {
        final CxsmilesImport subimport = new CxsmilesImport(this);
        final Molecule rgmol = subimport.createMol();
        subimport.readMol(s, rgmol);
        if (rgmol instanceof RgMolecule) {
            return ((RgMolecule)rgmol).getRoot();
        } else {
            return rgmol;
        }
    }

    private static BicycloStereoDescriptor createBicycloSD(final MolAtom emptyAtom,
                                                           final MolAtom leftAtom,
                                                           final int type,
                                                           final IntVector lowBridge,
                                                           final IntVector highBridge,
                                                           final Molecule m) {
        // Turns the collected bridge index vectors, already in internal order, into atom arrays in
        // the same order and builds the descriptor from the connection atom, the type and both
        // bridges.
        MolAtom[] low = new MolAtom[lowBridge.size()];
        for (int i = 0; i < low.length; i++) {
            low[i] = m.getAtom(lowBridge.get(i));
        }
        MolAtom[] high = new MolAtom[highBridge.size()];
        for (int i = 0; i < high.length; i++) {
            high[i] = m.getAtom(highBridge.get(i));
        }
        return new BicycloStereoDescriptor(leftAtom, type, low, high);
    }

    /**
     * Returns the component with the given index, counting reactants, agents
     * and products in this order. If remove is true, the component is removed
     * from the reaction.
     *
     * @param molecule the reaction
     * @param index component index in reactant, agent, product order
     * @param remove true: the component is removed from the reaction
     * @return the desired component
     */
    final static Molecule getFragment(RxnMolecule molecule, int index, boolean remove) {
        Molecule frag;
        final int numReactants = molecule.getReactantCount();
        final int numAgents = molecule.getAgentCount();
        int compIndex;

        // E.g. with 2 reactants and 1 agent, index 2 is agent 0 and index 3 is product 0.
        if ( index < numReactants ) {
            compIndex = index;
            if ( remove ) {
                frag = molecule.removeComponent( REACTANTS , compIndex );
            } else {
                frag = molecule.getReactant( compIndex );
            }
        } else if ( index < (numReactants+numAgents) )// agents
         {
            compIndex = index-(numReactants);
            if ( remove ) {
                frag = molecule.removeComponent( AGENTS , compIndex );
            } else {
                frag = molecule.getAgent(compIndex);
            }
        } else // products
         {
            compIndex = index-(numReactants+numAgents);
            if ( remove ) {
                frag = molecule.removeComponent( PRODUCTS , compIndex );
            } else {
                frag = molecule.getProduct( compIndex );
            }
        }
        return frag;
    }

    /**
     * Completes the molecule on each normal exit from the block: stores the dimension, builds
     * pending multicenter s-groups and, with coordinates, clears the mask-448 bits of double bonds
     * that canBeCT rejects. With 2D coordinates and no wiggly bonds, the low three flag bits of
     * each atom go to setParity and the negation of its result is returned; otherwise true.
     */
    final boolean finishMolecule(Molecule m, int dim, boolean wglyBonds) {
        m.setDim(dim);
        addMulticenterSgroups(m);
        if (dim > 0) {
            final int size = m.getBondCount();
            MolBond mb;
            // clear the cis/trans flags of double bonds that cannot be cis/trans
            for( int i1=0;i1<size;++i1 ) {
                mb = m.getBond(i1);
                if ( mb.getType()==2 && !m.canBeCT(m.indexOf(mb.getAtom1()), m.indexOf(mb.getAtom2())) ) {
                    mb.setFlags(0, 448);
                }
            }
        }
        if( !wglyBonds && dim==2) {
            int natoms = m.getAtomCount();
            int[] eparities = new int[natoms];
            for( int i1=0;i1<natoms;++i1) {
                eparities[i1] = m.getAtom(i1).getFlags()&7;
            }
            return !m.setParity(eparities);
        } else {
            return true;
        }
    }

    /**
     * For an RgMolecule, merges each molecule holding a ligand of a recorded center into the
     * center's molecule so the s-group lies in one graph, then adds a MulticenterSgroup with the
     * center and its ligands; components emptied this way are removed when the root is a reaction.
     * Other molecules got their s-groups while parsing.
     */
    private void addMulticenterSgroups(final Molecule mol) {        
        if (mol instanceof RgMolecule && multicenterAtoms != null) {
            final RgMolecule rgmol = (RgMolecule)mol;
            Molecule parent = null;
            MulticenterSgroup multicenterSgroup = null;
            for (MolAtom atom : multicenterAtoms.keySet()) {
                parent = (Molecule) atom.getParent();
                final LinkedList<MolAtom> set = multicenterAtoms.get(atom);
                // move molecules if necessary
                for (MolAtom molatom : set) {
                    moveAllAtoms(parent, molatom.getParent());
                }
                multicenterSgroup = new MulticenterSgroup(parent);
                multicenterSgroup.setCentralAtom(atom);
                for (MolAtom molatom : set) {
                    multicenterSgroup.add(molatom);
                }
                parent.addSgroup(multicenterSgroup, true);
            }
            final Molecule root = rgmol.getRoot();
            if (root instanceof RxnMolecule) {
                ((RxnMolecule)root).removeEmptyComponents();
            }
        }
    }

    /**
     * Moves all bonds, then all atoms, of mol2 into mol1, skipping those mol1 already owns, then
     * empties mol2; the early return for the same graph keeps removeAll from wiping mol1.
     */
    private static void moveAllAtoms(final MoleculeGraph mol1, final MoleculeGraph mol2) {
        if (mol1 == mol2) {
            return;
        }
        for (MolBond bond : mol2.getBondArray()) {
            if (bond.getParent() != mol1) {
                mol1.add(bond);
            }
        }
        for (MolAtom atom : mol2.getAtomArray()) {
            if (atom.getParent() != mol1) {
                mol1.add(atom);
            }
        }
        mol2.removeAll();
    }


    // Converts an index given in CXSMILES order (reactants, agents, products)
    // to the internal order (reactants, products, agents).
    static final int recalculateAtomIndexIfReaction(int index, int numReactants, int numProducts, int numAgents) {
        // E.g. with 3 reactant, 2 agent and 4 product atoms, CXSMILES index 3 (first agent)
        // becomes 7 and index 5 (first product) becomes 3; with all counts 0 the index is returned
        // unchanged.
        if (index < numReactants) {// reactant
            return index;
        } else if (index < (numAgents+numReactants))// agent
        {
            return index + numProducts;
        } else // product
        {
            return index - numAgents;
        }
    }

    /**
     * Same reordering as for atoms, applied with bond counts.
     */
    static final int recalculateBondIndexIfReaction(int index, int numReactants, int numProducts, int numAgents) {
        if (index < numReactants) {// reactant
            return index;
        } else if (index < (numAgents+numReactants))// agent
        {
            return index + numProducts;
        } else // product
        {
            return index - numAgents;
        }
    }

    /**
     * Returns the reaction behind mol: mol itself, or the root of an RgMolecule when that root is
     * a reaction; any other molecule gives null.
     */
    static final RxnMolecule getRxnMolecule(Molecule mol) {
        final RxnMolecule molecule;
        if (mol instanceof RxnMolecule) {
            molecule = (RxnMolecule) mol;
        } else {
            if ((mol instanceof RgMolecule)) {
                Molecule root = ((RgMolecule)mol).getRoot();
                if ((root instanceof RxnMolecule)) {
                    molecule = (RxnMolecule)root;
                } else {
                    molecule = null;
                }
            } else {
                molecule = null;
            }
        }
        return molecule;
    }

    /**
     * Sums atom counts over all components of one type; a null reaction or an unknown type gives
     * 0.
     */
    static final int getComponentNodeCount(
            RxnMolecule molecule, int compType) {
        if (molecule == null) {
            return 0;
        }
        int index = 0;
        int count = 0;
        if (compType == REACTANTS) {
            final int num = molecule.getReactantCount();
            for (index = 0; index < num; ++index) {
                count += molecule.getReactant(index).getAtomCount();
            }
        } else if (compType == PRODUCTS) {
            final int num = molecule.getProductCount();
            for (index = 0; index < num; ++index) {
                count += molecule.getProduct(index).getAtomCount();
            }
        } else if (compType == AGENTS) {
            final int num = molecule.getAgentCount();
            for (index = 0; index < num; ++index) {
                count += molecule.getAgent(index).getAtomCount();
            }
        }
        return count;
    }
    
    /**
     * Bond counterpart of getComponentNodeCount with the same null and unknown-type handling.
     */
    static final int getComponentEdgeCount(RxnMolecule molecule, int compType) {
        if (molecule == null) {
            return 0;
        }
        int index = 0;
        int count = 0;
        if (compType == REACTANTS) {
            final int num = molecule.getReactantCount();
            for (index = 0; index < num; ++index) {
                count += molecule.getReactant(index).getBondCount();
            }
        } else if (compType == PRODUCTS) {
            final int num = molecule.getProductCount();
            for (index = 0; index < num; ++index) {
                count += molecule.getProduct(index).getBondCount();
            }
        } else if (compType == AGENTS) {
            final int num = molecule.getAgentCount();
            for (index = 0; index < num; ++index) {
                count += molecule.getAgent(index).getBondCount();
            }
        }
        return count;
    }

    /**
     * Reads 'atoms:field:data:operator:units:tag' and an optional '(x,y)' into a new DataSgroup,
     * which is added to sgroups at once so its hierarchy position counts even when reading stops
     * early. Atom numbers are separated by any non-digit other than ':' and '|'; ':' ends the list
     * and '|' returns right away with only atoms set. Returns the position of the character that
     * ended the data s-group.
     */
    static final int readDataSgroup(String s, int pos, Molecule m, 
            int numReactantAtoms, int numProductAtoms, int numAgentAtoms, List<Sgroup> sgroups) throws IOException {
        char c,b;
        final DataSgroup dataSgroup = new DataSgroup(m);
        sgroups.add(dataSgroup);
        final StringBuffer sbuf = new StringBuffer();
        
        final int sLen = s.length();
        for (; pos < sLen; ++pos) {
            c = s.charAt(pos);
            if (c >= '0' && c <= '9') {
                int iatom = 0;
                for (;pos < sLen; ++pos) {  
                    b = s.charAt(pos);
                    if ( b>='0'&& b<='9' ) {
                        iatom = (10*iatom)+(b-'0');
                    } else {
                        --pos;
                        break;
                    }
                }
                iatom = recalculateAtomIndexIfReaction(iatom,numReactantAtoms,numProductAtoms,numAgentAtoms);  
                MolAtom atom = m.getAtom(iatom);                        
                dataSgroup.add( atom );
                // Each atom is both added to the s-group and linked to it in the molecule.
                m.setSgroupParent(atom, dataSgroup, true);
            } else if ( c == ':') {
                break;
            } else if (c == '|') {
                return pos;
            }
        }
        // Skips the ':' that ended the atom list. Each field stops at ':' (consumed) or at ',' or
        // '|' (left in place); once a field ends on ',' or '|', the later calls return at once
        // with empty text, so the remaining fields stay unset.
        ++pos;
        try {
            pos =  parseLinetoString(s,pos,sbuf, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid field name in DataSgroup");
        }        
        if (sbuf.length() > 0) {
            dataSgroup.setFieldName(sbuf.toString());
        }
        sbuf.setLength(0);

        try {
            pos = parseLinetoString(s,pos,sbuf, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid data value in DataSgroup");
        }        
        if (sbuf.length() > 0) {
            dataSgroup.setData(sbuf.toString());
        }
        sbuf.setLength(0);
        try {
            pos = parseLinetoString(s,pos,sbuf, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid query operator in DataSgroup");
        }        
        if (sbuf.length() > 0) {
            dataSgroup.setQueryOp(sbuf.toString());
        }
        sbuf.setLength(0);
        try {
            pos =  parseLinetoString(s,pos,sbuf, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid unit in DataSgroup");
        }        
        if (sbuf.length() > 0) {
            dataSgroup.setUnits(sbuf.toString());
        }
        sbuf.setLength(0);
        try {
            pos =  parseLinetoString(s,pos,sbuf, stepCharDataSgroup, separatorDataSgroup);
        } catch (Exception e) {
            throw new MolFormatException("Invalid tag in DataSgroup");
        }        
        // Only a one-character tag is stored.
        if (sbuf.length() == 1) {
            dataSgroup.setTag(sbuf.charAt(0));
        }
        // '(x,y)' sets an absolute position, while the single value '(-1)' marks the data as not
        // detached; numbers close at each comma and at the ')' itself, e.g. '(1.5,2)' gives x 1.5
        // and y 2, and pos ends just after ')'.
        if ( (c=s.charAt(pos))=='(' ) {
            // absolute xy
            ++pos;
            int start2 = pos;            
            c = s.charAt(pos);
            while( pos< s.length() && c != ')') {
                ++pos;
                c = s.charAt(pos);
            }
            ++pos;
            int end2 = pos;            
            int startpos2 = start2;
            double[] coord = new double[2];
            int j = 0;
            for (int i2 = start2; i2 < end2; ++i2) {
                c = s.charAt(i2);
                if ( (c == ',' || i2==end2-1)) {
                    final String convertedStr = s.substring(startpos2, i2);
                    coord[j++] = convertedStr.length() == 0 ? 0 : Double.valueOf(convertedStr);
                    startpos2 = i2+1;
                } 
            }
            if (j==1 && coord[0]==-1) {
                dataSgroup.setDataDetached(false);
            } else if (j==2) {
                dataSgroup.setAbsoluteXY(coord[0],coord[1]);
            }
            
        }
        return pos;
    }    
               
    /**
     * Copies characters of s from pos0 into sbuf until a stop character or an
     * end character is reached.
     * 1. at the first character contained in stopChar the parsing stops and
     *    the index after it is returned
     * 2. at the first character contained in endChar the parsing stops and
     *    its index is returned
     * 3. "&#NNN;" sequences are decoded as decimal character codes
     * 
     * @return next index in the string that wasn't included, or the string
     * length if no stop or end character was found
     */
    final static int parseLinetoString(String s, 
            int pos0, StringBuffer sbuf, String stopChar, String endChar )
            throws IOException {
        char b;
        final int sLen = s.length();        
        int pos = pos0;
        for (; pos<sLen; ++pos) {
            b = s.charAt(pos);
            // An escape must be '&#', optional decimal digits and ';', anything else throws
            // MolFormatException; with no digits nothing is appended but the ';' is still
            // required.
            if (b=='&') {
                ++pos;
                b = s.charAt(pos);
                if (b !='#') {
                    throw new MolFormatException();
                }
                ++pos;// next char
                b = s.charAt(pos);
                if (b >= '0' && b <= '9') {
                    // decode the decimal character code
                    char decimalCode = 0;                    
                    // The digits accumulate into a char code and pos is left on the last digit;
                    // the increment after the loop brings it onto the ';'.
                    for( ;pos<sLen; ++pos ) {
                        b = s.charAt(pos);
                        if ( b>='0'&& b<='9' ) {
                            decimalCode = (char)((decimalCode*10)+(b-'0'));
                        } else {
                            --pos;
                            break;
                        }
                    }                    
                    sbuf.append( decimalCode );
                    ++pos;
                }
                b = s.charAt(pos);
                if (b!=';') {
                    throw new MolFormatException();
                }
            } else if( stopChar!=null && stopChar.indexOf(b)>=0 ) {
                // A stop character is consumed and the index after it returned; an end character
                // is returned unconsumed so the caller sees it.
                return ++pos;
            } else if (endChar!=null && endChar.indexOf(b)>=0) {
                return pos;
            } else {
                sbuf.append(b);
            }
        }
        return pos;
    }
    
    /**
     * Reads 'type:atoms:subscript:connectivity:head bonds:tail bonds:' and optional bracket
     * coordinates into a new s-group, adds it to the molecule and to sgroups, and returns the
     * position where reading ended. Superatom, multicenter, multiple and data types are refused
     * with MolFormatException.
     */
    private static int readSgroup(
            String s, int pos, Molecule mol,
            int numReactants, int numProducts, int numAgents,
            int numReactantBonds, int numProductBonds, int numAgentBonds,
            List<Sgroup> sgroups) throws IOException {
        // parse s-group
        StringBuffer sbuf = new StringBuffer();
        pos = parseLinetoString(s, pos, sbuf, ":", ",|");
        String t = sbuf.toString();
        SgroupType type;
        try {
            type = SgroupType.getType(t);
            if (type==SgroupType.SUPERATOM || type==SgroupType.MULTICENTER || 
                    type==SgroupType.MULTIPLE || type==SgroupType.DATA) {
                throw new IllegalArgumentException("Invalid s-group type.");
            }
        } catch (final IllegalArgumentException e) {
            throw new MolFormatException("Invalid sgroup type: "+t, e);
        }
        // create a new simple sgroup
        Sgroup sgroup = SgroupFactory.createSgroup(mol, type);
        // parse atoms
        List<Integer> indexes = new ArrayList<Integer>();
        // Atom indexes are converted to internal order, and at least one atom is required.
        pos = readIndexList(s, pos, ',', ':', numReactants, numProducts, numAgents, indexes, true, true);        
        // there should be at least one atom in the s-group
        if (indexes.size() == 0) {
            throw new IllegalStateException("The s-group contains no atoms");
        }
        for (int i : indexes) {
            MolAtom atom = mol.getAtom(i);
            sgroup.add(atom);
        }
        // parse subsript
        sbuf.setLength(0);
        pos = parseLinetoString(s, pos, sbuf, ":", ",|");
        if (sbuf.toString().length() > 0) {
            sgroup.setSubscript(sbuf.toString());
        }
        // parse connectivity
        sbuf.setLength(0);
        pos = parseLinetoString(s, pos, sbuf, ":", ",|");
        final String conn = sbuf.toString();
        readConnectivity(sgroup, conn);
        // parse hd cross bonds
        indexes.clear();
        // Crossing bond lists are converted with bond counts; a non-empty list is accepted only on
        // a RepeatingUnitSgroup, and getCrossingBondArray takes its first two bonds, which must be
        // distinct, in range and each cross the s-group border.
        pos = readIndexList(s, pos, ',', ':', numReactantBonds, numProductBonds, numAgentBonds, indexes, false, true);
        if (indexes.size() > 0) {
            MolBond[] crBonds;
            if (sgroup instanceof RepeatingUnitSgroup && (crBonds = getCrossingBondArray(mol, sgroup, indexes)) != null) {
                final RepeatingUnitSgroup ruSgroup = (RepeatingUnitSgroup)sgroup;
                ruSgroup.setHeadCrossingBonds(crBonds);
            } else {
                throw new MolFormatException("Invalid head crossing bond settings.");
            }
        }
        // parse tl cross bonds
        indexes.clear();
        pos = readIndexList(s, pos, ',', ':', numReactantBonds, numProductBonds, numAgentBonds, indexes, false, true);
        if (indexes.size() > 0) {
            MolBond[] crBonds;
            if (sgroup instanceof RepeatingUnitSgroup && (crBonds = getCrossingBondArray(mol, sgroup, indexes)) != null) {
                final RepeatingUnitSgroup ruSgroup = (RepeatingUnitSgroup)sgroup;
                ruSgroup.setTailCrossingBonds(crBonds);
            } else {
                throw new MolFormatException("Invalid tail crossing bond settings.");
            }
        }
        // A repeating unit must have both head and tail crossing bonds or neither.
        if (sgroup instanceof RepeatingUnitSgroup) {
            final RepeatingUnitSgroup ruSgroup = (RepeatingUnitSgroup)sgroup;
            boolean noHeadBonds = ruSgroup.getHeadCrossingBonds() == null; 
            boolean noTailBonds = ruSgroup.getTailCrossingBonds() == null;
            if (noHeadBonds ^ noTailBonds)  {
                throw new IllegalStateException("The RepeatingUnitSgroup should have both head and tail crossing bonds");
            }
        }
        // brackets
        if ( s.charAt(pos)=='(' ) {
            ++pos; // open bracket
            for (; pos<s.length(); ++pos) {
                sbuf.setLength(0);
                pos = parseLinetoString(s, pos, sbuf, ",", ";|");
                MBracket bracket = new MBracket();
                String bo = sbuf.toString();
                if ("s".equals(bo)) {
                    bracket.setBracketOrientation(4);
                } else if ("d".equals(bo)) {
                    bracket.setBracketOrientation(5);
                } else {
                    throw new MolFormatException("Invalid bracket orientation: "+bo);
                }
                sbuf.setLength(0);
                pos = parseLinetoString(s, pos, sbuf, ",", ";|");
                String bt = sbuf.toString();
                if ("s".equals(bt)) {
                    bracket.setType(1);
                } else if ("r".equals(bt)) {
                    bracket.setType(0);
                } else if ("b".equals(bt)) {
                    bracket.setType(2);
                } else if ("c".equals(bt)) {
                    bracket.setType(3);
                } else {
                    throw new MolFormatException("Invalid bracket type: "+bt);
                }
                // eight coordinates, each followed by a comma
                int start2 = pos;
                int j = 0;
                double[] coord = new double[8];
                // Each inner pass scans to the next comma, parses the text before it and steps
                // past it, reading up to eight numbers, e.g. '0,0,0,1,1,1,1,0,' gives points
                // (0,0), (0,1), (1,1) and (1,0).
                while( j<coord.length && pos<s.length() ) {
                    for( ;pos<s.length(); ++pos) {
                        if ( s.charAt(pos)==',') {
                            final String convertedStr = s.substring(start2, pos);
                            start2 = pos+1;
                            coord[j++] = Double.valueOf(convertedStr);
                            ++pos;
                            break;
                        }
                    }
                }
                MPoint[] points = new MPoint[4];
                points[0] = new MPoint(coord[0],coord[1],0);
                points[1] = new MPoint(coord[2],coord[3],0);
                points[2] = new MPoint(coord[4],coord[5],0);
                points[3] = new MPoint(coord[6],coord[7],0);
                bracket.setPoints(points);
                sgroup.addBracket(bracket);
                if (s.charAt(pos)==',') ++pos;                    
                if (s.charAt(pos)==';') {
                    continue;
                } else {
                    break;// close bracket now
                }
            }
        }
        // When the text gave no bracket, bracket coordinates are generated for the s-group.
        if (sgroup.getBracketCount() == 0) {
            // creates bracket based on the sgroup
            SgroupBracketGenerator.generateBracketCoords(sgroup, 1);
        }
        mol.addSgroup(sgroup, true);
        sgroups.add(sgroup);
        return pos;
    }

    /**
     * Returns the first two listed bonds as a crossing pair, or null when they are equal, out of
     * range or do not both cross the border.
     */
    private static MolBond[] getCrossingBondArray(Molecule mol, Sgroup sgroup, List<Integer> indexes) {
                MolBond[] crBonds;
                final int bond1 = indexes.get(0);
                final int bond2 = indexes.get(1);
                // bond array
                if (bond1 != bond2 && bond1 >= 0 && bond2 >= 0 && 
                        bond1 < mol.getBondCount() && bond2 < mol.getBondCount()) {
                    crBonds = new MolBond[2];
                    crBonds[0] = mol.getBond(bond1);
                    crBonds[1] = mol.getBond(bond2);
                    if (!areCrossingBonds(sgroup, crBonds)) {
                        crBonds = null;
                    }
                } else {
                    crBonds = null;
                }
                return crBonds;
    }

    /**
     * A bond crosses the border when exactly one of its atoms is in the s-group graph; the result
     * is true only if every bond does.
     */
    private static boolean areCrossingBonds(Sgroup sgroup, MolBond []crBonds) {
        final MoleculeGraph mol = sgroup.getSgroupGraph();
        for (MolBond molBond : crBonds) {
            final MolAtom atom1 = molBond.getAtom1();
            final MolAtom atom2 = molBond.getAtom2();
            if (mol.contains(atom1) ^ mol.contains(atom2)) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects decimal indexes separated by firstSep until lastSep (consumed) or '|' (not
     * consumed), converting them with the counts when reaction is set. Another character ends the
     * list at the position before it when firstSep is ',' and throws otherwise. An empty first
     * field returns at once, an empty later field as in '3,,4' throws, and '3,5:' yields 3 and 5
     * and returns the index after ':'.
     */
    private static int readIndexList(
            String s, int pos, 
            char firstSep, char lastSep,
            int numReactants, int numProducts, int numAgents, 
            List<Integer> indexes, boolean atomIndex, boolean reaction) 
            throws MolFormatException {

        int pos1 = pos;
        char c;
        int index = 0;
        int i = pos;
        for (; i < s.length(); ++i) {
            c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                index = (10 * index) + (c - '0');
                continue;
            }
            if (c != firstSep && c != lastSep && c != '|') {
                if (firstSep == ',') {
                    return i - 1;
                } else {
                    throw new MolFormatException("Invalid index at position: " + i);
                }
            }
            if (i == pos1) {
                // last separator or right away empty field
                if (c == lastSep) {
                    ++i;
                    return i;
                } else if (c == firstSep && i != pos) {
                    throw new MolFormatException("Wrong index given at position: " + i);
                } else {
                    return i;
                }
            }
            int res;
            if (reaction) {
                if (atomIndex) {
                    res = recalculateAtomIndexIfReaction(index, numReactants, numProducts, numAgents);
                } else {
                    res = recalculateBondIndexIfReaction(index, numReactants, numProducts, numAgents);
                }
            } else {
                res = index;
            }
            indexes.add(res);
            index = 0;
            pos1 = i + 1;
            if (c == lastSep) {
                ++i;
                return i;
            }
            if (c == '|') {
                return i;
            }
        }
        return i;
    }

    /**
     * Maps the connectivity text to setConnectivity values: 'hh' 1, 'ht' 2, 'eu' and empty 0, with
     * a ',f' suffix also marking a repeating unit flipped; any other text throws.
     */
    private static void readConnectivity(Sgroup sgroup, String conn)
            throws MolFormatException {
        RepeatingUnitSgroup ruSgroup = null;
        if (sgroup instanceof RepeatingUnitSgroup) {
            ruSgroup = (RepeatingUnitSgroup)sgroup;
        }
        // head-head or head-tail
        if ("hh".equals(conn)) {
            if (ruSgroup != null) {
                ruSgroup.setFlipped(false);
                
            }
            sgroup.setConnectivity(1);
        } else if ("ht".equals(conn)) {
            if (ruSgroup != null) {
                ruSgroup.setFlipped(false);
            }
            sgroup.setConnectivity(2);
        } // head-head or head-tail but flipped
        else if ("hh,f".equals(conn)) {
            if (ruSgroup != null) {
                ruSgroup.setFlipped(true);
                
            }
            sgroup.setConnectivity(1);
        } else if ("ht,f".equals(conn)) {
            if (ruSgroup != null) {
                ruSgroup.setFlipped(true);
              
            }
            sgroup.setConnectivity(2);
        } // either unknown
        else if ("eu".equals(conn)) {
            if (ruSgroup != null) {
                ruSgroup.setFlipped(false);
            }
            sgroup.setConnectivity(0);
        } // unknown (or not defined)
        else if (conn.length() > 0) {
            // error
            throw new MolFormatException("Invalid connectivity and flip information: " + conn);
        } else {
            if (ruSgroup != null) {
                ruSgroup.setFlipped(false);
               
            }
            sgroup.setConnectivity(0);
        }
    }
    
    // reads a parent sgroup index and its child sgroup indexes ("parent:child.child,"),
    // links the child sgroups to the parent and returns the position after the list
    private int readChildSgroups(String str, int pos, Molecule mol) throws MolFormatException {
        final int[] indexes = readSgroupIndexPair(str, pos, ':');
        pos = indexes[0];
        final int parentSgroupId = indexes[1];
        // The parent must name an s-group already read; the child list uses '.' between indexes,
        // ends at ',' and is not reordered for reactions.
        if (parentSgroupId >= sgroups.size()) {
            throw new MolFormatException("Invalid sgroup index: " + parentSgroupId);
        }
        List<Integer> sgroupIndices = new ArrayList<Integer>();
        pos = readIndexList(str, pos, '.', ',', 0, 0, 0, sgroupIndices, false, false);
        if (sgroupIndices.isEmpty()) {
            throw new MolFormatException("No sgroup indexes were specified.");
        }
        final Sgroup parent = sgroups.get(parentSgroupId);
        for (int id : sgroupIndices) {
            if (id >= sgroups.size()) {
                throw new MolFormatException("Invalid sgroup index: " + id);
            }
            parent.addChildSgroup(sgroups.get(id));
        }
        return pos;
    }
    
    /**
     * Reads digits up to sep and returns the position after sep together with the number; another
     * character throws, and reaching the string end returns the digits read so far.
     */
    private int[] readSgroupIndexPair(String str, int pos, char sep) throws MolFormatException {
        int index = 0;
        while (pos < str.length()) {
            final char c = str.charAt(pos);
            if (c >= '0' && c <= '9') {
                index = (10 * index) + (c - '0');
                ++pos;
            } else if (c == sep) {
                ++pos;
                break;
            } else {
                throw new MolFormatException("Invalid parent sgroup index: " + c);
            }
        }
        return new int[] {pos, index};
    }
}
