/*
 * Loads a track resource section by section and then, each frame, culls and draws it around a
 * camera. loadTrack opens the stream. Repeated loadNextChunk calls read the header, areas, roads,
 * turns, marks, sprites, tile map and quadtree nodes in that fixed order, and finishLoad closes
 * the stream and links the quadtree. Each frame, updateCamera bumps the shared updateCount, clamps
 * the camera and walks the quadtree, stamping the elements it reaches. Drawing and the hit tests
 * (isInArea, isOnRoad, crossMark, checkFinish) then only consider elements whose stamp equals the
 * current count.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Track {
    /**
     * Frame counter that acts as the visibility token: an element is treated as on screen only
     * while its updateStamp equals this value. It is static, so every Track instance shares it.
     */
    public static int updateCount = 0;

    /**
     * Camera position minus the view origin; subtracting it from a world coordinate gives the
     * screen coordinate.
     */
    public short offsetX;
    public short offsetY;

    /**
     * World pixel shown at the top-left corner of the view, set by updateCamera.
     */
    public short camX;
    public short camY;

    public short carStartX;
    public short carStartY;

    public short carHeading;

    public short pixelWidth;
    public short pixelHeight;

    private short tilesX;
    private short tilesY;

    private short tileWidth;
    private short tileHeight;

    /**
     * Largest camera position that keeps the view inside the map, floored at 0; updateCamera still
     * lets the camera go one view width or height past it.
     */
    private short maxCamX;
    private short maxCamY;

    /**
     * Result of the last out-of-order mark check, returned by crossMark when nothing new happens.
     */
    private boolean wrongWay;

    private FinishLine finishLine;
    private TrackRoad[] areas;
    private TrackRoad[] roads;
    private TrackTurn[] turns;
    private TrackMark[] marks;
    private TrackSprite[] sprites;
    private Image[][] tileImages;
    private Image emptyTile;
    /**
     * Static, so every Track shares the rectangle passed to the most recent constructor.
     */
    private static Rect view;

    /**
     * Becomes nodes[0] once buildQuadtree runs; updateCamera starts culling from here.
     */
    private TrackNode rootNode;
    private TrackNode[] nodes;

    // loading
    private InputStream dataStream;
    /**
     * Index of the next section loadNextChunk will read; 8 means loading has finished. It is
     * static and shared, and loadTrack resets it to 0.
     */
    public static short loadStep = 0;

    public Track(Rect viewArea) {
        Log.info("Init track...");

        Track.view = viewArea;

        this.reset();

        Log.info("Track: Ok");
    }

    /**
     * Drops all loaded data and the stream, leaving the arrays null until a new load completes.
     */
    public final void reset() {
        this.wrongWay = false;

        this.rootNode = null;
        this.nodes = null;

        this.dataStream = null;

        this.maxCamX = 0;
        this.maxCamY = 0;

        this.emptyTile = null;

        this.finishLine = null;
        this.areas = null;
        this.roads = null;
        this.turns = null;
        this.marks = null;
        this.sprites = null;
        this.tileImages = null;
        this.emptyTile = null;
    }

    /**
     * The index wraps modulo the number of turns: with 5 turns, index 7 gives turns[2]. A negative
     * index, or no turns at all, gives null.
     */
    public final TrackTurn getTurn(short turnIndex) {
        if (this.turns == null
                || turnIndex < 0
                || this.turns.length == 0) {
            return null;
        }

        return this.turns[turnIndex % this.turns.length];
    }

    /**
     * Replaces each node's quadrantIndices with direct child references. A negative index in a
     * quadrant means that child is null. nodes[0] is taken as the root.
     */
    private void buildQuadtree() {
        if (this.nodes == null) {
            return;
        }

        Log.info("Build Quadtree");

        this.rootNode = this.nodes[0];

        short c = 0;
        for (int i = 0; i < this.nodes.length; i++) {
            if (this.nodes[i].quadrantIndices != null) {
                this.nodes[i].children = new TrackNode[4];

                for (short j = 0; j < 4; j++) {
                    if ((c = this.nodes[i].quadrantIndices[j]) < 0) {
                        this.nodes[i].children[j] = null;
                    } else {
                        this.nodes[i].children[j] = this.nodes[c];
                    }
                }
            }

            // The index array is dropped for every node, including those that never had one, so it
            // is no longer needed after linking.
            this.nodes[i].quadrantIndices = null;
        }

        Log.info("Build Quadtree complette");
    }

    /**
     * Only opens the resource named "/big" plus fileName and clears per-track state; no data is
     * read until loadNextChunk is called. loadStep is reset so the first chunk read is the header.
     */
    public final void loadTrack(String fileName) {
        this.dataStream = this.getClass().getResourceAsStream("/big" + fileName);

        Log.info("Track: load track from " + fileName);

        ImageCache.clear();

        this.carHeading = 0;
        this.carStartY = 0;
        this.carStartX = 0;
        this.pixelHeight = 0;
        this.pixelWidth = 0;
        this.maxCamY = 0;
        this.maxCamX = 0;
        this.wrongWay = false;
        this.rootNode = null;
        this.nodes = null;
        Track.updateCount = 0;

        Track.loadStep = 0;
    }

    /**
     * Call this after loadNextChunk reports completion. Every mark is set collected here, so
     * crossMark finds nothing to collect until setMarksCollected(false) is called.
     */
    public final void finishLoad() {
        ImageCache.clear();

        try {
            this.dataStream.close();
        } catch (Exception ex) {
            Log.error("Track: Error closing file!");
        }

        Log.info("Track: loading complette");

        this.buildQuadtree();

        this.setMarksCollected(true);
    }

    /**
     * Reads one section per call so loading can be spread over several frames. It returns true
     * once loadStep reaches 8. A caught exception also returns true, after logging.
     */
    public final boolean loadNextChunk() {
        short imageIndex = 0;

        short count = 0;

        // Every field in the stream is a 2-byte short decoded by ByteCodec.readShort, so only the
        // first two bytes of this buffer are used.
        byte[] buff = new byte[4];

        try {
            switch (Track.loadStep) {
                case 0: // track
                    this.dataStream.read(buff, 0, 2);
                    this.tilesX = ByteCodec.readShort(buff);

                    this.dataStream.read(buff, 0, 2);
                    this.tilesY = ByteCodec.readShort(buff);

                    this.dataStream.read(buff, 0, 2);
                    this.tileWidth = ByteCodec.readShort(buff);

                    this.dataStream.read(buff, 0, 2);
                    this.tileHeight = ByteCodec.readShort(buff);

                    // A 40x30 map of 32-pixel tiles gives 1280x960 pixels. The product is
                    // truncated to short.
                    this.pixelWidth = (short) (this.tilesX * this.tileWidth);
                    this.pixelHeight = (short) (this.tilesY * this.tileHeight);

                    // With a 1280-pixel-wide map and a 240-pixel view: 1280 - 240 - 1 = 1039.
                    this.maxCamX = (short) Math.max(0, this.pixelWidth - Track.view.width - 1);
                    this.maxCamY = (short) Math.max(0, this.pixelHeight - Track.view.height - 1);

                    Log.info("Track size: " + this.pixelWidth + " x " + this.pixelHeight);

                    // car
                    this.dataStream.read(buff, 0, 2);
                    this.carStartX = ByteCodec.readShort(buff);

                    this.dataStream.read(buff, 0, 2);
                    this.carStartY = ByteCodec.readShort(buff);

                    this.dataStream.read(buff, 0, 2);
                    this.carHeading = ByteCodec.readShort(buff);

                    Log.info("Track car: " + this.carStartX + " x " + this.carStartY + ": " + this.carHeading);

                    // The finish line data follows the car data directly in the same header
                    // section.
                    this.finishLine = new FinishLine(Track.view);
                    this.finishLine.load(this.dataStream);

                    Track.loadStep++;

                    break;

                case 1:
                    // area
                    this.dataStream.read(buff, 0, 2);
                    count = ByteCodec.readShort(buff);

                    Log.info("Track area: " + count);

                    this.areas = new TrackRoad[count];

                    for (short i = 0; i < count; i++) {
                        TrackRoad area = new TrackRoad(Track.view);

                        area.load(this.dataStream);
                        // Areas and roads share the TrackRoad type. Only this flag tells them
                        // apart: false for areas, true for roads.
                        area.sideCheckEnabled = false;

                        this.areas[i] = area;
                    }

                    Log.info("Area: ok");

                    Track.loadStep++;

                    break;

                case 2: // road
                    this.dataStream.read(buff, 0, 2);
                    count = ByteCodec.readShort(buff);

                    Log.info("Track road: " + count);

                    this.roads = new TrackRoad[count];

                    for (short i = 0; i < count; i++) {
                        TrackRoad road = new TrackRoad(Track.view);

                        road.load(this.dataStream);
                        road.sideCheckEnabled = true;

                        this.roads[i] = road;
                    }

                    Log.info("Road: ok");

                    Track.loadStep++;

                    break;

                case 3: // turn
                    this.dataStream.read(buff, 0, 2);
                    count = ByteCodec.readShort(buff);

                    Log.info("Track turn: " + count);

                    this.turns = new TrackTurn[count];

                    for (short i = 0; i < count; i++) {
                        TrackTurn turn = new TrackTurn(Track.view);

                        turn.load(this.dataStream);

                        this.turns[i] = turn;
                    }

                    Log.info("Turn: ok");

                    Track.loadStep++;

                    break;

                case 4: // mark
                    this.dataStream.read(buff, 0, 2);
                    count = ByteCodec.readShort(buff);

                    Log.info("Track mark: " + count);

                    this.marks = new TrackMark[count];

                    for (short i = 0; i < count; i++) {
                        TrackMark mark = new TrackMark(Track.view);

                        mark.load(this.dataStream);

                        this.marks[i] = mark;
                    }

                    Log.info("Mark: ok");

                    Track.loadStep++;

                    break;

                case 5: // sprites
                    this.dataStream.read(buff, 0, 2);
                    count = ByteCodec.readShort(buff);

                    Log.info("Sprites: " + count);

                    this.sprites = new TrackSprite[count];

                    for (short i = 0; i < count; i++) {
                        TrackSprite sprite = new TrackSprite(Track.view);

                        sprite.load(this.dataStream);

                        this.sprites[i] = sprite;

                        // Every sprite's frame is requested first so ImageCache.loadRequested can
                        // load them all in one batch. Only after that can getImage return them.
                        ImageCache.request(sprite.frameIndex);
                    }

                    // load sprites images
                    ImageCache.loadRequested();

                    Log.info("Sprites: images load complette");

                    for (int i = 0; i < count; i++) {
                        // Each sprite takes the first image of its cached entry.
                        this.sprites[i].image = ImageCache.getImage(this.sprites[i].frameIndex).get(0);
                    }

                    Log.info("Sprites: ok");

                    Track.loadStep++;

                    break;

                case 6: // tiles
                    Log.info("Tile map " + this.tilesX + " x " + this.tilesY);

                    // Both arrays are indexed [row][column], matching the row-major order of the
                    // stream.
                    this.tileImages = new Image[this.tilesY][this.tilesX];
                    int[][] tileIndices = new int[this.tilesY][this.tilesX];

                    for (short y = 0; y < this.tilesY; y++) {
                        for (short x = 0; x < this.tilesX; x++) {
                            this.dataStream.read(buff, 0, 2);

                            imageIndex = ByteCodec.readShort(buff);

                            ImageCache.request(imageIndex);
                            tileIndices[y][x] = imageIndex;
                        }
                    }

                    // As with sprites, every tile image is requested before one batch load, then
                    // resolved from the cache.
                    ImageCache.loadRequested();

                    for (short y = 0; y < this.tilesY; y++) {
                        for (short x = 0; x < this.tilesX; x++) {
                            this.tileImages[y][x] = ImageCache.getImage(tileIndices[y][x]).get(0);
                        }
                    }

                    this.emptyTile = ImageCache.getImage(26).get(0); // tile drawn outside the map

                    Log.info("Tile map: ok");

                    Track.loadStep++;

                    break;

                case 7: // nodes
                    this.dataStream.read(buff, 0, 2);
                    count = ByteCodec.readShort(buff);

                    Log.info("Quad-Tree: " + count);

                    this.nodes = new TrackNode[count];

                    for (short i = 0; i < this.nodes.length; i++) {
                        this.nodes[i] = new TrackNode();
                        // Nodes refer to elements in the arrays loaded by steps 1 to 5, so this
                        // step has to come last.
                        this.nodes[i].load(this.dataStream, this.areas, this.roads, this.turns, this.marks, this.sprites);
                    }

                    Log.info("Quad-Tree: ok");

                    Track.loadStep = 8;

                    break;
            }
        } catch (Exception ex) {
            Log.error("Track: Error loading track!");

            return true;
        }

        return Track.loadStep == 8;
    }

    /**
     * Clips to the view, draws the visible tiles, then draws only the elements stamped by the
     * latest updateCamera.
     */
    public final void drawTrack(Graphics g) {
        g.setClip(Track.view.x, Track.view.y, Track.view.width, Track.view.height);

        // get visible tiles
        int startingTileX = this.camX >> 5;
        int startingTileY = this.camY >> 5;

        // The end index is inclusive. With camX 100 and a 240-pixel view, (100 + 240) >> 5 = 10,
        // so tiles 3 to 10 are drawn, covering the partly visible tile on the right.
        int endingTileX = (this.camX + Track.view.width) >> 5;
        int endingTileY = (this.camY + Track.view.height) >> 5;

        // draw visible tiles
        int startingPixelY = (startingTileY << 5) - this.camY + Track.view.y;

        for (int j = startingTileY; j <= endingTileY; j++) {
            int startingPixelX = (startingTileX << 5) - this.camX + Track.view.x;

            for (int i = startingTileX; i <= endingTileX; i++) {
                // The camera may sit up to a view's width or height outside the map, so indices
                // out of range draw the empty tile instead.
                if (i < 0 || j < 0
                        || i >= this.tilesX
                        || j >= this.tilesY) {
                    g.drawImage(this.emptyTile, startingPixelX, startingPixelY,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.tileImages[j][i], startingPixelX, startingPixelY,
                            Graphics.TOP | Graphics.LEFT);
                }

                // Columns advance by tileWidth while the start tile was found by shifting by 5;
                // the two agree when tiles are 32 pixels wide.
                startingPixelX += this.tileWidth;
            }

            startingPixelY += this.tileHeight;
        }

        // draw turns
        for (short i = 0; i < this.turns.length; i++) {
            // Only elements stamped this frame are drawn. The order turns, roads, mark label, finish line
            // decides what overlaps what.
            if (this.turns[i].updateStamp == Track.updateCount) {
                this.turns[i].draw(g, this.offsetX, this.offsetY);
            }
        }

        // draw roads
        for (short i = 0; i < this.roads.length; i++) {
            if (this.roads[i].updateStamp == Track.updateCount) {
                this.roads[i].draw(g, this.offsetX, this.offsetY);
            }
        }

        // draw first not collected mark
        for (short i = 0; i < this.marks.length; i++) {
            if (!this.marks[i].collected) {
                if (this.marks[i].updateStamp == Track.updateCount) {
                    this.marks[i].drawLabel(g, this.offsetX, this.offsetY, (short) (i + 1));
                }

                break;
            }
        }

        // draw finish line
        if (this.finishLine.updateStamp == Track.updateCount) {
            this.finishLine.draw(g, this.offsetX, this.offsetY);
        }
    }

    /**
     * Called separately from drawTrack. It draws only the sprites stamped this frame.
     */
    public final void drawSprites(Graphics g) {
        for (short i = 0; i < this.sprites.length; i++) {
            if (this.sprites[i].updateStamp == Track.updateCount) {
                this.sprites[i].draw(g, this.offsetX, this.offsetY);
            }
        }
    }

    /**
     * Only areas stamped this frame are tested, so call this after updateCamera for the same
     * frame.
     */
    public final boolean isInArea(short x, short y) {
        for (short i = 0; i < this.areas.length; i++) {
            if (this.areas[i].updateStamp == Track.updateCount && this.areas[i].contains(x, y)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A point counts as on the road if any visible road or any visible turn contains it. Roads are
     * checked first.
     */
    public final boolean isOnRoad(short x, short y) {
        for (short i = 0; i < this.roads.length; i++) {
            if (this.roads[i].updateStamp == Track.updateCount && this.roads[i].contains(x, y)) {
                return true;
            }
        }

        for (short i = 0; i < this.turns.length; i++) {
            if (this.turns[i].updateStamp == Track.updateCount && this.turns[i].containsPoint(x, y)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares minX with the view's right edge, maxX with camX, minY with the view's bottom
     * edge and maxY with camY. A node failing any test is skipped along with its subtree.
     */
    private void markVisible(TrackNode node) {
        // check bounds
        if (node.minX > this.camX + Track.view.width
                || node.maxX < this.camX
                || node.minY > this.camY + Track.view.height
                || node.maxY < this.camY) {
            return;
        }

        // A node without elements but with children is an inner node: each present child is culled
        // in turn, and the node itself stamps nothing.
        if (node.elements == null && node.children != null) {
            if (node.children[0] != null) {
                this.markVisible(node.children[0]);
            }
            if (node.children[1] != null) {
                this.markVisible(node.children[1]);
            }
            if (node.children[2] != null) {
                this.markVisible(node.children[2]);
            }
            if (node.children[3] != null) {
                this.markVisible(node.children[3]);
            }

            return;
        }

        // Every element of a visible leaf gets the current count. An element listed in several
        // leaves is simply stamped again.
        for (short i = 0; i < node.elements.length; i++) {
            node.elements[i].updateStamp = Track.updateCount;
        }
    }

    /**
     * Centres the camera on x,y. With halfWidth 120 and x = 500, camX is 380. updateCount is
     * bumped first, so every stamp from earlier frames stops matching.
     */
    public final void updateCamera(short x, short y) {
        Track.updateCount++;

        this.camX = (short) (x - Track.view.halfWidth);
        this.camY = (short) (y - Track.view.halfHeight);

        // The camera x is clamped to the range -view.width to maxCamX + view.width; y is clamped
        // the same way just below.
        if (this.camX < -Track.view.width) {
            this.camX = (short) (-Track.view.width);
        }
        if (this.camX > this.maxCamX + Track.view.width) {
            this.camX = (short) (this.maxCamX + Track.view.width);
        }

        if (this.camY < -Track.view.height) {
            this.camY = (short) (-Track.view.height);
        }
        if (this.camY > this.maxCamY + Track.view.height) {
            this.camY = (short) (this.maxCamY + Track.view.height);
        }

        this.offsetX = (short) (this.camX - Track.view.x);
        this.offsetY = (short) (this.camY - Track.view.y);

        // check finish line in view
        if (this.finishLine.overlaps(this.camX, this.camY,
                (short) (this.camX + Track.view.width), (short) (this.camY + Track.view.height))) {
            this.finishLine.updateStamp = Track.updateCount;
        }

        // check nodes in view
        this.markVisible(this.rootNode);
    }

    /**
     * True only when the last mark is collected, the finish line is visible this frame and x,y is
     * on its far side.
     */
    public final boolean checkFinish(short x, short y) {
        // The last mark in the array is the one that must be collected before the finish counts.
        if (this.marks[this.marks.length - 1] != null
                && this.marks[this.marks.length - 1].collected) {

            if (this.finishLine.updateStamp == Track.updateCount
                    && this.finishLine.isOnFarSide(x, y)) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Does nothing before marks are loaded.
     */
    public final void setMarksCollected(boolean collected) {
        if (this.marks == null) {
            return;
        }

        for (short i = 0; i < this.marks.length; i++) {
            this.marks[i].collected = collected;
        }
    }

    /**
     * Only the first uncollected mark can be collected: when it is visible and near, it is marked
     * collected and false is returned. A later uncollected mark that is near sets wrongWay only
     * when canWarn is true. Otherwise the last wrongWay value is returned.
     */
    public final boolean crossMark(short x, short y, boolean canWarn) {
        // check first not collected
        boolean first = true;

        // Marks are scanned in array order, and the method returns at the first visible, near,
        // uncollected mark it meets.
        for (short i = 0; i < this.marks.length; i++) {
            if (!this.marks[i].collected) {
                if (this.marks[i].updateStamp == Track.updateCount
                        && this.marks[i].isNear(x, y)) {
                    if (first) {
                        this.marks[i].collected = true;
                        this.wrongWay = false;

                        return false;
                    } else if (canWarn) {
                        this.wrongWay = true;

                        return true;
                    }
                }

                // After the first uncollected mark, first stays false for every later one.
                first = false;
            }
        }

        // Reached when no visible uncollected mark is near, so the last warning state persists
        // until an in-order mark is collected.
        return this.wrongWay;
    }
}
