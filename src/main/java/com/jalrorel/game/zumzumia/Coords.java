package com.jalrorel.game.zumzumia;

class Coords {
    int x = 0;
    int y = 0;
    boolean flag = false;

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

    Coords(int x, int y, boolean flag) {
        this.x = x;
        this.y = y;
        this.flag = flag;
    }

    final Coords copy() {
        return new Coords(x, y, flag);
    }
    
    /**
     * Integer division truncates toward zero, so (7, -7) / 2 gives (3, -3). A d of 0 throws
     * ArithmeticException.
     */
    final Coords divide(int d) {
        return new Coords(x / d, y / d, flag);
    }
    
    /**
     * Returns a new object and keeps this flag. add, by contrast, changes this object and returns
     * it.
     */
    final Coords plus(Coords fields) {
        return new Coords(x + fields.x, y + fields.y, flag);
    }
    
    final Coords add(Coords fields) {
        this.x += fields.x;
        this.y += fields.y;
        return this;
    }
}
