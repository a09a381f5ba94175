/*
 * Image variable with type code 5; it adds no check to the base value.
 */
package pcg.talkbackplus.shortcut.variate;

public class ImageVariate extends Variate{
    public ImageVariate() {
        super();
    }

    @Override
    public int getType() {
        return 5;
    }
}
