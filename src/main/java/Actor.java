public final class Actor {

    public EnemyType type;
    public boolean active;
    public int direction;
    public int frameTimer;
    public int hitCount;
    public int cooldown;

    /* Coordinates are kept in tenths of a pixel. */
    public int x;
    public int y;
    public int startY;
    public int stepX;
    public int stepY;
    public int stepSize;

    public Actor(EnemyType enemyType) {
        this.stepX = 1;
        this.stepY = 1;
        this.stepSize = 1;
        this.active = false;
        this.type = enemyType;
        // Copied at construction, so later changes to the type's startDistance do not reach
        // existing actors.
        this.startY = this.type.startDistance;
    }

    public final void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final void setDirection(int direction) {
        this.direction = direction;
        this.frameTimer = 0;
        // The dragon keeps its cooldown when it turns; every other type restarts it at the type's
        // limit.
        if (this.type != GameScreen.getInstance().dragonType) {
            this.cooldown = this.type.limit;
        }
    }

    public final int distanceTo(int otherX, int otherY) {
        // The vertical gap counts half: dx 30 and dy 40 give 30 + 20 = 50.
        return Math.abs(this.x - otherX) + (Math.abs(this.y - otherY) / 2);
    }

    /**
     * True when this actor lies later in y-then-x order; equal positions give false.
     */
    public final boolean isAfter(Actor other) {
        if (this.y == other.y) {
            if (this.x > other.x) {
                return true;
            }
            return false;
        } else if (this.y > other.y) {
            return true;
        } else {
            return false;
        }
    }

    public final int getX() {
        // Integer division truncates toward zero: x of -15 gives -1, not -2.
        return this.x / 10;
    }

    public final int getY() {
        return this.y / 10;
    }

    public final int getCooldown() {
        return this.cooldown / 10;
    }

    public final void setX(int value) {
        this.x = value * 10;
    }

    public final void setY(int value) {
        this.y = value * 10;
    }
}
