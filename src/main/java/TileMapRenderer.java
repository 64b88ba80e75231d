/*
 * Loads a tile map from "/mp/<name>.dat" and draws it, with scrolling, camera bounds and screen
 * shake. loadMap reads the header, the tile grid and the layers, then the loop tile image and the
 * sprite groups, all from the same stream. When header[0] is 1 it paints layer 0 into a cache
 * image that is reused as a ring buffer. The static viewParams array holds the per-axis view
 * state, index 0 for x and 1 for y, and is shared by every instance and static helper. updateAxis
 * sets a speed, updateScroll applies it and flags a strip of the cache to repaint, and lockParams
 * holds the bounds and target filled by setBounds, setTarget and setPosition.
 */
import java.io.IOException;

public final class TileMapRenderer {
   public static byte stepX = 4;
   public static byte stepY = 4;
   private DataImage loopImage;
   private DataImage[] animImages;
   /**
    * Twelve header bytes read by loadMap. As used here, [0] set to 1 enables the cache image, [3]
    * and [4] are the tileMap column and row counts, and [5] and [6] are the tile size per axis.
    * [7] and [8] are the layer column and row counts, [9] sizes tileIndices and tileAttrs, [10] is
    * the layer count and [11] the sprite group count. Indexes 3, 4, 7 and 8 are read unsigned, so
    * they reach 255.
    */
   public byte[] header;
   public byte[] tileIndices;
   public short[] tileAttrs;
   public byte[][] tileMap;
   /**
    * Per layer, the number of sub-layers stored in layerTiles.
    */
   private byte[] layerRows;
   /**
    * Each [layer][sub][row] holds 2 * header[7] bytes: the first header[7] are tile numbers,
    * 1-based with 0 for empty, and the second half holds the value passed to drawTileAligned for
    * the same column.
    */
   private byte[][][][] layerTiles;
   private byte[] layerFlags;
   /**
    * Four shorts per sprite group; group i uses indexes 4i to 4i+3.
    */
   public short[] spriteBounds;
   public short[] spriteCounts;
   private short[][] spriteDx;
   private short[][] spriteDy;
   /**
    * Per group, 2 * count bytes: the first count bytes index animImages, and the next count bytes
    * are passed to drawFrameAligned for the same part.
    */
   private byte[][] spriteData;
   private String mapName = "";
   private String currentMap = "";
   public boolean enabled = true;
   /**
    * Per-axis slots by use: 0 origin, 1 view size, 2 map pixel size, 3 scroll, 4 and 5 the cache
    * position and tile of the strip to repaint, 6 draw offset, 7 first visible tile, 8 cached tile
    * count, 9 tile size, 10 cache pixel size, 11 ring offset, 12 repaint flag, 13 speed, 14 far
    * edge, 15 maximum column or row, 16 tile size minus one.
    */
   public static short[][] viewParams;
   public DataImage cacheImage;
   public TileRenderer renderer;
   /**
    * Rows by use: [0] minimum and [1] maximum scroll, [2] maximum step per update, [3] offset
    * between target coordinates and scroll, [4] dead-zone width, [5] target scroll, [6] the cell
    * given to setCenter; the column is the axis.
    */
   public short[][] lockParams = new short[7][2];
   /**
    * 0 after setPosition, 1 after setTarget, 2 after setCenter.
    */
   public byte mode;
   private boolean needsReload = true;
   public byte shakeX;
   public byte shakeY;
   public byte shakeAmplitudeX;
   public byte shakeAmplitudeY;
   public byte stepA;
   public byte stepB;
   public short shakeDuration;
   public byte shakeMode;
   public short shakeTimer;
   /**
    * View saved by startShake and restored by stopShake; these defaults apply until a shake
    * starts.
    */
   public short originX = 0;
   public short originY = 0;
   public short screenWidth = 240;
   public short screenHeight = 320;

   /**
    * tileMap is indexed [row][column], so the arguments are swapped when writing.
    */
   public final void setTileData(int col, int row, byte value) {
      this.tileMap[row][col] = value;
   }

   /**
    * Valid only after loadMap, which stores header[1] - 1 in slot 15.
    */
   public static final int getMaxColumn() {
      return viewParams[0][15];
   }

   public static final int getMaxRow() {
      return viewParams[1][15];
   }

   protected final void destroy() {
      this.clearAll();
   }

