/*
 * The kinds of a procedure: four basic ones, which a procedure has one of, and the groups of them
 * that an injecta selects its targets by.
 */
package java.lang.reflect;

public enum ProcKind {

    /** The static initializer, {@code <clinit>}. */
    CINIT(1),
    /** A static procedure other than the static initializer. */
    CLASS(2),
    /** A constructor, {@code <init>}. */
    CTOR(4),
    /** An instance procedure other than a constructor. */
    OBJECT(8),
    /** CINIT or CLASS. */
    STATIC(3),
    /** CTOR or OBJECT. */
    INSTANCE(12),
    /** CLASS or OBJECT: a procedure that is neither initializer nor constructor. */
    NORMAL(10),
    /** Any kind but CLASS. */
    NOTCLASS(13);

    private final int kinds;

    ProcKind(int kinds) {
        this.kinds = kinds;
    }

    /** Whether this and k share a basic kind. */
    public boolean isMatching(ProcKind k) {
        return (kinds & k.kinds) != 0;
    }
}
