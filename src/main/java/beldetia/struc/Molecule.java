package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A molecule: a graph with properties, S-groups and implicit hydrogens.
 */
public class Molecule extends MoleculeGraph {

    private final MPropertyContainer properties = new MPropertyContainer();
    private final List<Sgroup> sgroups = new ArrayList<>();
    private String inputFormat;
    private boolean valenceCheckEnabled = true;

    public MPropertyContainer properties() {
        return properties;
    }

    /**
     * The name of the format the molecule was read from.
     */
    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    public boolean isValenceCheckEnabled() {
        return valenceCheckEnabled;
    }

    public void setValenceCheckEnabled(boolean enabled) {
        valenceCheckEnabled = enabled;
    }

    /**
     * Sets the implicit hydrogens of the atoms (MolAtom.valenceCheck), if the
     * valence check is enabled.
     */
    public void valenceCheck() {
        if (isValenceCheckEnabled()) {
            for (MolAtom atom : atomList()) {
                atom.valenceCheck();
            }
        }
    }

    /**
     * Adds an S-group; with unique, not if it is there already.
     */
    public void addSgroup(Sgroup sgroup, boolean unique) {
        if (!unique || !sgroups.contains(sgroup)) {
            sgroups.add(sgroup);
        }
    }

    /**
     * Puts the atom into the S-group, and the S-group into the molecule
     * (addSgroup).
     */
    public void setSgroupParent(MolAtom atom, Sgroup sgroup, boolean unique) {
        if (!sgroup.getSgroupGraph().contains(atom)) {
            sgroup.add(atom);
        }
        addSgroup(sgroup, unique);
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }
}
