/*
 * Loads image resources into seven numbered slots on demand and returns them by slot id. It also
 * holds three label strings and a points table. The index chosen with setIndex picks which
 * background, tree and ri/ei images load fetches, and which points pair the getters read. clear
 * drops every slot at once, and the next load allocates a fresh array.
 */
package app.screen;

public class ImageCache {

    public final String[] labels = new String[3];
    
    /**
     * Stores the points per level, for kinds 0 and 2 then kind 4: level 1 reads points[2] = 7 and
     * points[3] = 13.
     */
    public final byte[] points = {5, 10, 7, 13, 6, 11};
    private Object[] cache;
    private int index;
    private final GameHost screen;

    public ImageCache(GameHost screen) {
        this.screen = screen;
        // Strings 33 to 35; if the resource strings are not loaded yet, getString returns null for
        // each.
        labels[0] = screen.resources.getString(33);
        labels[1] = screen.resources.getString(34);
        labels[2] = screen.resources.getString(35);
    }

    public final void load(int id) {
        if (cache == null) {
            // Allocated on the first load, so get before any load or after clear throws
            // NullPointerException.
            cache = new Object[7];
        }

        Object resource = null;

        switch (id) {
            case 0:
                resource = screen.resources.getLImages();
                break;
            case 1:
                resource = screen.resources.getPImages();
                break;
            case 2:
                resource = screen.resources.getBackgroundImage(index);
                break;
            case 3:
                resource = screen.resources.getCoImages();
                break;
            case 4:
                // For index 0 no prefix matches, so this returns null and slot 4 keeps whatever it
                // held.
                resource = screen.resources.getRiEiImages(index);
                break;
            case 5:
                screen.resources.createBlankImage(screen.screen.areaWidth, 36);
                // falls through: slot 5 also receives the tree image
            case 6:
                resource = screen.resources.getTreeImage(index);
                break;
            default:
                break;
        }

        System.gc();

        // A null result never overwrites a slot; unknown ids reach here with null and store
        // nothing.
        if (resource != null) {
            cache[id] = resource;
        }
    }

    public final Object get(int id) {
        return cache[id];
    }

    public final void clear() {
        cache = null;
    }

    public final boolean setIndex(int index1) {
        // The index must be below the number of labels (3), which also keeps getPoints and
        // getKind4Points inside points.
        if (index1 < labels.length) {
            index = index1;
            return true;
        }
        return false;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * Difficulty 0..2 gives starting levels 6, 9, 12.
     */
    public final int getStartLevel() {
        return 6 + SettingsStore.difficulty * 3;
    }

    public final byte getPoints() {
        return points[index * 2];
    }

    public final byte getKind4Points() {
        return points[index * 2 + 1];
    }
}
