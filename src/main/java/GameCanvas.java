/*
 * Runs a full-screen scrolling shooting game. A loader thread shows a splash and a progress bar
 * while fonts, sounds and saved settings load, then a game thread loops calling updateGame and
 * repainting. Key events are folded into the keyState bitmask. updateGame compares it with the
 * previous frame to find new presses and to drive a mode state machine of menus, briefing text,
 * play and two end screens. drawFrame paints the loading screen, the bitmap-font menus, or the
 * play view, whose sprite layers and tile map go into a 16-bit pixel buffer strip by strip and out
 * through drawPixels. The first startThread call starts the loader and later calls start the game
 * loop.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One run method serves both the loader and the game thread; it picks its work by comparing the
 * current thread with loaderThread and gameThread.
 */
public class GameCanvas extends FullCanvas implements Runnable {
   public MainMidlet game;
   /**
    * Set after every paint; runLoop only calls updateGame while this is set (or pauseWhenIdle is
    * false) and then clears it, so game updates are paced by completed paints.
    */
   public boolean needsUpdate = true;
   Vector unusedList = new Vector();
   /**
    * A requested id is looked up in soundIds, and its index there selects the Sound to replay from
    * this vector.
    */
   Vector sounds = new Vector();
   Vector soundIds = new Vector();
   Vector soundTypes = new Vector();
   private int frameDelay = 100;
   /**
    * Row-major ARGB 4444 pixels, viewWidth by viewHeight, allocated lazily by ensureBuffer and
    * dropped by setBounds when the size changes.
    */
   public short[] pixels;
   /**
    * One background row that flushPixels copies into every row of pixels after a flush, when
    * useRowBuffer is set.
    */
   public short[] rowBuffer;
   public int viewWidth;
   public int viewHeight;
   /**
    * Screen position of the buffer's top-left corner; drawing methods subtract clipX and clipY
    * from screen coordinates to get buffer coordinates.
    */
   public int clipX;
   public int clipY;
   /**
    * Set by every draw into pixels; flushPixels only pushes the buffer to the screen while it is
    * set.
    */
   public boolean dirty;
   public boolean useRowBuffer = true;
   /**
    * runLoop keeps iterating only while the running thread is this one, so replacing or nulling
    * the field ends the loop on its next check.
    */
   public Thread gameThread = null;
   /**
    * At zero, runLoop's sleep is always the 5 ms minimum.
    */
   int frameInterval = 0;
   /**
    * When set, directional game actions raise their own bits 22 to 26 instead of sharing the bits
    * of keypad keys 4, 6, 2, 8 and 5.
    */
   public boolean altKeyLayout = false;
   public byte[] resourceBytes;
   public boolean pauseWhenIdle = true;
   /**
    * Left and right soft key codes, read in loadResources and compared against raw key codes in
    * keyPressed and keyReleased.
    */
   public int[] softKeyCodes = new int[2];
   /**
    * Held-key bitmask: bits 0 to 9 are keys 0 to 9, bit 10 is star, bit 11 is pound, bits 14 and
    * 15 are the soft keys, and bits 22 to 26 are the alternate-layout directions and fire.
    */
   public long keyState;
   Thread loaderThread = null;
   /**
    * Loading state: 1 to 99 draws a partly filled bar, 100 restores the background under the bar,
    * and 0 means loading is done, which lets handleKeys move on.
    */
   public int loadProgress = 1;
   Image splashImage = null;
   public boolean firstStart = true;
   /**
    * Fill colour of the progress bar; loadAssets sets it to white before the first progress step.
    */
   public int barColor = 0;
   int barX = 1;
   int barY;
   int barWidth;
   int barHeight;
   int barBorderColor = 0;
   boolean paused = false;
   boolean splashShown = false;
   Image barImage;
   /**
    * One SpriteSheet per entity type, indexed by the type found in entries; loadTiles fills and
    * prunes the slots.
    */
   SpriteSheet[] tiles;
   static Image fontImage;
   static Image heartImage;
   static MainMidlet gameHost;
   static String labelLevel;
   static String labelScore;
   static String labelDifficulty;
   /**
    * Eight ints per level entity, read from level data; slot 0 is the entity type, which loadTiles
    * may remap.
    */
   static int[] entries;
   /**
    * One byte per map cell, row-major; 0 is an empty cell and any other value is a tile index plus
    * one.
    */
   static byte[] mapData;
   static int mapWidth;
   static int mapHeight;
   static int currentLevel;
   static int bestLevel;
   /**
    * Current screen state: 0 play, 1 briefing text, 2 and 3 end screens, 4 main menu, 5 difficulty
    * menu, 6 level select.
    */
   static int mode;
   static int difficulty;
   static int menuCursor;
   /**
    * World tile size used for scroll limits and the initial scroll position.
    */
   static int tileWidth = 32;
   static int tileHeight = 32;
   /**
    * Map cell size for drawMap; 32 times 3/4 gives 24, matching the 3/4 scale drawFrame applies to
    * the map's offset.
    */
   static int blockWidth = 24;
   static int blockHeight = 24;
   /**
    * Scroll position in world pixels with 8 fractional bits; 256 units make one pixel.
    */
   static int scrollX;
   static int scrollY;
   /**
    * Scroll position plus the current shake offset, also with 8 fractional bits; tryShoot aims at
    * its whole-pixel part.
    */
   static int cameraX;
   static int cameraY;
   /**
    * Ranges from 0 to 8000; it grows while the view is still and shrinks with speed, and higher
    * values damp the shake.
    */
   static int steadiness;
   /**
    * Sway offset with 8 fractional bits, recomputed each frame from the shake targets.
    */
   static int shakeX;
   static int shakeY;
   /**
    * Scroll velocity in 1/256 pixels per second; updateGame adds velX * delta / 1000 to scrollX
    * each frame.
    */
   static int velX;
   static int velY;
   /**
    * World pixel coordinate at the screen's left and top edges; it is passed negated as the draw
    * offset for sprites and the map.
    */
   static int viewOffX;
   static int viewOffY;
   static int score;
   static int totalScore;
   static int levelProgress;
   static int damage;
   static int stepMillis;
   static int elapsed;
   static int lastElapsed;
   static int lastShot;
   /**
    * Minimum milliseconds between shots; the static block also derives reloadTime as four times
    * this, 2000 ms.
    */
   static int shotInterval = 500;
   static int reloadTime;
   static int maxAmmo = 7;
   /**
    * Shots left; -1 means a reload is running, timed from lastShot.
    */
   static int ammo;
   static boolean ammoDirty;
   static boolean scoreDirty;
   static boolean hintShown;
   /**
    * Milliseconds into the current one-second shake interval; updateGame subtracts 1000 and picks
    * new targets once it passes 1000.
    */
   static int timer;
   /**
    * Shake start and end points for the current second; the offset is interpolated between them as
    * timer runs.
    */
   static int prevTargetX;
   static int prevTargetY;
   static int targetX;
   static int targetY;
   /**
    * Index of the first spawn record not yet created; it only moves forward during a level.
    */
   static int spawnIndex;
   /**
    * Font cell width and line height; loadAssets overwrites the static defaults from the font
    * image size.
    */
   static int glyphWidth;
   static int lineHeight;
   static int loadIndex;
   static String[] lines;
   static int lineCount;
   static int visibleLines;
   static int firstLine;
   /**
    * Pixel advance per glyph, indexed by character minus '0', covering the 44 characters from '0'
    * to '['.
    */
   static byte[] charWidths;
   /**
    * Four ints per spawn: entity type, x, y and time in seconds; the last value also serves as the
    * level's time limit.
    */
   static int[] spawnData;
   static int loadPercent;
   static boolean loading;
   /**
    * Key snapshots for edge detection; keys starts at -1 so the first frame sees every bit as
    * already held and reports no new presses.
    */
   long prevKeys;
   long pressedKeys;
   long keys;
   /**
    * How long any key has been held, capped at 1000 ms, which scales the scroll acceleration.
    */
   int holdMillis;
   int frameMillis;
   /**
    * Screen Graphics from the current paint, used by drawScore, drawTimer and drawAmmo.
    */
   Graphics screenGraphics;
   Graphics drawGraphics;
   DirectGraphics directGraphics;
   /**
    * Packed 4-bit pixels for tiles in state 1; null for other tiles.
    */
   byte[][] tileBytes;
   /**
    * Fully converted colour rows for tiles in state 2, which drawMap copies with System.arraycopy.
    */
   short[][] tileCache;
   /**
    * Per tile: 0 unused by the map, 1 packed and drawn through drawTile, 2 cached as colours.
    */
   byte[] tileState;
   byte[] tilePaletteIndex;
   /**
    * Each palette has 256 entries so both the high and the low nibble of a packed byte can index
    * it without shifting.
    */
   short[][] palettes;
   int tileColumns;
   int tileRowCount;
   int tileCount;

