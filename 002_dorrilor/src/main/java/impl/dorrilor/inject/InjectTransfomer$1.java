package impl.dorrilor.inject;

/**
 * Holds no members in the shown code.
 */
class InjectTransfomer$1 {
}
