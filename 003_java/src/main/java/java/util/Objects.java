/*
 * Wraps an array so that equals and hashCode compare element contents, letting arrays serve as
 * hash keys.
 */
package java.util;

public final class Objects<T> {
    public final T[] array;

    public Objects(T[] array) {
        this.array = array;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Objects && Arrays.equals(array, ((Objects<?>) o).array);
    }
    @Override
    public int hashCode() {
        return Arrays.hashCode(array);
    }
}