   /**
    * Reads header[11], so it must run while header is still set; clearAll calls it before
    * clearLayers, which nulls header.
    */
   private void clearSprites() {
      int i;
      if (this.spriteCounts != null) {
         for(i = 0; i < this.header[11]; ++i) {
            if (this.spriteData != null) {
               this.spriteDx[i] = null;
               this.spriteDy[i] = null;
               this.spriteData[i] = null;
            }
         }

         this.spriteCounts = null;
         this.spriteBounds = null;
         this.spriteDx = null;
         this.spriteDy = null;
         this.spriteData = null;
      }

   }

   private void clearLayers() {
      int i;
      int sub;
      if (this.layerTiles != null) {
         for(i = 0; i < this.layerTiles.length; ++i) {
            if (this.layerTiles[i] != null) {
               for(sub = 0; sub < this.layerTiles[i].length; ++sub) {
                  if (this.layerTiles[i][sub] != null) {
                     for(int j = 0; j < this.layerTiles[i][sub].length; ++j) {
                        this.layerTiles[i][sub][j] = null;
                     }

                     this.layerTiles[i][sub] = null;
                  }
               }

               this.layerTiles[i] = null;
            }
         }

         this.layerTiles = null;
      }

      this.layerRows = null;
      this.layerFlags = null;
      if (this.tileMap != null) {
         // The row count comes from header, which is why header is nulled last.
         for(i = 0; i < ByteUtil.unsignedByte(this.header[4]); ++i) {
            this.tileMap[i] = null;
         }

         this.tileMap = null;
      }

      this.tileIndices = null;
      this.tileAttrs = null;
      this.header = null;
   }

   protected final void clearAll() {
      this.clearLoopImage();
      this.clearAnimImages();
      this.clearSprites();
      this.clearLayers();
      // An empty currentMap makes the next loadMap reload any non-empty name, even the one loaded
      // before.
      this.mapName = "";
      this.currentMap = "";
      this.clearCacheImage();
   }

   /**
    * Stores the origin in slot 0, the size in slot 1 and the far edge in slot 14; x = 0 with width
    * 240 gives a right edge of 240.
    */
   public static void setViewParams(int x, int y, int width, int height) {
      viewParams[0][0] = (short)x;
      viewParams[1][0] = (short)y;
      viewParams[0][1] = (short)width;
      viewParams[1][1] = (short)height;
      viewParams[0][14] = (short)(viewParams[0][0] + viewParams[0][1]);
      viewParams[1][14] = (short)(viewParams[1][0] + viewParams[1][1]);
      (new StringBuffer()).append("设置场景显示范围:").append(x).append(",").append(y).append(",").append(width).append(",").append(height).toString();
   }

   private void clearLoopImage() {
      if (this.loopImage != null) {
         this.loopImage.release();
         this.loopImage = null;
      }

   }

   private void clearAnimImages() {
      int i;
      if (this.animImages != null) {
         for(i = 0; i < this.animImages.length; ++i) {
            if (this.animImages[i] != null) {
               this.animImages[i].release();
               this.animImages[i] = null;
            }
         }

         this.animImages = null;
      }

   }

   /**
    * Reads the sprite section that follows the layers in the map stream: an image count and that
    * many image names, then, for each of header[11] groups, a part count, four bounds, the part
    * bytes and one dx, dy pair per part. A non-positive group or image count releases all sprite
    * data and images.
    */
   private void loadSprites(DataReader reader) throws IOException {
      if (this.header[11] > 0) {
         byte imageCount;
         if ((imageCount = reader.readByte()) <= 0) {
            this.clearSprites();
            this.clearAnimImages();
            return;
         }

         // The image array is kept when it is large enough and only grown; slots beyond imageCount
         // are released in the loop below.
         if (this.animImages != null) {
            if (imageCount > this.animImages.length) {
               this.clearAnimImages();
               this.animImages = new DataImage[imageCount];
            }
         } else {
            this.animImages = new DataImage[imageCount];
         }

         int i;
         for(i = 0; i < this.animImages.length; ++i) {
            if (i < imageCount) {
               String imageName = reader.readUtf8String();
               if (this.animImages[i] != null) {
                  this.animImages[i].release();
               }
               this.animImages[i] = DataImage.load((new StringBuffer()).append(imageName).append(".dat").toString());
            } else if (this.animImages[i] != null) {
               this.animImages[i].release();
               this.animImages[i] = null;
            }
         }

         // With header[11] = 2, spriteBounds has 8 entries and group 1 reads into 4 to 7.
         this.spriteCounts = new short[this.header[11]];
         this.spriteBounds = new short[this.header[11] << 2];
         this.spriteDx = new short[this.header[11]][];
         this.spriteDy = new short[this.header[11]][];
         this.spriteData = new byte[this.header[11]][];

         for(i = 0; i < this.header[11]; ++i) {
            this.spriteCounts[i] = reader.readShort();
            this.spriteBounds[i << 2] = reader.readShort();
            this.spriteBounds[(i << 2) + 1] = reader.readShort();
            this.spriteBounds[(i << 2) + 2] = reader.readShort();
            this.spriteBounds[(i << 2) + 3] = reader.readShort();
            if (this.spriteCounts[i] > 0) {
               this.spriteDx[i] = new short[this.spriteCounts[i]];
               this.spriteDy[i] = new short[this.spriteCounts[i]];
               this.spriteData[i] = new byte[this.spriteCounts[i] << 1];
               // A group with count 0 keeps null arrays, and paintSprites loops zero times for it.
               this.spriteData[i] = reader.readBytes(this.spriteData[i], 0, this.spriteCounts[i] << 1);

               for(int part = 0; part < this.spriteCounts[i]; ++part) {
                  this.spriteDx[i][part] = reader.readShort();
                  this.spriteDy[i][part] = reader.readShort();
               }
            }
         }
      } else {
         this.clearSprites();
         this.clearAnimImages();
      }

   }

