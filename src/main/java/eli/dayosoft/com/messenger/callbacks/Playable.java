/*
 * Contract for something that plays, seeks to a time and draws numbered frames.
 */
package eli.dayosoft.com.messenger.callbacks;

public interface Playable {
    void play();
    void seekTo(long duration);
    boolean drawFrame(int frame, long frameCount);
}
