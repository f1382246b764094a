/*
 * Full-screen canvas that draws either a logo and status screen or the live scene from
 * SceneRenderer. It double-buffers into an offscreen image that sizeChanged rebuilds. start must
 * run before scene drawing: it loads the loading sprite, creates the renderer and starts the
 * animation thread. That thread repaints while an animation is playing, and the paused and drawing
 * flags gate painting, key input and the thread. Keys are mapped through PacketRouter and either
 * scroll the renderer or go to the controller. An OutOfMemoryError in any handler is passed to
 * controller.onFinish.
 */
package app.render;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import net.belralia.client.ArrayUtil;
import net.belralia.client.BaseResponse;
import net.belralia.client.ClientStats;
import net.belralia.client.CompositePacket;
import net.belralia.client.ImageLoader;
import net.belralia.client.ImageTile;
import net.belralia.client.MidletController;
import net.belralia.client.PacketRouter;
import net.belralia.client.Rectangle;
import net.belralia.client.Settings;
import net.belralia.client.comms.SegmentCache;

public final class SplashCanvas extends Canvas implements Runnable {
   private static final int SPRITE_WIDTH = 60;
   private static final int SPRITE_HEIGHT = 20;
   private static final int ANIMATION_IDLE = 0;
   private static final int ANIMATION_PLAYING = 1;
   private MidletController controller;
   private SegmentCache session;
   private SceneRenderer painter;
   private Image buffer;
   private Graphics bufferGraphics;
   private Thread animThread;
   private volatile boolean stopped;
   /**
    * ANIMATION_IDLE or ANIMATION_PLAYING; it is written from the UI side and read by the animation
    * thread, hence volatile.
    */
   private volatile int animState;
   private long startTime;
   /**
    * Time of the previous animation repaint, or -1 when no frame has been drawn since the
    * animation was started or reset.
    */
   private long lastFrame;
   private Sprite sprite;
   private int spriteX;
   private int spriteY;
   private Rectangle spriteBounds;
   private int width;
   private int height;
   private int orientation;
   /**
    * 1 while paused, 0 otherwise; paint, input handlers, sizeChanged and the thread all test it.
    */
   private volatile int paused;
   private String text;
   private boolean showHint;
   private boolean loaded;
   /**
    * False while the current orientation differs from the one recorded on the first sizeChanged;
    * it suspends animation and input and makes paint show message 16 instead.
    */
   private volatile boolean drawing;

   public SplashCanvas() {
      this.setFullScreenMode(true);
      // stopped starts true so that the first startThread call actually creates the thread.
      this.stopped = true;
      this.paused = 0;
      this.animState = 0;
      this.drawing = true;
   }

   public final synchronized void pause() {
      paused = 1;
   }

   public final synchronized void resume() {
      paused = 0;
      // sizeChanged ignores calls while paused, so any resize that happened during the pause is
      // applied here.
      sizeChanged(getWidth(), getHeight());
   }

   public final void start(MidletController controller, SegmentCache session) {
      try {
         this.controller = controller;
         this.session = session;
         Image loadingImage = ImageLoader.getLoadingImage();
         sprite = new Sprite(loadingImage, 60, 20);
         spriteBounds = new Rectangle();
         painter = new SceneRenderer(controller, session, this);
         startThread();
         // loaded must be true before sizeChanged, which does nothing until then. Zeroing width
         // and height makes that call count as the first one, so it builds the buffer and records
         // the initial orientation.
         loaded = true;
         drawing = true;
         width = 0;
         height = 0;
         sizeChanged(getWidth(), getHeight());
      } catch (OutOfMemoryError e) {
         controller.onFinish();
      }
   }

