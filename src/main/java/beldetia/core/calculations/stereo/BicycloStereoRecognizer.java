package beldetia.core.calculations.stereo;

import beldetia.struc.BicycloStereoDescriptor;

import java.util.Arrays;

/**
 * Bicyclo stereo descriptors of atoms.
 */
public final class BicycloStereoRecognizer {

    private BicycloStereoRecognizer() {
    }

    /**
     * The descriptors of an atom with one more.
     *
     * @param descriptors the atom's descriptors, or null
     */
    public static BicycloStereoDescriptor[] addStereoDescriptor(BicycloStereoDescriptor descriptor,
            BicycloStereoDescriptor[] descriptors) {
        BicycloStereoDescriptor[] all = descriptors == null ? new BicycloStereoDescriptor[1]
                : Arrays.copyOf(descriptors, descriptors.length + 1);
        all[all.length - 1] = descriptor;
        return all;
    }
}
