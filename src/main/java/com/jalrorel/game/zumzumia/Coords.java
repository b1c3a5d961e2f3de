package com.jalrorel.game.zumzumia;

class Coords {
    int x = 0;
    int y = 0;
    boolean hidden = false;

    /**
     * Computes sqrt(w*w + h*h) with KeyConfig's fixedMultiply and fixedSqrt, so the inputs and the
     * result share that number format.
     */
    static int distance(Coords a, Coords b) {
        int r = 0;
        int w = a.x - b.x;
        int h = a.y - b.y;
        r = KeyConfig.fixedMultiply(w, w);
        r += KeyConfig.fixedMultiply(h, h);
        r = KeyConfig.fixedSqrt(r);
        return r;
    }

    Coords(int x, int y) {
        this.x = x;
        this.y = y;
    }

    Coords(int x, int y, boolean hidden) {
        this.x = x;
        this.y = y;
        this.hidden = hidden;
    }

    final Coords copy() {
        return new Coords(x, y, hidden);
    }
    
    /**
     * Integer division truncates toward zero, so (7, -7) / 2 gives (3, -3). A d of 0 throws
     * ArithmeticException.
     */
    final Coords divide(int d) {
        return new Coords(x / d, y / d, hidden);
    }
    
    /**
     * Returns a new object and keeps this hidden mark. add, by contrast, changes this object and
     * returns it.
     */
    final Coords plus(Coords other) {
        return new Coords(x + other.x, y + other.y, hidden);
    }
    
    final Coords add(Coords other) {
        this.x += other.x;
        this.y += other.y;
        return this;
    }
}
