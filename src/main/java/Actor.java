public final class Actor {

    public EnemyType spec;
    public boolean facingLeft;
    public int state;
    public int frameTimer;
    public int bobPhase;
    public int height;

    /* Coordinates are kept in tenths of a pixel. */
    public int posX;
    public int posY;
    public int health;
    public int dashDirection;
    public int verticalDirection;
    public int bounceDirection;

    public Actor(EnemyType enemyType) {
        this.dashDirection = 1;
        this.verticalDirection = 1;
        this.bounceDirection = 1;
        this.facingLeft = false;
        this.spec = enemyType;
        // Copied at construction, so later changes to the type's maxHealth do not reach
        // existing actors.
        this.health = this.spec.maxHealth;
    }

    public final void move(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    public final void setState(int state) {
        this.state = state;
        this.frameTimer = 0;
        // The dragon keeps its height when its state changes; every other type restarts it at the
        // type's limit.
        if (this.spec != GameScreen.getInstance().dragon) {
            this.height = this.spec.limit;
        }
    }

    public final int distanceTo(int otherX, int otherY) {
        // The vertical gap counts half: dx 30 and dy 40 give 30 + 20 = 50.
        return Math.abs(this.posX - otherX) + (Math.abs(this.posY - otherY) / 2);
    }

    /**
     * True when this actor lies later in y-then-x order; equal positions give false.
     */
    public final boolean isInFrontOf(Actor other) {
        if (this.posY == other.posY) {
            if (this.posX > other.posX) {
                return true;
            }
            return false;
        } else if (this.posY > other.posY) {
            return true;
        } else {
            return false;
        }
    }

    public final int getX() {
        // Integer division truncates toward zero: x of -15 gives -1, not -2.
        return this.posX / 10;
    }

    public final int getY() {
        return this.posY / 10;
    }

    public final int getHeight() {
        return this.height / 10;
    }

    public final void setX(int value) {
        this.posX = value * 10;
    }

    public final void setY(int value) {
        this.posY = value * 10;
    }
}
