/*
 * Mutable record filled field by field after the no-argument constructor and read by ColorAdapter.
 */
package app.packs.adminpgn;

/**
 * One row of the board theme list: the theme name, its thumbnail and whether it is the theme in
 * use.
 */
final class ColorItem {
    String name;
    int imageResId;
    boolean selected;

    ColorItem() {
    }
}
