/*
 * Loads images in batches: callers request ids, and loadRequested splits them by getImageIndex
 * into tile.bin and actor.bin sets and loads each set in one call with a per-id transform. Each
 * result is stored as a one-image ImageList keyed by its id, which getImage returns. Palettes stay
 * loaded across batches until clear.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
  // maps requested ids to their loaded images
  private static Hashtable images = new Hashtable();

  private static String tileBinPath = "/big/tile.bin";
  private static String actorBinPath = "/actor.bin";

  // NOTE: palettes are kept between partial batches
  private static byte[] tilePalette;
  private static byte[] actorPalette;

  /**
   * Pending ids for the next batch; loadRequested empties both lists.
   */
  private static Vector requestedTiles = new Vector();
  private static Vector requestedActors = new Vector();

  private ImageCache() {
  }

  // image index inside tile.bin, or 1000 + index inside actor.bin
  public final static int getImageIndex(final int n) {
      switch(n)
      {
          case 10: return 1003;
          case 11: return 1004;
          case 26: return 0;
          case 27: return 1000;
          case 28:
          case 69: return 1001;
          case 40:
          case 47:
          case 52:
          case 53: return 4;
          case 41:
          case 42:
          case 54:
          case 55: return 2;
          case 43:
          case 44:
          case 45:
          case 46: return 1;
          case 68: return 3;
          case 70: return 17;
          case 71: return 18;
          case 72: return 19;
          case 73: return 20;
          case 74: return 21;
          case 75: return 22;
          case 76: return 5;
          case 77: return 6;
          case 78: return 7;
          case 79: return 8;
          case 80: return 9;
          case 81: return 10;
          case 82: return 11;
          case 83: return 12;
          case 84: return 13;
          case 85: return 14;
          case 86: return 15;
          case 87: return 16;
          case 88:
          case 89: return 1002;
      }

      // Unknown ids return -1, which is below 1000, so request files them with the tiles.
      return -1;
  }
  
  /**
   * The transform passed with each index to loadImagesSelected; unlisted ids get 0.
   */
  public final static int getTransform(final int n) {
       // Each value goes to loadImagesSelected alongside its index.
       switch(n) {
            case 42: return 16;
            case 44: return 4;
            case 45: return 8;
            case 46: return 16;
            case 47: return 4;
            case 52: return 16;
            case 53: return 8;
            case 54: return 4;
            case 55: return 8;
            case 69:
            case 89: return 1;
            default:
                return 0;
        }
  }
  
  public final static void clear() {
        images.clear();
        tilePalette = null; actorPalette = null;
        requestedTiles.removeAllElements();
        requestedActors.removeAllElements();
  }
  
  
  public final static void request(final int id)
  {
        Vector list = null;

        // Indexes of 1000 and above belong to actor.bin.
        if ( getImageIndex(id) < 1000 ) list = requestedTiles;
        else list = requestedActors;
        
        // skip ids already requested
        for ( Enumeration e = list.elements(); e.hasMoreElements(); ) {
        Integer v = (Integer)e.nextElement();
        if ( v.intValue() == id ) return;
        }
        list.addElement(new Integer(id));
  }

  public final static void loadRequested()
  {
       Vector transforms = new Vector();
       Vector indexes = new Vector();
       
       // tile images
       if ( requestedTiles.size() > 0 )
       {
          Log.write("[1] Load requested images " + requestedTiles.size());
          
          // indexes and transforms run parallel to requestedTiles.
          for ( int n = 0; n < requestedTiles.size(); n++ )
          {
                Integer id = (Integer)requestedTiles.elementAt(n);
                Integer index = new Integer(getImageIndex(id.intValue()));
                
                Integer transform = new Integer(getTransform(id.intValue()));
                
                indexes.addElement(index);
                transforms.addElement(transform);
          }
          
          Log.write("[1] Load palette");
          // The palette is read only once until clear drops it.
          if ( tilePalette == null ) tilePalette = PngImageLoader.loadPalette(tileBinPath);
          Log.write("[1] Create all images");
          final Image[] all = PngImageLoader.loadImagesSelected(tileBinPath, tilePalette, indexes, transforms);
          Log.write("[1] Total images " + all.length);
          
          // Images are matched to ids by position in the request list.
          for ( int n = 0; n < all.length; n++ ) {
           images.put(requestedTiles.elementAt(n), new ImageList(all[n]) );
          }
       }
       
       // actor images
       if ( requestedActors.size() > 0 )
       {
          Log.write("[2] Load requested images " + requestedActors.size());
          
          // The vectors are reused, so the tile entries are removed first.
          transforms.removeAllElements();
          indexes.removeAllElements();
          
          for ( int n = 0; n < requestedActors.size(); n++ )
          {
                Integer id = (Integer)requestedActors.elementAt(n);
                // Subtracting 1000 gives the position inside actor.bin; id 10 maps to 1003 and so
                // to index 3.
                Integer index = new Integer(getImageIndex(id.intValue()) - 1000);
                
                Integer transform = new Integer(getTransform(id.intValue()));
                
                indexes.addElement(index);
                transforms.addElement(transform);
          }
          
          Log.write("[2] Load palette");
          if ( actorPalette == null ) actorPalette = PngImageLoader.loadPalette(actorBinPath);
          Log.write("[2] Create all images");
          final Image[] all = PngImageLoader.loadImagesSelected(actorBinPath, actorPalette, indexes, transforms);
          Log.write("[2] Total images " + all.length);
          
          for ( int n = 0; n < all.length; n++ ) {
           images.put(requestedActors.elementAt(n), new ImageList(all[n]) );
          }
       }

       // Only the pending lists are emptied; loaded images stay available.
       requestedTiles.removeAllElements();
       requestedActors.removeAllElements();
  }
  
  /**
   * Returns null for ids not yet loaded.
   */
  public final static ImageList getImage(final int id) {
    return (ImageList)images.get(new Integer(id));
  }
}
