package app.packs.adminpgn;

/**
 * Mutable holder of two int indexes, each -1 until set.
 */
final class IndexPair2 {
    int from = -1;
    int to = -1;
}
