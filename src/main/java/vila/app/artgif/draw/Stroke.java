/*
 * Holds the pixel changes that turn the previous frame into this one.
 */
package vila.app.artgif.draw;

import java.util.ArrayList;

public class Stroke {
    public ArrayList<PixelChange> changes;
    
    public Stroke() {
        changes = new ArrayList<PixelChange>();
    }
}
