package dorrilor.inject;

/**
 * Thrown where injecting meets an injecta or a target that it cannot inject.
 */
public class InjectException extends Exception {

    private static final long serialVersionUID = 1L;

    public InjectException(String message) {
        super(message);
    }
}
