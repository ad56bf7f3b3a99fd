/*
 * Converts lengths between screen pixels and density-independent pixels, in both directions.
 */
package eli.dayosoft.com.messenger.callbacks;

public interface UnitConverter {
    public float pxToDp(float px);
    public float dpToPx(float dp);
}
