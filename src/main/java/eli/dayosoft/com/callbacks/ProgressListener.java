/*
 * Declares a single callback that receives an integer progress value.
 */
package eli.dayosoft.com.callbacks;

public interface ProgressListener {
    public void onProgress(int p);

}
