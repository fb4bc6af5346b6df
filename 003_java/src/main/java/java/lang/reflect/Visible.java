/*
 * The visibility of a member: four basic ones, which a member has one of, and the groups of them
 * that an injecta selects its targets by.
 */
package java.lang.reflect;

public enum Visible {

    PUBLIC(1),
    PROTECTED(2),
    /** Package-private: no access modifier. */
    PACKAGE(4),
    PRIVATE(8),
    /** PUBLIC, PROTECTED or PACKAGE. */
    NOTPRIVATE(7);

    private final int visibles;

    Visible(int visibles) {
        this.visibles = visibles;
    }

    /** Whether this and v share a basic visibility. */
    public boolean isMatching(Visible v) {
        return (visibles & v.visibles) != 0;
    }
}
