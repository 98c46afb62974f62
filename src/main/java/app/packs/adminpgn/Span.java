/*
 * Mutable start and end pair, both starting at -1.
 */
package app.packs.adminpgn;

final class Span {
    int end = -1;
    int start = -1;

    Span() {
    }
}
