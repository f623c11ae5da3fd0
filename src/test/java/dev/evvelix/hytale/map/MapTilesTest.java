/*
 * Job 3: fixed 128-pixel tiles show the raster's colours with high Z in row 0, are empty where
 * nothing is drawn, and follow the raster as it changes.
 */
package dev.evvelix.hytale.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class MapTilesTest {

    private static BufferedImage decode(String base64) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    @Test
    void fixedTileShowsTheRasterWithHighZInRowZero() throws IOException {
        ChunkRaster raster = new ChunkRaster();
        int[] pixels = new int[ChunkRaster.CELLS];
        pixels[3 * 32 + 5] = 0x112233FF; // block (5, 3)
        raster.put(0, 0, pixels, 0);
        MapTiles tiles = new MapTiles(raster, 4);

        BufferedImage tile = decode(tiles.tileBase64(4, 0, 0));
        assertEquals(0xFF112233, tile.getRGB(5, 127 - 3));
        assertEquals(0, tile.getRGB(5, 3));
        assertFalse(tiles.hasData(4, 1, 0));
        assertEquals(MapTiles.EMPTY_TILE_BASE64, tiles.tileBase64(4, 1, 0));

        // A change to the raster is not hidden by the cached tile.
        pixels = pixels.clone();
        pixels[3 * 32 + 5] = 0x445566FF;
        raster.put(0, 0, pixels, 1);
        assertEquals(0xFF445566, decode(tiles.tileBase64(4, 0, 0)).getRGB(5, 124));
    }
}
