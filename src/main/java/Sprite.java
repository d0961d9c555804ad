/*
 * Keeps every live sprite in static per-layer vectors and drives each one from an 8-int record in
 * GameCanvas.entries chosen by its dataIndex. Building a sprite adds it to the front of its layer
 * and applies the record's effect. update moves sprites each tick and replaces expired ones with
 * their follow-up records. handleHit removes a hittable sprite under a point and spawns its hit
 * follow-up. For drawing, collectVisible must fill drawLayers for a layer before drawLayer paints
 * it, because drawLayer reads only drawLayers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

   public class Sprite
   {
      /**
       * Horizontal strip of animation frames; drawLayer clips it so one frame shows at a time.
       */
      SpriteSheet sheet;
      /**
       * Record number in GameCanvas.entries; the record's eight slots start at dataIndex * 8.
       */
      int dataIndex;
      /**
       * Value of GameCanvas.elapsed at creation; motion, lifetime and frame timing all count from
       * it.
       */
      int createdTick;
      /**
       * Spawn position plus the record's offset; update recomputes x and y from it each tick
       * instead of accumulating.
       */
      int startX;
      int startY;
      int x;
      int y;
      /**
       * Width of one frame: the sheet width divided by the frame count in bits 12-15 of slot 7.
       */
      int spriteWidth;
      int spriteHeight;
      int layerIndex;
      /**
       * Set by handleHit: true when the hit sprite had no hit follow-up, or its follow-up uses a
       * different tile; read by the tile 77 branch of the constructor.
       */
      static boolean  spawnAfterHit;
      /**
       * Sprites per layer, the layer taken from bits 28-30 of slot 7; new sprites go to index 0.
       */
      static Vector[] layers = new Vector[8];
      /**
       * Per-layer subset filled by collectVisible and read by drawLayer.
       */
      static Vector[] drawLayers = new Vector[7];
      
      static
      {
         for (int i = 0;i < drawLayers.length;i++)
         {
            drawLayers[i] = new Vector();
         }
      }
      
      
      public Sprite(GameCanvas canvas, int x, int y, int dataIndex)
      {
         // Slot 0 of the record selects the sheet from canvas.tiles.
         int tileIndex = GameCanvas.entries[(dataIndex * 8) + 0];
         SpriteSheet tileSheet = canvas.tiles[tileIndex];
         if(tileIndex == 70)
         {
            canvas.playIfEnabled(129);
         }
         this.dataIndex = dataIndex;
         this.layerIndex = 0;
         this.createdTick = GameCanvas.elapsed;
         int layer = (GameCanvas.entries[(dataIndex * 8) + 7] & 1879048192) >> 28;
         // Registration happens before the effect runs, so the clear below can also reach this
         // sprite.
         layers[layer].insertElementAt(this,0);
         // Slot 1 packs two signed 16-bit offsets, x in the low half and y in the high half; for
         // example 0xFFFE0003 gives +3 in x and -2 in y.
         startX = x + (short)((GameCanvas.entries[(dataIndex * 8) + 1] & 65535) >> 0);
         startY = y + (short)((GameCanvas.entries[(dataIndex * 8) + 1] & 0xffff0000) >> 16);
         // the effect code either ends the game, clears enemies or adjusts the counters
         short effect = (short)((GameCanvas.entries[(dataIndex * 8) + 2] & 65535) >> 0);
         // Slot 2 is a signed 16-bit code: -9999 and 9999 set modes 3 and 2, 7777 clears, above
         // 10000 is progress, below -10000 is damage, and any other nonzero value changes the
         // score.
         if(effect != 0)
         {
            if(effect == -9999)
            {
               canvas.setMode(3);
            }
            else if(effect == 9999)
            {
               canvas.setMode(2);
            }
            else if(effect == 7777)
            {
               // Scans layers 0-6 for records whose tile is 109 or 85, removing each one and
               // spawning its slot 5 follow-up at its current position.
               for(int otherLayer = 0;otherLayer < 7;otherLayer++)
               {
                  for(int i = 0;i < layers[otherLayer].size();i++)
                  {
                     Sprite other = (Sprite)layers[otherLayer].elementAt(i);
                     int otherType = GameCanvas.entries[(other.dataIndex * 8) + 0];
                     if(otherType == 109 || otherType == 85)
                     {
                        other.remove(canvas);
                        // Steps back because removal shifted later elements down; the new sprite
                        // is inserted at index 0 of its own layer, so when that is the layer being
                        // scanned, i++ keeps the scan on the next unvisited element.
                        i--;
                        int nextIndex = GameCanvas.entries[(other.dataIndex * 8) + 5];
                        if(nextIndex != -1)
                        {
                           new Sprite(canvas,other.x,other.y,nextIndex);
                           i++;
                        }
                     }
                  }
               }
            }
            else if(effect > 10000)
            {
               // Codes above 10000 add the excess to levelProgress; for example 10025 adds 25, and
               // reaching 100 switches to mode 2.
               GameCanvas.levelProgress += effect - 10000;
               if(GameCanvas.levelProgress >= 100)
               {
                  canvas.setMode(2);
               }
            }
            else if(effect < -10000)
            {
               // Codes below -10000 add the excess magnitude to damage, so -10040 adds 40; the
               // limit falls with difficulty, 200 at difficulty 0 and 100 at difficulty 1.
               GameCanvas.damage += -(effect + 10000);
               if(GameCanvas.damage >= 200 / (GameCanvas.difficulty + 1))
               {
                  canvas.setMode(3);
               }
            }
            else
            {
               // Evaluated left to right, so the halving comes last: effect 30 at difficulty 2
               // gives 30 * 3 / 2 = 45; negative codes lower the score, which is floored at 0.
               GameCanvas.score += effect * (GameCanvas.difficulty + 1) * 1/2;
               if(GameCanvas.score < 0)
               {
                  GameCanvas.score = 0;
               }
               GameCanvas.scoreDirty = true;
            }
         }
         sheet = tileSheet;
         spriteWidth = tileSheet.getWidth() / ((GameCanvas.entries[(dataIndex * 8) + 7] & 61440) >> 12);
         spriteHeight = tileSheet.getHeight();
         // Position starts at the spawn point; update derives later positions from startX and
         // startY.
         this.x = startX;
         this.y = startY;
         // this sprite hits the first hittable sprite on a higher layer
         if(tileIndex == 77)
         {
            for(int i = layer + 1;i < 7;i++)
            {
               // Probes the point 7 units inside the top-left corner on each higher layer,
               // stopping at the first layer where handleHit removes something.
               if(handleHit(canvas,i, startX + 7, startY + 7))
               {
                  if(spawnAfterHit)
                  {
                     // Spawns record 0 at the probe point unless the hit sprite became another
                     // sprite with the same tile.
                     new Sprite(canvas,startX + 7, startY + 7,0);
                  }
                  break;
               }
            }
         }
      }
      
      /**
       * Empties layers 0-6 only; drawLayers keep their old contents until collectVisible refills
       * them.
       */
      static void clearAll()
      {
         for (int i = 0;i < 7;i++)
         {
            layers[i].removeAllElements();
         }
         System.gc();
      }
      
      void remove(GameCanvas canvas)
      {
         // The layer is read again from slot 7 of the record rather than from a stored field.
         int layer = (GameCanvas.entries[(this.dataIndex * 8) + 7] & 1879048192) >> 28;
         layers[layer].removeElement(this);
      }
      
      public boolean containsPoint(GameCanvas canvas, int px, int py)
      {
         // Tests against the frame box scaled by 4/3, the ratio between world units and screen
         // pixels; a 30-wide sprite at x 100 covers x 100 to 139.
         return px >= this.x && px < this.x + (this.spriteWidth << 2) / 3 && py >= this.y && py < this.y + (this.spriteHeight << 2) / 3;
      }
      
      static void update(GameCanvas canvas)
      {
         for (int layer = 0;layer < 7;layer++)
         {
            for (int i = 0;i < layers[layer].size();i++)
            {
               Sprite sprite = (Sprite)layers[layer].elementAt(i);
               int lifetime = GameCanvas.entries[(sprite.dataIndex * 8) + 6];
               // Lifetime -1 means the sprite never expires; otherwise it lives for lifetime ticks
               // after createdTick.
               if(lifetime == -1 || GameCanvas.elapsed < sprite.createdTick + lifetime)
               {
                  int diff = GameCanvas.elapsed - sprite.createdTick;
                  int motion = GameCanvas.entries[(sprite.dataIndex * 8) + 7];
                  // Bits 4-7 and 8-11 of slot 7 hold speeds biased by 8, so 0-15 maps to -8..7
                  // units per 100 ticks; with field 10 and 250 ticks elapsed, x moves 250 * 2 /
                  // 100 = 5.
                  sprite.x = sprite.startX + diff * (((motion & 240) >> 4) - 8) / 100;
                  sprite.y = sprite.startY + diff * (((motion & 3840) >> 8) - 8) / 100;
               }
               else
               {
                  sprite.remove(canvas);
                  // An expired sprite is replaced by up to two follow-ups from slots 3 and 4 at
                  // its last position; i is adjusted for the removal and for each front insertion,
                  // as in the constructor's clear.
                  i--;
                  int firstNext = GameCanvas.entries[(sprite.dataIndex * 8) + 3];
                  int secondNext = GameCanvas.entries[(sprite.dataIndex * 8) + 4];
                  if(firstNext != -1)
                  {
                     new Sprite(canvas,sprite.x,sprite.y,firstNext);
                     i++;
                  }
                  if(secondNext != -1)
                  {
                     new Sprite(canvas,sprite.x,sprite.y,secondNext);
                     i++;
                  }
               }
            }
         }
      }
      
      /**
       * Finds the first sprite on the layer whose slot 7 bit 3 is set and whose box contains the
       * point. It removes that sprite, spawns its slot 5 follow-up and sets spawnAfterHit, or
       * returns false when nothing is hit.
       */
      public static boolean handleHit(GameCanvas canvas, int layer, int px, int py)
      {
         for (int i = 0;i < layers[layer].size();i++)
         {
            Sprite sprite = (Sprite)layers[layer].elementAt(i);
            int hittable = (GameCanvas.entries[(sprite.dataIndex * 8) + 7] & 8) >> 3;
            if(hittable == 1 && sprite.containsPoint(canvas,px, py))
            {
               sprite.remove(canvas);
               i--;
               int hitIndex = GameCanvas.entries[(sprite.dataIndex * 8) + 5];
               if(hitIndex != -1)
               {
                  i--;
                  new Sprite(canvas,sprite.x,sprite.y,hitIndex);
                  spawnAfterHit = GameCanvas.entries[hitIndex * 8 + 0] != GameCanvas.entries[sprite.dataIndex * 8 + 0];
               }
               else
               {
                  spawnAfterHit = true;
               }
               return true;
            }
         }
         return false;
      }
      
      /**
       * Rebuilds drawLayers[layer] with the sprites whose offset position overlaps the screen
       * measured in world units (4/3 of pixels), using twice the frame size as the margin.
       */
      static void collectVisible(GameCanvas canvas, int layer, int offsetX, int offsetY)
      {
         int maxX = (canvas.getWidth() << 2) / 3;
         int maxY = (canvas.getHeight() << 2) / 3;
         int count = layers[layer].size();
         drawLayers[layer].removeAllElements();
         for (int i = 0;i < count;i++)
         {
            Sprite sprite = (Sprite)layers[layer].elementAt(i);
            int screenX = sprite.x + offsetX;
            int screenY = sprite.y + offsetY;
            if(screenX < maxX && screenX + (sprite.spriteWidth << 1) > 0 && screenY < maxY && screenY + (sprite.spriteHeight << 1) > 0)
            {
               drawLayers[layer].addElement(sprite);
            }
         }
      }
      
      static void drawLayer(GameCanvas canvas, Graphics graphics, int layer, int offsetX, int offsetY)
      {
         int maxX = (canvas.getWidth() << 2) / 3;
         int maxY = (canvas.getHeight() << 2) / 3;
         int count = drawLayers[layer].size();
         int now = GameCanvas.elapsed;
         // world coordinates are scaled by 3/4 for the screen
         int baseX = offsetX * 3 / 4;
         int baseY = offsetY * 3 / 4;
         for (int i = 0;i < count;i++)
         {
            Sprite sprite = (Sprite)drawLayers[layer].elementAt(i);
            int flags = GameCanvas.entries[(sprite.dataIndex * 8) + 7];
            // Slot 7 bits 20-23 and 24-27 give the first and last frame, and bits 16-19 the frame
            // time in hundreds of ticks; frames run backwards when the first is greater than the
            // last.
            int startFrame = (flags & 15728640) >> 20;
            int endFrame = (flags & 251658240) >> 24;
            int tileWidth = 0;
            if(startFrame <= endFrame)
            {
               // Example: frames 1 to 3 at time 2 (200 ticks each), 450 ticks after creation: 450
               // / 200 = 2, 2 % 3 = 2, so frame 3 and tileWidth is three frame widths.
               tileWidth = sprite.spriteWidth * (startFrame + (now - sprite.createdTick) / (100 * ((flags & 983040) >> 16)) % (endFrame - startFrame + 1));
            }
            else
            {
               tileWidth = sprite.spriteWidth * (startFrame - (now - sprite.createdTick) / (100 * ((flags & 983040) >> 16)) % (startFrame - endFrame + 1));
            }
            int screenX = baseX + sprite.x * 3 / 4;
            int screenY = baseY + sprite.y * 3 / 4;
            // The whole strip is drawn shifted left by tileWidth and clipped to one frame-sized
            // box at the sprite's position, so only the chosen frame shows.
            sprite.sheet.draw(canvas,graphics,screenX - tileWidth, screenY, true, screenX, screenY, sprite.spriteWidth, sprite.spriteHeight);
         }
         // Resets the clip to a maxX by maxY rectangle after the per-sprite clips set by draw.
         graphics.setClip(0,0,maxX,maxY);
      }
   }
