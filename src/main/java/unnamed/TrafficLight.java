/*
 * Draws the five-lamp start lights across the view from three images loaded from one resource. The
 * constructor sets the lamp spacing, and load must run before drawLights because drawLights
 * indexes the images array. unload drops the images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrafficLight {
    private static Rect view;

    public static short segmentWidth;

    private Image[] images;

    public int lightHeight;

    public TrafficLight(Rect viewArea) {
        Log.info("Init semafor...");

        TrafficLight.view = viewArea;
        // The view width is split into six, so five lamps centred at 1 to 5 segments leave one
        // segment of margin on each side. A 240-pixel view puts lamp centres at 40, 80, 120, 160
        // and 200.
        TrafficLight.segmentWidth = (short) (TrafficLight.view.width / 6);

        this.lightHeight = 0;

        Log.info("Semafor: Ok");
    }

    public final void load() {
        // The palette and the images come from the same resource.
        this.images = PngImageLoader.loadImages("/sem.bin",
                PngImageLoader.loadPalette("/sem.bin"),
                0);

        // The first image's height is taken as the height of all the lamps.
        this.lightHeight = this.images[0].getHeight();

        Log.info("sem height= " + this.lightHeight);
    }

    public final void unload() {
        this.images = null;
    }

    /**
     * When drawCount is 5 or more, all five lamps use image 2. Otherwise lamps 0 to drawCount use
     * image 1 and the rest use image 0: drawCount 2 gives three of image 1 and two of image 0. A
     * negative count gives all image 0.
     */
    public final void drawLights(Graphics g, int drawCount, int y) {
        int startingPixelX = TrafficLight.segmentWidth;

        if (drawCount >= 5) {
            for (int i = 0; i < 5; i++) {
                g.drawImage(this.images[2], startingPixelX, y,
                        Graphics.TOP | Graphics.HCENTER);

                startingPixelX += TrafficLight.segmentWidth;
            }
        } else {
            for (int i = 0; i < 5; i++) {
                if (i <= drawCount) {
                    g.drawImage(this.images[1], startingPixelX, y,
                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(this.images[0], startingPixelX, y,
                            Graphics.TOP | Graphics.HCENTER);
                }

                startingPixelX += TrafficLight.segmentWidth;
            }
        }
    }
}