   public final void sizeChanged(int newWidth, int newHeight) {
      if (paused != 0)
         return;
      try {
         ArrayUtil.checkMemory();
         if (loaded) {
            // A width of 0 is only seen after start has reset it, so it marks the first sizing.
            boolean firstTime = width == 0;
            if (newWidth != width || newHeight != height) {
               boolean widthChanged = width != newWidth;
               width = newWidth;
               height = newHeight;
               // The offscreen buffer is recreated at the new size; paint draws into it and then
               // copies it to the screen.
               buffer = Image.createImage(width, height);
               bufferGraphics = buffer.getGraphics();
               painter.setViewportSize(width, height);
               // The 60x20 sprite is centred horizontally on the bottom edge; the subtraction
               // binds before the shift. For a 240x320 canvas it sits at (90, 300).
               spriteX = width - SPRITE_WIDTH >> 1;
               spriteY = height - SPRITE_HEIGHT;
               sprite.setPosition(spriteX, spriteY);
               spriteBounds.setBounds(spriteX, spriteY, SPRITE_WIDTH, SPRITE_HEIGHT);
               if (firstTime) {
                  orientation = orientationOf(width, height);
               } else if (widthChanged) {
                  // Only a width change rechecks orientation; a height-only change keeps the
                  // current drawing flag.
                  updateOrientation();
               }
            }
         }
         ArrayUtil.checkMemory();
      } catch (OutOfMemoryError e) {
         controller.onFinish();
      }
   }

   // 1 for landscape, 0 for portrait
   private static int orientationOf(int width, int height) {
      // A square canvas counts as portrait.
      boolean landscape = height < width;
      return landscape ? 1 : 0;
   }

   // Drawing is suspended while the orientation differs from the initial one
   private synchronized void updateOrientation() {
      int currentOrientation = orientationOf(width, height);
      if (currentOrientation != orientation) {
         drawing = false;
      } else {
         drawing = true;
      }

      // Repaints in either case so the canvas switches between the scene and the orientation
      // message.
      repaint();
   }

   public final void paint(Graphics defaultGraphics) {
      Graphics gfx = defaultGraphics;
      // Before start there is no buffer, so the logo is drawn straight to the screen's Graphics.
      if (buffer != null) {
         gfx = bufferGraphics;
      }

      if (paused != 1) {
         try {
            ArrayUtil.checkMemory();
            if (!loaded) {
               int canvasWidth = getWidth();
               int canvasHeight = getHeight();
               gfx.setClip(0, 0, canvasWidth, canvasHeight);
               gfx.setColor(Settings.splashBackground);
               gfx.fillRect(0, 0, canvasWidth, canvasHeight);
               centerImage(canvasWidth, canvasHeight, ImageLoader.getLogo(), gfx);
            } else {
               int state = controller.getState();
               int mode = MidletController.getMode();
               boolean inErrorState;
               // Only states 11 to 14 reach the normal drawing path below; any other controller
               // state is drawn as a status screen by drawScreen.
               switch (state) {
               case 11:
               case 12:
               case 13:
               case 14:
                  inErrorState = false;
                  break;
               default:
                  inErrorState = true;
               }

               if (inErrorState) {
                  drawScreen(state, mode, gfx);
               } else if (!drawing) {
                  text = controller.getMessage(16);
                  // Passing mode 1 to drawScreen means no corner image is drawn under the
                  // orientation message.
                  drawScreen(12, 1, gfx);
               } else {
                  switch (mode) {
                  case 0:
                     sprite.nextFrame();
                     // The clip is narrowed to the sprite's rectangle so that only that area is
                     // repainted, then restored for the later code.
                     int clipX = gfx.getClipX();
                     int clipY = gfx.getClipY();
                     int clipW = gfx.getClipWidth();
                     int clipH = gfx.getClipHeight();
                     gfx.setClip(spriteBounds.x, spriteBounds.y, spriteBounds.width, spriteBounds.height);
                     sprite.paint(gfx);
                     gfx.setClip(clipX, clipY, clipW, clipH);
                     break;
                  case 1:
                     int currentState = controller.getState();
                     // The scene is drawn only in state 12, while not paused and once the session
                     // reports its source ready; otherwise the buffer keeps its previous contents.
                     if (currentState == 12 && paused == 0) {
                        boolean ready = session.isSourceReady();
                        if (ready) {
                           painter.paint(gfx);
                        }
                     }
                     break;
                  case 3:
                     drawScreen(state, mode, gfx);
                  }
               }
            }
            ArrayUtil.checkMemory();
         } catch (OutOfMemoryError e) {
            controller.onFinish();
         } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
            controller.onException(ex);
         }
      }

