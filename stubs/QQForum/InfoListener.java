// Stand-in for the forum SDK's listener interface (no registry serves the SDK): the one callback
// the game implements.
package QQForum;

public interface InfoListener {
    void notifyInfo(int caller);
}
