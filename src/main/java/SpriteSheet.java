/*
 * Loads tile sheets and their animations from a binary resource and draws the current frame's
 * tile. load reads either a compact header format backed by one image, or an extended format with
 * several images or with raw palette-indexed pixel tiles, and fills parallel per-animation,
 * per-frame arrays. play and advance walk those arrays by time and copy the chosen frame's image
 * index, tile, step offset and flips into current-state fields. getWidth, getHeight and draw read
 * those fields. In the raw-pixel mode, draw hands pixels and palette to GameCanvas.drawTile or
 * drawScaledTile instead of drawing an Image.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet 
{
   /**
    * Nokia graphics wrapper, fetched during draw only when a flip is needed.
    */
   DirectGraphics directGraphics;
   /**
    * Image used by the current frame when singleImage is false.
    */
   int imageIndex;
   /**
    * Tile drawn next: a cell index in the current image, or an index into pixelData in raw mode.
    */
   int currentTile;
   int offsetX;
   int offsetY;
   /**
    * Per-image sizes when singleImage is false, per-tile sizes when it is true.
    */
   int[] tileWidths;
   int[] tileHeights;
   /**
    * Tiles per row of each image, used to turn a tile index into a source position.
    */
   int[] columns;
   /**
    * Current frame's offset, added at draw after scaling by scale / 256.
    */
   int stepX;
   int stepY;
   /**
    * When true, tiles come from pixelData and the palettes; when false, from images.
    */
   boolean singleImage;
   /**
    * One palette for all raw tiles instead of one per tile.
    */
   boolean sharedPalette;
   boolean flipX;
   boolean flipY;
   boolean visible;
   public Image[] images;
   public int cursorX;
   public int cursorY;
   public int tileSize;
   public int tileHeightBase;
   public short[] palette;
   public short[] commonPalette;
   public short[][] palettes;
   public byte[][] pixelData;
   /**
    * Fixed-point size factor where 256 means 1:1.
    */
   int scale;
   /**
    * Per-animation, per-frame arrays filled by load and indexed as [animation][frame].
    */
   boolean[] loops;
   boolean[][] flipXs;
   boolean[][] flipYs;
   byte[][] imageIndices;
   short[][] frameDurations;
   short[][] frameDx;
   short[][] frameDy;
   short[][] frameTiles;
   int currentAnim;
   int currentFrame;
   int elapsed;
   /**
    * One entry per palette (only one when shared): true for at most 16 colours, which selects
    * packed 4-bit pixel data.
    */
   boolean[] smallPalette;
   
   /**
    * Creates an empty sheet with no animation selected; load fills in the rest.
    */
   public SpriteSheet()
   {
      super();
      this.scale = 256;
      this.currentAnim = -1;
      this.visible = true;
   }
   
   /**
    * Wraps one image cut into tileWidth by tileHeight cells, the layout used by the compact
    * format.
    */
   public SpriteSheet(Image image, int tileWidth, int tileHeight)
   {
      super();
      this.scale = 256;
      this.currentAnim = -1;
      this.visible = true;
      this.images = new Image[]{image};
      this.tileWidths = new int[]{tileWidth};
      this.tileHeights = new int[]{tileHeight};
      this.columns = new int[]{image.getWidth() / tileWidth};
      this.cursorY = this.cursorX = 0;
      this.tileSize = tileWidth;
      this.tileHeightBase = tileHeight;
   }
   
   /**
    * Returns a sheet read from the resource with the given id, or null if reading fails.
    */
   public static SpriteSheet load(MainMidlet midlet, int resourceId)
   {
      try
      {
         InputStream inputStream = MainMidlet.openResourceStream(resourceId);
         if(inputStream == null)
         {
            // Falls back to a classpath resource whose name is built from the id in upper-case
            // hex.
            inputStream = "".getClass().getResourceAsStream("/_" + Integer.toHexString(resourceId).toUpperCase() + ".sex");
         }
         DataInputStream data = new DataInputStream(inputStream);
         int header = data.readInt();
         SpriteSheet sheet;
         int animationCount;
         int frameCount;
         int j;
         int i;
         // a marker header selects the extended format, anything else packs the image and tile size
         if(header == 559038736)
         {
            sheet = new SpriteSheet();
            // Only version 4096 is read; any other version leaves the sheet empty, and advance(0)
            // then returns at once.
            if(data.readShort() == 4096)
            {
            	
               int paletteCount = 0;
               sheet.singleImage = data.readBoolean();
               sheet.sharedPalette = data.readBoolean();
               int imageCount = 0;
               int tileCount = 0;
               if(!sheet.singleImage)
               {
                  // Each image entry is an image id, a tile width and a tile height, one unsigned
                  // byte each.
                  imageCount = data.readByte() & 255;
                  sheet.images = new Image[imageCount];
                  sheet.tileWidths = new int[imageCount];
                  sheet.tileHeights = new int[imageCount];
                  sheet.columns = new int[imageCount];
                  for(i = 0;i < imageCount;i++)
                  {
                     sheet.images[i] = midlet.loadImage(data.readByte() & 255);
                     sheet.tileWidths[i] = data.readByte() & 255;
                     sheet.columns[i] = sheet.images[i].getWidth() / sheet.tileWidths[i];
                     sheet.tileHeights[i] = data.readByte() & 255;
                  }
               }
               else
               {
                  if(sheet.sharedPalette)
                  {
                     paletteCount = data.readByte() & 255;
                     // With at most 16 colours, colour k is also copied to index k * 16, so the
                     // array has count * 16 + 1 slots; for 3 colours that is 49 slots, with colour
                     // 2 at 2 and at 32.
                     sheet.smallPalette = new boolean[]{paletteCount <= 16};
                     if(sheet.smallPalette[0])
                     {
                        sheet.palette = new short[(paletteCount << 4) + 1];
                     }
                     else
                     {
                        sheet.palette = new short[paletteCount];
                     }
                     for(i = 0;i < paletteCount;i++)
                     {
                        sheet.palette[i] = data.readShort();
                        if(sheet.smallPalette[0])
                        {
                           sheet.palette[i << 4] = sheet.palette[i];
                        }
                     }
                     sheet.commonPalette = sheet.palette;
                  }
                  tileCount = data.readShort();
                  sheet.pixelData = new byte[tileCount][];
                  if(!sheet.sharedPalette)
                  {
                     sheet.smallPalette = new boolean[tileCount];
                     sheet.palettes = new short[tileCount][];
                  }
                  sheet.tileWidths = new int[tileCount];
                  sheet.tileHeights = new int[tileCount];
                  for(i = 0;i < tileCount;i++)
                  {
                     // Each raw tile holds width and height bytes, then its own palette when
                     // palettes are not shared, then its pixel bytes.
                     int width = sheet.tileWidths[i] = data.readByte() & 255;
                     int height = sheet.tileHeights[i] = data.readByte() & 255;
                     int colorCount;
                     if(!sheet.sharedPalette)
                     {
                        colorCount = data.readByte() & 255;
                        sheet.smallPalette[i] = colorCount <= 16;
                        if(sheet.smallPalette[i])
                        {
                           sheet.palettes[i] = new short[(colorCount << 4) + 1];
                        }
                        else
                        {
                           sheet.palettes[i] = new short[colorCount];
                        }
                        for(int k = 0;k < colorCount;k++)
                        {
                           sheet.palettes[i][k] = data.readShort();
                           if(sheet.smallPalette[i])
                           {
                              sheet.palettes[i][k << 4] = sheet.palettes[i][k];
                           }
                        }
                     }
                     else
                     {
                        colorCount = paletteCount;
                     }
                     // palettes of up to 16 colours store two pixels per byte
                     if(colorCount <= 16)
                     {
                        // Example: a 5 by 4 tile takes (5 + 1) / 2 * 4 = 12 bytes packed, or 20 at
                        // one byte per pixel.
                        sheet.pixelData[i] = new byte[((width + 1) / 2) * height];
                     }
                     else
                     {
                        sheet.pixelData[i] = new byte[width * height];
                     }
                     data.readFully(sheet.pixelData[i]);
                  }
               }
               // Each animation has a loop flag and a frame count; each frame has a tile (with an
               // image index byte when singleImage is false), step offsets, a duration and two
               // flip flags.
               animationCount = data.readByte() & 255;
               sheet.allocateFrames(animationCount);
               for(i = 0;i < animationCount;i++)
               {
                  sheet.loops[i] = data.readBoolean();
                  frameCount = data.readByte() & 255;
                  sheet.allocateFrame(i,frameCount);
                  for(j = 0;j < frameCount;j++)
                  {
                     if(!sheet.singleImage)
                     {
                        sheet.imageIndices[i][j] = data.readByte();
                        sheet.frameTiles[i][j] = (short)(data.readByte() & 255);
                     }
                     else
                     {
                        sheet.frameTiles[i][j] = data.readShort();
                     }
                     sheet.frameDx[i][j] = data.readShort();
                     sheet.frameDy[i][j] = data.readShort();
                     sheet.frameDurations[i][j] = data.readShort();
                     sheet.flipXs[i][j] = data.readBoolean();
                     sheet.flipYs[i][j] = data.readBoolean();
                  }
               }
               if(animationCount > 0)
               {
                  // Starting animation 0 applies its first frame so the sheet is ready to draw.
                  sheet.play(0);
               }
            }
         }
         else
         {
            // Compact header: image id in the top byte, then tile width, tile height and animation
            // count in the lower bytes; its frames hold only a tile byte and a duration.
            sheet = new SpriteSheet(midlet.loadImage(header >> 24 & 255), header >> 16 & 255, header >> 8 & 255);
            animationCount = header & 255;
            sheet.allocateFrames(animationCount);
            for(i = 0;i < animationCount;i++)
            {
               sheet.loops[i] = data.readBoolean();
               frameCount = data.readByte() & 255;
               sheet.allocateFrame(i,frameCount);
               for(j = 0;j < frameCount;j++)
               {
                  sheet.frameTiles[i][j] = (short)(data.readByte() & 255);
                  sheet.frameDurations[i][j] = data.readShort();
               }
            }
         }
         // Applies the current frame again when an animation is selected; with none it returns at
         // once.
         sheet.advance(0);
         return sheet;
      }
      catch(Exception e)
      {
         
      }
      // Any failure while reading, including a missing resource, ends here with null.
      return null;
   }
   
   /**
    * Sizes the outer per-animation arrays; imageIndices is created only when singleImage is false,
    * so that flag must be set before this call.
    */
   void allocateFrames(int count)
   {
      this.loops = new boolean[count];
      if(!this.singleImage)
      {
         this.imageIndices = new byte[count][];
      }
      this.frameTiles = new short[count][];
      this.frameDx = new short[count][];
      this.frameDy = new short[count][];
      this.frameDurations = new short[count][];
      this.flipXs = new boolean[count][];
      this.flipYs = new boolean[count][];
   }
   
   /**
    * Sizes the frame arrays of one animation; allocateFrames must run first.
    */
   void allocateFrame(int anim, int length)
   {
      if(!this.singleImage)
      {
         this.imageIndices[anim] = new byte[length];
      }
      this.frameTiles[anim] = new short[length];
      this.frameDx[anim] = new short[length];
      this.frameDy[anim] = new short[length];
      this.frameDurations[anim] = new short[length];
      this.flipXs[anim] = new boolean[length];
      this.flipYs[anim] = new boolean[length];
   }
   
   public void setTile(int tile)
   {
      this.currentTile = tile;
   }
   
   /**
    * Returns the current image's tile width in image mode, or the current raw tile's width.
    */
   public int getWidth()
   {
      if(!this.singleImage)
      {
         return this.tileWidths[this.imageIndex];
      }
      return this.tileWidths[this.currentTile];
   }
   
   public int getHeight()
   {
      if(!this.singleImage)
      {
         return this.tileHeights[this.imageIndex];
      }
      return this.tileHeights[this.currentTile];
   }
   
   /**
    * Draws the current tile at x, y plus offsets, either clipped inside the given rectangle or,
    * when intersectClip is false, only to its own box.
    */
   public void draw(GameCanvas canvas, Graphics graphics, int x, int y, boolean intersectClip, int clipX, int clipY, int clipWidth, int clipHeight)
   {
      if(!this.visible)
      {
         return;
      }
      // Adds the sheet offset and the frame step, with the step scaled by scale / 256.
      x += this.offsetX + (this.stepX * this.scale >> 8);
      y += this.offsetY + (this.stepY * this.scale >> 8);
      if(!this.singleImage)
      {
         Image image = this.images[this.imageIndex];
         int transform = 0;
         int width = this.tileWidths[this.imageIndex];
         int height = this.tileHeights[this.imageIndex];
         // Example: with 4 columns and 16 by 16 tiles, tile 6 comes from (32, 16).
         int srcX = (this.currentTile % this.columns[this.imageIndex]) * width;
         int srcY = (this.currentTile / this.columns[this.imageIndex]) * height;
         // The clip is narrowed to the destination tile, so drawing the whole image at an offset
         // shows only that tile.
         if(intersectClip)
         {
            graphics.setClip(clipX,clipY,clipWidth,clipHeight);
            graphics.clipRect(x,y,width,height);
         }
         else
         {
            graphics.setClip(x,y,width,height);
         }
         // A flip mirrors the whole image, so the source position is mirrored too; 8192 and 16384
         // are the DirectGraphics horizontal and vertical flip values, and flipX wins when both
         // are set.
         if(this.flipX)
         {
            srcX = image.getWidth() - srcX - width;
            transform = 8192;
         }
         else if(this.flipY)
         {
            srcY = image.getHeight() - srcY - height;
            transform = 16384;
         }
         if(transform != 0)
         {
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawImage(image,x - srcX,y - srcY,Graphics.TOP | Graphics.LEFT,transform);
         }
         else
         {
            graphics.drawImage(image,x - srcX,y - srcY,Graphics.TOP | Graphics.LEFT);
         }
         // Leaves the clip set to the caller's rectangle whatever intersectClip was.
         graphics.setClip(clipX,clipY,clipWidth,clipHeight);
      }
      else
      {
         int width = this.tileWidths[this.currentTile];
         int height = this.tileHeights[this.currentTile];
         // Scaled size in pixels: scale 128 halves a 20-wide tile to 10.
         int scaledWidth = width * this.scale >> 8;
         int scaledHeight = height * this.scale >> 8;
         int left = x;
         int top = y;
         int right = x + scaledWidth;
         int bottom = y + scaledHeight;
         // Clamps the destination box to the clip and draws nothing when they do not overlap.
         if(intersectClip)
         {
            int clipRight = clipX + clipWidth;
            int clipBottom = clipY + clipHeight;
            if(left < clipX)
            {
               left = clipX;
            }
            if(top < clipY)
            {
               top = clipY;
            }
            if(right > clipRight)
            {
               right = clipRight;
            }
            if(bottom > clipBottom)
            {
               bottom = clipBottom;
            }
            if(left >= right || top >= bottom)
            {
               return;
            }
         }
         // Scale 256 is 1:1 and takes the unscaled path; the small-palette flag and the palette
         // come from entry 0 when shared.
         if(this.scale == 256)
         {
            canvas.drawTile(graphics,this.pixelData[this.currentTile],this.smallPalette[this.sharedPalette ? 0 : this.currentTile],width,height,this.sharedPalette ? this.palette : this.palettes[this.currentTile],x,y,this.flipX,this.flipY,left,top,right,bottom);
         }
         else
         {
            canvas.drawScaledTile(graphics,this.pixelData[this.currentTile],this.smallPalette[this.sharedPalette ? 0 : this.currentTile],width,height,this.sharedPalette ? this.palette : this.palettes[this.currentTile],x,y,scaledWidth,scaledHeight,this.flipX,this.flipY,left,top,right,bottom);
         }
      }
   }
   
   /**
    * Adds delta to the time spent in the current frame and moves forward while that time covers
    * the frame's duration. At the end, a looping animation wraps to frame 0 and a non-looping one
    * stays on its last frame. Example: durations 100 and 100, delta 250, looping, ends on frame 0
    * with 50 left.
    */
   public void advance(long delta)
   {
      if(this.loops == null || this.currentAnim == -1)
      {
         return;
      }
      this.elapsed = (int)(this.elapsed + delta);
      while(this.elapsed >= this.frameDurations[this.currentAnim][this.currentFrame])
      {
         this.elapsed -= this.frameDurations[this.currentAnim][this.currentFrame];
         if(++this.currentFrame == this.frameTiles[this.currentAnim].length)
         {
            if(this.loops[this.currentAnim])
            {
               this.currentFrame %= this.frameTiles[this.currentAnim].length;
            }
            else
            {
               --this.currentFrame;
            }
         }
      }
      // Copies the resulting frame into the fields that draw and the size getters read.
      if(!this.singleImage)
      {
         this.imageIndex = this.imageIndices[this.currentAnim][this.currentFrame] & 255;
      }
      this.setTile(this.frameTiles[this.currentAnim][this.currentFrame]);
      this.stepX = this.frameDx[this.currentAnim][this.currentFrame];
      this.stepY = this.frameDy[this.currentAnim][this.currentFrame];
      this.flipX = this.flipXs[this.currentAnim][this.currentFrame];
      this.flipY = this.flipYs[this.currentAnim][this.currentFrame];
   }
   
   /**
    * Restarts from frame 0 of the given animation and applies it at once.
    */
   public void play(int anim)
   {
      this.currentAnim = anim;
      this.elapsed = 0;
      this.currentFrame = 0;
      this.advance(0);
   }
}
