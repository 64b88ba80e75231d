/**
 * Draws the loading screen and the two bottom soft-key labels. On the first load paint only fills
 * the screen with 0xFFFFFF. On later calls it draws a black, framed screen with a six-piece bar, a
 * progress fill and three title glyphs, taking all of them from the static images array. That
 * array needs at least seven entries (indexes 0 to 6) before paint runs past the first load. Each
 * paint call advances frameCount, which moves the glyph animation one step.
 */
public final class LoadingScreen {
   GameController host;
   private int frameCount = 0;
   private int blinkOffset = 0;
   public String[] spriteNames = new String[]{"du", "qu", "zhong", "duqu_jiao", "duqu_bian", "duqu_lift_up", "duqu_lift", "duqu_d"};
   public static DataImage[] images;

   protected final void paint(TileRenderer renderer, int progress, int unused) {
      if(GameState.firstLoad) {
         renderer.setColor(16777215);
         renderer.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
      } else {
         ++this.frameCount;
         renderer.fillBackgroundRgb(0, 0, 0);
         HudRenderer.drawFrame(renderer, 8199194, 0, 0, GameData.screenWidth, GameData.screenHeight, images[6], images[5]);

         // The six bar pieces sit 20 pixels apart, starting 60 pixels left of centre. Both end
         // pieces use images[3] and the four middle pieces use images[4].
         for(int i = 0; i < 6; ++i) {
            if(i == 0) {
               renderer.drawFrameAligned(images[3], GameData.halfScreenWidth - 60 + i * 20, GameData.screenHeight - 50, 0, 2);
            } else if(i == 5) {
               renderer.drawFrame(images[3], GameData.halfScreenWidth - 60 + i * 20, GameData.screenHeight - 50, 0);
            } else {
               renderer.drawFrame(images[4], GameData.halfScreenWidth - 60 + i * 20, GameData.screenHeight - 50, 0);
            }
         }

         renderer.setColor(16755200);
         // With a 240-pixel screen the fill starts at x = 68 and is progress + 3 wide. A progress
         // of 0 still shows 3 pixels, and 100 gives 103.
         renderer.fillRect((GameData.screenWidth - 100) / 2 - 2, GameData.screenHeight - 45, progress + 3, 3);

         // Raises one of the three title glyphs in turn.
         for(int i = 0; i < 3; ++i) {
            // frameCount % 5 lifts glyph 0, 1 or 2 by two pixels, while remainders 3 and 4 lift
            // none. For example, frame 7 gives 2, so only the third glyph is lifted.
            if(this.frameCount % 5 == i) {
               this.blinkOffset = -2;
            } else {
               this.blinkOffset = 0;
            }

            renderer.drawFrame(images[i], GameData.halfScreenWidth - 20 + i * 20, GameData.screenHeight - 60 + this.blinkOffset, 3);
         }
      }

   }

   protected static void drawLeft(TileRenderer renderer, byte labelIndex) {
      // labelIndex selects an entry of GameController.buttonLabels and must lie within that array.
      renderer.drawText(GameController.buttonLabels[labelIndex], 5, GameData.screenHeight - 5, 36);
   }

   protected static void drawRight(TileRenderer renderer, byte labelIndex) {
      renderer.drawText(GameController.buttonLabels[labelIndex], GameData.screenWidth - 5, GameData.screenHeight - 5, 40);
   }

   protected static void printDivider() {
      System.out.println("-----------------");
   }

   protected static void printAlert() {
      System.out.println("!!!!!!!!!!!!!!!");
   }
}
