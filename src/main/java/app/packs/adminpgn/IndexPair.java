/*
 * Holds two indexes, each at -1 until something assigns it.
 */
package app.packs.adminpgn;

final class IndexPair {
   int firstIndex  = -1;
   int secondIndex = -1;
}
