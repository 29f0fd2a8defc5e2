/*
 * Holds a level read from a packed binary map: tile and object grids for one or more scrolling
 * layers, per-tile collision bytes, and two sets of per-sub-column collision height lines. loadMap
 * must run before loadTileImage, which needs the tileset name it reads; computeScales then runs
 * from loadTileImage, or from loadMap when an image is already held, and sets the parallax ratios
 * and the static scale that the world/pixel helpers rely on. updateOffsets turns the static camera
 * into the offsets used by drawBackground and drawParallaxLayer. canMoveTo and resolveCollision
 * test moves against the height lines and report through the static hitPos and pushVec, and
 * spawnObjects turns the object grid into entities.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Camera position in world units: map pixels times 4096 (shift 12), measured from the map
     * pixel half a screen in from the top-left. worldToScreen puts the camera at the screen
     * centre.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Layer-0 scroll ratio times 16 in 16.16, set by computeScales. scaleXs[0] is always 1.0, so
     * this is 1048576, and multiplying by it and then dropping 32 fraction bits divides world
     * units by 4096.
     */
    private static int scaleX;
    private static int scaleY;
    /**
     * Screen size in the same 4096-per-pixel world units as cameraX.
     */
    public static final int screenWidthFixed = Viewport.screenWidth << 12;
    public static final int screenHeightFixed = Viewport.screenHeight << 12;
    public int spawnX = 0;
    public int spawnY = 0;
    public int mapOffsetX = 0;
    public int mapOffsetY = -40000000;
    /**
     * Number of map layers read by loadMap; it sizes every per-layer array.
     */
    public int tileSetCount;
    /**
     * Per layer, tile ids in row-major order (index row*width+col). The low 8 bits pick a tileset
     * cell, bit 8 mirrors horizontally, bit 9 mirrors vertically, and negative values draw
     * nothing.
     */
    private short[][] tileLayers;
    /**
     * Per-layer object ids in the same layout. spawnObjects reads only layer 0.
     */
    private short[][] objectLayers;
    /**
     * Four signed bytes per tileset cell, one per quarter-tile column. isBlockedAtPixels treats a
     * value above 112 as solid.
     */
    private int[] collisionTable;
    /**
     * Indexed [line][sub-column], with one sub-column per quarter tile of layer 0. Each value is a
     * line height in map pixels, and 0 means the line is absent there. canMoveTo pushes up the
     * screen off A lines and down off B lines.
     */
    private int[][] collisionA;
    private int[][] collisionB;
    private int collisionLayerCount = 20;
    /**
     * For each block of 64 sub-columns (16 tiles), the number of A and B lines canMoveTo scans.
     */
    private int[] layersUsed;
    /**
     * Per-layer scroll ratios in 16.16 relative to layer 0, computed by computeScales.
     */
    private int[] scaleXs;
    private int[] scaleYs;
    private int[] mapWidths;
    private int[] mapHeights;
    /**
     * Layer size in pixels, from the cell count and the tile size read from the file.
     */
    private int[] pixelWidths;
    public int[] pixelHeights;
    public static int originX;
    public static int originY;
    private String tileSetName;
    private String nextTileSetName;
    private Image tileImage;
    private int imageWidth;
    private int imageHeight;
    private int tileWidth;
    private int tileHeight;
    /**
     * Drawn tile size in pixels: the tileset image width divided by baseTileSize, with square
     * cells. It stays 0 until computeScales runs.
     */
    private int realTileWidth = 0;
    private int realTileHeight = 0;
    /**
     * Number of columns the tileset image is cut into.
     */
    private int baseTileSize = 11;
    /**
     * Last collision point in world units, written by canMoveTo.
     */
    private static int[] hitPos = new int[2];
    /**
     * Unit push direction in 16.16 from the last blocking test. Callers read it right after a
     * false result.
     */
    public static int[] pushVec = new int[2];
    /**
     * workA and the vectors below are static scratch shared by all instances, so collision and
     * scale calls must not run concurrently.
     */
    private static int[] workA = new int[2];
    private boolean isLoaded = false;
    private static int[] rayStart = new int[2];
    private static int[] rayDir = new int[2];
    private static int[] segStart = new int[2];
    private static int[] segDir = new int[2];
    private static int[] moveStart = new int[2];
    private static int[] moveEnd = new int[2];
    private static int[] pushSum = new int[2];

    /**
     * Loads the tileset picture once; it does nothing while an image is held. The resource name
     * drops the first character of tileSetName and everything from the first dot, then is
     * uppercased, so "/tiles.png" becomes "TILES". A null tileSetName, as before loadMap, lands in
     * the catch with no image set.
     */
    public final void loadTileImage() {
        if (this.tileImage == null) {
            try {
                int dot = this.tileSetName.indexOf(".");
                String imageName = this.tileSetName.substring(1, dot);
                this.tileImage = Game.instance.loadImage(imageName.toUpperCase());
                // A null image only prints a stack trace, and control still reaches computeScales.
                if (this.tileImage == null) {
                    try {
                        throw new Exception();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                this.computeScales();
                return;
            } catch (Exception e) {
                new StringBuffer()
                        .append("\n\n*******************************************************\nError loading tileset ")
                        .append(this.tileSetName).append("\n*******************************************************\n\n")
                        .toString();
                return;
            }
        }
    }

    public final void unloadTileImage() {
        this.tileImage = null;
    }

    /**
     * Draws the visible part of layer 0 at one cell per tile. The offset is mapOffsetX scaled by
     * scaleXs[0] (1.0) and rounded toward zero. The loops visit columns from the one under the
     * screen's left edge, across one screen of tiles plus two spare, clamped to the map. For
     * example, offset -100 with 46-pixel tiles starts at column 2 and draws it at x = -8.
     */
    public final void drawBackground(Graphics g, int layer) {
        int xOffset = scaleXs[0] * this.mapOffsetX;
        // Shifting the magnitude rounds toward zero, so negative offsets round the same way as
        // positive ones.
        if (xOffset < 0) {
            xOffset = -(-xOffset >> 16);
        } else {
            xOffset >>= 16;
        }

        int yOffset = scaleYs[0] * this.mapOffsetY;
        if (yOffset < 0) {
            yOffset = -(-yOffset >> 16);
        } else {
            yOffset >>= 16;
        }

        // cols and totalTiles describe the tileset image, not the map.
        int cols = imageWidth / this.realTileWidth;
        int rows = imageHeight / this.realTileHeight;
        int totalTiles = cols * rows;
        int startRow = -yOffset / this.realTileHeight;
        int startCol = -xOffset / this.realTileWidth;
        int endRow = startRow + Viewport.screenHeight / this.realTileHeight + 2;
        int endCol = startCol + Viewport.screenWidth / this.realTileWidth + 2;

        // Clamping to [0, width] keeps the cell index inside the layer array when the camera is
        // past an edge.
        if (startCol < 0) {
            startCol = 0;
        } else if (startCol > this.mapWidths[0]) {
            startCol = this.mapWidths[0];
        }

        if (endCol < 0) {
            endCol = 0;
        } else if (endCol > this.mapWidths[0]) {
            endCol = this.mapWidths[0];
        }

        if (startRow < 0) {
            startRow = 0;
        } else if (startRow > this.mapHeights[0]) {
            startRow = this.mapHeights[0];
        }

        if (endRow < 0) {
            endRow = 0;
        } else if (endRow > this.mapHeights[0]) {
            endRow = this.mapHeights[0];
        }

        int mapWidth = this.mapWidths[0];
        short[] layerData = this.tileLayers[0];
        int r = startRow;

        while(true) {
            if (r < endRow) {
                int rowOffset = r * mapWidth;

                for(int c = startCol; c < endCol; ++c) {
                    short tileId = layerData[rowOffset + c];
                    // Negative ids are empty cells. Ids whose low byte is beyond the tileset's
                    // cell count are skipped too.
                    if (tileId >= 0 && (tileId & 255) < totalTiles) {
                        boolean flipX = (tileId & 256) != 0;
                        boolean flipY = (tileId & 512) != 0;
                        int transform = 0;
                        // The flip bits map to MIDP Sprite transforms: 1 is TRANS_MIRROR_ROT180
                        // (vertical flip), 2 is TRANS_MIRROR (horizontal flip), and 3 is
                        // TRANS_ROT180 (both).
                        if (flipX && flipY) {
                            transform = 3;
                        }

                        if (flipX && !flipY) {
                            transform = 2;
                        }

                        if (!flipX && flipY) {
                            transform = 1;
                        }

                        tileId &= 255;
                        // Cells are read from the tileset row-major. With 11 columns and 46-pixel
                        // cells, index 25 is row 2, column 3, giving source (138, 92).
                        int srcY = (tileId / cols) * this.realTileHeight;
                        int srcX = (tileId % cols) * this.realTileWidth;
                        int dstX = xOffset + c * this.realTileWidth;
                        int dstY = yOffset + r * this.realTileHeight;
                        // drawRegion treats anchor 0 as top-left.
                        g.drawRegion(this.tileImage, srcX, srcY, this.realTileWidth, this.realTileHeight, transform, dstX, dstY, 0);
                    }
                }

                ++r;
                continue;
            }

            return;
        }
    }

    /**
     * Draws layer 1 the same way as drawBackground, but on an 80-pixel grid. Each tileset cell,
     * still realTileWidth pixels square at the source, is placed every 80 pixels. The offset from
     * scaleXs[1] is stretched by 80/realTileWidth so that scrolling keeps pace with the wider
     * spacing.
     */
    public final void drawParallaxLayer(Graphics g, int layer, int cellWidth, int cellHeight) {
        int parallaxWidth = 80;
        int parallaxHeight = 80;
        int xOffset = scaleXs[1] * this.mapOffsetX;
        if (xOffset < 0) {
            xOffset = -(-xOffset >> 16);
        } else {
            xOffset >>= 16;
        }

        // For example, a scaled offset of -46 with 46-pixel tiles becomes -80, exactly one cell.
        xOffset = xOffset * parallaxWidth / this.realTileWidth;

        int yOffset = scaleYs[1] * this.mapOffsetY;
        if (yOffset < 0) {
            yOffset = -(-yOffset >> 16);
        } else {
            yOffset >>= 16;
        }

        yOffset = yOffset * parallaxHeight / this.realTileHeight;
        int cols = imageWidth / this.realTileWidth;
        int rows = imageHeight / this.realTileHeight;
        int totalTiles = cols * rows;
        int startRow = -yOffset / parallaxHeight;
        int startCol = -xOffset / parallaxWidth;
        int endRow = startRow + Viewport.screenHeight / parallaxHeight + 2;
        int endCol = startCol + Viewport.screenWidth / parallaxWidth + 2;

        if (startCol < 0) {
            startCol = 0;
        } else if (startCol > this.mapWidths[1]) {
            startCol = this.mapWidths[1];
        }

        if (endCol < 0) {
            endCol = 0;
        } else if (endCol > this.mapWidths[1]) {
            endCol = this.mapWidths[1];
        }

        if (startRow < 0) {
            startRow = 0;
        } else if (startRow > this.mapHeights[1]) {
            startRow = this.mapHeights[1];
        }

        if (endRow < 0) {
            endRow = 0;
        } else if (endRow > this.mapHeights[1]) {
            endRow = this.mapHeights[1];
        }

        int mapWidth = this.mapWidths[1];
        short[] layerData = this.tileLayers[1];
        int r = startRow;

        while(r < endRow) {
            int rowOffset = r * mapWidth;

            for(int c = startCol; c < endCol; ++c) {
                short tileId = layerData[rowOffset + c];
                if (tileId >= 0 && (tileId & 255) < totalTiles) {
                    boolean flipX = (tileId & 256) != 0;
                    boolean flipY = (tileId & 512) != 0;
                    int transform = 0;
                    if (flipX && flipY) {
                        transform = 3;
                    }

                    if (flipX && !flipY) {
                        transform = 2;
                    }

                    if (!flipX && flipY) {
                        transform = 1;
                    }

                    tileId &= 255;
                    int srcY = (tileId / cols) * this.realTileHeight;
                    int srcX = (tileId % cols) * this.realTileWidth;
                    int dstX = xOffset + c * parallaxWidth;
                    int dstY = yOffset + r * parallaxHeight;
                    g.drawRegion(this.tileImage, srcX, srcY, this.realTileWidth, this.realTileHeight, transform, dstX, dstY, 0);
                }
            }

            ++r;
        }
    }

    /**
     * Turns the camera into layer draw offsets. Multiplying by 16.0 (0x100000 in 16.16) and
     * dropping 16 fraction bits divides by 4096, and the negation moves the map left as the camera
     * moves right. For example, cameraX 409600 gives x 6553600 and mapOffsetX -100. Run it after
     * the camera moves and before drawing.
     */
    public final void updateOffsets() {
        // The two branches of the multiply differ only in rounding; both give about cameraX*16.
        int x = ((cameraX ^ 0x100000) & 0x8000000) != 0 ? -(int) (-cameraX * 1048576L >> 16)
                : (int) (cameraX * 1048576L >> 16);
        mapOffsetX = -(x < 0 ? -(-x >> 16) : x >> 16);
        int y = ((cameraY ^ 0x100000) & 0x8000000) != 0 ? -(int) (-cameraY * 1048576L >> 16)
                : (int) (cameraY * 1048576L >> 16);
        mapOffsetY = -(y < 0 ? -(-y >> 16) : y >> 16);
    }

    /**
     * Reads the map resource, named the same way as in loadTileImage, and fills every per-layer
     * array. Stream order: layer count; then per layer a UTF tileset name, width, height, tile
     * width and height, the run-encoded tile grid and the run-encoded object grid; then, for layer
     * 0 only, the collision table, the A/B line heights and layersUsed. Any read error is
     * swallowed, leaving the arrays partly filled.
     */
    public final void loadMap(String mapName) {

        String mapFileName = mapName.substring(1, mapName.indexOf("."));

        SoundData mapBuf = Game.instance.loadData(mapFileName.toUpperCase());
        byte[] mapBytes = mapBuf.data;
        ByteArrayInputStream in = new ByteArrayInputStream(mapBytes, 0, mapBuf.length);
        DataInputStream din = new DataInputStream(in);


        try {
            this.tileSetCount = din.readInt();

            int layer;
            this.scaleXs = new int[tileSetCount];
            this.scaleYs = new int[tileSetCount];
            this.mapWidths = new int[tileSetCount];
            this.mapHeights = new int[tileSetCount];
            this.pixelWidths = new int[tileSetCount];
            this.pixelHeights = new int[tileSetCount];
            this.tileLayers = new short[this.tileSetCount][];
            this.objectLayers = new short[this.tileSetCount][];

            for(layer = 0; layer < this.tileSetCount; ++layer) {
                int i;
                if (layer == 0) {
                    // Only the first layer's name feeds loadTileImage. Names for later layers
                    // overwrite one another in nextTileSetName.
                    this.tileSetName = din.readUTF();
                    new StringBuffer().append("strTileSet=").append(this.tileSetName).toString();
                } else {
                    this.nextTileSetName = din.readUTF();
                    new StringBuffer().append("strTileSet2=").append(this.nextTileSetName).toString();
                }

                this.mapWidths[layer] = din.readInt();
                this.mapHeights[layer] = din.readInt();
                // tileWidth and tileHeight are shared fields, so the collision code uses the last
                // layer's values.
                this.tileWidth = din.readInt();
                this.tileHeight = din.readInt();
                new StringBuffer().append("MAP WIDTH: ").append(this.mapWidths[layer])
                        .append(" HEIGHT: ").append(this.mapHeights[layer])
                        .append(" tileWIDTH: ").append(this.tileWidth)
                        .append(" tileHEIGHT: ").append(this.tileHeight).toString();

                this.pixelWidths[layer] = this.mapWidths[layer] * this.tileWidth;
                this.pixelHeights[layer] = this.mapHeights[layer] * this.tileHeight;
                this.tileLayers[layer] = new short[this.mapHeights[layer] * this.mapWidths[layer]];

                // -275 marks a run: a repeat count followed by the repeated value
                int j;
                short rep;
                for(i = 0; i < this.mapHeights[layer]; ++i) {
                    for(j = 0; j < this.mapWidths[layer]; ++j) {
                        this.tileLayers[layer][i * this.mapWidths[layer] + j] = din.readShort();
                        if (this.tileLayers[layer][i * this.mapWidths[layer] + j] == -275) {
                            rep = din.readShort();
                            short val = din.readShort();

                            for(int k = 0; k < rep; ++k) {
                                this.tileLayers[layer][i * this.mapWidths[layer] + j + k] = val;
                            }

                            // Skipping rep-1 columns makes the loop's increment land just past the
                            // run: a marker at column 3 with count 4 fills columns 3 to 6, and the
                            // next read is column 7. A run that passes the row end writes into the
                            // next row, whose cells are then read again from the stream starting
                            // at column 0, so runs must stay within a row.
                            j += rep - 1;
                        }
                    }
                }

                // The object grid uses the same -275 run encoding.
                this.objectLayers[layer] = new short[this.mapHeights[layer] * this.mapWidths[layer]];

                int r;
                short sVal;
                for(i = 0; i < this.mapHeights[layer]; ++i) {
                    for(j = 0; j < this.mapWidths[layer]; ++j) {
                        this.objectLayers[layer][i * this.mapWidths[layer] + j] = din.readShort();
                        if (this.objectLayers[layer][i * this.mapWidths[layer] + j] == -275) {
                            rep = din.readShort();
                            sVal = din.readShort();

                            for(r = 0; r < rep; ++r) {
                                this.objectLayers[layer][i * this.mapWidths[layer] + j + r] = sVal;
                            }

                            j += rep - 1;
                        }
                    }
                }

                if (layer == 0) {
                    int valCount = din.readInt();
                    // Four bytes per tileset cell, indexed cell*4 + quarter column.
                    this.collisionTable = new int[valCount << 2];

                    for(i = 0; i < valCount; ++i) {
                        for(j = 0; j < 4; ++j) {
                            this.collisionTable[(i << 2) + j] = din.readByte();
                        }
                    }

                    this.collisionLayerCount = din.readInt();
                    new StringBuffer().append("Collision Layers: ").append(this.collisionLayerCount).toString();

                    // Each line holds one height per quarter tile of layer 0. In the stream, A and
                    // B values alternate for each sub-column.
                    this.collisionA = new int[this.collisionLayerCount][this.mapWidths[0] << 2];
                    this.collisionB = new int[this.collisionLayerCount][this.mapWidths[0] << 2];

                    for(i = 0; i < this.collisionLayerCount; ++i) {
                        for(j = 0; j < this.mapWidths[0] << 2; ++j) {
                            this.collisionA[i][j] = din.readInt();
                            this.collisionB[i][j] = din.readInt();
                        }
                    }

                    // r is reused here as the layersUsed count.
                    r = din.readInt();
                    this.layersUsed = new int[r];

                    for(i = 0; i < r; ++i) {
                        this.layersUsed[i] = din.readInt();
                        new StringBuffer().append("layersUsedArray[").append(i).append("]=").append(this.layersUsed[i]).toString();
                    }
                }
            }

            // When an image was loaded before this map, scales are recomputed for the new sizes
            // here; otherwise loadTileImage does it.
            if (this.tileImage != null) {
                this.computeScales();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Derives the drawn tile size from the tileset width. It then sets, per layer, the scroll
     * ratio that makes each layer reach its far edge when layer 0 does: (layer width - screen
     * width in tiles) / (layer-0 width - screen width in tiles), in 16.16. For example, layer-0
     * width 40, layer width 20 and 10 tiles on screen give 10/30, or 21845. Failures, such as a
     * missing image, are swallowed and leave the remaining fields unchanged.
     */
    private void computeScales() {
        try {
            this.imageWidth = this.tileImage.getWidth();
            this.imageHeight = this.tileImage.getHeight();
            // The tileset picture is cut into baseTileSize columns of square cells.
            this.realTileWidth = this.imageWidth / this.baseTileSize;
            new StringBuffer().append("realTileWidth=").append(this.realTileWidth).toString();
            this.realTileHeight = this.realTileWidth;
            int screenTileW = Viewport.screenWidth / this.realTileWidth;
            int screenTileH = Viewport.screenHeight / this.realTileHeight;
            new StringBuffer().append("screen_tile_width=").append(screenTileW).toString();
            new StringBuffer().append("screen_tile_height=").append(screenTileH).toString();

            int l;
            for(l = 0; l < this.tileSetCount; ++l) {
                // A zero denominator, which happens when layer 0 is exactly one screen wide, falls
                // back to 1.0.
                if (this.mapWidths[0] - screenTileW != 0) {
                    this.scaleXs[l] = (int)((((long)(this.mapWidths[l] - screenTileW << 16) << 16) / (long)(this.mapWidths[0] - screenTileW << 16)));
                } else {
                    this.scaleXs[l] = 65536;
                }

                if (this.mapHeights[0] - screenTileH != 0) {
                    this.scaleYs[l] = (int)((((long)(this.mapHeights[l] - screenTileH << 16) << 16) / (long)(this.mapHeights[0] - screenTileH << 16)));
                } else {
                    this.scaleYs[l] = 65536;
                }

                new StringBuffer().append("mapXScale[").append(l).append("]=").append(FixedPoint.toDecimalString(this.scaleXs[l])).toString();
                new StringBuffer().append("mapYScale[").append(l).append("]=").append(FixedPoint.toDecimalString(this.scaleYs[l])).toString();
            }

            // scaleX is scaleXs[0] times 16, which is 1048576. This makes screenToWorld multiply
            // by 4096 and isBlockedAt divide by it.
            scaleX = ((0x100000 ^ scaleXs[0]) & 0x8000000) != 0 ? -(int) (-1048576L * scaleXs[0] >> 16)
                    : (int) (1048576L * scaleXs[0] >> 16);
            scaleY = ((0x100000 ^ scaleYs[0]) & 0x8000000) != 0 ? -(int) (-1048576L * scaleYs[0] >> 16)
                    : (int) (1048576L * scaleYs[0] >> 16);
            workA[0] = pixelWidths[0];
            workA[1] = pixelHeights[0];
            screenToWorld(workA, workA);
            // originX/Y are the world coordinates of the map pixel one screen short of the
            // bottom-right corner. For example, a map 1840 pixels wide on a 240-pixel screen gives
            // (1600 - 120) << 12 = 6062080.
            workA[0] = pixelWidths[0] - Viewport.screenWidth;
            workA[1] = pixelHeights[0] - Viewport.screenHeight;
            screenToWorld(workA, workA);
            originX = workA[0];
            originY = workA[1];
        } catch (Exception e) {
            new StringBuffer()
                    .append("\n\n*******************************************************\nError calculating tileset scale ")
                    .append(this.tileSetName).append("\n*******************************************************\n\n").toString();
        }
    }

    /**
     * Converts a world point to a map pixel and asks isBlockedAtPixels. It divides by 4096,
     * rounding toward zero, and adds half the screen, which inverts spawnObjects' placement. For
     * example, world (-20480, 0) on a 240x320 screen is pixel (115, 160).
     */
    public final boolean isBlockedAt(int worldX, int worldY) {
        int wx = ((worldX ^ scaleX) & 0x8000000) != 0 ? -(int) ((long) -worldX * scaleX >> 16)
                : (int) ((long) worldX * scaleX >> 16);
        if (wx < 0) {

            wx = -(-wx >> 16);
        } else {
            wx >>= 16;
        }

        int wy = ((worldY ^ scaleY) & 0x8000000) != 0 ? -(int) ((long) -worldY * scaleY >> 16)
                : (int) ((long) worldY * scaleY >> 16);
        if (wy < 0) {
            wy = -(-wy >> 16);
        } else {
            wy >>= 16;
        }

        int wx_pixels = wx + (Viewport.screenWidth >> 1);
        int wy_pixels = wy + (Viewport.screenHeight >> 1);
        return this.isBlockedAtPixels(wx_pixels, wy_pixels);
    }

    /**
     * Looks up the collision byte under a map pixel in layer 0. x is first moved left by an eighth
     * of a tile, then 4*x/tileWidth gives the quarter-tile column. With 48-pixel tiles, x 100
     * becomes 94, then 7.83, so quarter column 7: tile 1, sub-column 3. Points left of, right of
     * or below the map count as blocked. Points up to one tile above the map read row 0, and a
     * point far enough above gives a negative index and is blocked.
     */
    private boolean isBlockedAtPixels(int guy_x, int guy_y) {
        int layer = 0;
        guy_x -= this.tileWidth / 8;
        short[] collisionLayer = this.tileLayers[layer];
        int mapUpperBound = this.mapWidths[layer];
        // four collision sub-tiles per tile horizontally
        int guy_x_tile_block = (int)(262144L * guy_x / this.tileWidth);
        if (guy_x_tile_block < 0) {
            guy_x_tile_block = -(-guy_x_tile_block >> 16);
        } else {
            guy_x_tile_block >>= 16;
        }

        int sub_tile_x = guy_x_tile_block & 3;
        guy_x_tile_block >>= 2;
        int guy_y_tile_block = guy_y / this.tileHeight;
        if (guy_x_tile_block >= 0 && guy_x_tile_block < mapUpperBound && guy_y_tile_block < this.mapHeights[layer]) {
            int stx = guy_y_tile_block * mapUpperBound + guy_x_tile_block;
            if (stx < 0) {
                return true;
            } else {
                short tile = collisionLayer[stx];
                // -1 is an empty cell and never blocks.
                if (tile == -1) {
                    return false;
                } else {
                    boolean horizontalFlip = (tile & 256) != 0;
                    tile &= 255;
                    int cx;
                    // A mirrored tile reads its four collision bytes in reverse order.
                    if (horizontalFlip) {
                        cx = (tile << 2) + (3 - sub_tile_x);
                    } else {
                        cx = (tile << 2) + sub_tile_x;
                    }

                    // Collision bytes are signed, so only 113 to 127 block.
                    return this.collisionTable[cx] > 112;
                }
            }
        } else {
            return true;
        }
    }


    /**
     * For lines r + u*rdir and s + t*sdir, returns t in 16.16. It divides the cross product rdir x
     * (s - r) by rdir.y*sdir.x - rdir.x*sdir.y. With unit directions, t is a distance in pixels
     * along the second line; swapping the pairs gives the distance along the first. Parallel lines
     * give 0 from both calls.
     */
    private static int intersectParam(int[] rorigin, int[] rdir, int[] sorigin, int[] sdir) {
        int dy = sorigin[1] - rorigin[1];
        int num1 = ((rdir[0] ^ dy) & 0x8000000) != 0 ? -(int) ((long) -rdir[0] * dy >> 16)
                : (int) ((long) rdir[0] * dy >> 16);

        int dx = sorigin[0] - rorigin[0];
        int num2 = ((rdir[1] ^ dx) & 0x8000000) != 0 ? -(int) ((long) -rdir[1] * dx >> 16)
                : (int) ((long) rdir[1] * dx >> 16);

        int den1 = ((rdir[1] ^ sdir[0]) & 0x8000000) != 0 ? -(int) ((long) -rdir[1] * sdir[0] >> 16)
                : (int) ((long) rdir[1] * sdir[0] >> 16);

        int den2 = ((rdir[0] ^ sdir[1]) & 0x8000000) != 0 ? -(int) ((long) -rdir[0] * sdir[1] >> 16)
                : (int) ((long) rdir[0] * sdir[1] >> 16);

        int den = den1 - den2;
        return den != 0 ? (int)(((long)(num1 - num2) << 16) / (long)den) : 0;
    }

    /**
     * Returns true when the straight move from start to end, in world units, crosses no A or B
     * line. For each quarter-tile column spanned, the A line and the B line nearest an estimated
     * path y become short segments and are intersected with the move. The hit nearest along the
     * move sets hitPos (back in world units) and, where the line continues into the next column,
     * pushVec as a unit normal to that line.
     */
    public final boolean canMoveTo(int[] guy_xy_start, int[] guy_xy_end) {
        try {
            // Both points go to screen pixels; the path is then tested sub-tile by sub-tile
            // against the nearest collision height lines of both collision sets.
            int wx = ((guy_xy_start[0] ^ scaleX) & 0x8000000) != 0 ? -(int) ((long) -guy_xy_start[0] * scaleX >> 16)
                    : (int) ((long) guy_xy_start[0] * scaleX >> 16);
            int wy = ((guy_xy_start[1] ^ scaleY) & 0x8000000) != 0 ? -(int) ((long) -guy_xy_start[1] * scaleY >> 16)
                    : (int) ((long) guy_xy_start[1] * scaleY >> 16);
            if (wx < 0) {
                wx = -(-wx >> 16);
            } else {
                wx >>= 16;
            }

            if (wy < 0) {
                wy = -(-wy >> 16);
            } else {
                wy >>= 16;
            }

            int guy_x_start_pixels = wx + (Viewport.screenWidth >> 1);
            int guy_y_start_pixels = wy + (Viewport.screenHeight >> 1);
            wx = ((guy_xy_end[0] ^ scaleX) & 0x8000000) != 0 ? -(int) ((long) -guy_xy_end[0] * scaleX >> 16)
                    : (int) ((long) guy_xy_end[0] * scaleX >> 16);
            wy = ((guy_xy_end[1] ^ scaleY) & 0x8000000) != 0 ? -(int) ((long) -guy_xy_end[1] * scaleY >> 16)
                    : (int) ((long) guy_xy_end[1] * scaleY >> 16);
            if (wx < 0) {
                wx = -(-wx >> 16);
            } else {
                wx >>= 16;
            }

            if (wy < 0) {
                wy = -(-wy >> 16);
            } else {
                wy >>= 16;
            }

            int guy_x_end_pixels = wx + (Viewport.screenWidth >> 1);
            int guy_y_end_pixels = wy + (Viewport.screenHeight >> 1);
            // Both ends use the same eighth-tile shift and quarter-tile division as
            // isBlockedAtPixels.
            int guy_x_start_tile_block = (int) (262144L * (guy_x_start_pixels - this.tileWidth / 8) / this.tileWidth);
            int guy_x_end_tile_block = (int) (262144L * (guy_x_end_pixels - this.tileWidth / 8) / this.tileWidth);
            if (guy_x_start_tile_block < 0) {
                guy_x_start_tile_block = -(-guy_x_start_tile_block >> 16);
            } else {
                guy_x_start_tile_block >>= 16;
            }

            if (guy_x_end_tile_block < 0) {
                guy_x_end_tile_block = -(-guy_x_end_tile_block >> 16);
            } else {
                guy_x_end_tile_block >>= 16;
            }

            // Columns are scanned left to right whatever the direction of the move.
            if (guy_x_start_tile_block > guy_x_end_tile_block) {
                int temp = guy_x_start_tile_block;
                guy_x_start_tile_block = guy_x_end_tile_block;
                guy_x_end_tile_block = temp;
            }

            int tx = 0;
            int guy_y_accum = guy_y_start_pixels;
            // segmentWidth is a quarter tile plus one pixel in 16.16: 13 pixels for 48-pixel
            // tiles.
            int segmentWidth = (this.tileWidth << 14) + 65536;
            // guy_y_step spreads the vertical change evenly over the columns, and the divisor is
            // at least 1 after the swap. For example, a 30-pixel drop over 3 columns is 10 per
            // column.
            int guy_y_step = (guy_y_end_pixels - guy_y_start_pixels) / (guy_x_end_tile_block - guy_x_start_tile_block + 1);
            int subTileCount = this.collisionB[0].length;
            // bestDistance holds the ray distance of the nearest accepted hit. It stays at
            // Integer.MAX_VALUE when nothing is hit.
            int bestDistance = 2147483647;

            rayStart[0] = guy_x_start_pixels < 0 ? -(-guy_x_start_pixels << 16) : guy_x_start_pixels << 16;
            rayStart[1] = guy_y_start_pixels < 0 ? -(-guy_y_start_pixels << 16) : guy_y_start_pixels << 16;
            rayDir[0] = guy_x_end_pixels - guy_x_start_pixels < 0 ? -(-(guy_x_end_pixels - guy_x_start_pixels) << 16)
                    : guy_x_end_pixels - guy_x_start_pixels << 16;
            rayDir[1] = guy_y_end_pixels - guy_y_start_pixels < 0 ? -(-(guy_y_end_pixels - guy_y_start_pixels) << 16)
                    : guy_y_end_pixels - guy_y_start_pixels << 16;
            // The ray stays in 16.16 pixels. normalize makes rayDir a unit vector, and its return
            // value bounds how far along the ray a hit may lie.
            int rayLength = FixedVector.normalize(rayDir, rayDir);
            int[] rayStartScaled = {(int) (4L * rayStart[0] / this.realTileWidth), rayStart[1] / 24};
            int[] rayDirScaled = {(int) (4L * rayDir[0] / this.realTileWidth), rayDir[1] / 24};

            // The loop also stops at the last collision column.
            for(int subTile = guy_x_start_tile_block; subTile <= guy_x_end_tile_block && subTile < subTileCount; ++subTile) {
                // tx is the pixel x of this quarter column, shifted back by the eighth tile
                // removed earlier. Column 7 with 48-pixel tiles is 90.
                tx = (int) ((long) subTile * this.tileWidth / 4L + this.tileWidth / 8);
                if (subTile == guy_x_start_tile_block) {
                    guy_y_accum -= guy_y_step * (guy_x_start_pixels - tx) / segmentWidth;
                }

                // Adding one pixel before converting back makes rounding land on column subTile
                // again (91 - 6 = 85, 85*4/48 = 7.08). The result is then clamped to the array.
                int A_right_subTileIndex = (int) (262144L * (tx + 1 - this.tileWidth / 8) / this.tileWidth);
                if (A_right_subTileIndex < 0) {
                    A_right_subTileIndex = -(-A_right_subTileIndex >> 16);
                } else {
                    A_right_subTileIndex >>= 16;
                }

                if (A_right_subTileIndex < 0) {
                    A_right_subTileIndex = 0;
                } else if (A_right_subTileIndex > this.collisionA[0].length - 1) {
                    A_right_subTileIndex = this.collisionA[0].length - 1;
                }

                int nearestLayer = -1;
                int nearestDist = 2147483647;
                // layersUsed limits the scan to the lines present in this 64-column block.
                int layerlimit = this.layersUsed[A_right_subTileIndex >> 6];

                int y;
                // Among lines present here (height > 0), this picks the one vertically nearest the
                // path's estimated y; ties keep the lower line index.
                for(int scx = 0; scx < layerlimit; ++scx) {
                    y = this.collisionA[scx][A_right_subTileIndex] - guy_y_accum;
                    if (this.collisionA[scx][A_right_subTileIndex] > 0 && (y < 0 ? -y : y) < nearestDist) {
                        nearestLayer = scx;
                        nearestDist = y < 0 ? -y : y;
                    }
                }

                int A_right_near_layer = nearestLayer;

                int B_bottom_subTileIndex = (int) (262144L * (tx + 1 - this.tileWidth / 8) / this.tileWidth);
                if (B_bottom_subTileIndex < 0) {
                    B_bottom_subTileIndex = -(-B_bottom_subTileIndex >> 16);
                } else {
                    B_bottom_subTileIndex >>= 16;
                }

                if (B_bottom_subTileIndex < 0) {
                    B_bottom_subTileIndex = 0;
                } else if (B_bottom_subTileIndex > this.collisionB[0].length - 1) {
                    B_bottom_subTileIndex = this.collisionB[0].length - 1;
                }

                nearestLayer = -1;
                nearestDist = 2147483647;
                layerlimit = this.layersUsed[B_bottom_subTileIndex >> 6];

                for(int scx = 0; scx < layerlimit; ++scx) {
                    y = this.collisionB[scx][B_bottom_subTileIndex] - guy_y_accum;
                    if (this.collisionB[scx][B_bottom_subTileIndex] > 0 && (y < 0 ? -y : y) < nearestDist) {
                        nearestLayer = scx;
                        nearestDist = y < 0 ? -y : y;
                    }
                }

                int B_bottom_near_layer = nearestLayer;

                // The B segment runs from this column's height toward the next column's. Where the
                // line ends, the segment instead points straight down one pixel.
                if (B_bottom_near_layer != -1) {
                    int[] collision = this.collisionB[B_bottom_near_layer];
                    segStart[0] = tx < 0 ? -(-tx << 16) : tx << 16;
                    segStart[1] = collision[subTile] < 0 ? -(-collision[subTile] << 16) : collision[subTile] << 16;
                    if (collision[subTile + 1] != 0) {
                        segDir[0] = segmentWidth;
                        segDir[1] = collision[subTile + 1] - collision[subTile] < 0 ? -(-(collision[subTile + 1] - collision[subTile]) << 16) : collision[subTile + 1] - collision[subTile] << 16;
                    } else {
                        segDir[0] = 0;
                        segDir[1] = 65536;
                    }

                    int[] segStartScaled = {(int) (4L * segStart[0] / this.realTileWidth), segStart[1] / 24};
                    int[] segDirScaled = {(int) (4L * segDir[0] / this.realTileWidth), segDir[1] / 24};
                    int segLength = FixedVector.normalize(segDir, segDir);
                    // segParam is the distance along the segment and rayParam the distance along
                    // the move, both in 16.16 pixels.
                    int segParam = intersectParam(rayStart, rayDir, segStart, segDir);
                    int rayParam = intersectParam(segStart, segDir, rayStart, rayDir);
                    // A hit must lie on both the segment and the move. A pair of zeros, which
                    // parallel lines also produce, is rejected.
                    if (segParam >= 0 && segParam <= segLength && rayParam >= 0 && rayParam <= rayLength && (segParam != 0 || rayParam != 0)
                            && (rayParam < 0 ? -rayParam : rayParam) < bestDistance) {
                        bestDistance = rayParam < 0 ? -rayParam : rayParam;
                        hitPos[0] = segStart[0] + (((segParam ^ segDir[0]) & 0x8000000) != 0 ? -(int) ((long) -segParam * segDir[0] >> 16)
                                : (int) ((long) segParam * segDir[0] >> 16));
                        hitPos[1] = segStart[1] + (((segParam ^ segDir[1]) & 0x8000000) != 0 ? -(int) ((long) -segParam * segDir[1] >> 16)
                                : (int) ((long) segParam * segDir[1] >> 16));
                        // hitPos is dropped to whole pixels before its column is found.
                        hitPos[0] = hitPos[0] < 0 ? -(-hitPos[0] >> 16) : hitPos[0] >> 16;
                        hitPos[1] = hitPos[1] < 0 ? -(-hitPos[1] >> 16) : hitPos[1] >> 16;

                        // push direction follows the slope of the hit line
                        int x_subtile = (int) (262144L * (hitPos[0] - this.tileWidth / 8) / this.tileWidth);
                        if (x_subtile < 0) {
                            x_subtile = -(-x_subtile >> 16);
                        } else {
                            x_subtile >>= 16;
                        }

                        int[] collision2 = this.collisionB[B_bottom_near_layer];
                        int currentCollision = x_subtile < 0 ? 0 : x_subtile > collision2.length - 1 ? collision2.length - 1 : x_subtile;
                        int nextCollision = x_subtile + 1 < 0 ? 0 : x_subtile + 1 > collision2.length - 1 ? collision2.length - 1 : x_subtile + 1;
                        // The normal is built only where the line exists at both this column and
                        // the next; otherwise pushVec keeps its previous value. For B it is
                        // (-slope, quarter tile), pointing down the screen. For example, slope 6
                        // with 48-pixel tiles turns (-6, 12) into about (-0.447, 0.894).
                        if (collision2[currentCollision] != 0 && collision2[nextCollision] != 0) {
                            int slope = collision2[nextCollision] - collision2[currentCollision];
                            pushVec[0] = -(slope < 0 ? -(-slope << 16) : slope << 16);
                            pushVec[1] = this.tileWidth << 14;
                            FixedVector.normalize(pushVec, pushVec);
                        }

                        // hitPos goes back to world units through the same 4096 scale.
                        screenToWorld(hitPos, hitPos);
                    }
                }

                // A lines are handled like B lines but after them, so an A hit must be strictly
                // nearer to replace a B hit. Where an A line ends, the segment points up one
                // pixel.
                if (A_right_near_layer != -1) {
                    int[] collision = this.collisionA[A_right_near_layer];
                    segStart[0] = tx < 0 ? -(-tx << 16) : tx << 16;
                    segStart[1] = collision[subTile] < 0 ? -(-collision[subTile] << 16) : collision[subTile] << 16;
                    if (collision[subTile + 1] != 0) {
                        segDir[0] = segmentWidth;
                        segDir[1] = collision[subTile + 1] - collision[subTile] < 0 ? -(-(collision[subTile + 1] - collision[subTile]) << 16) : collision[subTile + 1] - collision[subTile] << 16;
                    } else {
                        segDir[0] = 0;
                        segDir[1] = -65536;
                    }

                    int[] segStartScaled = {(int) (4L * segStart[0] / this.realTileWidth), segStart[1] / 24};
                    int[] segDirScaled = {(int) (4L * segDir[0] / this.realTileWidth), segDir[1] / 24};
                    int segLength = FixedVector.normalize(segDir, segDir);
                    int segParam = intersectParam(rayStart, rayDir, segStart, segDir);
                    int rayParam = intersectParam(segStart, segDir, rayStart, rayDir);
                    if (segParam >= 0 && segParam <= segLength && rayParam >= 0 && rayParam <= rayLength && (segParam != 0 || rayParam != 0)
                            && (rayParam < 0 ? -rayParam : rayParam) < bestDistance) {
                        bestDistance = rayParam < 0 ? -rayParam : rayParam;
                        hitPos[0] = segStart[0] + (((segParam ^ segDir[0]) & 0x8000000) != 0 ? -(int) ((long) -segParam * segDir[0] >> 16)
                                : (int) ((long) segParam * segDir[0] >> 16));
                        hitPos[1] = segStart[1] + (((segParam ^ segDir[1]) & 0x8000000) != 0 ? -(int) ((long) -segParam * segDir[1] >> 16)
                                : (int) ((long) segParam * segDir[1] >> 16));
                        hitPos[0] = hitPos[0] < 0 ? -(-hitPos[0] >> 16) : hitPos[0] >> 16;
                        hitPos[1] = hitPos[1] < 0 ? -(-hitPos[1] >> 16) : hitPos[1] >> 16;

                        int x_subtile = (int) (262144L * (hitPos[0] - this.tileWidth / 8) / this.tileWidth);
                        if (x_subtile < 0) {
                            x_subtile = -(-x_subtile >> 16);
                        } else {
                            x_subtile >>= 16;
                        }

                        int[] collision2 = this.collisionA[A_right_near_layer];
                        int currentCollision = x_subtile < 0 ? 0 : x_subtile > collision2.length - 1 ? collision2.length - 1 : x_subtile;
                        int nextCollision = x_subtile + 1 < 0 ? 0 : x_subtile + 1 > collision2.length - 1 ? collision2.length - 1 : x_subtile + 1;
                        // For A the normal is (slope, -quarter tile), pointing up the screen. For
                        // example, slope 6 with 48-pixel tiles gives about (0.447, -0.894).
                        if (collision2[currentCollision] != 0 && collision2[nextCollision] != 0) {
                            int slope = collision2[nextCollision] - collision2[currentCollision];
                            pushVec[0] = slope < 0 ? -(-slope << 16) : slope << 16;
                            pushVec[1] = -this.tileWidth << 14;
                            FixedVector.normalize(pushVec, pushVec);
                        }

                        screenToWorld(hitPos, hitPos);
                    }
                }

                // Moves the estimated path y on to the next column.
                guy_y_accum += guy_y_step;
            }

            // No accepted hit means the move is free.
            if (bestDistance >= 2147483647) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            (new StringBuffer()).append("canMoveTo: ").append(FixedVector.formatVector(guy_xy_start)).append(" ").append(FixedVector.formatVector(guy_xy_end)).append(" ").append(e).toString();
            // Any failure, such as reading the height at subTile + 1 past the last column, counts
            // the move as blocked. hitPos becomes the start point and pushVec points from the end
            // back toward the start.
            hitPos[0] = guy_xy_start[0];
            hitPos[1] = guy_xy_start[1];
            pushVec[0] = guy_xy_start[0] - guy_xy_end[0];
            pushVec[1] = guy_xy_start[1] - guy_xy_end[1];
            FixedVector.normalize(pushVec, pushVec);
            return false;
        }
    }

    /**
     * Runs canMoveTo on the move from guyMin to guyMax four times, offset left and right by gw and
     * up and down by gh. pushVec from each blocked probe is added into pushSum, and
     * FixedVector.normalize is applied with pushSum when any probe hit. The result is true only
     * when all four probes are free.
     */
    public final boolean resolveCollision(int[] guyMin, int[] guyMax, int gw, int gh) {
        int hits = 0;
        pushSum[0] = 0;
        pushSum[1] = 0;

        for(int i = 0; i < 4; ++i) {
            moveStart[0] = guyMin[0];
            moveStart[1] = guyMin[1];
            moveEnd[0] = guyMax[0];
            moveEnd[1] = guyMax[1];
            switch(i) {
                case 0:
                    moveStart[0] -= gw;
                    moveEnd[0] -= gw;
                    break;
                case 1:
                    moveStart[0] += gw;
                    moveEnd[0] += gw;
                    break;
                case 2:
                    moveStart[1] -= gh;
                    moveEnd[1] -= gh;
                    break;
                case 3:
                    moveStart[1] += gh;
                    moveEnd[1] += gh;
            }

            if (!canMoveTo(moveStart, moveEnd)) {
                ++hits;
                pushSum[0] = pushSum[0] + pushVec[0];
                pushSum[1] = pushSum[1] + pushVec[1];
            }
        }


        if (hits > 0) {
            FixedVector.normalize(pushVec, pushSum);
        }


        return hits == 0;
    }

    /**
     * The output array comes first. Each screen coordinate is (world - camera) / 4096, rounded
     * toward zero, plus half the screen. For example, a point 40960 right of the camera lands 10
     * pixels right of centre.
     */
    public static void worldToScreen(int[] screen, int[] world) {
        int wx = world[0] - cameraX;
        wx = ((wx ^ 0x100000) & 0x8000000) != 0 ? -(int) (-wx * 1048576L >> 16) : (int) (wx * 1048576L >> 16);
        if (wx < 0) {
            wx = -(-wx >> 16);
        } else {
            wx >>= 16;
        }

        screen[0] = wx + (Viewport.screenWidth >> 1);
        int wy = world[1] - cameraY;
        wy = ((wy ^ 0x100000) & 0x8000000) != 0 ? -(int) (-wy * 1048576L >> 16) : (int) (wy * 1048576L >> 16);
        if (wy < 0) {
            wy = -(-wy >> 16);
        } else {
            wy >>= 16;
        }

        screen[1] = wy + (Viewport.screenHeight >> 1);
    }

    /**
     * Inverse of the pixel mapping. The output comes first and may be the same array as the input,
     * since each input value is read before its slot is written. It subtracts half the screen,
     * moves to 16.16, then divides by scaleX with 16 extra fraction bits, which multiplies by
     * 4096: 10 pixels right of centre gives 40960. It needs computeScales to have set scaleX,
     * because a 0 scale divides by zero.
     */
    private static void screenToWorld(int[] world, int[] screen) {
        int wx = screen[0] - (Viewport.screenWidth >> 1);
        if (wx < 0) {
            wx = -(-wx << 16);
        } else {
            wx <<= 16;
        }

        world[0] = wx;
        int wy = screen[1] - (Viewport.screenHeight >> 1);
        if (wy < 0) {
            wy = -(-wy << 16);
        } else {
            wy <<= 16;
        }

        world[1] = wy;
        world[0] = (int)(((long)world[0] << 16) / (long)scaleX);
        world[1] = (int)(((long)world[1] << 16) / (long)scaleY);
    }


    /**
     * Clears GameState.spawner and refills it from object layer 0. Each non-zero cell becomes an
     * entity at the world position of its tile centre, which is the inverse of isBlockedAt's
     * mapping. Id 255 sets spawnX/spawnY instead, and id 3 is placed 100000 world units (about 24
     * pixels) higher.
     */
    public final void spawnObjects() {
        WaveManager spawnManager = GameState.spawner;
        spawnManager.reset();

        // Without a loaded tileset, the layout uses 46-pixel tiles.
        if (this.realTileWidth == 0) {
            this.realTileHeight = 46;
            this.realTileWidth = 46;
        }

        for (int i = 0; i < this.mapHeights[0]; ++i) {
            for (int j = 0; j < this.mapWidths[0]; ++j) {
                short obj = this.objectLayers[0][i * this.mapWidths[0] + j];
                if (obj != 0) {
                    // For example, column 2 with 46-pixel tiles on a 240-pixel screen has centre
                    // 115; minus 120 gives -5 pixels, or -20480 in world units.
                    int x = (j * this.realTileWidth + (this.realTileWidth >> 1));
                    x = (x - (Viewport.screenWidth >> 1));
                    x = x << 12;
                    int y = (i * this.realTileHeight + (this.realTileHeight >> 1));
                    y = (y - (Viewport.screenHeight >> 1));
                    y = y << 12;
                    if (obj == 255) {
                        this.spawnX = x;
                        this.spawnY = y;
                    } else if (obj == 3) {
                        spawnManager.addEntity(obj, x, y - 100000);
                    } else {
                        spawnManager.addEntity(obj, x, y);
                    }
                }
            }
        }
        new StringBuffer().append("TRACKING MAX SPAWNERS: ").append(spawnManager.entityCount).toString();

    }

}
