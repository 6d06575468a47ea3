/*
 * Simulates one player car in fixed-point arithmetic: update turns state and the off-road flag
 * into acceleration, velocity and a bounded position, while turnLeft and turnRight change heading
 * and the cached direction vector. Skids leave cross segments in a ring of four smoke trails, and
 * a crash draws animated smoke over the car. recordSample adds the pose of each run to a
 * recording, commitRecording keeps it as the replay only for a win, and interpolate blends replay
 * frames into the ghost pose that drawWithLabel draws. Sound calls do nothing unless
 * RaceGame.effectsEnabled. loadAssets must run before update or draw, and start before
 * recordSample.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Car 
{
  // fixed-point tuning constants
  private static final int dragFactor = Fixed.fromInt(220);
  /**
   * Above this velocity, off-road driving brakes at full force and turning uses the faster rate.
   */
  private static final int driftThreshold = Fixed.fromInt(20);
  private static final int brakeForce = Fixed.fromInt(-100);
  private static final int accelForce = Fixed.fromInt(40);
  private static final int coastDrag = Fixed.fromInt(-5);
  private static final int skidThreshold = Fixed.fromInt(30);
  private static final int skidOffset = Fixed.fromInt(5);

  public int startX;
  public int startY;    
  public int posX;
  public int posY;
  public int acceleration; 
  public int velocity;
  /**
   * Direction vector cached from the integer part of heading, recomputed whenever heading changes.
   */
  private int dirX;
  private int dirY;
  /**
   * Heading in fixed-point degrees; draw wraps it by 360 to pick a sprite.
   */
  public int heading; 

  public boolean offRoad; 

  private int boundWidth;
  private int boundHeight;

  /**
   * Milliseconds of update time since start or the last reset, gating the skid sound.
   */
  private int skidTimer;

  /**
   * 0 coasts, 1 accelerates, 2 brakes; read by update.
   */
  public byte state;

  public boolean crashed;

  // Images
  private Image[] carImages = null;
  private ImageList smoke = null;
  private short smokeFrame;
  private int animTimer;
  private boolean emitSmoke;
  /**
   * Ring of four skid trails; smokeIndex marks the one being extended.
   */
  private Trail[] smokeTrails;
  private short smokeIndex;

  /**
   * recording collects the current run; replay holds a winning run used for the ghost.
   */
  private Vector recording;
  public Vector replay;

  /**
   * Ghost pose written by interpolate and read by drawWithLabel.
   */
  public int renderX;
  public int renderY;
  private int renderAngle;

  public static boolean ghostEnabled = true;

  /**
   * Index where interpolate resumes its forward search.
   */
  private int replayIndex;

  /**
   * -1 means no sound is playing.
   */
  private int currentSound;
  private SoundPlayer sounds;

  /**
   * Only the trails need bounds here; images and sounds come later from loadAssets and start.
   */
  public Car(final Rect bounds, SoundPlayer p) {
    Log.write("Init car...");
    sounds = p;

    boundWidth = 0;
    boundHeight = 0;

    replayIndex = 0;

    acceleration = 0;
    velocity = 0;

    crashed = false;

    heading = 0;
    offRoad = false;

    smokeFrame = 0;
    emitSmoke = true;

    smokeIndex = 0;
    skidTimer = 0;

    dirX = Fixed.cos(Fixed.toInt(heading));
    dirY = Fixed.sin(Fixed.toInt(heading));

    smokeTrails = new Trail[4];
    for ( int n = 0; n < 4; n++ ) smokeTrails[n] = new Trail(bounds);

    recording = null;
    replay = null;

    state = 0;

    Log.write("Car: Ok");
  }

  private void loadSounds() {
    // Sound work runs only when RaceGame.effectsEnabled is true; otherwise every sound method
    // returns untouched.
    if ( !RaceGame.effectsEnabled ) return;

    sounds.loadAll();
    currentSound = -1;
    skidTimer = 0;
  }

  public final void unloadSounds()
  {
    if ( !RaceGame.effectsEnabled ) return;

    sounds.unloadAll();
    currentSound = -1;
    skidTimer = 0;
  }

  public final void stopSound() {
    // Nothing to stop when no sound is marked as playing.
    if ( currentSound < 0 ) return;

    if ( !RaceGame.effectsEnabled ) return;

    sounds.stop(currentSound);
    currentSound = -1;
  }

  public final void resumeSound() {
    if ( currentSound < 0 ) return;

    if ( !RaceGame.effectsEnabled ) return;
    
    sounds.replay();
  }


  private void playSound(final int n, final int count) {
    if ( !RaceGame.effectsEnabled ) return;

    // Asking again for the sound already playing does nothing, so it can be called every frame.
    if ( n == currentSound ) return;
    if ( currentSound >= 0 ) {
      sounds.stop(currentSound);
    }

    currentSound = n;

    sounds.play(currentSound, count);
  }

  public final void triggerSkid() {
    // The skid sound needs more than 500 of accumulated deltaT since start or reset, and the car
    // on the road.
    if ( !offRoad && skidTimer > 500 ) {
      playSound(3, 1);
    }
  }

  /**
   * Clearing skidTimer makes triggerSkid wait another 500 ms before it can sound.
   */
  public final void stopAndReset() {
    stopSound();
    skidTimer = 0;
  }

  /**
   * Each palette channel is ANDed with the matching byte of 0xRRGGBB. For example, 0xFF0000 keeps
   * red and zeroes green and blue. Returns null if loading fails.
   */
  public final static Image loadPreview(final int color)
  {
    Image img = null;
      Log.write("Load car preview color is: " + color);

      try {
        // The palette holds three bytes per entry, red then green then blue, which the loop relies
        // on.
        byte[] palette = PngImageLoader.loadPalette("/car.bin");

        // tint the palette by masking each channel with the color
        for ( int n = 0; n < palette.length / 3; n++ ) {
          palette[n * 3 + 0] = (byte)(palette[n * 3 + 0] & ( ( color & 0x00ff0000 ) >> 16 ));
          palette[n * 3 + 1] = (byte)(palette[n * 3 + 1] & ( ( color & 0x0000ff00 ) >>  8 ));
          palette[n * 3 + 2] = (byte)(palette[n * 3 + 2] & ( ( color & 0x000000ff ) >>  0 ));
        }

        // Only frame 0 is built, with the tinted palette.
        final ImageFrame frame = PngImageLoader.loadFrame("/car.bin", 0);
        img = PngImageLoader.buildImage(palette, frame.pixels, frame.transparentIndex, 0);

      } catch ( Exception ex ) { img = null; Log.write("Car: Error loading car preview image"); }

    return img;
  }

  /**
   * Tints every frame of the car sheet the same way as loadPreview; if loading fails, carImages
   * keeps its previous value.
   */
  public final void loadColor(final int color)
  {
            Log.write("Request car color is: " + color);
            try {
                byte[] palette = PngImageLoader.loadPalette("/car.bin");

                 // tint the palette by masking each channel with the color
                 for ( int n = 0; n < palette.length / 3; n++ ) {
                    palette[n * 3 + 0] = (byte)(palette[n * 3 + 0] & ( ( color & 0x00ff0000 ) >> 16 ));
                    palette[n * 3 + 1] = (byte)(palette[n * 3 + 1] & ( ( color & 0x0000ff00 ) >>  8 ));
                    palette[n * 3 + 2] = (byte)(palette[n * 3 + 2] & ( ( color & 0x000000ff ) >>  0 ));
                 }

                 carImages = PngImageLoader.loadImagesAllFrames("/car.bin", palette);
             } catch ( Exception ex ) { Log.write("Car: Error loading images"); }
  }
  
  private void loadSmoke()
  {
            Log.write("Car: load smoke");
            smoke = new ImageList();

            Log.write("Car: load smoke palette");
            byte[] palette;

               palette = PngImageLoader.loadPalette("/smoke.bin");
               // With no palette, smoke stays an empty list.
               if ( palette != null )
                 smoke.addAll(PngImageLoader.loadImages("/smoke.bin", palette, 0));
  }

  public final void loadAssets(final int color)
  {
    loadSmoke();
    loadColor(color);
  }

  public final void unloadAssets()
  {
    smoke = null;
    carImages = null;
  }

  /**
   * update compares these directly with fixed-point positions, so they must be in the same units.
   */
  public final void setBounds(final int w, final int h)
  {
    boundWidth = w;
    boundHeight = h;
  }

  public final void start(final short x, final short y, final short angle)
  {
      Log.write("Car::start...");
      crashed = false;
      // loadSounds reloads the sounds and zeroes skidTimer before the new run starts.
      loadSounds();
      velocity = 0;
      acceleration = 0;

      // init recorder
      recording = new Vector();

      // Shorts become fixed point here, so the map coordinates given are whole units.
      startX = Fixed.fromInt(x);
      startY = Fixed.fromInt(y);
      heading = Fixed.fromInt(angle);
      smokeIndex = 0;

      dirX = Fixed.cos(Fixed.toInt(heading));
      dirY = Fixed.sin(Fixed.toInt(heading));

      posX = startX;
      posY = startY;

      state = 0;

      replayIndex = 0;

      for ( int n = 0; n < 4; n++ ) smokeTrails[n].clear();

      // The start sound plays once as the run begins.
      playSound(0, 1);

      Log.write("Car::start Ok");
  }


  /**
   * Only a winning run replaces replay; any other recording is dropped.
   */
  public final void commitRecording(final boolean winner) {
    if ( winner ) replay = recording;

    // clear
    recording = new Vector();
    replayIndex = 0;
  }

  // interpolates the replay position at the given time; false once past the recording
  public final boolean interpolate(final long elapsed)
  {
      // With no replay there is no ghost, and the race is treated as still running.
      if ( replay == null ) return true;

      // Past 180 seconds it returns true without moving the ghost.
      if ( elapsed > 180 * 1000 ) return true;

      final int bigElapsed = Fixed.fromMillis(elapsed);
      if ( bigElapsed > ((DemoFrame)replay.lastElement()).time ) return false;


      // The search starts at replayIndex, so elapsed must not decrease between calls until
      // commitRecording or start resets the index.
      for ( int n = replayIndex; n < replay.size(); n++ )
      {
         final DemoFrame frame = (DemoFrame)replay.elementAt(n);
         if ( frame.time  > bigElapsed ) {
           replayIndex = n;

           // At the first frame the previous frame is the same one, so totalTime is 0 and the
           // frame is copied.
           final DemoFrame prevFrame = (DemoFrame)replay.elementAt(n - 1 < 0 ? 0 : n - 1);

           final int totalTime = frame.time - prevFrame.time;
           if ( totalTime == 0 ) {
             renderX = frame.x;
             renderY = frame.y;
             renderAngle = frame.angle;
           } else {
             // interpolate
             final int timeA = Fixed.div(bigElapsed - prevFrame.time, totalTime);
             final int timeB = Fixed.div(frame.time - bigElapsed, totalTime);

             renderX = Fixed.mul(timeA, frame.x) + Fixed.mul(timeB, prevFrame.x);
             renderY = Fixed.mul(timeA, frame.y) + Fixed.mul(timeB, prevFrame.y);
             renderAngle = Fixed.mul(timeA, frame.angle) + Fixed.mul(timeB, prevFrame.angle);
           }

           return true;
         }
       }

       // Reached when elapsed equals the last frame's time exactly.
       return false;
}

  /**
   * Frames are appended in call order, and interpolate needs their times to increase.
   */
  public final void recordSample(final long elapsed)
  {
        final int bigElapsed = Fixed.fromMillis(elapsed);
        final DemoFrame frame = new DemoFrame();
        frame.time = bigElapsed;
        frame.x = posX;
        frame.y = posY;
        frame.angle = heading;
        recording.addElement(frame);
  }

  public final void update(long deltaT)
  {
    // A crashed car stays still and releases its sounds on every update.
    if ( crashed ) {
      velocity = 0;
      acceleration = 0;
      unloadSounds();
    }
    else
    {
      skidTimer = (int)( skidTimer + deltaT );

      // Off road above driftThreshold (20.0), the full brake force overrides state.
      if (offRoad && velocity > driftThreshold )
      {
        acceleration = brakeForce; // maximal
      }
      else
      {
        // State 0 coasts, 1 accelerates and 2 brakes. Any other value keeps the previous acceleration.
        switch(state)
        {
               case 0: acceleration = coastDrag; break;
               case 1:
                 // At velocity 0 this is the full accelForce of 40.0; at 110.0 the factor is half,
                 // giving 20.0; at dragFactor it reaches zero.
                 acceleration = Fixed.mul(accelForce, 65536 - Fixed.div(velocity, dragFactor) );
                 break;
               case 2: acceleration = brakeForce; break;
               default:
                 break;
        }
      }

      // deltaT is in milliseconds; 50 ms gives 0.05, so an acceleration of 40.0 adds 2.0 to
      // velocity.
      final int frameTime = Fixed.fromMillis(deltaT);

      final int accelDist = Fixed.mul(acceleration, frameTime);

      velocity += accelDist;
      // The car never reverses; braking stops at zero.
      if (velocity < 0) velocity = 0;

      int distTraveled = Fixed.mul(velocity, frameTime);


      final int stepX = Fixed.mul(distTraveled, dirX);
      final int stepY = Fixed.mul(distTraveled, dirY);

      // Each axis is checked alone, so a move blocked on one edge still slides along the other
      // axis.
      if (posX + stepX >= 0 && (posX + stepX) < boundWidth) posX += stepX;
      if (posY + stepY >= 0 && (posY + stepY) < boundHeight) posY += stepY;
    }


    //
    // smoke animation and trails
    //
    animTimer = (int)( animTimer + deltaT );
    // The crash smoke advances one frame every 150 ms or so.
    if (animTimer > 150) {
      animTimer = 0;
      smokeFrame = (short)((smokeFrame + 1) % smoke.size());
    }

    // Skid marks appear while |acceleration| exceeds 30.0 and not off road. Offsets of 5.0 run
    // perpendicular to the heading.
    if (Math.abs(acceleration) > skidThreshold && !offRoad) {
      final int adjDirX = Fixed.mul(skidOffset, dirY);
      final int adjDirY = Fixed.mul(skidOffset, dirX);

      // The base point lies 5.0 behind the car along the heading, and the segment spans 5.0 to
      // each side of it.
      final int startX = posX - adjDirY;
      final int startY = posY - adjDirX;

      // A new skid moves to the next of the four trails, clearing its old segments.
      if (emitSmoke) {
        smokeIndex = (short)( smokeIndex + 1 );
        if ( smokeIndex >= 4 ) smokeIndex = 0;

        smokeTrails[smokeIndex].clear();
          
            final int s1sx = startX + adjDirX;
            final int s1sy = startY - adjDirY;
            final int s1ex = startX - adjDirX;
            final int s1ey = startY + adjDirY;

            smokeTrails[smokeIndex].addSegment(Fixed.toShort(s1sx), Fixed.toShort(s1sy), Fixed.toShort(s1ex), Fixed.toShort(s1ey));

            emitSmoke = false;
        } else {
            // A trail grows to at most 40 segments.
            if (smokeTrails[smokeIndex].getSegmentCount() < 40) {
                final int s1sx = startX + adjDirX;
                final int s1sy = startY - adjDirY;
                final int s1ex = startX - adjDirX;
                final int s1ey = startY + adjDirY;
                smokeTrails[smokeIndex].addSegment(Fixed.toShort(s1sx), Fixed.toShort(s1sy), Fixed.toShort(s1ex), Fixed.toShort(s1ey));
            }
        }
    } else {

        // When a skid ends, one closing segment is added and emitSmoke is reset, so the next skid
        // starts a new trail.
        if ( !emitSmoke && smokeTrails[smokeIndex].getSegmentCount() < 40 ) {
                final int adjDirX = Fixed.mul(skidOffset, dirY);
                final int adjDirY = Fixed.mul(skidOffset, dirX);

                final int startX = posX - adjDirY;
                final int startY = posY - adjDirX;

                final int s1sx = startX + adjDirX;
                final int s1sy = startY - adjDirY;
                final int s1ex = startX - adjDirX;
                final int s1ey = startY + adjDirY;
                smokeTrails[smokeIndex].addSegment(Fixed.toShort(s1sx), Fixed.toShort(s1sy), Fixed.toShort(s1ex), Fixed.toShort(s1ey));
        }

        emitSmoke = true;
    }
  }

  /**
   * Draws the ghost at the interpolated pose, with an optional white 'R' over it.
   */
  public final void drawWithLabel(final Graphics g, final short camX, final short camY, boolean drawLabel) {
    if ( replay == null ) return;

    final int sx = Fixed.toInt(renderX) - camX;
    final int sy = Fixed.toInt(renderY) - camY;

    // Each sprite covers 6 degrees: heading -90 becomes 270, which gives sprite 45 modulo the
    // image count.
    int carAngle = Fixed.toInt(renderAngle) % 360;

            if ( carAngle < 360 ) carAngle += 360;

            int carDirection = carAngle / 6;

            final Image frame = carImages[carDirection % carImages.length];

            g.drawImage(frame, sx - (frame.getWidth() >> 1), sy - (frame.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

            g.setColor(0x00ffffff);
            if ( drawLabel ) g.drawChar('R', sx, sy - (DefaultFonts.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
  }

  public final void draw(final Graphics g, final short camX, final short camY)
  {
      // Trails are drawn first so the car covers them.
      for ( int n = 0; n < 4; n++ ) smokeTrails[n].draw(g, camX, camY);

      final int sx = Fixed.toInt(posX) - camX;
      final int sy = Fixed.toInt(posY) - camY;

      int carAngle = Fixed.toInt(heading) % 360;

       if ( carAngle < 360 ) carAngle += 360;

      int carDirection = carAngle / 6;

      final Image frame = carImages[carDirection % carImages.length];

      g.drawImage(frame, sx - (frame.getWidth() >> 1), sy - (frame.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

      // A crashed car gets the current smoke frame drawn over it.
      if ( crashed ) {
          final Image frame2 = smoke.get(smokeFrame);
          g.drawImage(frame2, sx - (frame2.getWidth() >> 1), sy - (frame2.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
      }
  }

  /**
   * The turn rate is 90 degrees per second above driftThreshold and 45 below it; 100 ms at speed
   * takes 9.0 off heading.
   */
  public final void turnLeft(long deltaT)
  {       
      if (velocity == 0) return;

      final int frameTime = Fixed.fromMillis(deltaT);

      final int r1 = 5898240; // 90 in fixed point
      final int r2 = 2949120; // 45 in fixed point

      if (velocity > driftThreshold) {
           heading -= Fixed.mul(frameTime, r1);
      } else {
           heading -= Fixed.mul(frameTime, r2);
      }

      // The direction uses only the integer part of heading.
      dirX = Fixed.cos(Fixed.toInt(heading));
      dirY = Fixed.sin(Fixed.toInt(heading));
  }


  /**
   * Mirror of turnLeft: raises heading at the same two rates, and never turns while stopped.
   */
  public final void turnRight(long deltaT) 
  {
       if (velocity == 0) return;

      final int frameTime = Fixed.fromMillis(deltaT);

      final int r1 = 5898240; // 90 in fixed point
      final int r2 = 2949120; // 45 in fixed point

      if (velocity > driftThreshold) {
        heading += Fixed.mul(frameTime, r1);
      } else {
        heading += Fixed.mul(frameTime, r2);
      }

      dirX = Fixed.cos(Fixed.toInt(heading));
      dirY = Fixed.sin(Fixed.toInt(heading));
  }

  /**
   * Twice the integer part of velocity; 37.5 reports 74.
   */
  public final int getSpeed() {
    return Fixed.toInt(velocity) << 1;
  }
}
