/*
 * Empty package-private class with no members or behavior.
 */
package impl.dorrilor.inject;

class InjectTransfomer$1 {
}
