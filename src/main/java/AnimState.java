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

    public final void reset(int animId, int frameIndex, int sequence, int totalFrames, int x, int y, int width, int height, int ignoredFirst, int ignoredSecond) {
        this.attackIndex = 0;
        this.dataIndex = animId;
        this.homeX = frameIndex;
        this.homeY = sequence;
        this.moveMode = totalFrames;
        this.areaX = x;
        this.areaY = y;
        this.areaWidth = width;
        this.areaHeight = height;
        this.timer = 0;
        this.cooldown = 0;
        this.state = 0;
        // buffer is reallocated only when the scene animation has frames; otherwise it keeps its
        // previous array.
        if (SceneSprites.sceneData[this.dataIndex].attackCount > 0) {
            this.attackCooldowns = null;
            this.attackCooldowns = new int[SceneSprites.sceneData[this.dataIndex].attackCount];
        }
    }
}
