/**
 * Keeps the live state of one sprite: reset binds it to entry type of SceneSprites.sceneData,
 * stores the home point, move mode and area box, zeroes timer, cooldown, state and attackIndex,
 * and sizes attackCooldowns to that entry's attack count.
 */
final class AnimState {
    int timer;
    int cooldown;
    int state;
    int[] attackCooldowns;
    int dataIndex;
    int homeX;
    int homeY;
    int moveMode;
    public int attackIndex = 0;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    int pending;

    /**
     * The last two parameters are never read, and pending keeps whatever value it had.
     */
    public final void reset(int type, int homeX, int homeY, int moveMode, int areaX, int areaY, int areaWidth, int areaHeight, int ignoredFirst, int ignoredSecond) {
        this.attackIndex = 0;
        this.dataIndex = type;
        this.homeX = homeX;
        this.homeY = homeY;
        this.moveMode = moveMode;
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        this.timer = 0;
        this.cooldown = 0;
        this.state = 0;
        // The cooldowns are reallocated only when the behaviour has attacks; otherwise they keep
        // their previous array.
        if (SceneSprites.sceneData[this.dataIndex].attackCount > 0) {
            this.attackCooldowns = null;
            this.attackCooldowns = new int[SceneSprites.sceneData[this.dataIndex].attackCount];
        }
    }
}
