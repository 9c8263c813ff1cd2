package beldetia.struc;

/**
 * Stereo of a bridgehead atom in a bicyclic system, given against the
 * atoms of its low and high bridges.
 */
public class BicycloStereoDescriptor {

    private final MolAtom connectionAtom;
    private final int type;
    private final MolAtom[] lowBridge;
    private final MolAtom[] highBridge;

    /**
     * @param connectionAtom the atom the descriptor is said from
     * @param type 4 high bridge (THB), 5 low bridge (TLB), 6 equal
     * bridges (TEB)
     */
    public BicycloStereoDescriptor(MolAtom connectionAtom, int type, MolAtom[] lowBridge,
            MolAtom[] highBridge) {
        this.connectionAtom = connectionAtom;
        this.type = type;
        this.lowBridge = lowBridge;
        this.highBridge = highBridge;
    }

    public MolAtom getConnectionAtom() {
        return connectionAtom;
    }

    public int getType() {
        return type;
    }

    public MolAtom[] getLowBridge() {
        return lowBridge;
    }

    public MolAtom[] getHighBridge() {
        return highBridge;
    }
}
