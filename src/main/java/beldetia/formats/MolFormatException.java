package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when an input does not follow its molecule file format.
 */
public class MolFormatException extends IOException {

    public MolFormatException() {
    }

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