      if (buffer != null) {
         // The buffer is copied even while paused, so the last drawn frame stays on screen; anchor
         // 20 is TOP|LEFT.
         defaultGraphics.drawImage(buffer, 0, 0, 20);
      }
   }

   public final void showNotify() {
      if (paused != 0)
         return;
      try {
         // Reasserts full-screen mode each time the canvas becomes visible.
         setFullScreenMode(true);
         repaint();
      } catch (OutOfMemoryError e) {
         controller.onFinish();
      }
   }

   public final void hideNotify() {
   }

   public final void applyUpdate(ImageTile image) {
      try {
         ArrayUtil.checkMemory();
         painter.cacheImage(image);
         repaint();
         ArrayUtil.checkMemory();
      } catch (OutOfMemoryError e) {
         controller.onFinish();
      }
   }

   public final void applyState(CompositePacket state) {
      try {
         ArrayUtil.checkMemory();
         // Rewinds the loading sprite and hands the new scene to the renderer; no repaint is
         // requested here.
         sprite.setFrame(0);
         painter.setScene(state);
         ArrayUtil.checkMemory();
      } catch (OutOfMemoryError e) {
         controller.onFinish();
      }
   }

   public final void stop() {
      stopThread();
      // Unlike halt, this also resets the renderer.
      painter.reset();
   }

   public final void applyData(BaseResponse response) {
      try {
         painter.setPendingElement(response);
         repaint();
      } catch (OutOfMemoryError e) {
         controller.onFinish();
      }
   }

   public final void reset() {
      try {
         painter.clearPendingElement();
         repaint();
      } catch (OutOfMemoryError e) {
         controller.onFinish();
      }
   }

   public final void halt() {
      stopThread();
   }

   public final synchronized void startAnimation() {
      try {
         // Does nothing if an animation is already playing. lastFrame -1 makes the thread measure
         // its first delay from startTime.
         if (animState == ANIMATION_IDLE) {
            startTime = System.currentTimeMillis();
            lastFrame = -1L;
            if (animThread == null) {
               startThread();
            }
            animState = ANIMATION_PLAYING;
         }
      } catch (OutOfMemoryError e) {
         controller.onFinish();
      }
   }

   public final synchronized void resetAnimation() {
      animState = ANIMATION_IDLE;
      lastFrame = -1L;
   }

   private void startThread() {
      if (stopped) {
         animThread = new Thread(this, "AnimationThread");
         animThread.setPriority(5);
         // Resets the animation to idle, so a new thread does not repaint until startAnimation
         // runs.
         animState = 0;
         stopped = false;
         animThread.start();
      }
   }

   private void stopThread() {
      if (!stopped) {
         stopped = true;

         try {
            // The interrupt wakes the thread from its sleeps so it sees stopped and exits.
            animThread.interrupt();
         } catch (Exception e) {
         }
         finally {
            animThread = null;
         }
      }
   }

   public final void run() {
      while (!stopped) {
         // While paused or not drawing, the loop skips the body and keeps checking the flags.
         if (paused == 0 && drawing) {
            try {
               ArrayUtil.checkMemory();
               if (animState == ANIMATION_PLAYING) {
                  long currentTime = System.currentTimeMillis();
                  long elapsed = currentTime - startTime;
                  // For the first frame the gap is measured from startTime. The thread sleeps off
                  // whatever is left of 40 ms: a 15 ms gap gives a 25 ms sleep, and the first
                  // frame after startAnimation waits about 40 ms.
                  long delta = lastFrame != -1L ? currentTime - lastFrame : elapsed;
                  if (delta < 40L) {
                     try {
                        Thread.sleep(40L - delta);
                     } catch (Exception e) {
                     }
                  }

                  lastFrame = System.currentTimeMillis();
                  repaint();
               }

               // stopped is checked after the repaint and again after the 100 ms sleep, so an
               // interrupt from stopThread ends the loop promptly.
               if (stopped) {
                  return;
               }

               try {
                  // This sleep runs on every pass, so repaints are at least about 100 ms apart
                  // whatever the 40 ms check above allows.
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
               }

               if (!stopped) {
                  ArrayUtil.checkMemory();
                  continue;
               }

               return;
            } catch (OutOfMemoryError e) {
               controller.onFinish();
            } catch (Exception e) {
               Exception ex = e;
               // The exception is reported and the loop carries on.
               controller.onException(ex);
            }
         }
      }
   }

   public final void keyPressed(int keyCode) {
      ClientStats.markActivity();
      if (paused != 0 || !drawing)
         return;
      try {
         ArrayUtil.checkMemory();
         System.currentTimeMillis();
         int mappedKey = PacketRouter.mapKeyCode(keyCode, this);
         int key = mappedKey;
         boolean isValidKey;
         // PacketRouter.mapKeyCode returns 99 for a key that is ignored here.
         if (mappedKey != 99) {
            isValidKey = true;
         } else {
            isValidKey = false;
         }

         if (isValidKey) {
            boolean isDirectionKey = PacketRouter.isDirectionKey(key);
            if (isDirectionKey) {
               // Direction keys scroll the renderer when its state is scrollable; otherwise they
               // go to the controller.
               boolean departed = painter.getRenderState().isScrollable();
               if (departed) {
                  handleNavigation(key);
               } else {
                  controller.onDirectionKey(key);
               }
            } else {
               // Keys 18, 12 and 13 each go to their own controller handler; every other mapped
               // key goes to onOtherKey.
               boolean isScreenAction = key == 18;
               if (isScreenAction) {
                  controller.onScreenActionKey(key);
               } else {
                  boolean isFullScreenAction = key == 12;
                  if (isFullScreenAction) {
                     controller.onFullScreenActionKey(key);
                  } else {
                     boolean isAction = key == 13;
                     if (isAction) {
                        controller.onActionKey(key);
                     } else {
                        controller.onOtherKey(key);
                     }
                  }
               }
            }
         }

         ArrayUtil.checkMemory();
      } catch (OutOfMemoryError e) {
         controller.onFinish();
      } catch (Exception e) {
         controller.onException(e);
      }
   }

   public final void keyReleased(int keyCode) {
   }

   public final void keyRepeated(int keyCode) {
      ClientStats.markActivity();
      if (paused != 0 || !drawing)
         return;
      try {
         ArrayUtil.checkMemory();
         int mappedKey = PacketRouter.mapKeyCode(keyCode, this);
         int key = mappedKey;
         // On repeat, only direction keys act, and only while scrollable; every other repeated key
         // is ignored.
         if (PacketRouter.isDirectionKey(mappedKey)) {
            boolean departed = painter.getRenderState().isScrollable();
            if (departed) {
               handleNavigation(key);
            }
         }

         ArrayUtil.checkMemory();
      } catch (OutOfMemoryError e) {
         controller.onFinish();
      } catch (Exception e) {
         controller.onException(e);
      }
   }

   private void handleNavigation(int keyCode) {
      // Up calls repaintIfAdvanced and down calls repaintIfRetreated; left and right do nothing
      // here.
      if (PacketRouter.isUpKey(keyCode)) {
         painter.repaintIfAdvanced();
      } else if (PacketRouter.isDownKey(keyCode)) {
         painter.repaintIfRetreated();
      }
   }

   public final void setMessage(String message) {
      text = message;
      repaint();
   }

   public final void setMessage(String message, boolean rejectPending) {
      text = message;
      // showHint decides whether drawScreen draws the stop image in mode 3, state 1.
      showHint = rejectPending;
      repaint();
   }

   /**
    * Centres the image horizontally and places it one eighth of the free height from the top, then
    * returns that y for layout. A 100x40 logo on a 240x320 canvas lands at (70, 35).
    */
   private static int centerImage(int width, int height, Image image, Graphics graphics) {
      int x = width - image.getWidth() >> 1;
      int y = height - image.getHeight() >> 3;
      graphics.drawImage(image, x, y, 20);
      return y;
   }

   private void drawScreen(int state, int mode, Graphics graphics) {
      int canvasWidth = this.getWidth();
      int canvasHeight = this.getHeight();
      int centerX = canvasWidth >> 1;
      graphics.setClip(0, 0, canvasWidth, canvasHeight);
      graphics.setColor(Settings.splashBackground);
      graphics.fillRect(0, 0, canvasWidth, canvasHeight);
      Image logo = ImageLoader.getLogo();
      // Font.getFont(64, 0, 0) below is the proportional face in plain style and medium size.
      int logoY = centerImage(canvasWidth, canvasHeight, logo, graphics);
      Font font = Font.getFont(64, 0, 0);
      int lineHeight = font.getHeight();
      graphics.setFont(font);
      graphics.setColor(Settings.splashText);
      // The title baseline sits one line plus 5 pixels below the logo, and the subtitle one line
      // plus 2 pixels lower; anchor 65 is BASELINE|HCENTER.
      int y = logoY + logo.getHeight() + lineHeight + 5;
      String title = this.controller.getTitle();
      if (title != null && title.trim().length() > 0) {
         graphics.drawString(title.trim(), centerX, y, 65);
      }

      y += lineHeight + 2;
      String subtitle = this.controller.getSubtitle();
      if (subtitle != null && subtitle.trim().length() > 0) {
         graphics.drawString(subtitle.trim(), centerX, y, 65);
      }

      String[] wrappedText = null;
      if (this.text != null) {
         int textMaxWidth = canvasWidth - 4;
         int textWidth = font.stringWidth(this.text);
         // Text that fits within the canvas width minus 4 stays on one line; longer text is
         // wrapped by ArrayUtil.wrapText.
         if (textWidth <= textMaxWidth) {
            wrappedText = new String[] {this.text};
         } else {
            wrappedText = ArrayUtil.wrapText(this.text, font, textMaxWidth);
         }
      }

      if (wrappedText != null) {
         y += lineHeight * 3;
         // The text block starts three lines lower and is clipped to end at the sprite's top edge,
         // so it never covers the bottom 20-pixel strip.
         int clipHeight = this.spriteY - y;
         graphics.setClip(0, y, this.getWidth(), clipHeight);
         int lineSpacing = lineHeight + 4;
         int textY = y;
         graphics.setColor(Settings.splashText);

         for(int i = 0; i < wrappedText.length; ++i) {
            if (wrappedText[i] != null) {
               graphics.drawString(wrappedText[i], centerX, textY, 17);
            }

            // Null lines are skipped but still take up their line spacing of lineHeight + 4.
            textY += lineSpacing;
         }
      }

      graphics.setClip(0, 0, canvasWidth, canvasHeight);
      // In mode 3, state 1 shows the stop image only when showHint is set; any other state shows
      // the back image; both sit in the bottom-right corner with a 2-pixel margin.
      if (mode == 3) {
         if (state == 1) {
            if (this.showHint) {
               Image stopImage = ImageLoader.getStopImage();
               graphics.drawImage(stopImage, canvasWidth - stopImage.getWidth() - 2, canvasHeight - stopImage.getHeight() - 2, 20);
               return;
            }
         } else {
            Image backImage = ImageLoader.getBackImage();
            graphics.drawImage(backImage, canvasWidth - backImage.getWidth() - 2, canvasHeight - backImage.getHeight() - 2, 20);
         }
      }

   }
}
