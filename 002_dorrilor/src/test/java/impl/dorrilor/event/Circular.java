package impl.dorrilor.event;

import dorrilor.inject.InjectBy;

/** A target of CircularDetector (rewritten: no lambdas, no private members). */
@InjectBy(CircularDetector.class)
public class Circular {
    public int calls;

    public int depth(int n) {
        calls++;
        if (n == 99) throw new IllegalStateException();
        return n <= 0 ? 0 : 1 + depth(n - 1);
    }

    public static long sum(long n) {
        return n <= 0 ? 0 : n + sum(n - 1);
    }
}
