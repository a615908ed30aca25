package com.dalrorix.sdk;

/**
 * An integer screen rectangle; x and y are its top left corner.
 */
class Rectangle {
    int x;
    int y;
    int width;
    int height;

    /**
     * Width and height are not checked; with zero or negative ones contains always returns false.
     */
    Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The left and top edges are inside, the right and bottom edges are not, e.g. (0, 0, 10, 10)
     * contains (0, 0) and (9, 9) but not (10, 5).
     */
    boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
