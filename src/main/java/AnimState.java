final class AnimState {
    int tick;
    int loopCount;
    int phase;
    int[] buffer;
    int animId;
    int frameIndex;
    int sequence;
    int totalFrames;
    public int flags = 0;
    public int x;
    public int y;
    public int width;
    public int height;
    int pending;

    public final void reset(int animId, int frameIndex, int sequence, int totalFrames, int x, int y, int width, int height, int ignoredFirst, int ignoredSecond) {
        this.flags = 0;
        this.animId = animId;
        this.frameIndex = frameIndex;
        this.sequence = sequence;
        this.totalFrames = totalFrames;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.tick = 0;
        this.loopCount = 0;
        this.phase = 0;
        // buffer is reallocated only when the scene animation has frames; otherwise it keeps its
        // previous array.
        if (SceneSprites.sceneData[this.animId].frameCount > 0) {
            this.buffer = null;
            this.buffer = new int[SceneSprites.sceneData[this.animId].frameCount];
        }
    }
}
