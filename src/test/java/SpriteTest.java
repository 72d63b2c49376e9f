/*
 * Reads sprite entries from the archive and checks the bounds, boxes and collisions that an Actor
 * derives from a sprite's first cell, both plain and mirrored. load() opens archive "s", reads one
 * entry into a new SpriteData from offset 0 and closes the archive again, so no test leaves it
 * open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Archive entries and the cell geometry that the collision code reads from them. */
public class SpriteTest {

    static SpriteData load(int sprite) {
        ResourceLoader.open("s", Display.spriteArchive);
        SpriteData data = new SpriteData();
        data.load(ResourceLoader.read(sprite), 0);
        ResourceLoader.close();
        return data;
    }

    @Test
    public void entriesAreReadInAnyOrderAndAMissingOneIsNull() {
        ResourceLoader.open("s", Display.spriteArchive);
        // Reading 58 before 55, then 58 again, returns the same bytes, so entries need not be read
        // in order.
        byte[] later = ResourceLoader.read(58);
        byte[] earlier = ResourceLoader.read(55);
        assertNotNull(later);
        assertNotNull(earlier);
        assertArrayEquals(later, ResourceLoader.read(58));
        assertNull(ResourceLoader.read(500));
        ResourceLoader.close();
        assertEquals(58, load(58).spriteId);
    }

    @Test
    public void boundsAndBoxesComeFromTheCellAroundItsOrigin() {
        // A fresh table of 66 entries, so that the actor built with sprite 26 finds its data at
        // index 26.
        Game.sprites = new SpriteData[66];
        SpriteData sprite = Game.sprites[26] = load(26);
        Actor actor = new Actor(30, 100 << 10, 200 << 10, 26, 0, -1);
        int cell = sprite.cellIds[0][0];
        int left = 100 - sprite.offsetLeft[cell];
        int top = 200 - sprite.offsetTop[cell];
        // The + binds tighter than <<, so the right edge is (left + width) << 10; with offsetLeft
        // 12 and width 40, the bounds run from 88 to 128.
        assertArrayEquals(new int[] {left << 10, top << 10, left + sprite.widths[cell] << 10, top + sprite.heights[cell] << 10}, actor.getBounds());
        int[][] boxes = actor.getBoxes();
        assertEquals(sprite.boxCounts[cell], actor.getBoxCount());
        assertEquals(100 + sprite.boxX[cell][0] << 10, boxes[0][0]);
        assertEquals(200 + sprite.boxY[cell][0] + sprite.boxHeight[cell][0] << 10, boxes[0][3]);
        // Mirrored, the left edge is measured from the other side of the cell.
        actor.flags = 1;
        // Set after the flag change so that getBounds works from the mirrored cell.
        actor.boundsStale = true;
        assertEquals(100 - (sprite.widths[cell] - sprite.offsetLeft[cell]) << 10, actor.getBounds()[0]);
        assertEquals(true, actor.collidesAt(100 << 10, 200 << 10));
        // Mirrored, the cell ends at 100 + offsetLeft, which is 112 in the example above, so a
        // point at 100 + width lies outside it.
        assertEquals(false, actor.collidesAt(100 + sprite.widths[cell] << 10, 200 << 10));
    }
}
