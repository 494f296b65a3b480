// Stand-in for a rendered image part of a cache.
package rendering;

import android.graphics.Bitmap;

public final class RenderedPart {
    public final Bitmap bitmap;

    public RenderedPart(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
