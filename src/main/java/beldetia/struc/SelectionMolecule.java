package beldetia.struc;

/**
 * A selection of atoms and bonds that belong to other molecules: adding
 * them here does not change their parent.
 */
public class SelectionMolecule extends MoleculeGraph {

    @Override
    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    @Override
    public void add(MolBond bond) {
        bonds.add(bond);
    }
}
