/*
 * Checks that SmilesImport reads atoms, implicit hydrogens, charges, bond types, bracket atoms,
 * ring closures, parity and cis/trans marks, and refuses malformed strings with
 * MolFormatException. atnos and hydrogens list atom numbers and implicit hydrogen counts in atom
 * order so whole molecules can be compared as arrays.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SmilesImportTest {

    static Molecule read(String smiles) throws Exception {
        Molecule mol = new Molecule();
        new SmilesImport().readMol(smiles, mol);
        return mol;
    }

    static int[] atnos(Molecule mol) {
        int[] atnos = new int[mol.getAtomCount()];
        for (int i = 0; i < atnos.length; i++) {
            atnos[i] = mol.getAtom(i).getAtno();
        }
        return atnos;
    }

    static int[] hydrogens(Molecule mol) {
        int[] h = new int[mol.getAtomCount()];
        for (int i = 0; i < h.length; i++) {
            h[i] = mol.getAtom(i).getImplicitHcount();
        }
        return h;
    }

    @Test
    void readsSmiles() throws Exception {
        // Bracket atoms keep only the hydrogens they write, so [C@H] has 1 and the carboxylate O
        // none; bond 3 is C=O and the last O carries -1.
        Molecule ala = read("C[C@H](N)C(=O)[O-]");
        assertArrayEquals(new int[] {6, 6, 7, 6, 8, 8}, atnos(ala));
        assertArrayEquals(new int[] {3, 1, 2, 0, 0, 0}, hydrogens(ala));
        assertEquals(-1, ala.getAtom(5).getCharge());
        assertEquals(2, ala.getBond(3).getType());
        assertEquals(2, ala.getAtom(1).getFlags() & 7);

        // Benzene's six bonds are 3 to 8; bond 8, the ring closure, has type 4, and each ring
        // carbon has one hydrogen.
        Molecule mol = read("F/C=C/F.c1ccccc1");
        assertEquals(2, mol.getFragCount());
        assertEquals(64, mol.getBond(1).getFlags() & 448);
        assertEquals(4, mol.getBond(8).getType());
        assertArrayEquals(new int[] {0, 1, 1, 0, 1, 1, 1, 1, 1, 1}, hydrogens(mol));
    }

    @Test
    void readsBracketAtomsAndRingClosures() throws Exception {
        // Atom 0 has mass 13, charge +1 and map 2, and Se keeps no implicit H; %12 opens at atom 2
        // and closes at atom 4, so bond 4 joins them after chain bond 3 from atom 3 to atom 4.
        Molecule mol = read("[13CH3+:2][Se]C%12CC%12c1cc[nH]c1");
        assertEquals(13, mol.getAtom(0).getMassno());
        assertEquals(1, mol.getAtom(0).getCharge());
        assertEquals(2, mol.getAtom(0).getAtomMap());
        assertArrayEquals(new int[] {3, 0, 1, 2, 1, 0, 1, 1, 1, 1}, hydrogens(mol));
        assertEquals(34, mol.getAtom(1).getAtno());
        assertEquals(mol.getAtom(2), mol.getBond(4).getAtom1());
        assertEquals(mol.getAtom(4), mol.getBond(4).getAtom2());
    }

    @Test
    void parityFollowsTheWrittenNeighbourOrder() throws Exception {
        // L-alanine: seen from N, H, C and C(=O) run clockwise
        assertEquals(1, read("N[C@@H](C)C(=O)O").getAtom(1).getFlags() & 7);
        assertEquals(2, read("N[C@H](C)C(=O)O").getAtom(1).getFlags() & 7);
        // no preceding atom: the implicit H comes first
        assertEquals(2, read("[C@@H](N)(C)C(=O)O").getAtom(0).getFlags() & 7);
        // a ring closure takes its place where its digit stands
        assertEquals(2, read("[C@@]1(F)(Cl)CC1").getAtom(0).getFlags() & 7);
    }

    @Test
    void cisTransFollowsTheDirectionalBonds() throws Exception {
        // A backslash on the second bond gives cis 128; inside a branch /F is written from C to F,
        // so C(/F)=C/F is cis too; a direction on a ring digit carries to the bond it closes
        // across the dot, giving trans 64.
        assertEquals(128, read("F/C=C\\F").getBond(1).getFlags() & 448);
        assertEquals(128, read("C(/F)=C/F").getBond(1).getFlags() & 448);
        assertEquals(64, read("F/C=C/1.F1").getBond(1).getFlags() & 448);
        // a trans mark in a six-ring can only mean cis
        assertEquals(128, read("C1CC/C=C/C1").getBond(3).getFlags() & 448);
    }

    @Test
    void malformedSmilesIsRefused() {
        // Refused in turn: an unclosed ring, an unclosed branch, a stray ')', an unknown symbol
        // outside brackets, an unknown element in brackets and a bond sign before '>'.
        assertThrows(MolFormatException.class, () -> read("C1CC"));
        assertThrows(MolFormatException.class, () -> read("C(C"));
        assertThrows(MolFormatException.class, () -> read("CC)C"));
        assertThrows(MolFormatException.class, () -> read("CXC"));
        assertThrows(MolFormatException.class, () -> read("[Xy]"));
        assertThrows(MolFormatException.class, () -> read("C=>C"));
    }
}
