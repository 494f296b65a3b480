// Stand-in for the cache's eviction order: smaller bitmaps first.
package ordering;

import java.util.Comparator;

import rendering.RenderedPart;

public final class PartComparator implements Comparator<RenderedPart> {
    public final int kind;

    public PartComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(RenderedPart first, RenderedPart second) {
        return Integer.compare(first.bitmap.getAllocationByteCount(), second.bitmap.getAllocationByteCount());
    }
}
