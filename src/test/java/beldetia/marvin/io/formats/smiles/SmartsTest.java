/*
 * Checks how SmilesImport in SMARTS mode and SmartsAtomQuerifier turn atom and bond expressions
 * into atom numbers, element lists, aromaticity, query properties and leftover query strings. read
 * sets setQuerySmarts on a fresh importer and reads into a plain Molecule.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmartsTest {

    static Molecule read(String smarts) throws Exception {
        SmilesImport importer = new SmilesImport();
        importer.setQuerySmarts(true);
        Molecule mol = new Molecule();
        importer.readMol(smarts, mol);
        return mol;
    }

    @Test
    void readsSmarts() throws Exception {
        // [C;R2] keeps atno 6, R2 as a query property and the bare string []; the OR list becomes
        // atno 128 with elements 7 and 8, the negated one 129, and the recursive $() 131 with its
        // whole text kept.
        Molecule mol = read("[C;R2]-[#7,#8]~[!#1].[$([#1,*])]");
        MolAtom c = mol.getAtom(0);
        assertEquals(6, c.getAtno());
        assertEquals(2, c.getQueryAromaticity());
        assertEquals(2, c.getQPropAsInt("R"));
        assertEquals("[]", c.getQueryString());
        assertEquals(128, mol.getAtom(1).getAtno());
        assertArrayEquals(new int[] {7, 8}, mol.getAtom(1).getList());
        assertEquals(129, mol.getAtom(2).getAtno());
        assertArrayEquals(new int[] {1}, mol.getAtom(2).getList());
        assertEquals(131, mol.getAtom(3).getAtno());
        assertEquals("[$([#1,*])]", mol.getAtom(3).getQueryString());
        // A recursive expression starting with one element, chlorine here, takes that element's
        // atom number.
        assertEquals(17, read("[$(ClC)]").getAtom(0).getAtno());
        // The plain - bond is single with no query string, while ~ keeps its symbol.
        assertEquals(1, mol.getBond(0).getType());
        assertNull(mol.getBond(0).getQuerystr());
        assertEquals("~", mol.getBond(1).getQuerystr());
        assertEquals("smarts", mol.getInputFormat());
    }

    @Test
    void atomExpressionsFollowTheQuerifierRules() throws Exception {
        // C is shared by both OR terms, so atom 0 becomes carbon with [R,r5] left; c and n give a
        // list with aromaticity 1 and H1 a query property; [!#1!#6] is 132, [*,#1] is 136 with
        // alias AH, and [Cx2@@] keeps x2 and @@ as its string. Lowercase a and uppercase A give
        // aromaticity 1 and 2, and bond 5 between them keeps @;-.
        Molecule mol = read("[C&R,C&r5][c,n;H1][!#1!#6][*,#1][Cx2@@]a@;-A");
        assertEquals(6, mol.getAtom(0).getAtno());
        assertEquals("[R,r5]", mol.getAtom(0).getQueryString());
        assertArrayEquals(new int[] {6, 7}, mol.getAtom(1).getList());
        assertEquals(1, mol.getAtom(1).getQueryAromaticity());
        assertEquals(1, mol.getAtom(1).getQPropAsInt("H"));
        assertEquals(132, mol.getAtom(2).getAtno());
        assertEquals(136, mol.getAtom(3).getAtno());
        assertEquals("AH", mol.getAtom(3).getAliasstr());
        assertEquals("[x2@@]", mol.getAtom(4).getQueryString());
        assertEquals(1, mol.getAtom(5).getQueryAromaticity());
        assertEquals(2, mol.getAtom(6).getQueryAromaticity());
        assertEquals("@;-", mol.getBond(5).getQuerystr());
    }

    @Test
    void directionalQueryBondsGetTheirPartner() throws Exception {
        // When one bond of a directional pair carries ?, the other gets its own direction as query
        // string; written inside a branch, /? on bond 0 is stored as \?.
        assertEquals("/", read("F/?C=C/F").getBond(2).getQuerystr());
        assertEquals("/", read("F/C=C/?F").getBond(0).getQuerystr());
        assertEquals("\\?", read("C(/?F)=C/F").getBond(0).getQuerystr());
        // bracket atoms and branches beside the double bond
        assertEquals("/", read("F/?[CH]=C/F").getBond(2).getQuerystr());
        assertEquals("/", read("F/[CH]=C/?F").getBond(0).getQuerystr());
        assertEquals("/", read("F/C=[CH](/?F)").getBond(0).getQuerystr());
        assertEquals("/", read("F/C(C)=C/?F").getBond(0).getQuerystr());
        // Without ? the pair only sets the trans value 64.
        assertEquals(64, read("F/C=C/F").getBond(1).getFlags() & 448);
    }

    @Test
    void setSmartsReadsThroughTheImportModule() {
        // setSMARTS turns the carbon into nitrogen and adds R 2; excluding R, nothing is left, so
        // hasSMARTSPropsExcluding is false.
        MolAtom atom = new MolAtom(6);
        assertFalse(SmartsAtomQuerifier.hasSMARTSProps(atom));
        SmartsAtomQuerifier.setSMARTS(atom, "N;R2");
        assertEquals(7, atom.getAtno());
        assertEquals(2, atom.getQPropAsInt("R"));
        assertTrue(SmartsAtomQuerifier.hasSMARTSProps(atom));
        assertFalse(SmartsAtomQuerifier.hasSMARTSPropsExcluding(atom, "R"));
    }

    @Test
    void malformedAtomExpressionIsRefused() {
        // Unlike malformed SMILES, these throw IllegalArgumentException: an empty term after ; and
        // a dangling &.
        assertThrows(IllegalArgumentException.class, () -> read("C[C;;]"));
        assertThrows(IllegalArgumentException.class, () -> SmartsAtomQuerifier.setSMARTS(new MolAtom(6), "C&"));
    }
}
