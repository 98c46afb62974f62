/*
 * Entry of a SearchTable holding a key, a score and a from/to pair, all starting at -1.
 */
package app.packs.adminpgn;

final class SearchSlot {
    public long key;
    public int score;
    public short from;
    public short to;
    final SearchTable owner;

    SearchSlot(SearchTable table) {
        this.owner = table;
        this.key = -1L;
        this.from = -1;
        this.to = -1;
        this.score = -1;
    }
}