   /**
    * setBounds drops the pixel buffers if the canvas size differs from the stored view size.
    */
   public void attachGame(MainMidlet host) {
      this.game = host;
      this.setBounds(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Flags an update so the game thread advances one step after each completed paint.
    */
   public void paint(Graphics g) {
      this.drawFrame(g);
      this.needsUpdate = true;
   }

   public void playEffect(int id) {
      this.playSound(id, false);
   }

   public void playSound(int id, boolean loop) {
      this.startSound(id, loop, true);
   }

   /**
    * Does nothing when music is disabled, and stops every known sound first so only one plays at a
    * time. An id seen before reuses its Sound; a new id loads bytes and asks the host for a
    * resource type, where type 2 is built as a tone-format Sound and type 4 as a WAV-format Sound.
    * play(0) repeats indefinitely and play(1) plays once.
    */
   public void startSound(int id, boolean loop, boolean unused) {
      if(!this.game.musicEnabled) {
         return;
      }

      this.stopSounds();
      if(this.soundIds.indexOf(new Integer(id)) > -1) {
         try {
            ((Sound)this.sounds.elementAt(this.soundIds.indexOf(new Integer(id)))).play(loop?0:1);
         } catch (Exception e) {
         }

      } else {
         // A missing resource or a load failure returns quietly without recording the id.
         byte[] data;
         try {
            data = MainMidlet.loadResourceBytes(id);
            if(data == null) {
               return;
            }
         } catch (Exception e) {
            return;
         }

         // The id and type are recorded even for types other than 2 and 4, which create no Sound.
         int type = this.game.getResourceValue();
         this.soundIds.addElement(new Integer(id));
         this.soundTypes.addElement(new Integer(type));
         if(type == 2) {
            Sound sound = new Sound(data, 1);

            try {
               this.sounds.addElement(sound);
               sound.play(loop?0:1);
            } catch (Exception e) {
            }
         } else if(type == 4) {
            Sound sound = new Sound(data, 5);

            try {
               this.sounds.addElement(sound);
               sound.play(loop?0:1);
            } catch (Exception e) {
            }
         }

      }
   }

   /**
    * Stops every sound created so far, not only the one most recently started.
    */
   public void stopSounds() {
      for(int i = 0; i < this.sounds.size(); ++i) {
         ((Sound)this.sounds.elementAt(i)).stop();
      }
   }

   /**
    * A size change drops both buffers so ensureBuffer reallocates them at the new size; a position
    * change alone keeps them.
    */
   public void setBounds(int x, int y, int width, int height) {
      this.clipX = x;
      this.clipY = y;
      if(width != this.viewWidth || height != this.viewHeight) {
         this.rowBuffer = null;
         this.pixels = null;
      }

      this.viewWidth = width;
      this.viewHeight = height;
   }

   /**
    * Pushes the buffer to the screen at clipX and clipY with transparency enabled, so pixels whose
    * 4444 alpha is zero leave the screen untouched. With useRowBuffer set, every row is then reset
    * from rowBuffer; dirty is cleared whether or not anything was drawn.
    */
   public void flushPixels(Graphics g) {
      if(this.dirty) {
         DirectGraphics dg = DirectUtils.getDirectGraphics(g);
         g.setClip(this.clipX, this.clipY, this.viewWidth, this.viewHeight);
         dg.drawPixels(this.pixels, true, 0, this.viewWidth, this.clipX, this.clipY, this.viewWidth, this.viewHeight, 0, 4444);
         if(this.useRowBuffer) {
            for(int offset = 0; offset < this.pixels.length; offset += this.viewWidth) {
               System.arraycopy(this.rowBuffer, 0, this.pixels, offset, this.viewWidth);
            }
         }
      }

      this.dirty = false;
   }

   /**
    * Allocates only when pixels is null, so existing contents survive between calls.
    */
   protected void ensureBuffer() {
      if(this.pixels == null) {
         this.pixels = new short[this.viewWidth * this.viewHeight];
         if(this.useRowBuffer) {
            this.rowBuffer = new short[this.viewWidth];
         }
      }

   }

   // Blits a palette-indexed image into the pixel buffer; packed images hold two 4-bit pixels per byte.
   public void drawTile(Graphics g, byte[] data, boolean packed, int width, int height, short[] palette, int x, int y, boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
      // Clips the tile against both the caller's rectangle and the buffer, trimming width and
      // height and advancing the source start. For example, a 24-row tile at buffer row -5 with
      // top clip 0 becomes 19 rows starting at source row 5 and buffer row 0. A palette colour of
      // 0 is never written, so index entries holding 0 act as transparent.
      int srcY = 0;
      int srcX = 0;
      int fullWidth = width;
      int fullHeight = height;
      int dstX = x - this.clipX;
      int dstY = y - this.clipY;
      // The caller's clip rectangle is moved into buffer coordinates and then clamped to the
      // buffer's bounds.
      int left = clipLeft - this.clipX;
      int top = clipTop - this.clipY;
      int right = clipRight - this.clipX;
      int bottom = clipBottom - this.clipY;
      if(left < 0) {
         left = 0;
      }

      if(right > this.viewWidth) {
         right = this.viewWidth;
      }

      if(top < 0) {
         top = 0;
      }

      if(bottom > this.viewHeight) {
         bottom = this.viewHeight;
      }

      // Each edge test returns early once nothing of the tile is left inside the clip.
      if(dstY < top) {
         if((height += dstY - top) <= 0) {
            return;
         }

         srcY = -(dstY - top);
         dstY = top;
      }

      if(dstY + height > bottom && (height = bottom - dstY) <= 0) {
         return;
      }

      if(dstX < left) {
         if((width += dstX - left) <= 0) {
            return;
         }

         srcX = -(dstX - left);
         dstX = left;
      }

      if(dstX + width > right && (width = right - dstX) <= 0) {
         return;
      }

      // dst is the first buffer index to write and dstSkip moves it from the end of one drawn row
      // to the start of the next.
      int dst = dstY * this.viewWidth + dstX;
      int dstSkip = this.viewWidth - width;
      this.ensureBuffer();
      // Flipping mirrors the start position so the copy loops read the source backwards along that
      // axis.
      if(flipY) {
         srcY = fullHeight - 1 - srcY;
      }

      if(flipX) {
         srcX = fullWidth - 1 - srcX;
      }

      // In packed data each byte holds two pixels, the left one in the high nibble, so a row of
      // width w takes (w + 1) / 2 bytes; for example 24 pixels take 12 bytes.
      if(packed) {
         // An odd start column begins inside a byte and an odd end column ends inside one; those
         // half bytes are drawn separately from the whole pairs.
         boolean leadingHalf = (srcX & 1) == 1;
         boolean trailingHalf = (srcX + width & 1) == 1;
         int rowBytes = fullWidth + 1 >> 1;
         int pairs;
         int srcSkip;
         // pairs first counts bytes touched per row, which is also what srcSkip must undo; the
         // half-byte cases are then removed from it. For srcX 1 and width 5: leading half true,
         // pairs (1 + 5 + 1) >> 1 = 3, and after removing the leading byte 2 pairs remain, giving
         // 1 + 4 = 5 pixels.
         if(!flipX) {
            pairs = (srcX & 1) + width + 1 >> 1;
            if(!flipY) {
               srcSkip = rowBytes - pairs;
            } else {
               srcSkip = -rowBytes - pairs;
            }
         } else {
            pairs = 1 - (srcX & 1) + width + 1 >> 1;
            srcSkip = rowBytes + pairs;
            leadingHalf = !leadingHalf;
            trailingHalf = !trailingHalf;
         }

         int src = srcY * rowBytes + (srcX >> 1);
         if(leadingHalf) {
            --pairs;
         }

         if(trailingHalf) {
            --pairs;
         }

         if(!flipX) {
            for(int row = height; row > 0; --row) {
               if(leadingHalf) {
                  short color;
                  if((color = palette[data[src++] & 15]) != 0) {
                     this.pixels[dst] = color;
                  }

                  ++dst;
               }

               for(int n = pairs; n > 0; --n) {
                  byte value = data[src++];
                  short color;
                  // Masking with 240 keeps the high nibble in place as an index of 0, 16, ...,
                  // 240, which the palette layout maps to the same colour as the bare nibble.
                  if((color = palette[value & 240]) != 0) {
                     this.pixels[dst] = color;
                  }

                  ++dst;
                  if((color = palette[value & 15]) != 0) {
                     this.pixels[dst] = color;
                  }

                  ++dst;
               }

               if(trailingHalf) {
                  short color;
                  if((color = palette[data[src++] & 240]) != 0) {
                     this.pixels[dst] = color;
                  }

                  ++dst;
               }

               dst += dstSkip;
               src += srcSkip;
            }
         } else {
            // Reading backwards visits the low nibble of each byte before the high one, which is
            // why the leading and trailing half flags were inverted above.
            for(int row = height; row > 0; --row) {
               if(leadingHalf) {
                  short color;
                  if((color = palette[data[src--] & 240]) != 0) {
                     this.pixels[dst] = color;
                  }

                  ++dst;
               }

               for(int n = pairs; n > 0; --n) {
                  byte value = data[src--];
                  short color;
                  if((color = palette[value & 15]) != 0) {
                     this.pixels[dst] = color;
                  }

                  ++dst;
                  if((color = palette[value & 240]) != 0) {
                     this.pixels[dst] = color;
                  }

                  ++dst;
               }

               if(trailingHalf) {
                  short color;
                  if((color = palette[data[src--] & 15]) != 0) {
                     this.pixels[dst] = color;
                  }

                  ++dst;
               }

               dst += dstSkip;
               src += srcSkip;
            }
         }
      } else {
         // Unpacked data uses one byte per pixel, so row strides are in pixels rather than bytes.
         int srcSkip;
         if(!flipX) {
            if(!flipY) {
               srcSkip = fullWidth - width;
            } else {
               srcSkip = -fullWidth - width;
            }
         } else {
            srcSkip = fullWidth + width;
         }

         int src = srcY * fullWidth + srcX;
         if(!flipX) {
            for(int row = height; row > 0; --row) {
               for(int col = width; col > 0; --col) {
                  short color;
                  if((color = palette[data[src++]]) != 0) {
                     this.pixels[dst] = color;
                  }

                  ++dst;
               }

               dst += dstSkip;
               src += srcSkip;
            }
         } else {
            for(int row = height; row > 0; --row) {
               for(int col = width; col > 0; --col) {
                  short color;
                  if((color = palette[data[src--]]) != 0) {
                     this.pixels[dst] = color;
                  }

                  ++dst;
               }

               dst += dstSkip;
               src += srcSkip;
            }
         }
      }

      this.dirty = true;
   }

   // Same as drawTile but scaled to the given size; source positions are 16.16 fixed point.
   public void drawScaledTile(Graphics g, byte[] data, boolean packed, int width, int height, short[] palette, int x, int y, int scaledWidth, int scaledHeight, boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
      // Returns without drawing if either target size is zero, which also avoids dividing by zero.
      // Source steps are 16.16 fixed point; scaling 24 pixels to 48 gives stepX 24 * 65536 / 48 =
      // 32768, so each source pixel covers two target pixels. Clipping advances the source start
      // by the clipped target pixels times the step.
      int srcY = 0;
      int srcX = 0;
      if(scaledWidth != 0 && scaledHeight != 0) {
         int stepY = height * 65536 / scaledHeight;
         int stepX = width * 65536 / scaledWidth;
         int left = clipLeft - this.clipX;
         int top = clipTop - this.clipY;
         int right = clipRight - this.clipX;
         int bottom = clipBottom - this.clipY;
         x -= this.clipX;
         y -= this.clipY;
         if(left < 0) {
            left = 0;
         }

         if(right > this.viewWidth) {
            right = this.viewWidth;
         }

         if(top < 0) {
            top = 0;
         }

         if(bottom > this.viewHeight) {
            bottom = this.viewHeight;
         }

         if(y < top) {
            if((scaledHeight += y - top) <= 0) {
               return;
            }

            srcY += (top - y) * stepY;
            y = top;
         }

         if(y + scaledHeight > bottom && (scaledHeight = bottom - y) <= 0) {
            return;
         }

         if(x < left) {
            if((scaledWidth += x - left) <= 0) {
               return;
            }

            srcX += (left - x) * stepX;
            x = left;
         }

         if(x + scaledWidth > right && (scaledWidth = right - x) <= 0) {
            return;
         }

         int dst = y * this.viewWidth + x;
         int dstSkip = this.viewWidth - scaledWidth;
         // A mirrored axis starts at the last source pixel plus 65535 fractional units and walks
         // backwards with a negated step.
         if(flipX) {
            srcX = (width - 1 << 16) + 65535 - srcX;
            stepX = -stepX;
         } else if(flipY) {
            srcY = (height - 1 << 16) + 65535 - srcY;
            stepY = -stepY;
         }

         this.ensureBuffer();
         if(packed) {
            int rowBytes = width + 1 >> 1;

            for(int row = scaledHeight; row > 0; --row) {
               int rowStart = (srcY >> 16) * rowBytes;
               int sx = srcX;

               for(int col = scaledWidth; col > 0; --col) {
                  short color;
                  // For packed data, sx >> 17 is the byte index (pixel / 2) and bit 16 is the
                  // pixel's parity: even pixels sit in the high nibble, odd ones in the low.
                  if((sx & 65536) == 0) {
                     color = palette[data[rowStart + (sx >> 17)] & 240];
                  } else {
                     color = palette[data[rowStart + (sx >> 17)] & 15];
                  }

                  if(color != 0) {
                     this.pixels[dst] = color;
                  }

                  ++dst;
                  sx += stepX;
               }

               srcY += stepY;
               dst += dstSkip;
            }
         } else {
            for(int row = scaledHeight; row > 0; --row) {
               int rowStart = (srcY >> 16) * width;
               int sx = srcX;

               for(int col = scaledWidth; col > 0; --col) {
                  short color;
                  if((color = palette[data[rowStart + (sx >> 16)]]) != 0) {
                     this.pixels[dst] = color;
                  }

                  ++dst;
                  sx += stepX;
               }

               srcY += stepY;
               dst += dstSkip;
            }
         }

         this.dirty = true;
      }
   }

   public void setVibrate(boolean value) {
   }

   /**
    * Host setting values above 32767 are read as signed 16-bit, so 65530 becomes -6 and can match
    * a negative soft-key code.
    */
   public void loadResources(MainMidlet host) {
      this.attachGame(host);
      this.resourceBytes = MainMidlet.loadResourceBytes(5);

      for(int i = 0; i < 2; ++i) {
         this.softKeyCodes[i] = host.findValue(5000 + i);
         if(this.softKeyCodes[i] > 32767) {
            this.softKeyCodes[i] -= 65536;
         }
      }
   }

   /**
    * Hook called by keyReleased after every release; it does nothing here.
    */
   public void onKeysChanged(long state) {
   }

   public long getKeyState() {
      return this.keyState;
   }

   /**
    * Keypad keys, including the soft keys, set only their own bit, and any other key goes through
    * getGameAction. In the default layout LEFT, RIGHT, UP, DOWN and FIRE reuse the bits of keys 4,
    * 6, 2, 8 and 5, so the joystick and keypad drive updateGame the same way.
    */
   public void keyPressed(int key) {
      int action = 0;
      if(key == this.softKeyCodes[0]) {
         this.keyState |= 16384L;
      } else if(key == this.softKeyCodes[1]) {
         this.keyState |= 32768L;
      } else if(key == KEY_NUM0) {
         this.keyState |= 1L;
      } else if(key == KEY_NUM1) {
         this.keyState |= 2L;
      } else if(key == KEY_NUM2) {
         this.keyState |= 4L;
      } else if(key == KEY_NUM3) {
         this.keyState |= 8L;
      } else if(key == KEY_NUM4) {
         this.keyState |= 16L;
      } else if(key == KEY_NUM5) {
         this.keyState |= 32L;
      } else if(key == KEY_NUM6) {
         this.keyState |= 64L;
      } else if(key == KEY_NUM7) {
         this.keyState |= 128L;
      } else if(key == KEY_NUM8) {
         this.keyState |= 256L;
      } else if(key == KEY_NUM9) {
         this.keyState |= 512L;
      } else if(key == KEY_POUND) {
         this.keyState |= 2048L;
      } else if(key == KEY_STAR) {
         this.keyState |= 1024L;
      } else {
         // getGameAction can throw for some key codes; action then stays 0 and no bit is set.
         try {
            action = this.getGameAction(key);
         } catch (Exception e) {
         }

         if(action == LEFT) {
            if(this.altKeyLayout) {
               this.keyState |= 4194304L;
            } else {
               this.keyState |= 16L;
            }
         } else if(action == RIGHT) {
            if(this.altKeyLayout) {
               this.keyState |= 8388608L;
            } else {
               this.keyState |= 64L;
            }
         } else if(action == UP) {
            if(this.altKeyLayout) {
               this.keyState |= 16777216L;
            } else {
               this.keyState |= 4L;
            }
         } else if(action == DOWN) {
            if(this.altKeyLayout) {
               this.keyState |= 33554432L;
            } else {
               this.keyState |= 256L;
            }
         } else if(action == FIRE) {
            if(this.altKeyLayout) {
               this.keyState |= 67108864L;
            } else {
               this.keyState |= 32L;
            }
         }
      }

      // handleKeys is only called when at least one bit is set.
      if(this.keyState != 0L) {
         this.handleKeys(this.keyState);
      }
   }

   /**
    * The game-action check and the key-code check run independently, so releasing a digit that
    * also maps to a game action clears both bits. Each mask is the complement of the bit set in
    * keyPressed; for example -17 clears bit 4 (value 16).
    */
   public final void keyReleased(int key) {
      int action = 0;

      try {
         action = this.getGameAction(key);
      } catch (Exception e) {
      }

      if(action == LEFT) {
         if(this.altKeyLayout) {
            this.keyState &= -4194305L;
         } else {
            this.keyState &= -17L;
         }
      } else if(action == RIGHT) {
         if(this.altKeyLayout) {
            this.keyState &= -8388609L;
         } else {
            this.keyState &= -65L;
         }
      } else if(action == UP) {
         if(this.altKeyLayout) {
            this.keyState &= -16777217L;
         } else {
            this.keyState &= -5L;
         }
      } else if(action == DOWN) {
         if(this.altKeyLayout) {
            this.keyState &= -33554433L;
         } else {
            this.keyState &= -257L;
         }
      } else if(action == FIRE) {
         if(this.altKeyLayout) {
            this.keyState &= -67108865L;
         } else {
            this.keyState &= -33L;
         }
      }

      if(key == KEY_NUM0) {
         this.keyState &= -2L;
      } else if(key == KEY_NUM1) {
         this.keyState &= -3L;
      } else if(key == KEY_NUM2) {
         this.keyState &= -5L;
      } else if(key == KEY_NUM3) {
         this.keyState &= -9L;
      } else if(key == KEY_NUM4) {
         this.keyState &= -17L;
      } else if(key == KEY_NUM5) {
         this.keyState &= -33L;
      } else if(key == KEY_NUM6) {
         this.keyState &= -65L;
      } else if(key == KEY_NUM7) {
         this.keyState &= -129L;
      } else if(key == KEY_NUM8) {
         this.keyState &= -257L;
      } else if(key == KEY_NUM9) {
         this.keyState &= -513L;
      } else if(key == KEY_POUND) {
         this.keyState &= -2049L;
      } else if(key == KEY_STAR) {
         this.keyState &= -1025L;
      } else if(key == this.softKeyCodes[0]) {
         this.keyState &= -16385L;
      } else if(key == this.softKeyCodes[1]) {
         this.keyState &= -32769L;
      }

      this.onKeysChanged(this.keyState);
   }

   public void setupGame(MainMidlet host) {
      this.loadResources(host);
   }

   /**
    * On host screen 7, any key press moves to screen 1 once loading has finished; on other screens
    * only the left soft key (bit 14) does. keyState is cleared in both branches, so the keys that
    * triggered it do not stay marked as held.
    */
   public void handleKeys(long state) {
      int screen = this.game.previousScreen;
      if(screen == 7) {
         if(this.loadProgress == 0) {
            this.game.navigate(1);
         }

         this.keyState = 0L;
      } else if((state & 16384L) > 0L) {
         if(this.loadProgress == 0) {
            this.game.navigate(1);
         }

         this.keyState = 0L;
      }

   }

   public void runLoop() {
      long last = System.currentTimeMillis();

      // Exits once stopThread clears gameThread or startThread replaces it.
      while(Thread.currentThread() == this.gameThread && this.gameThread != null) {
         long now = System.currentTimeMillis();
         long delta = (int)(now - last);
         last = now;
         // Repaint and serviceRepaints run every iteration even when updateGame was skipped, so
         // paint can set needsUpdate for the next pass.
         if(this.needsUpdate || !this.pauseWhenIdle) {
            this.updateGame(delta);
         }

         this.needsUpdate = false;
         this.repaint();
         this.serviceRepaints();

         try {
            // Sleeps the rest of frameInterval after this frame's work, but never less than 5 ms.
            Thread.sleep(Math.max(5L, this.frameInterval - (System.currentTimeMillis() - now)));
         } catch (Exception e) {
            System.out.println("ERRIR: " + e);
         }
      }

   }

   /**
    * The first call starts the loader thread; every later call drops the loader reference and
    * starts a fresh game thread.
    */
   public void startThread() {
      if(this.firstStart) {
         this.firstStart = false;
         this.loaderThread = new Thread(this);
         this.loaderThread.start();
      } else {
         this.loaderThread = null;
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

   }

   /**
    * runLoop sees the change on its next check; loadSplash never checks the fields and runs to the
    * end.
    */
   public void stopThread() {
      this.gameThread = null;
      this.loaderThread = null;
   }

   public void run() {
      Thread current = Thread.currentThread();
      if(current == this.loaderThread) {
         this.loadSplash();
      } else if(current == this.gameThread) {
         // Splash and bar images are only needed while loading, so they are released before the
         // loop starts.
         this.splashImage = null;
         this.barImage = null;
         System.gc();
         this.runLoop();
      }

   }

   /**
    * The first splash image is shown for two seconds, once per canvas. Image 2 then becomes the
    * loading background, and barImage copies the part of it under the bar so drawing it at
    * progress 100 erases the bar. loadAssets runs only if the host has not already loaded assets.
    */
   public void loadSplash() {
      try {
         if(!this.splashShown) {
            this.splashImage = this.game.loadImage(0);
            if(this.splashImage != null) {
               this.repaint();
               Thread.sleep(2000L);
            }

            this.splashShown = true;
         }
      } catch (Exception e) {
      }

      this.splashImage = this.game.loadImage(2);
      // Drawing the background shifted by minus barX and barY places the strip under the bar at
      // the new image's origin.
      this.barImage = Image.createImage(this.barWidth, this.barHeight);
      this.barImage.getGraphics().drawImage(this.splashImage, -this.barX, -this.barY, Graphics.TOP | Graphics.LEFT);
      this.repaint();
      if(!this.game.assetsLoaded) {
         this.loadAssets();
         this.game.assetsLoaded = true;
      }

   }

   /**
    * serviceRepaints forces the paint to finish before returning, and the short sleep lets the
    * screen update between loading steps.
    */
   public void showProgress(int progress) {
      this.loadProgress = progress;
      this.repaint();
      this.serviceRepaints();

      try {
         Thread.sleep(10L);
      } catch (Exception e) {
      }

   }

   /**
    * Only draws on host screen 7. The splash is painted once and then dropped, so later paints
    * only redraw the bar over it.
    */
   public void drawLoading(Graphics g) {
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      if(this.game.currentScreen == 7) {
         if(this.splashImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2, (this.getHeight() - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            this.splashImage = null;
         }

         if(this.loadProgress == 100) {
            if(this.barImage != null) {
               g.drawImage(this.barImage, this.barX, this.barY, Graphics.TOP | Graphics.LEFT);
            }
         } else if(this.loadProgress > 0) {
            g.setColor(this.barColor);
            // Bar fill is (progress - 1) percent of barWidth; with barWidth 126, progress 51 fills
            // 50 * 126 / 100 = 63 pixels, and progress 1 fills nothing.
            g.fillRect(this.barX, this.barY, (this.loadProgress - 1) * this.barWidth / 100, this.barHeight);
            g.setColor(this.barBorderColor);
            g.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
         }
      }

   }

   public void playIfEnabled(int id) {
      if(this.game.musicEnabled) {
         this.playEffect(id);
      }

   }

   public GameCanvas(MainMidlet host) {
      // The bar sits one pixel in from the left, five pixels tall, with its bottom one pixel above
      // the screen's bottom edge.
      this.barY = this.getHeight() - 6;
      this.barWidth = this.getWidth() - 2;
      this.barHeight = 5;
      this.pressedKeys = 0L;
      this.keys = -1L;
      this.holdMillis = 0;
      this.frameMillis = 0;
      this.setupGame(host);
      gameHost = host;

      // Sprite.layers is filled with eight empty vectors here, before any level creates sprites.
      for(int i = 0; i < 8; ++i) {
         Sprite.layers[i] = new Vector();
      }

   }

   public int getTotalScore() {
      return totalScore;
   }

   /**
    * Gives the garbage collector a 100 ms window before large allocations.
    */
   static void gcPause() {
      System.gc();

      try {
         Thread.sleep(100L);
      } catch (Exception e) {
      }

   }

   /**
    * Runs on the loader thread and reports progress through showProgress. The font image is 22
    * glyphs wide and two rows tall. Saved level, score and difficulty default to -1, 0 and 1 when
    * absent; a level of -1 makes the main menu jump straight to difficulty selection.
    */
   public void loadAssets() {
      this.barColor = 16777215;
      this.showProgress(1);
      gcPause();
      heartImage = gameHost.loadImage(21);
      fontImage = gameHost.loadImage(22);
      // Each line is one glyph row plus a pixel of spacing.
      glyphWidth = fontImage.getWidth() / 22;
      lineHeight = fontImage.getHeight() / 2 + 1;

      // Glyphs start at '0'; a few letters are wider than the rest.
      for(int i = 0; i < 44; ++i) {
         // Default advance is one pixel less than the cell; 'M' and 'W' get glyphWidth + 1 and 'N'
         // and 'Q' get glyphWidth, the same advances drawText uses.
         charWidths[i] = (byte)(glyphWidth - 1);
         char ch = (char)(i + 48);
         if(ch == 'M' || ch == 'W') {
            charWidths[i] = (byte)(charWidths[i] + 2);
         }

         if(ch == 'Q' || ch == 'N') {
            charWidths[i] = (byte)(charWidths[i] + 1);
         }
      }

      // Each startSound stops the previous sound, so the clips play in turn as the bar advances,
      // and stopSounds silences the last one.
      this.showProgress(10);
      this.playIfEnabled(128);
      this.showProgress(20);
      this.playIfEnabled(129);
      this.showProgress(30);
      this.playIfEnabled(130);
      this.showProgress(40);
      this.playIfEnabled(131);
      this.showProgress(50);
      this.playIfEnabled(132);
      this.showProgress(60);
      this.playIfEnabled(133);
      this.showProgress(70);
      this.playIfEnabled(134);
      this.showProgress(80);
      this.stopSounds();
      labelLevel = this.getLocalizedString(204);
      labelScore = this.getLocalizedString(203);
      labelDifficulty = this.getLocalizedString(212);
      String value;
      if((value = gameHost.getSetting("Level")) != null) {
         bestLevel = Integer.valueOf(value).intValue();
      } else {
         bestLevel = -1;
      }

      if((value = gameHost.getSetting("Score")) != null) {
         totalScore = Integer.valueOf(value).intValue();
      } else {
         totalScore = 0;
      }

      if((value = gameHost.getSetting("Difficult")) != null) {
         difficulty = Integer.valueOf(value).intValue();
      } else {
         difficulty = 1;
      }

      // One slot per entity type; loadTiles fills only the types a level uses.
      this.tiles = new SpriteSheet[119];
      // 100 erases the bar using the saved background strip; 0 then marks loading as finished for
      // handleKeys.
      this.showProgress(100);
      this.showProgress(0);
   }

   /**
    * Applies the side effects of entering a mode and then stores it; stopSounds runs first, so
    * each mode change silences the previous sound.
    */
   void setMode(int newMode) {
      this.stopSounds();
      if(newMode == 2) {
         this.playIfEnabled(134);
         // The check against the current mode awards the bonus and advances the level only on the
         // first entry into mode 2.
         if(mode != 2) {
            // Time bonus is remaining seconds times (difficulty + 1) / 2; with a 120 s limit,
            // 90000 ms elapsed and difficulty 2 it adds 30 * 3 / 2 = 45.
            score += (spawnData[spawnData.length - 1] - elapsed / 1000) * (difficulty + 1) / 2;
            scoreDirty = true;
            ++currentLevel;
            // totalScore only grows when a new best level is reached, so replaying an earlier
            // level adds nothing to it.
            if(currentLevel > bestLevel) {
               bestLevel = currentLevel;
               totalScore += score;
            }

            gameHost.putSetting("Level", "" + bestLevel, true);
            gameHost.putSetting("Score", "" + totalScore, true);
            gameHost.putSetting("Difficult", "" + difficulty, true);
         }
      }

      if(newMode == 3) {
         this.playIfEnabled(135);
      }

      // Once bestLevel reaches the host's level limit, the saved progress is reset to no level
      // unlocked and the host's game-over handling is called.
      if(newMode == 0) {
         this.stopSounds();
         int levelLimit = gameHost.findValue(10);
         if(bestLevel >= levelLimit) {
            bestLevel = -1;
            currentLevel = 0;
            gameHost.putSetting("Level", "" + bestLevel, true);
            gameHost.putSetting("Score", "" + totalScore, true);
            gameHost.putSetting("Difficult", "" + difficulty, true);
            gameHost.onGameOver();
         }
      }

      if(newMode == 6) {
         // Starts the level-select cursor at half of the best level reached.
         menuCursor = bestLevel / 2;
      }

      // The difficulty menu starts on its middle entry and resets the accumulated score.
      if(newMode == 5) {
         menuCursor = 1;
         totalScore = 0;
      }

      // The looping clip plays on the briefing screen until stopSounds is called by the next mode
      // change.
      if(newMode == 1) {
         this.playSound(133, true);
         hintShown = true;
      }

      mode = newMode;
   }

   /**
    * Marks which entity types the level uses and loads their sprite sheets, then loads the map
    * tile set. Types 83 to 87 are rewritten in entries to 80, 81, 66, 67 and 82, so they share
    * those sheets. Sheets not used by this level are released before loading, so old and new
    * sheets are not held together.
    */
   public void loadTiles() {
      boolean[] used = new boolean[this.tiles.length];

      for(int i = 0; i < entries.length / 8; ++i) {
         int type = entries[i * 8 + 0];
         if(type == 83) {
            type = 80;
         }

         if(type == 84) {
            type = 81;
         }

         if(type == 85) {
            type = 66;
         }

         if(type == 86) {
            type = 67;
         }

         if(type == 87) {
            type = 82;
         }

         entries[i * 8 + 0] = type;
         used[type] = true;
      }

      String tileFile;
      // Whether type 18 occurs picks the tile file; types 18 and 20 are then unmarked so no sprite
      // sheet is loaded for them.
      if(used[18]) {
         tileFile = "/_12.til";
      } else {
         tileFile = "/_14.til";
      }

      used[20] = false;
      used[18] = false;

      // Counting from 1 keeps progress below 99 while sheets load; with three sheets to load,
      // toLoad is 4 and progress reports 24, 49 and 74.
      int toLoad = 1;
      for(int i = 0; i < used.length; ++i) {
         if(used[i] && this.tiles[i] == null) {
            ++toLoad;
         }

         if(!used[i] && this.tiles[i] != null) {
            this.tiles[i] = null;
         }
      }

      gcPause();

      int loaded = 1;
      for(int i = 0; i < used.length; ++i) {
         if(used[i] && this.tiles[i] == null) {
            this.setLoadProgress(loaded * 99 / toLoad);
            ++loaded;
            this.tiles[i] = SpriteSheet.load(gameHost, i);
         }
      }

      // The tile set is loaded last, after sheets have been freed and reloaded, and uses the map's
      // cell counts to decide which tiles to keep.
      this.loadTileSet(tileFile, mapData, mapWidth, mapHeight);
   }

   /**
    * Same pattern as showProgress, but drives the in-game loading bar that drawFrame shows while
    * loading is set.
    */
   void setLoadProgress(int percent) {
      loadPercent = percent;
      this.repaint();
      this.serviceRepaints();

      try {
         Thread.sleep(10L);
      } catch (Exception e) {
      }

   }

   /**
    * Leaves the briefing mode set, with a cleared score, ammo refilled and the map centred.
    * drawFrame shows its loading bar while loading is set; level data comes from a level-dependent
    * resource file.
    */
   void startLevel(int level) {
      // References to the previous level are released and collected before the new level's arrays
      // are allocated.
      loading = true;
      lines = null;
      this.tileBytes = null;
      this.tileCache = null;
      entries = null;
      spawnData = null;
      mapData = null;
      Sprite.clearAll();
      gcPause();
      this.setMode(1);
      scrollX = this.getWidth() / 2 << 8;
      scrollY = this.getHeight() / 2 << 8;
      score = 0;
      levelProgress = 0;
      damage = 0;
      stepMillis = 0;
      elapsed = 0;
      lastElapsed = -1000;
      lastShot = 0;
      ammoDirty = true;
      scoreDirty = true;
      ammo = maxAmmo;
      steadiness = 0;
      velX = 0;
      velY = 0;
      MainMidlet.clearResourceCache();
      // Level data for levels up to 4 and above 4 sits in different resource files; the owner is
      // switched back to the main file right after the read.
      MainMidlet.setResourceOwner(gameHost, level <= 4?"/res1.raw":"/res2.raw");
      byte[] data = MainMidlet.loadResourceBytes(32 + level);
      MainMidlet.clearResourceCache();
      MainMidlet.setResourceOwner(gameHost, "/res.raw");
      int pos = 0;
      // Layout: width byte, height byte, width * height map bytes, then an entity count and 8 ints
      // per entity, then a spawn count and 4 ints per spawn.
      mapWidth = data[pos++];
      mapHeight = data[pos++];
      mapData = new byte[mapWidth * mapHeight];

      for(int row = 0; row < mapHeight; ++row) {
         for(int col = 0; col < mapWidth; ++col) {
            mapData[row * mapWidth + col] = data[pos++];
         }
      }

      // Centres the scroll on the map in 1/256 pixels; a 20 by 20 map of 32-pixel tiles starts at
      // 320 * 256 = 81920.
      scrollX = mapWidth * tileWidth * 256 / 2;
      scrollY = mapHeight * tileHeight * 256 / 2;
      // Counts and values are stored as little-endian 32-bit integers.
      int entryCount = (255 & data[pos++]) + ((255 & data[pos++]) << 8) + ((255 & data[pos++]) << 16) + ((255 & data[pos++]) << 24);
      entries = new int[8 * entryCount];

      for(int i = 0; i < entryCount; ++i) {
         for(int j = 0; j < 8; ++j) {
            // Bytes 10 00 00 00 would decode to 16, least significant byte first.
            entries[i * 8 + j] = (255 & data[pos + 0]) + ((255 & data[pos + 1]) << 8) + ((255 & data[pos + 2]) << 16) + ((255 & data[pos + 3]) << 24);
            pos += 4;
         }
      }

      spawnIndex = 0;
      int spawnCount = (255 & data[pos++]) + ((255 & data[pos++]) << 8) + ((255 & data[pos++]) << 16) + ((255 & data[pos++]) << 24);
      spawnData = new int[spawnCount * 4];

      for(int i = 0; i < spawnCount; ++i) {
         for(int j = 0; j < 4; ++j) {
            spawnData[i * 4 + j] = (255 & data[pos++]) + ((255 & data[pos++]) << 8) + ((255 & data[pos++]) << 16) + ((255 & data[pos++]) << 24);
         }
      }

      // Sprite sheets and tiles can only be loaded after entries and mapData are filled, since
      // both decide which assets are needed.
      this.loadTiles();
      System.gc();
      loading = false;
   }

   public void showGameMenu() {
      this.setMode(4);
   }

   /**
    * Fires only with ammo left and at least shotInterval ms since the last shot. Layers are
    * hit-tested from 5 down to 0 and the search stops at the first layer reporting a hit, so only
    * the topmost layer with a target is struck.
    */
   void tryShoot(int x, int y) {
      if(ammo > 0 && lastShot + shotInterval <= elapsed) {
         this.playIfEnabled(128);
         --ammo;
         ammoDirty = true;
         lastShot = elapsed;
         new Sprite(this, x, y, 0);

         for(int layer = 5; layer >= 0; --layer) {
            if(Sprite.handleHit(this, layer, x, y)) {
               return;
            }
         }

      }
   }

   /**
    * newly pressed keys are those set now but not last frame. In the masks below, 4, 256 and 32
    * are the bits of keys 2, 8 and 5, which in the default layout also receive UP, DOWN and FIRE.
    */
   public void updateGame(long delta) {
      this.frameMillis = (int)delta;
      this.prevKeys = this.keys;
      this.keys = this.getKeyState();
      this.pressedKeys = this.keys & ~this.prevKeys;
      // Level select: the cursor stays between 0 and bestLevel, and fire starts the chosen level.
      if(mode == 6) {
         if((this.pressedKeys & 256L) != 0L && ++menuCursor > bestLevel) {
            menuCursor = bestLevel;
         }

         if((this.pressedKeys & 4L) != 0L && --menuCursor < 0) {
            menuCursor = 0;
         }

         if((this.pressedKeys & 32L) != 0L) {
            currentLevel = menuCursor;
            this.startLevel(currentLevel);
         }
      } else if(mode == 4) {
         if((this.pressedKeys & 256L) != 0L && ++menuCursor > 2) {
            menuCursor = 2;
         }

         if((this.pressedKeys & 4L) != 0L && --menuCursor < 0) {
            menuCursor = 0;
         }

         // With no level unlocked, the main menu forwards straight to difficulty selection.
         if(bestLevel == -1) {
            this.setMode(5);
         }

         if((this.pressedKeys & 32L) != 0L) {
            // Entry 0 continues at the best level, entry 1 resets progress and asks for
            // difficulty, and entry 2 opens level select.
            if(menuCursor == 0) {
               currentLevel = bestLevel;
               this.startLevel(currentLevel);
            }

            if(menuCursor == 1) {
               currentLevel = 0;
               bestLevel = 0;
               totalScore = 0;
               this.setMode(5);
            }

            if(menuCursor == 2) {
               this.setMode(6);
            }
         }
      } else if(mode == 5) {
         if((this.pressedKeys & 256L) != 0L && ++menuCursor > 2) {
            menuCursor = 2;
         }

         if((this.pressedKeys & 4L) != 0L && --menuCursor < 0) {
            menuCursor = 0;
         }

         if((this.pressedKeys & 32L) != 0L) {
            difficulty = menuCursor;
            this.startLevel(currentLevel);
         }
      } else if(mode == 1) {
         // Briefing: fire starts play, and held up or down scrolls the text by one line per frame,
         // within the lines that don't fit on screen.
         if((this.pressedKeys & 32L) != 0L) {
            this.setMode(0);
         }

         if((this.keys & 256L) != 0L && firstLine < lineCount - visibleLines) {
            ++firstLine;
         }

         if((this.keys & 4L) != 0L && firstLine > 0) {
            --firstLine;
         }
      } else if(mode == 0 || mode == 2 || mode == 3) {
         // The three play-view modes share scrolling, spawning and shake; only mode 0 advances
         // elapsed and the sprites.
         stepMillis = (int)(stepMillis + delta);
         timer = (int)(timer + delta);

         // Creates every spawn whose time is due; the loop stops at the first spawn not yet due,
         // so spawnData must be in time order.
         for(int spawn = spawnIndex; spawn < spawnData.length / 4 && spawnData[spawn * 4 + 3] * 1000 <= elapsed; ++spawn) {
            new Sprite(this, spawnData[spawn * 4 + 1], spawnData[spawn * 4 + 2], spawnData[spawn * 4 + 0]);
            ++spawnIndex;
         }

         // Acceleration grows the longer a key is held.
         int acceleration = 128000 * (this.holdMillis + 250) / 1250;
         // acceleration above uses last frame's hold time: 0 ms gives 128000 * 250 / 1250 = 25600
         // (100 pixels per second squared), and the 1000 ms cap gives 128000.
         if(this.keys != 0L) {
            this.holdMillis = (int)(this.holdMillis + delta);
         } else {
            this.holdMillis = 0;
         }

         if(this.holdMillis > 1000) {
            this.holdMillis = 1000;
         }

         // Keys 1, 4 and 7 push left and 3, 6 and 9 push right; keys 1, 2 and 3 push up and 7, 8
         // and 9 push down, so corner keys move diagonally.
         if((this.keys & 2L) != 0L || (this.keys & 128L) != 0L || (this.keys & 16L) != 0L) {
            velX = (int)(velX - acceleration * delta / 1000L);
         }

         if((this.keys & 8L) != 0L || (this.keys & 512L) != 0L || (this.keys & 64L) != 0L) {
            velX = (int)(velX + acceleration * delta / 1000L);
         }

         if((this.keys & 2L) != 0L || (this.keys & 8L) != 0L || (this.keys & 4L) != 0L) {
            velY = (int)(velY - acceleration * delta / 1000L);
         }

         if((this.keys & 128L) != 0L || (this.keys & 512L) != 0L || (this.keys & 256L) != 0L) {
            velY = (int)(velY + acceleration * delta / 1000L);
         }

         if(mode == 0) {
            lastElapsed = elapsed;
            elapsed = (int)(elapsed + delta);
            Sprite.update(this);
            if((this.pressedKeys & 32L) != 0L) {
               // Shoots at the whole-pixel camera position, which includes the current shake.
               this.tryShoot(cameraX >> 8, cameraY >> 8);
            }

            // Key 0 or the right soft key starts a reload unless the clip is full or a reload is
            // already running.
            if((this.pressedKeys & 1L) != 0L || (this.pressedKeys & 32768L) != 0L) {
               if(ammo != maxAmmo && ammo != -1) {
                  this.playIfEnabled(130);
                  lastShot = elapsed;
                  ammo = -1;
                  ammoDirty = true;
               }
            }
         } else if(mode == 3) {
            // On either end screen fire starts currentLevel; entering mode 2 already advanced it,
            // so that restarts at the next level.
            if((this.pressedKeys & 32L) != 0L) {
               this.startLevel(currentLevel);
            }
         } else if(mode == 2 && (this.pressedKeys & 32L) != 0L) {
            this.startLevel(currentLevel);
         }

         scrollX = (int)(scrollX + velX * delta / 1000L);
         scrollY = (int)(scrollY + velY * delta / 1000L);
         // The shake is interpolated over the second as timer runs, then scaled by (10000 -
         // steadiness) / 5000: doubled at steadiness 0 and scaled to 0.4 at 8000.
         shakeX = (prevTargetX + (targetX - prevTargetX) * timer / 1000) * (10000 - steadiness) / 5000;
         shakeY = (prevTargetY + (targetY - prevTargetY) * timer / 1000) * (10000 - steadiness) / 5000;
         // The scroll is kept at least two thirds of a screen plus one tile from each map edge; on
         // a 128-pixel-wide screen that is 85 + 32 = 117 pixels, or 117 << 8 in fixed point.
         int marginX = this.getWidth() * 2 / 3;
         int marginY = this.getHeight() * 2 / 3;
         int minX = marginX + tileWidth << 8;
         int minY = marginY + tileHeight << 8;
         int maxX = mapWidth * tileWidth - marginX - tileWidth << 8;
         int maxY = mapHeight * tileHeight - marginY - tileHeight << 8;
         if(scrollX < minX) {
            scrollX = minX;
         }

         if(scrollY < minY) {
            scrollY = minY;
         }

         if(scrollX > maxX) {
            scrollX = maxX;
         }

         if(scrollY > maxY) {
            scrollY = maxY;
         }

         // The shake is added after clamping, so the camera can sway slightly past the scroll
         // limits.
         cameraX = scrollX + shakeX;
         cameraY = scrollY + shakeY;
         viewOffX = (cameraX >> 8) - marginX;
         viewOffY = (cameraY >> 8) - marginY;
         // Once per second, new shake targets are picked within plus or minus range, which is 2048
         // (8 pixels) on the middle difficulty, half that on difficulty 0 and 2730 on difficulty
         // 2.
         if(timer > 1000) {
            timer -= 1000;
            prevTargetX = targetX;
            prevTargetY = targetY;
            int range = 2048;
            if(difficulty == 0) {
               range /= 2;
            } else if(difficulty == 2) {
               range = range * 4 / 3;
            }

            int span = range * 2;
            targetX = MainMidlet.nextRandom(span) - range;
            targetY = MainMidlet.nextRandom(span) - range;
            if(targetY < -span) {
               targetY = -span;
            }

            if(targetX < -span) {
               targetX = -span;
            }

            if(targetY > span) {
               targetY = span;
            }

            if(targetX > span) {
               targetX = span;
            }
         }

         // During a reload, ammoDirty is raised each time elapsed crosses a quarter of reloadTime
         // so the reload bar redraws, and ammo refills once reloadTime has passed since lastShot.
         if(ammo == -1) {
            if((elapsed - lastShot) / (reloadTime / 4) != (lastElapsed - lastShot) / (reloadTime / 4)) {
               ammoDirty = true;
            }

            if(lastShot + reloadTime < elapsed) {
               ammo = maxAmmo;
               ammoDirty = true;
            }
         }

         // Physics runs in fixed 30 ms steps, several per frame after a long frame, so damping
         // does not depend on the frame rate.
         while(stepMillis > 30) {
            stepMillis -= 30;
            // Steadiness loses 3 for every 128 units of combined speed and regains 100 per step,
            // then is clamped to 0..8000.
            steadiness -= (Math.abs(velX) + Math.abs(velY)) / 128 * 3;
            steadiness += 100;
            if(steadiness < 0) {
               steadiness = 0;
            }

            if(steadiness > 8000) {
               steadiness = 8000;
            }

            // Friction of 100 pulls each velocity towards zero without crossing it, then 15/16
            // scaling damps what remains.
            int friction = 100;
            if(velX > 0) {
               velX -= friction;
               if(velX < 0) {
                  velX = 0;
               }
            }

            if(velY > 0) {
               velY -= friction;
               if(velY < 0) {
                  velY = 0;
               }
            }

            if(velX < 0) {
               velX += friction;
               if(velX > 0) {
                  velX = 0;
               }
            }

            if(velY < 0) {
               velY += friction;
               if(velY > 0) {
                  velY = 0;
               }
            }

            velX = velX * 15 / 16;
            velY = velY * 15 / 16;
         }

      }
   }

   /**
    * Each glyph is drawn by clipping to its cell and drawing the whole font image shifted so the
    * glyph lands there; column is (char - '0') % 22 and row is (char - '0') / 22. Advances are
    * glyphWidth - 1 normally, glyphWidth for 'N' and 'Q', and glyphWidth + 1 for 'M' and 'W',
    * matching charWidths. For '/', the index is -1, the image lands one cell to the right of the
    * clip, and the cell stays blank.
    */
   void drawText(Graphics g, int x, int y, String text) {
      int glyphHeight = fontImage.getHeight() / 2;
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         int ch = text.charAt(i);
         if(ch == 'M' || ch == 'W') {
            ++x;
         }

         ch -= 48;
         g.setClip(x, y, glyphWidth, glyphHeight);
         g.drawImage(fontImage, x - ch % 22 * glyphWidth, y - ch / 22 * glyphHeight, 0);
         ch += 48;
         if(ch != 'M' && ch != 'N' && ch != 'Q' && ch != 'W') {
            --x;
         }

         x += glyphWidth;
      }

      // Restores a full-screen clip so later drawing is not confined to the last glyph cell.
      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   void drawScore() {
      scoreDirty = false;
      this.drawText(this.screenGraphics, 0, 0, "" + score);
   }

   void drawTimer() {
      // Remaining seconds are the level limit minus whole elapsed seconds; 75 left renders as
      // "01[15" with '[' drawn as the colon.
      int secondsLeft = spawnData[spawnData.length - 1] - elapsed / 1000;
      int minutes = secondsLeft / 60;
      int seconds = secondsLeft % 60;
      Graphics g = this.screenGraphics;
      // Right-aligns space for five glyphs, enough for the mm:ss text.
      int x = this.getWidth() - 5 * glyphWidth;
      String text = "";
      // '[' is the font's colon glyph.
      if(minutes < 10) {
         text = text + "0" + minutes + "[";
      } else {
         text = text + minutes + "[";
      }

      if(seconds < 10) {
         text = text + "0" + seconds;
      } else {
         text = text + seconds;
      }

      this.drawText(g, x, 0, text);
   }

   void drawAmmo() {
      ammoDirty = false;
      // During a reload, shows one '=' per quarter of reloadTime since the last shot, one
      // immediately; at 1600 ms into a 2000 ms reload four are drawn.
      if(ammo == -1) {
         String bar = "";

         for(int i = 0; lastShot + reloadTime / 4 * i <= elapsed; ++i) {
            bar = bar + '=';
         }

         this.drawText(this.screenGraphics, 0, this.getHeight() - lineHeight, bar);
         return;
      }

      // Hearts are stacked from the bottom: heart i goes to slot i - ammo + maxAmmo, so with 3 of
      // 7 left they fill the lowest slots 4, 5 and 6.
      int top = this.getHeight() - heartImage.getHeight() * maxAmmo;

      for(int i = 0; i < ammo; ++i) {
         this.screenGraphics.drawImage(heartImage, 0, top + (i - ammo + maxAmmo) * heartImage.getHeight(), 0);
      }

   }

   /**
    * Sums charWidths per character; text must already be mapped into the font's '0' to '[' range,
    * as getLocalizedString does.
    */
   int measureText(String text) {
      int length = text.length();
      int width = 0;

      for(int i = 0; i < length; ++i) {
         width += charWidths[text.charAt(i) - 48];
      }

      return width;
   }

   // Splits text into lines; '/' forces a break, '@' (space) and '<' (dash) are break points.
   void wrapText(String text, int maxWidth, int height) {
      // Fills at most 100 lines. visibleLines is how many lines fit in the given height, reduced
      // to the line count at the end.
      lines = new String[100];
      firstLine = 0;
      visibleLines = height / lineHeight;
      int pos = 0;
      int line = -1;
      int breakPos = 0;
      int lineWidth = maxWidth + 1;

      while(pos < text.length()) {
         if(lineWidth > maxWidth) {
            if(line != -1) {
               // An overflowing line is cut back to the last break point, and pos rewinds to just
               // after it so the cut text is laid out again on the next line.
               lines[line] = lines[line].substring(0, lines[line].length() - (pos - breakPos));
            }

            ++line;
            lines[line] = "";
            lineWidth = 0;
            pos = breakPos;
         } else {
            char ch = text.charAt(pos);
            lines[line] = lines[line] + ch;
            ++pos;
            // A '/' stays at the end of its line, where drawText renders it blank, and adds no
            // width.
            if(ch == '/') {
               ++line;
               lines[line] = "";
               lineWidth = 0;
            } else {
               lineWidth += charWidths[ch - 48];
               if(ch == '@' || ch == '<') {
                  breakPos = pos;
               }
            }
         }
      }

      lineCount = line + 1;
      if(visibleLines > lineCount) {
         visibleLines = lineCount;
      }

   }

   void drawMenu(Graphics g, String[] items) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      // Writes the selection markers into the caller's array, so items must be rebuilt for each
      // paint.
      items[menuCursor] = ">" + items[menuCursor] + "?";

      for(int i = 0; i < items.length; ++i) {
         // Items are centred horizontally, and the list is shifted vertically so the selected item
         // always sits on the screen's middle line.
         this.drawText(g, this.getWidth() - this.measureText(items[i]) >> 1, (this.getHeight() - lineHeight >> 1) + (i - menuCursor) * lineHeight + 1, items[i]);
      }

   }

   // Maps text onto the bitmap font's glyph set; unsupported characters become '@' (space).
   String getLocalizedString(int id) {
      // The font only has '0' to '[', so text is upper-cased and punctuation is swapped for glyphs
      // standing in for it: space to '@', '.' to '=', ',' to ';', '-' to '<', ':' to '[' and '!'
      // to ':'.
      String text = gameHost.getText(id).toUpperCase().replace(' ', '@').replace('.', '=').replace(',', ';').replace('-', '<').replace(':', '[').replace('!', ':');

      for(int i = 0; i < text.length(); ++i) {
         int index = text.charAt(i) - 48;
         // Index -1 is '/', kept as the forced line break; every other out-of-range character is
         // replaced by '@' throughout the string.
         if((index < 0 || index >= 44) && index != -1) {
            text = text.replace(text.charAt(i), '@');
         }
      }

      return text;
   }

   public void drawFrame(Graphics g) {
      // Any host screen other than 2 gets the loading screen instead.
      if(this.game.currentScreen != 2) {
         this.drawLoading(g);
         return;
      }

      this.screenGraphics = g;
      // While startLevel or loadTiles is running, only the black screen and the white loadPercent
      // bar are drawn.
      if(loading) {
         int width = this.getWidth();
         int height = this.getHeight();
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, width, height);
         g.setColor(255, 255, 255);
         g.fillRect(5, height - 15, (width - 10) * loadPercent / 100, 10);
         return;
      }

      if(mode == 6) {
         String[] items = new String[bestLevel + 1];
         String prefix = this.getLocalizedString(211);

         for(int i = 0; i <= bestLevel; ++i) {
            items[i] = prefix + (i + 1);
         }

         this.drawMenu(g, items);
         return;
      }

      if(mode == 4) {
         String[] items = new String[3];
         items[0] = this.getLocalizedString(208);
         items[1] = this.getLocalizedString(209);
         items[2] = this.getLocalizedString(210);
         this.drawMenu(g, items);
      } else if(mode == 5) {
         String[] items = new String[3];
         items[0] = this.getLocalizedString(205);
         items[1] = this.getLocalizedString(206);
         items[2] = this.getLocalizedString(207);
         this.drawMenu(g, items);
      } else if(mode == 1) {
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(255, 0, 0);
         // lines is null after startLevel, so the briefing text is wrapped once per level and then
         // reused on each paint.
         if(lines == null) {
            this.wrapText(this.getLocalizedString(220 + currentLevel), this.getWidth(), this.getHeight());
         }

         g.setColor(0, 0, 0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         viewOffX = (scrollX >> 8) - this.getWidth() / 2;
         viewOffY = (scrollY >> 8) - this.getHeight() / 2;

         // Stops at visibleLines or at the first line that would pass the bottom edge, starting
         // from the scroll position firstLine.
         for(int i = 0; i < visibleLines && (i + 1) * lineHeight <= this.getHeight(); ++i) {
            this.drawText(g, 0, i * lineHeight, lines[i + firstLine]);
         }
      } else if(mode == 0 || mode == 2 || mode == 3) {
         // Clearing lines makes the briefing rewrap for the next level.
         lines = null;
         int height = this.getHeight();
         int width = this.getWidth();

         // Visible sprites are collected for each layer once per frame, before the strips are
         // drawn.
         for(int layer = 0; layer < 7; ++layer) {
            Sprite.collectVisible(this, layer, -viewOffX, -viewOffY);
         }

         // The screen is rendered in four horizontal strips to keep the pixel buffer small.
         for(int strip = 0; strip < 4; ++strip) {
            // Each of four horizontal strips re-renders every layer into a buffer a quarter of the
            // screen tall. On a 128-pixel screen the strips start at rows 0, 32, 64 and 96.
            this.attachGraphics(g, 0, strip * height / 4, width, height / 4);
            Sprite.drawLayer(this, g, 0, -viewOffX, -viewOffY);
            Sprite.drawLayer(this, g, 1, -viewOffX, -viewOffY);
            // The map is drawn between sprite layers 1 and 2 at 3/4 of the view offset, so it
            // scrolls slower than the sprites.
            this.drawMap(-viewOffX * 3 / 4, -viewOffY * 3 / 4, mapData, mapWidth, mapHeight);
            Sprite.drawLayer(this, g, 2, -viewOffX, -viewOffY);
            Sprite.drawLayer(this, g, 3, -viewOffX, -viewOffY);
            Sprite.drawLayer(this, g, 4, -viewOffX, -viewOffY);
            Sprite.drawLayer(this, g, 5, -viewOffX, -viewOffY);
            Sprite.drawLayer(this, g, 6, -viewOffX, -viewOffY);
            this.flushPixels(g);
         }

         // The HUD and crosshair are drawn straight to the screen after the strips, with a
         // full-screen clip.
         g.setClip(0, 0, width, height);
         this.drawAmmo();
         this.drawScore();
         this.drawTimer();
         int centerX = width / 2;
         int centerY = height / 2;
         // Crosshair: four 5-pixel arms from 3 to 7 pixels out from the screen centre.
         g.setColor(64, 128, 128);
         g.drawLine(centerX - 7, centerY, centerX - 3, centerY);
         g.drawLine(centerX + 7, centerY, centerX + 3, centerY);
         g.drawLine(centerX, centerY - 7, centerX, centerY - 3);
         g.drawLine(centerX, centerY + 7, centerX, centerY + 3);
         // Mode 2 adds a title and the total score over the play view; mode 3 adds only a title.
         if(mode == 2) {
            String title = this.getLocalizedString(201);
            this.drawText(g, (this.getWidth() - this.measureText(title)) / 2, (this.getHeight() - lineHeight) / 3, title);
            String scoreText = labelScore + totalScore;
            this.drawText(g, (this.getWidth() - this.measureText(scoreText)) / 2, (this.getHeight() - lineHeight) / 3 + lineHeight, scoreText);
            return;
         }

         if(mode == 3) {
            String title = this.getLocalizedString(202);
            this.drawText(g, (this.getWidth() - this.measureText(title)) / 2, (this.getHeight() - lineHeight) / 3, title);
         }
      }
   }

   /**
    * Unlike the constructor's path through attachGame, disables the row-buffer reset, so each
    * strip's contents come only from what is drawn into it.
    */
   public void attachGraphics(Graphics g, int x, int y, int width, int height) {
      this.drawGraphics = g;
      this.directGraphics = DirectUtils.getDirectGraphics(g);
      this.useRowBuffer = false;
      this.setBounds(x, y, width, height);
      this.ensureBuffer();
   }

   // Loads the tile set; tiles without transparency are pre-converted to colors (state 2), others stay packed (state 1).
   public void loadTileSet(String path, byte[] map, int mapW, int mapH) {
      // File layout: tile columns, tile rows, tile count and palette count bytes, one palette
      // index byte per tile, 16 big-endian 16-bit colours per palette, then columns * rows / 2
      // packed bytes per tile. Any exception is swallowed, leaving whatever was built before it.
      try {
         InputStream in = path.getClass().getResourceAsStream(path);
         this.tileColumns = in.read();
         this.tileRowCount = in.read();
         this.tileCount = in.read();
         int paletteCount = in.read();
         int[] useCounts = new int[this.tileCount];

         // Counts how many map cells use each tile; cell value v refers to tile v - 1.
         for(int i = 0; i < map.length; ++i) {
            byte tile = map[i];
            if(tile != 0) {
               ++useCounts[tile - 1];
            }
         }

         this.tileBytes = new byte[this.tileCount][];
         this.tileCache = new short[this.tileCount][];
         this.tilePaletteIndex = new byte[this.tileCount];
         this.tileState = new byte[this.tileCount];
         this.palettes = new short[paletteCount][];
         in.read(this.tilePaletteIndex);
         boolean[] paletteUsed = new boolean[paletteCount];

         for(int p = 0; p < paletteCount; ++p) {
            this.palettes[p] = new short[256];

            // Each color is stored at both the low and high nibble index.
            for(int c = 0; c < 16; ++c) {
               // Storing each colour at c and c << 4 lets a byte masked with 15 or with 240 index
               // the palette directly.
               short color = (short)((in.read() & 255) << 8 | (in.read() & 255) << 0);
               short[] palette = this.palettes[p];
               this.palettes[p][c << 4] = color;
               palette[c] = color;
            }
         }

         int unusedTiles = 0;
         int packedTiles = 0;
         int cachedTiles = 0;
         int distinctTiles = 0;

         // distinctTiles counts the tile types the map actually uses, which decides whether
         // single-use tiles get cached.
         for(int i = 0; i < this.tileCount; ++i) {
            if(useCounts[i] != 0) {
               ++distinctTiles;
            }
         }

         for(int i = 0; i < this.tileCount; ++i) {
            if(useCounts[i] > 0) {
               this.tileBytes[i] = new byte[this.tileColumns * this.tileRowCount / 2];
               in.read(this.tileBytes[i]);
               short[] palette = this.palettes[this.tilePaletteIndex[i]];
               boolean hasTransparency = false;

               for(int p = 0; p < this.tileColumns * this.tileRowCount; p += 2) {
                  byte value = this.tileBytes[i][p / 2];
                  // 61440 masks the alpha bits of a 4444 colour; any pixel whose alpha bits are
                  // not all set makes the tile count as transparent.
                  if((palette[value >> 4 & 15] & 61440) != 61440) {
                     hasTransparency = true;
                  }

                  if((palette[value >> 0 & 15] & 61440) != 61440) {
                     hasTransparency = true;
                  }
               }

               // Opaque tiles are converted to colours if used more than once, or for any tile
               // when fewer than 35 distinct tiles are used. drawMap can then copy their rows
               // directly; the packed bytes are released.
               if(!hasTransparency && (useCounts[i] > 1 || distinctTiles < 35)) {
                  this.tileCache[i] = new short[this.tileColumns * this.tileRowCount];

                  for(int p = 0; p < this.tileColumns * this.tileRowCount; p += 2) {
                     byte value = this.tileBytes[i][p >> 1];
                     this.tileCache[i][p + 0] = palette[value & 240];
                     this.tileCache[i][p + 1] = palette[value & 15];
                  }

                  this.tileBytes[i] = null;
                  this.tileState[i] = 2;
                  ++cachedTiles;
               } else {
                  this.tileState[i] = 1;
                  paletteUsed[this.tilePaletteIndex[i]] = true;
                  ++packedTiles;
               }
            } else {
               // Tiles with palette index -1 have no data block in the file, so only tiles with a
               // palette are skipped over.
               if(this.tilePaletteIndex[i] != -1) {
                  in.skip(this.tileColumns * this.tileRowCount / 2);
               }

               this.tileState[i] = 0;
               ++unusedTiles;
            }
         }

         // Palettes used only by cached tiles are dropped, since those tiles already hold final
         // colours.
         for(int p = 0; p < paletteCount; ++p) {
            if(!paletteUsed[p]) {
               this.palettes[p] = null;
            }
         }

      } catch (Exception e) {
      }
   }

   /**
    * Draws only the cells that overlap the buffer. With cell size 24 and the map left edge at -50,
    * the first column is 50 / 24 = 2, and on a 128-wide buffer the last is (128 + 50 + 23) / 24 =
    * 8. Cached tiles are copied row by row, clipped to the buffer. Packed tiles go through
    * drawTile in screen coordinates and skip colour-0 pixels.
    */
   public void drawMap(int x, int y, byte[] map, int mapW, int mapH) {
      this.dirty = true;
      int left = x - this.clipX;
      int top = y - this.clipY;
      int width = this.viewWidth;
      int height = this.viewHeight;
      int cellWidth = blockWidth;
      int cellHeight = blockHeight;
      int firstCol = left * cellWidth < 0?-left / cellWidth:0;
      int firstRow = top * cellHeight < 0?-top / cellHeight:0;
      int lastCol = left + mapW * cellWidth - cellWidth + 1 > width?(width - left + cellWidth - 1) / cellWidth:mapW;
      int lastRow = top + mapH * cellHeight - cellHeight + 1 > height?(height - top + cellHeight - 1) / cellHeight:mapH;

      for(int row = firstRow; row < lastRow; ++row) {
         for(int col = firstCol; col < lastCol; ++col) {
            // Cell value 0 gives tile -1 and leaves the buffer unchanged there.
            int tile = map[col + row * mapW] - 1;
            if(tile == -1) {
               continue;
            }

            int tileX = left + col * cellWidth;
            int tileY = top + row * cellHeight;
            if(this.tileState[tile] != 1) {
               int startX = tileX < 0?-tileX:0;
               int startY = tileY < 0?-tileY:0;
               int endX = tileX + cellWidth > width?width - tileX:cellWidth;
               int endY = tileY + cellHeight > height?height - tileY:cellHeight;
               // Cached rows are read with a stride of tileColumns but copied for at most
               // cellWidth pixels, so the tile set's column count must equal blockWidth.
               int dst = tileX + tileY * width + startY * width;
               int src = startY * this.tileColumns;

               for(int r = startY; r < endY; ++r) {
                  System.arraycopy(this.tileCache[tile], src + startX, this.pixels, dst + startX, endX - startX);
                  dst += width;
                  src += this.tileColumns;
               }
            } else {
               this.drawTile(this.drawGraphics, this.tileBytes[tile], true, cellWidth, cellHeight, this.palettes[this.tilePaletteIndex[tile]], tileX + this.clipX, tileY + this.clipY, false, false, this.clipX, this.clipY, this.clipX + this.viewWidth, this.clipY + this.viewHeight);
            }
         }
      }

   }

   static {
      // Reload takes four shot intervals; charWidths is allocated here and filled by loadAssets
      // once the font image is known.
      reloadTime = shotInterval * 4;
      glyphWidth = 4;
      lineHeight = 5;
      loadIndex = 0;
      charWidths = new byte[44];
      loadPercent = 0;
      loading = false;
   }
}
