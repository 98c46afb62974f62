/*
 * Plain holder for one game's fields; the constructor starts number and rating at -1, every string
 * as empty and both lists as new empty ArrayLists.
 */
package app.packs.adminpgn;

import java.util.ArrayList;

final class GameRecord {
    String event;
    String result;
    String description;
    int rating;
    int number;
    String name;
    ArrayList variants;
    ArrayList lines;

    public GameRecord() {
        this.number = -1;
        this.name = "";
        this.lines = new ArrayList();
        this.description = "";
        this.variants = new ArrayList();
        this.result = "";
        this.event = "";
        this.rating = -1;
    }
}