   private void loadLoopTiles(String name) throws IOException {
      boolean sameName;
      // Reload when the name changes or when needsReload is set, even if the name is unchanged;
      // either way the image loaded before is released.
      if (!(sameName = name.equals(this.mapName)) || this.needsReload) {
         this.mapName = null;
         this.mapName = name;
         this.clearLoopImage();

         if (this.needsReload) {
            // mark every tile image that the layers actually reference
            boolean[] usedTiles = new boolean[256];

            // Tile number t marks index t - 1, so tiles 1 to 255 fall on 0 to 254, within the 256
            // entries.
            for(int layer = 0; layer < this.header[10]; ++layer) {
               for(int sub = 0; sub < this.layerRows[layer]; ++sub) {
                  for(int row = 0; row < ByteUtil.unsignedByte(this.header[8]); ++row) {
                     for(int col = 0; col < ByteUtil.unsignedByte(this.header[7]); ++col) {
                        int tile;
                        if ((tile = ByteUtil.unsignedByte(this.layerTiles[layer][sub][row][col])) > 0) {
                           usedTiles[tile - 1] = true;
                        }
                     }
                  }
               }
            }

            this.loopImage = new DataImage();
            DataImage image = this.loopImage;
            String fileName = (new StringBuffer()).append(this.mapName).append(".dat").toString();
            if (!image.matchesName(fileName)) {
               image.name = null;
               image.name = fileName;
               if (fileName.indexOf(".dat") != -1) {
                  image.loadDataImages((new StringBuffer()).append(DataImage.basePath).append(fileName).toString(), usedTiles);
               }
            }
         } else {
            // Without needsReload the whole file is loaded through loadFrom, with no tile mask.
            this.loopImage = new DataImage();
            this.loopImage.loadFrom((new StringBuffer()).append(this.mapName).append(".dat").toString());
         }
      }
   }

   /**
    * When name equals currentMap the map is left as it is, but the shake amplitudes are still
    * zeroed and the bounds are reset to the full map.
    */
   public final void loadMap(String name) throws IOException {
      try {
         // Zeroing the amplitudes lets startShake begin again, but it does not restore the view
         // saved by a running shake.
         this.shakeAmplitudeX = 0;
         this.shakeAmplitudeY = 0;
         if (!this.currentMap.equals(name)) {
            this.clearLayers();
            // currentMap is set before reading, so after a failed read the same name counts as
            // loaded on the next call.
            this.currentMap = name;
            DataReader reader = new DataReader();
            name = (new StringBuffer()).append("/mp/").append(name).append(".dat").toString();
            reader.open(name);
            // The name parameter is reused: from here it holds the loop tile image name stored at
            // the start of the file, and an empty name releases the loop image.
            name = reader.readUtf8String();

            try {
               this.header = new byte[12];
               this.header = reader.readBytes(this.header, 0, 12);
               // Slot 9 is the tile size per axis and slot 16 that size minus one; slot 2 is the
               // map's pixel size per axis.
               viewParams[0][9] = (short)this.header[5];
               viewParams[1][9] = (short)this.header[6];
               viewParams[0][16] = (short)(this.header[5] - 1);
               viewParams[1][16] = (short)(this.header[6] - 1);
               viewParams[0][17] = 4;
               viewParams[1][18] = 4;
               viewParams[0][15] = (short)(this.header[1] - 1);
               viewParams[1][15] = (short)(this.header[2] - 1);
               viewParams[0][2] = (short)(this.header[1] * ByteUtil.unsignedByte(this.header[3]));
               viewParams[1][2] = (short)(this.header[2] * ByteUtil.unsignedByte(this.header[4]));
               // header[9] entries: 2 shorts each in tileAttrs, which is only allocated here, and
               // 4 bytes each in tileIndices.
               this.tileAttrs = new short[this.header[9] << 1];
               int length = this.header[9] << 2;
               this.tileIndices = new byte[length];
               this.tileIndices = reader.readBytes(this.tileIndices, 0, length);
               this.tileMap = new byte[ByteUtil.unsignedByte(this.header[4])][ByteUtil.unsignedByte(this.header[3])];

               int i;
               for(i = 0; i < ByteUtil.unsignedByte(this.header[4]); ++i) {
                  this.tileMap[i] = reader.readBytes(this.tileMap[i], 0, ByteUtil.unsignedByte(this.header[3]));
               }

               if (this.header[10] > 0) {
                  this.layerRows = new byte[this.header[10]];
                  this.layerRows = reader.readBytes(this.layerRows, 0, this.header[10]);
                  // layerFlags is sized by the first layer's sub-layer count and stays null when
                  // that count is 0.
                  if (this.layerRows[0] > 0) {
                     this.layerFlags = new byte[this.layerRows[0]];
                  }

                  if (this.header[10] > 0) {
                     this.layerTiles = new byte[this.header[10]][][][];
                     // Each layer row is read as 2 * header[7] bytes: the tile numbers, then the
                     // draw values.
                     length = ByteUtil.unsignedByte(this.header[7]) << 1;

                     for(i = 0; i < this.header[10]; ++i) {
                        this.layerTiles[i] = new byte[this.layerRows[i]][ByteUtil.unsignedByte(this.header[8])][length];

                        for(int sub = 0; sub < this.layerRows[i]; ++sub) {
                           for(int row = 0; row < ByteUtil.unsignedByte(this.header[8]); ++row) {
                              this.layerTiles[i][sub][row] = reader.readBytes(this.layerTiles[i][sub][row], 0, length);
                           }
                        }
                     }
                  }
               }
            } catch (Exception e) {
               // A header or layer read error is printed and loading continues with whatever
               // arrays were filled.
               e.printStackTrace();
            }

            // Errors from the loop image and sprite steps are swallowed so that the reader is
            // still closed below.
            try {
               if (name.equals("")) {
                  this.clearLoopImage();
               } else {
                  this.loadLoopTiles(name);
               }
            } catch (Exception e) {
            }

            try {
               this.loadSprites(reader);
            } catch (Exception e) {
            }

            reader.close();
            // The cache image is created only while it is null, so it is reused, at its first
            // size, by later maps with header[0] = 1; a map without it releases the cache.
            if (this.header[0] == 1) {
               TileMapRenderer self = this;
               if (this.cacheImage == null) {
                  // ceilDiv of the view size plus one tile, by the tile size, gives the cached
                  // tile count in slot 8; slot 10 is that count times the tile size, the cache
                  // image's pixel size.
                  viewParams[0][8] = (short)RandomUtil.ceilDiv(viewParams[0][1] + viewParams[0][9], viewParams[0][9], true);
                  viewParams[0][10] = (short)(viewParams[0][8] * viewParams[0][9]);
                  viewParams[1][8] = (short)RandomUtil.ceilDiv(viewParams[1][1] + self.header[6], self.header[6], true);
                  viewParams[1][10] = (short)(viewParams[1][8] * viewParams[1][9]);
                  self.cacheImage = DataImage.createBlank(viewParams[0][10], viewParams[1][10]);
                  self.renderer = TileRenderer.of(self.cacheImage);
               }

               // A new map starts at scroll 0 before the first paint.
               viewParams[0][3] = 0;
               viewParams[1][3] = 0;
               self.initRender();
            } else {
               this.clearCacheImage();
            }
         }

         // Runs even when the same map is loaded again, which undoes any bounds set by setBounds.
         this.resetBounds();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Sets slot 6, the screen offset at which the first visible tile (slot 7) is drawn, from the
    * scroll in slot 3. When the map fits in the view it stops scrolling and centres: view 240 and
    * map 200 give an offset of 20. A negative scroll draws tile 0 shifted right by that amount.
    */
   private static void computeScrollOffset(byte axis) {
      if (viewParams[axis][2] <= viewParams[axis][1]) {
         viewParams[axis][13] = 0;
         viewParams[axis][3] = 0;
         viewParams[axis][7] = 0;
         viewParams[axis][6] = (short)((viewParams[axis][1] - viewParams[axis][2]) / 2);
      } else if (viewParams[axis][3] < 0) {
         viewParams[axis][6] = (short)(viewParams[axis][0] - viewParams[axis][3]);
         viewParams[axis][7] = 0;
      } else {
         viewParams[axis][7] = (short)(0 + RandomUtil.divByShift(viewParams[axis][3], viewParams[axis][9]));
         viewParams[axis][6] = (short)(viewParams[axis][0] - RandomUtil.modByMask(viewParams[axis][3], viewParams[axis][9]));
      }
   }

   public final void computeScrollOffsets() {
      computeScrollOffset((byte)0);
      computeScrollOffset((byte)1);
   }

   /**
    * Draws every sub-layer of layerIndex for the tile rows and columns starting at row and col,
    * limited to the layer's size. A tile number t uses frame t - 1 of the loop image, and a
    * sub-layer whose layerFlags entry is 1 is skipped. For row = -1, heightTiles = 5 and 3 layer
    * rows, rows 0 to 2 are drawn.
    */
   public final void paintLayer(TileRenderer renderer, int layerIndex, int screenX, int screenY, int col, int row, int widthTiles, int heightTiles, int clipX, int clipY, int clipW, int clipH, boolean wrap) {
      int rowEnd;
      int lastRow = (rowEnd = row + heightTiles) < ByteUtil.unsignedByte(this.header[8]) ? rowEnd : ByteUtil.unsignedByte(this.header[8]);
      int colEnd;
      int lastCol = (colEnd = col + widthTiles) < ByteUtil.unsignedByte(this.header[7]) ? colEnd : ByteUtil.unsignedByte(this.header[7]);
      int firstCol = col < 0 ? 0 : col;
      int firstRow = row < 0 ? 0 : row;
      int clipRight = clipX + clipW;
      int clipBottom = clipY + clipH;
      int tile = 0;

      for(int layer = 0; layer < this.layerRows[layerIndex]; ++layer) {
         if (this.layerFlags[layer] != 1) {
            int drawY = screenY;

            for(int rowIndex = firstRow; rowIndex < lastRow; ++rowIndex) {
               int drawX = screenX;

               for(int colIndex = firstCol; colIndex < lastCol; ++colIndex) {
                  try {
                     if ((tile = ByteUtil.unsignedByte(this.layerTiles[layerIndex][layer][rowIndex][colIndex])) > 0) {
                        // The draw value sits header[7] bytes after the tile number in the same
                        // row array.
                        renderer.drawTileAligned(this.loopImage, tile - 1, drawX, drawY, 0, this.layerTiles[layerIndex][layer][rowIndex][colIndex + ByteUtil.unsignedByte(this.header[7])]);
                     }
                  } catch (Exception e) {
                     (new StringBuffer()).append(this.layerTiles[layerIndex][layer][rowIndex].length).append("/").append(colIndex + ByteUtil.unsignedByte(this.header[7])).toString();
                     (new StringBuffer()).append("errpr loop paint:aTileLayerIndex:").append(layerIndex).append(",layer:").append(layer).append(",row:").append(rowIndex).append(",col:").append(colIndex).toString();
                     (new StringBuffer()).append("loopimage:").append(tile - 1).append("/").append(this.loopImage.getFrameCount()).toString();
                  }

                  // With wrap set, drawing restarts at the left of the clip area; this lets the
                  // cache act as a ring buffer. A tile that fails to draw still takes its place.
                  if ((drawX += viewParams[0][9]) >= clipRight) {
                     if (!wrap) {
                        break;
                     }

                     drawX = 0;
                  }
               }

               if ((drawY += viewParams[0][9]) >= clipBottom) {
                  if (!wrap) {
                     break;
                  }

                  drawY = 0;
               }
            }
         }
      }

   }

   /**
    * The renderer is dropped together with the image it draws into.
    */
   private void clearCacheImage() {
      if (this.cacheImage != null) {
         this.cacheImage.release();
         this.cacheImage = null;
         this.renderer = null;
      }

   }

   /**
    * Repaints the whole cache: it clears it to black, resets both ring offsets (slot 11) to 0 and
    * draws layer 0 from the first visible tiles across the cached tile count, without wrap.
    * Requires the cacheImage and renderer that loadMap creates when header[0] is 1.
    */
   private void initRender() {
      this.computeScrollOffsets();
      this.renderer.fillBackgroundRgb(0, 0, 0);
      viewParams[0][11] = 0;
      viewParams[1][11] = 0;
      this.paintLayer(this.renderer, 0, 0, 0, viewParams[0][7], viewParams[1][7], viewParams[0][8], viewParams[1][8], 0, 0, viewParams[0][10], viewParams[1][10], false);
   }

   /**
    * Moves the scroll on one axis by its speed in slot 13 and keeps the ring cache in step. When
    * the first visible tile changes, slot 12 becomes 1 and slots 4 and 5 give the cache pixel
    * position and the map tile of the strip to repaint; otherwise slot 12 is 0. A map that fits
    * the view is centred and never scrolls.
    */
   public static void updateScroll(byte axis) {
      if (viewParams[axis][2] <= viewParams[axis][1]) {
         viewParams[axis][13] = 0;
         viewParams[axis][3] = 0;
         viewParams[axis][6] = (short)((viewParams[axis][1] - viewParams[axis][2]) / 2);
         viewParams[axis][11] = 0;
      }

      if (viewParams[axis][13] == 0) {
         return;
      } else {
         viewParams[axis][3] += viewParams[axis][13];
         // With map 480 and view 240, the scroll stops at 240.
         if (viewParams[axis][3] >= viewParams[axis][2] - viewParams[axis][1]) {
            // Stops at the far edge: map size minus view size.
            viewParams[axis][3] = viewParams[axis][2];
            viewParams[axis][3] -= viewParams[axis][1];
         } else if (viewParams[axis][3] < 0) {
            // At the near edge the method returns early, so slots 7 and 12 keep their previous
            // values.
            viewParams[axis][3] = 0;
            viewParams[axis][6] = viewParams[axis][0];
            return;
         }

         short tile = (short)(0 + RandomUtil.divByShift(viewParams[axis][3], viewParams[axis][9]));
         viewParams[axis][6] = viewParams[axis][0];
         viewParams[axis][6] = (short)(viewParams[axis][6] - RandomUtil.modByMask(viewParams[axis][3], viewParams[axis][9]));
         if (tile != viewParams[axis][7]) {
            viewParams[axis][7] = tile;
            // Moving forward, slot 11 advances one tile and wraps to 0 at the cache size, and slot
            // 4 is the slot just passed. With tile 16 and cache 272, 0 becomes 16 with slot 4 = 0,
            // and 256 wraps to 0 with slot 4 = 256. The new strip is the last cached tile, first +
            // count - 1.
            if (viewParams[axis][13] > 0) {
               if (viewParams[axis][11] + viewParams[axis][9] >= viewParams[axis][10]) {
                  viewParams[axis][11] = 0;
                  viewParams[axis][4] = viewParams[axis][10];
                  viewParams[axis][4] -= viewParams[axis][9];
               } else {
                  viewParams[axis][11] += viewParams[axis][9];
                  viewParams[axis][4] = viewParams[axis][11];
                  viewParams[axis][4] -= viewParams[axis][9];
               }

               viewParams[axis][5] = viewParams[axis][7];
               viewParams[axis][5] += viewParams[axis][8] - 1;
            } else {
               // Moving backward, slot 11 steps back one tile, first wrapping from 0 to the cache
               // size, so in the same example 0 becomes 256; the new strip is the first visible
               // tile.
               if (viewParams[axis][11] == 0) {
                  viewParams[axis][11] = viewParams[axis][10];
               }

               viewParams[axis][11] -= viewParams[axis][9];
               viewParams[axis][4] = viewParams[axis][11];
               viewParams[axis][5] = viewParams[axis][7];
            }

            viewParams[axis][12] = 1;
         } else {
            viewParams[axis][12] = 0;
         }

      }
   }

   /**
    * Ignored while a shake is running, that is, while either amplitude is non-zero; mode 0 stops
    * instead. Both amplitudes are set to 5, and the steps to amplitude >> 2, raised to at least 1;
    * 5 >> 2 gives 1.
    */
   public final void startShake(byte mode, byte dx, byte dy, short duration) {
      if (this.shakeAmplitudeX == 0 && this.shakeAmplitudeY == 0) {
         this.shakeMode = mode;
         if (this.shakeMode == 0) {
            this.stopShake();
         } else {
            this.shakeDuration = duration;
            this.shakeTimer = 0;
            this.shakeX = 0;
            this.shakeY = 0;
            this.shakeAmplitudeX = (byte) Math.abs(5);
            this.shakeAmplitudeY = (byte) Math.abs(5);
            this.stepA = (byte)(this.shakeAmplitudeX >> 2);
            this.stepA = this.stepA == 0 ? 1 : this.stepA;
            this.stepB = (byte)(this.shakeAmplitudeY >> 2);
            this.stepB = this.stepB == 0 ? 1 : this.stepB;
            // The current view is saved so that stopShake can put it back.
            this.originX = viewParams[0][0];
            this.originY = viewParams[1][0];
            this.screenWidth = viewParams[0][1];
            this.screenHeight = viewParams[1][1];
         }

      }
   }

   /**
    * Restores the last view saved by startShake; called before any shake has started, it applies
    * the defaults 0, 0, 240, 320.
    */
   public final void stopShake() {
      this.shakeAmplitudeX = 0;
      this.shakeAmplitudeY = 0;
      this.shakeX = 0;
      this.shakeY = 0;
      this.shakeMode = 0;
      setViewParams(this.originX, this.originY, this.screenWidth, this.screenHeight);
   }

   /**
    * tileWidth and tileHeight are axis indexes, 0 or 1. Sprite group layerIndex is drawn
    * repeatedly along axis tileWidth, with tiles[0] as the position and tiles[2] as the step,
    * whenever the span on axis tileHeight overlaps the view. The first copy starts in (-step, 0]:
    * position 50 with step 32 gives 18, then -14, and with a view end of 240 the copies land at
    * -14, 18, ..., 210. The step must be non-zero, as % by 0 throws.
    */
   public final void paintRepeated(TileRenderer renderer, int layerIndex, int[][] tiles, byte tileWidth, byte tileHeight) {
      int[] position = new int[2];
      position[0] = tiles[0][0];
      position[1] = tiles[0][1];
      if (tiles[0][tileHeight] + tiles[1][tileHeight] + tiles[2][tileHeight] > viewParams[tileHeight][0] && tiles[0][tileHeight] < viewParams[tileHeight][14]) {
         position[tileWidth] = tiles[0][tileWidth] % tiles[2][tileWidth];
         if (position[tileWidth] > 0) {
            position[tileWidth] -= tiles[2][tileWidth];
         }

         do {
            this.paintSprites(renderer, layerIndex, position[0], position[1]);
            position[tileWidth] += tiles[2][tileWidth];
         } while(position[tileWidth] < viewParams[tileWidth][14]);

      }
   }

   /**
    * Draws each part of the group at the given point plus its dx and dy, using the image picked by
    * the part's first data byte and passing its second byte to drawFrameAligned.
    */
   public final void paintSprites(TileRenderer renderer, int layerIndex, int screenX, int screenY) {
      int[] aiPosition = new int[4];

      for(int i = 0; i < this.spriteCounts[layerIndex]; ++i) {
         aiPosition[0] = screenX + this.spriteDx[layerIndex][i];
         aiPosition[1] = screenY + this.spriteDy[layerIndex][i];
         renderer.drawFrameAligned(this.animImages[this.spriteData[layerIndex][i]], aiPosition[0], aiPosition[1], 0, this.spriteData[layerIndex][i + this.spriteCounts[layerIndex]]);
      }

   }

   /**
    * Map x to screen x: with scroll 100 and origin 0, x 150 lands at 50.
    */
   public static final int toScreenX(int x) {
      return x - viewParams[0][3] + viewParams[0][0];
   }

   public static final int toScreenY(int y) {
      return y - viewParams[1][3] + viewParams[1][0];
   }

   /**
    * Scroll plus the lockParams[3] offset, the same offset that setTarget and setPosition
    * subtract.
    */
   public final int getViewX() {
      return viewParams[0][3] + this.lockParams[3][0];
   }

   public final int getViewY() {
      return viewParams[1][3] + this.lockParams[3][1];
   }

   /**
    * Sets the camera's scroll range. The size is raised to at least the view size, and both ends
    * are clamped into 0 to map minus view. With map 480, view 240, x 100 and width 200, the width
    * becomes 240 and both ends are 100, which locks the camera.
    */
   public final void setBounds(int x, int y, int width, int height) {
      int lockWidth = width < viewParams[0][1] ? (int)viewParams[0][1] : width;
      int lockHeight = height < viewParams[1][1] ? (int)viewParams[1][1] : height;
      this.lockParams[0][0] = (short) RandomUtil.clamp(x, 0, viewParams[0][2] - viewParams[0][1]);
      this.lockParams[1][0] = (short) RandomUtil.clamp(x + lockWidth - viewParams[0][1], 0, viewParams[0][2] - viewParams[0][1]);
      this.lockParams[0][1] = (short) RandomUtil.clamp(y, 0, viewParams[1][2] - viewParams[1][1]);
      this.lockParams[1][1] = (short) RandomUtil.clamp(y + lockHeight - viewParams[1][1], 0, viewParams[1][2] - viewParams[1][1]);
      (new StringBuffer()).append(this.mode).append(" se_lockMap(").append(x).append(",").append(y).append(",").append(width).append(",").append(height).append(")").toString();
   }

   public final void resetBounds() {
      this.setBounds(0, 0, viewParams[0][2], viewParams[1][2]);
   }

   /**
    * Only records the target scroll, clamped into the bounds, and sets mode 1; nothing scrolls
    * here.
    */
   public final void setTarget(int x, int y) {
      this.lockParams[5][0] = (short) RandomUtil.clamp(x - this.lockParams[3][0], this.lockParams[0][0], this.lockParams[1][0]);
      this.lockParams[5][1] = (short) RandomUtil.clamp(y - this.lockParams[3][1], this.lockParams[0][1], this.lockParams[1][1]);
      this.mode = 1;
   }

   /**
    * Jumps the scroll straight to the clamped position, and an axis whose map fits the view goes
    * to 0. Maps with header[0] = 1 repaint the whole cache, while others only recompute offsets; a
    * loaded header is needed.
    */
   public final void setPosition(int x, int y) {
      this.mode = 0;
      if (viewParams[0][2] <= viewParams[0][1]) {
         this.lockParams[5][0] = 0;
      } else {
         this.lockParams[5][0] = (short) RandomUtil.clamp(x - this.lockParams[3][0], this.lockParams[0][0], this.lockParams[1][0]);
      }

      if (viewParams[1][2] <= viewParams[1][1]) {
         this.lockParams[5][1] = 0;
      } else {
         this.lockParams[5][1] = (short) RandomUtil.clamp(y - this.lockParams[3][1], this.lockParams[0][1], this.lockParams[1][1]);
      }

      x = this.lockParams[5][0];
      y = this.lockParams[5][1];
      TileMapRenderer gm = this;
      viewParams[0][3] = (short)x;
      viewParams[1][3] = (short)y;
      if (gm.header[0] == 1) {
         gm.initRender();
      } else {
         gm.computeScrollOffsets();
      }

   }

   public final void setCenter(int col, int row) {
      this.lockParams[6][0] = (short)col;
      this.lockParams[6][1] = (short)row;
      this.setPosition(GameData.cellGrid.getPosX(this.lockParams[6][0], this.lockParams[6][1]), GameData.cellGrid.getPosY(this.lockParams[6][0], this.lockParams[6][1]));
      // mode is set after setPosition, which sets it to 0, so this order matters.
      this.mode = 2;
   }

   /**
    * Sets the axis speed in slot 13 toward target. When the dead zone lockParams[4] is at most one
    * tile, the speed is the distance capped at lockParams[2]: with a cap of 8, -20 gives -8 and 5
    * gives 5. Otherwise the speed is the negated result of moveTowardRange against a window of
    * that width centred on the current view point.
    */
   public final void updateAxis(int axis, int target) {
      this.lockParams[5][axis] = (short)target;
      if (this.lockParams[4][axis] <= viewParams[axis][9]) {
         this.lockParams[5][axis] -= this.lockParams[3][axis];
         // scroll speed is the distance to the target, limited to the maximum step
         int delta = this.lockParams[5][axis] - viewParams[axis][3];
         short maxStep = this.lockParams[2][axis];
         viewParams[axis][13] = Math.abs(delta) > maxStep ? (delta < 0 ? (short)-maxStep : maxStep) : (short)delta;
      } else {
         viewParams[axis][13] = (short) -RandomUtil.moveTowardRange(this.lockParams[5][axis], 0, viewParams[axis][3] + this.lockParams[3][axis] - this.lockParams[4][axis] / 2, viewParams[axis][3] + this.lockParams[3][axis] + this.lockParams[4][axis] / 2, this.lockParams[2][axis]);
      }

   }

   /**
    * An axis counts when its speed is below its maximum step or that step is 0; with step 8, a
    * speed of 8 fails and 7 passes.
    */
   public final boolean isSettled() {
      return (Math.abs(viewParams[0][13]) < this.lockParams[2][0] || this.lockParams[2][0] == 0) && (Math.abs(viewParams[1][13]) < this.lockParams[2][1] || this.lockParams[2][1] == 0);
   }

   static {
      // Two axes with 19 slots each, shared by all instances.
      viewParams = new short[2][19];
   }
}
