/*
 * Full-screen, double-buffered canvas that shows either a logo and status screen or the current
 * page, chosen from the controller's screen id and phase. A background animation thread repaints a
 * spinner sprite while animation is running. Key and pointer input passes through an InputHandler,
 * and vertical swipes become up and down key actions. The volatile pauseState, drawEnabled and
 * stopped flags are shared between the UI thread and the animation thread. They gate drawing,
 * input and the loop. start must run before sizing or painting can use the buffer, sprite or page
 * panel.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import net.belralia.client.ClientController;
import net.belralia.client.ClientState;
import net.belralia.client.ClientUtil;
import net.belralia.client.ClientView;
import net.belralia.client.Colors;
import net.belralia.client.Diagnostics;
import net.belralia.client.FontWrapper;
import net.belralia.client.InputHandler;
import net.belralia.client.Page;
import net.belralia.client.PageItem;
import net.belralia.client.PageUpdate;
import net.belralia.client.PointerTracker;
import net.belralia.client.Rectangle;
import net.belralia.platform.javame.Resources;

public final class GameCanvas extends Canvas implements Runnable, ClientView {
   private boolean ready;
   private ClientController controller;
   private ClientState state;
   private TextPanel pageManager;
   private InputHandler keyHandler;
   private Image buffer;
   private Graphics bufferGraphics;
   private Thread animationThread;
   private volatile boolean stopped;   // True when the animation thread is not running.
   /**
    * 0 means idle and 1 means the run loop repaints frames; startAnimation sets it, and
    * resetAnimation and startThread clear it.
    */
   private volatile int animationState;
   private long animStartTime;
   /**
    * -1 means no frame has been drawn since the animation started, so the first delay is measured
    * from animStartTime.
    */
   private long lastFrameTime;
   private Sprite sprite;
   private int spriteX;
   private int spriteY;
   /**
    * The 60x20 spinner area at the bottom centre; phase 0 painting clips to it so only the spinner
    * is redrawn.
    */
   private Rectangle spriteBounds;
   private int screenWidth;
   private int screenHeight;
   /**
    * Recorded on the first sizing after start; later width changes are compared against it to
    * enable or disable drawing.
    */
   private int orientation;
   /**
    * 1 while paused, 0 otherwise; while paused, size changes, new painting, input and animation
    * frames are all skipped.
    */
   private volatile int pauseState;
   /**
    * False while the screen's orientation differs from the recorded one; input is ignored then and
    * paint shows a message instead of the page.
    */
   private volatile boolean drawEnabled;
   private PointerTracker pointerTracker;
   private boolean hasPointer;
   private String statusText;
   private boolean showFooter;

   public GameCanvas() {
      this.setFullScreenMode(true);
      this.stopped = true;
      this.pauseState = 0;
      this.animationState = 0;
      this.drawEnabled = true;
      // Pointer handling needs both press and motion events, because swipes are detected from
      // drags.
      this.hasPointer = this.hasPointerEvents() && this.hasPointerMotionEvents();
      if (this.hasPointer) {
         this.getWidth();
         this.pointerTracker = new PointerTracker(this.getHeight());
      }

   }

   public final synchronized void pause() {
      this.pauseState = 1;
   }

   /**
    * sizeChanged ignores calls while paused, so it is re-run here to pick up any resize missed
    * during the pause.
    */
   public final synchronized void resume() {
      this.pauseState = 0;
      this.sizeChanged(this.getWidth(), this.getHeight());
   }

   /**
    * sprite, spriteBounds and pageManager must exist before ready is set, because sizeChanged uses
    * them once ready is true. Zeroing the stored size makes the next sizeChanged rebuild
    * everything and record the orientation.
    */
   public final void start(ClientController controller, ClientState state, InputHandler keyHandler) {
      try {
         this.controller = controller;
         this.state = state;
         this.keyHandler = keyHandler;
         Image sprite = Resources.getSpinnerImage();
         // Cuts the spinner image into 60x20 frames, matching the bounds set in sizeChanged.
         this.sprite = new Sprite(sprite, 60, 20);
         this.spriteBounds = new Rectangle();
         this.pageManager = new TextPanel(controller, state, this);
         this.startThread();
         this.ready = true;
         this.drawEnabled = true;
         this.screenWidth = this.screenHeight = 0;
         this.sizeChanged(this.getWidth(), this.getHeight());
      } catch (OutOfMemoryError oom) {
         controller.handleOutOfMemory();
      }

   }

   public final void reload() {
      this.pageManager.reset();
      this.ready = true;
   }

   public final void stopAnimation() {
      this.stopThread();
   }

   /**
    * Does nothing before start sets ready or while paused, and nothing when the size is unchanged.
    * Otherwise it recreates the off-screen buffer, resizes the page panel and places the spinner
    * at the bottom centre. Any OutOfMemoryError goes to the controller.
    */
   public final void sizeChanged(int w, int h) {
      if (this.pauseState == 0) {
         try {
            ClientUtil.checkMemory();
            if (this.ready) {
               boolean firstTime = this.screenWidth == 0;
               if (w != this.screenWidth || h != this.screenHeight) {
                  if (this.hasPointer) {
                     this.pointerTracker.setHeight(h);
                  }

                  boolean widthHasChanged = this.screenWidth != w;
                  this.screenWidth = w;
                  this.screenHeight = h;
                  this.buffer = Image.createImage(this.screenWidth, this.screenHeight);
                  this.bufferGraphics = this.buffer.getGraphics();
                  this.pageManager.setSize(this.screenWidth, this.screenHeight);
                  // Centres the 60-pixel sprite on the bottom edge: for 240x320, spriteX = (240 -
                  // 60) >> 1 = 90 and spriteY = 320 - 20 = 300.
                  this.spriteX = this.screenWidth - 60 >> 1;
                  this.spriteY = this.screenHeight - 20;
                  this.sprite.setPosition(this.spriteX, this.spriteY);
                  this.spriteBounds.set(this.spriteX, this.spriteY, 60, 20);
                  // Only a width change re-checks orientation; a height-only change keeps
                  // drawEnabled as it was.
                  if (firstTime) {
                     this.orientation = computeOrientation(this.screenWidth, this.screenHeight);
                  } else if (widthHasChanged) {
                     this.updateDrawState();
                  }
               }
            }

            ClientUtil.checkMemory();
         } catch (OutOfMemoryError oom) {
            this.controller.handleOutOfMemory();
         }

      }
   }

   /**
    * Returns 1 for landscape (height less than width) and 0 otherwise, so a square screen counts
    * as 0.
    */
   private static int computeOrientation(int width, int height) {
      int orientation = 0;
      if (height < width) {
         orientation = 1;
      }

      return orientation;
   }

   /**
    * Started at 240x320 (orientation 0) and turned to 320x240 gives 1, which disables drawing;
    * turning back re-enables it. It repaints in both cases.
    */
   private synchronized void updateDrawState() {
      int orien;
      if ((orien = computeOrientation(this.screenWidth, this.screenHeight)) != this.orientation) {
         this.drawEnabled = false;
      } else {
         this.drawEnabled = true;
      }

      this.repaint();
   }

   public final void requestRedraw() {
      this.repaint();
   }

   /**
    * Draws into the off-screen buffer when one exists and copies it to the screen at the end, so
    * partial updates such as the spinner keep the rest of the last frame.
    */
   public final void paint(Graphics g) {
      Graphics scratch = g;
      if (this.buffer != null) {
         scratch = this.bufferGraphics;
      }

      // While paused, nothing new is drawn, but the buffer is still copied below, so the last
      // frame stays on screen.
      if (this.pauseState != 1) {
         try {
            ClientUtil.checkMemory();
            // Before start, only the logo splash is drawn, straight to the screen because no
            // buffer exists yet.
            if (!this.ready) {
               int width = this.getWidth();
               int height = this.getHeight();
               scratch.setClip(0, 0, width, height);
               scratch.setColor(Colors.BACKGROUND);
               scratch.fillRect(0, 0, width, height);
               drawCenteredImage(width, height, Resources.getLogoImage(), scratch);
            } else {
               int screenId = ClientController.getScreenId();
               int phase = ClientController.getPhase();
               boolean z1 = false;
               // Screens 11, 12, 13 and 15 are drawn by phase below; 14 and all other ids get the
               // full status screen.
               switch(screenId) {
               case 11:
               case 12:
               case 13:
               case 15:
                  break;
               case 14:
               default:
                  z1 = true;
               }

               if (z1) {
                  this.drawScreen(screenId, phase, scratch);
               } else if (!this.drawEnabled) {
                  this.statusText = this.controller.getText(16);
                  this.drawScreen(12, 1, scratch);
               } else {
                  switch(phase) {
                  case 0:
                     // Phase 0 advances the spinner one frame and repaints only its bounds, then
                     // restores the previous clip.
                     this.sprite.nextFrame();
                     int clipX = scratch.getClipX();
                     int clipY = scratch.getClipY();
                     int clipWidth = scratch.getClipWidth();
                     int clipHeight = scratch.getClipHeight();
                     scratch.setClip(this.spriteBounds.x, this.spriteBounds.y, this.spriteBounds.width, this.spriteBounds.height);
                     this.sprite.paint(scratch);
                     scratch.setClip(clipX, clipY, clipWidth, clipHeight);
                     break;
                  case 1:
                     // The page is drawn only on screen 12, when not paused and when the client
                     // state is active; otherwise the buffer keeps its old contents.
                     if (ClientController.getScreenId() == 12 && this.pauseState == 0 && this.state.isActive()) {
                        long cpu1 = System.currentTimeMillis();
                        this.pageManager.paint(scratch);
                        long cpu2;
                        long intervalMs = (cpu2 = System.currentTimeMillis()) - cpu1;
                        // Adds this paint's elapsed milliseconds to the running totals kept in
                        // Diagnostics.
                        Diagnostics.paintTime += intervalMs;
                        ++Diagnostics.paintCount;
                     }
                     break;
                  // Phase 3 redraws the full status screen; other phases add nothing new to the
                  // buffer.
                  case 3:
                     this.drawScreen(screenId, phase, scratch);
                  }
               }
            }

            ClientUtil.checkMemory();
         } catch (OutOfMemoryError oom) {
            this.controller.handleOutOfMemory();
         } catch (Exception ex) {
            ex.printStackTrace();
            this.controller.handleException(ex);
         }
      }

      if (this.buffer != null) {
         // Anchor 20 is TOP|LEFT, so the buffer covers the canvas from its origin.
         g.drawImage(this.buffer, 0, 0, 20);
      }

   }

   public final void showNotify() {
   }

   public final void hideNotify() {
   }

   public final void setPageItems(PageItem[] data) {
      try {
         ClientUtil.checkMemory();
         this.pageManager.setItems(data);
         this.repaint();
         ClientUtil.checkMemory();
      } catch (OutOfMemoryError oom) {
         this.controller.handleOutOfMemory();
      }

   }

   public final void showPage(Page data) {
      try {
         ClientUtil.checkMemory();
         // Resets the spinner to its first frame; this method does not repaint itself.
         this.sprite.setFrame(0);
         this.pageManager.showPage(data);
         ClientUtil.checkMemory();
      } catch (OutOfMemoryError oom) {
         this.controller.handleOutOfMemory();
      }

   }

   public final void shutdown() {
      this.stopThread();
      this.pageManager.release();
   }

   public final void applyUpdate(PageUpdate change) {
      try {
         this.pageManager.applyUpdate(change);
         this.repaint();
      } catch (OutOfMemoryError oom) {
         this.controller.handleOutOfMemory();
      }

   }

   public final void refresh() {
      try {
         this.pageManager.refresh();
         this.repaint();
      } catch (OutOfMemoryError oom) {
         this.controller.handleOutOfMemory();
      }

   }

   /**
    * Takes effect only when idle, so repeated calls do not restart the timing. It restarts the
    * thread if stopThread had cleared it.
    */
   public final synchronized void startAnimation() {
      try {
         if (this.animationState == 0) {
            this.animStartTime = System.currentTimeMillis();
            this.lastFrameTime = -1L;
            if (this.animationThread == null) {
               this.startThread();
            }
            this.animationState = 1;
         }
      } catch (OutOfMemoryError oom) {
         this.controller.handleOutOfMemory();
      }
   }

   /**
    * Returning to idle lets the next startAnimation record a fresh start time.
    */
   public final synchronized void resetAnimation() {
      this.animationState = 0;
      this.lastFrameTime = -1L;
   }

   /**
    * Does nothing while a thread is running. A new thread starts idle until startAnimation sets
    * animationState to 1.
    */
   private void startThread() {
      if (this.stopped) {
         this.animationThread = new Thread(this, "AnimationThread");
         this.animationThread.setPriority(5);
         this.animationState = 0;
         this.stopped = false;
         this.animationThread.start();
      }

   }

   /**
    * stopped is set before the interrupt so the run loop sees it when its sleep is cut short.
    */
   private void stopThread() {
      if (!this.stopped) {
         this.stopped = true;

         try {
            this.animationThread.interrupt();
         } catch (Exception ignored) {
         } finally {
            // Clearing the reference lets startAnimation create a new thread later.
            this.animationThread = null;
         }
      }

   }

   /**
    * Returns as soon as stopped is set. Each pass, when not paused and drawing is enabled, may
    * wait for the frame gap, repaints if animating, then sleeps 100 ms. Errors are passed to the
    * controller and the loop continues.
    */
   public final void run() {
      while(true) {
         while(!this.stopped) {
            if (this.pauseState == 0 && this.drawEnabled) {
               try {
                  ClientUtil.checkMemory();
                  long now;
                  long timeSinceAnimationStart;
                  if (this.animationState == 1) {
                     // With the 40 ms minimum, a frame due 15 ms after the previous one waits 25
                     // ms. Since each pass also sleeps 100 ms after repainting, later frames are
                     // already further apart, so the wait mostly affects the first frame after
                     // startAnimation.
                     timeSinceAnimationStart = (now = System.currentTimeMillis()) - this.animStartTime;
                     long nextSleep = 40L;
                     long durationLastFrame;
                     // Keep at least 40 ms between animation frames.
                     if ((durationLastFrame = this.lastFrameTime != -1L ? now - this.lastFrameTime : timeSinceAnimationStart) < nextSleep) {
                        try {
                           Thread.sleep(nextSleep - durationLastFrame);
                        } catch (Exception ignored) {
                        }
                     }

                     this.lastFrameTime = System.currentTimeMillis();
                     this.repaint();
                  }

                  // Checking stopped before and after the sleep ends the thread promptly once
                  // stopThread interrupts it.
                  if (this.stopped) {
                     return;
                  }

                  try {
                     Thread.sleep(100L);
                  } catch (InterruptedException ignored) {
                  }

                  if (this.stopped) {
                     return;
                  }

                  ClientUtil.checkMemory();
               } catch (OutOfMemoryError oom) {
                  this.controller.handleOutOfMemory();
               } catch (Exception ex) {
                  this.controller.handleException(ex);
               }
            }
         }

         return;
      }
   }

   /**
    * onUserInput is reported even while paused or with drawing disabled; only the handling below
    * is gated.
    */
   public final void pointerPressed(int x, int y) {
      if (this.hasPointer) {
         try {
            this.controller.onUserInput();
            if (this.pauseState == 0 && this.drawEnabled) {
               this.pointerTracker.pressed(x, y);
               boolean updateReqd = false;
               // A recognised swipe takes priority; only when there is none does the press reach
               // the key handler.
               if (!(updateReqd = this.handlePointerKeys())) {
                  updateReqd = this.keyHandler.pointerPressed(x, y);
               }

               if (updateReqd) {
                  this.repaint();
               }
            }
         } catch (OutOfMemoryError oom) {
            this.controller.handleOutOfMemory();
         } catch (Exception ex) {
            this.controller.handleException(ex);
         }

      }
   }

   public final void pointerDragged(int x, int y) {
      if (this.hasPointer) {
         try {
            this.controller.onUserInput();
            if (this.pauseState == 0 && this.drawEnabled) {
               this.pointerTracker.dragged(x, y);
               boolean updateReqd = false;
               if (!(updateReqd = this.handlePointerKeys())) {
                  updateReqd = this.keyHandler.pointerDragged(x, y);
               }

               if (updateReqd) {
                  this.repaint();
               }
            }
         } catch (OutOfMemoryError oom) {
            this.controller.handleOutOfMemory();
         } catch (Exception ex) {
            this.controller.handleException(ex);
         }

      }
   }

   public final void pointerReleased(int x, int y) {
      if (this.hasPointer) {
         try {
            this.controller.onUserInput();
            if (this.pauseState == 0 && this.drawEnabled) {
               this.pointerTracker.released(x, y);
               boolean updateReqd = false;
               int action;
               // actionAt returns -1 when no action lies under the release point.
               if (!(updateReqd = this.handlePointerKeys()) && (action = this.keyHandler.actionAt(x, y)) != -1) {
                  updateReqd = true;
                  this.keyHandler.performAction(action);
               }

               if (updateReqd) {
                  this.repaint();
               }
            }
         } catch (OutOfMemoryError oom) {
            this.controller.handleOutOfMemory();
         } catch (Exception ex) {
            this.controller.handleException(ex);
         }

      }
   }

   /**
    * Turns a down swipe into the handler's action for the DOWN game key and an up swipe into the
    * action for UP (Canvas game actions 6 and 1). It returns whether either happened.
    */
   private boolean handlePointerKeys() {
      boolean keyUpdate = false;
      if (this.hasPointer && this.pointerTracker.hasGesture()) {
         int keyCode = -1;
         if (this.pointerTracker.isDownGesture()) {
            keyCode = this.keyHandler.mapKey(this.getKeyCode(6));
            this.keyHandler.performAction(keyCode);
            keyUpdate = true;
         } else if (this.pointerTracker.isUpGesture()) {
            keyCode = this.keyHandler.mapKey(this.getKeyCode(1));
            this.keyHandler.performAction(keyCode);
            keyUpdate = true;
         }
      }

      return keyUpdate;
   }

   /**
    * keyRepeated uses the same path, so holding a key repeats the action.
    */
   public final void keyPressed(int keyCode) {
      try {
         this.controller.onUserInput();
         if (this.pauseState == 0 && this.drawEnabled) {
            this.handleKey(this.keyHandler.mapKey(keyCode));
         }
      } catch (OutOfMemoryError oom) {
         this.controller.handleOutOfMemory();
      } catch (Exception ex) {
         this.controller.handleException(ex);
      }

   }

   public final void keyReleased(int keyCode) {
   }

   public final void keyRepeated(int keyCode) {
      try {
         this.controller.onUserInput();
         if (this.pauseState == 0 && this.drawEnabled) {
            this.handleKey(this.keyHandler.mapKey(keyCode));
         }
      } catch (OutOfMemoryError oom) {
         this.controller.handleOutOfMemory();
      } catch (Exception ex) {
         this.controller.handleException(ex);
      }

   }

   /**
    * Codes 14 and 15 move the selection; when the selection cannot move they become 16 and 17. The
    * changed code is not scrolled here; it goes to performAction below. Codes 16 and 17 scroll the
    * page panel while its scroller is scrolling, and the key handler otherwise. Code 18 performs
    * the selected action, if there is one. A handled key only repaints; every unhandled code is
    * passed to performAction.
    */
   private void handleKey(int kc) {
      boolean alreadyHandled = false;
      switch(kc) {
      case 14:
         if (!(alreadyHandled = this.keyHandler.moveUp())) {
            kc = 16;
         }
         break;
      case 15:
         if (!(alreadyHandled = this.keyHandler.moveDown())) {
            kc = 17;
         }
         break;
      case 16:
         if (this.pageManager.getScroller().isScrolling()) {
            alreadyHandled = this.pageManager.scrollUp();
         } else {
            alreadyHandled = this.keyHandler.scrollUp();
         }
         break;
      case 17:
         if (this.pageManager.getScroller().isScrolling()) {
            alreadyHandled = this.pageManager.scrollDown();
         } else {
            alreadyHandled = this.keyHandler.scrollDown();
         }
         break;
      case 18:
         byte tabLeft = this.keyHandler.selectedAction();
         if (tabLeft != -1) {
            alreadyHandled = true;
            this.keyHandler.performAction(tabLeft);
         }
      }

      if (alreadyHandled) {
         this.repaint();
      } else {
         this.keyHandler.performAction(kc);
      }

   }

   public final boolean isShowing() {
      return this.isShown();
   }

   /**
    * The text is drawn by drawScreen; paint replaces it with controller text 16 while drawing is
    * disabled.
    */
   public final void setStatusText(String text) {
      this.statusText = text;
      this.repaint();
   }

   public final void setStatusTextWithFlag(String text, boolean footer) {
      this.statusText = text;
      this.showFooter = footer;
      this.repaint();
   }

   /**
    * Centres the image horizontally and places it one eighth of the spare height from the top,
    * returning that y. For a 200x80 image on 240x320: x = 40 >> 1 = 20 and y = 240 >> 3 = 30.
    */
   private static int drawCenteredImage(int screenWidth, int screenHeight, Image image, Graphics g) {
      int quarter = screenWidth - image.getWidth() >> 1;
      int eighth = screenHeight - image.getHeight() >> 3;
      g.drawImage(image, quarter, eighth, 20);
      return eighth;
   }

   /**
    * Clears the screen and draws the logo, then the message and sub-message centred under it. The
    * status text follows, wrapped when needed, and in phase 3 an image in the bottom-right corner.
    */
   private void drawScreen(int screenId, int phase, Graphics g) {
      int screenWidth = this.getWidth();
      int screenHeight = this.getHeight();
      int halfScreenWidth = screenWidth >> 1;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(Colors.BACKGROUND);
      g.fillRect(0, 0, screenWidth, screenHeight);
      Image titleImage = Resources.getLogoImage();
      int y = drawCenteredImage(screenWidth, screenHeight, titleImage, g);
      // 64 selects Font.FACE_PROPORTIONAL with plain style and medium size.
      Font font = Font.getFont(64, 0, 0);
      int fontHeight = font.getHeight();
      g.setFont(font);
      g.setColor(Colors.FOREGROUND);
      // Moves the first baseline one font height plus 5 pixels below the bottom of the logo.
      y += titleImage.getHeight() + fontHeight + 5;
      String temp2;
      if ((temp2 = this.controller.getMessage()) != null && temp2.trim().length() > 0) {
         // Anchor 65 is BASELINE|HCENTER, centring the text on the screen's middle column.
         g.drawString(temp2.trim(), halfScreenWidth, y, 65);
      }

      y += fontHeight + 2;
      if ((temp2 = this.controller.getSubMessage()) != null && temp2.trim().length() > 0) {
         g.drawString(temp2.trim(), halfScreenWidth, y, 65);
      }

      Font fixedFont = font;
      int areaWidth = screenWidth;
      String[] lines = null;
      if (this.statusText != null) {
         int stringWidth;
         // Text that fits in the width minus a 2-pixel margin on each side stays on one line;
         // longer text is wrapped to that width.
         if ((stringWidth = fixedFont.stringWidth(this.statusText)) <= areaWidth - 4) {
            lines = new String[1];
            lines[0] = this.statusText;
         } else {
            FontWrapper fontWrapper = new FontWrapper(fixedFont);
            lines = ClientUtil.wrapText(this.statusText, fontWrapper, areaWidth - 4);
         }
      }

      int lineHeight;
      int lineCount;
      if (lines != null) {
         // The status lines start three font heights below the sub-message baseline.
         y += fontHeight * (lineHeight = 3);
         // Clips the status lines to end above the spinner row at spriteY, so long text cannot
         // cover the spinner.
         lineCount = this.spriteY - y;
         g.setClip(0, y, this.getWidth(), lineCount);
         lineHeight = fontHeight + 4;
         int currentLineY = y;
         g.setColor(Colors.FOREGROUND);

         for(int j = 0; j < lines.length; ++j) {
            if (lines[j] != null) {
               // Anchor 17 is TOP|HCENTER; lines are spaced one font height plus 4 pixels apart.
               g.drawString(lines[j], halfScreenWidth, currentLineY, 17);
            }

            currentLineY += lineHeight;
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      // In phase 3, screen 1 shows the footer image only when showFooter is set; other screens
      // always show the status image, 2 pixels in from the bottom-right corner.
      if (phase == 3) {
         if (screenId == 1) {
            if (this.showFooter) {
               titleImage = Resources.getFooterImage();
               g.drawImage(titleImage, screenWidth - titleImage.getWidth() - 2, screenHeight - titleImage.getHeight() - 2, 20);
            }
         } else {
            titleImage = Resources.getStatusImage();
            g.drawImage(titleImage, screenWidth - titleImage.getWidth() - 2, screenHeight - titleImage.getHeight() - 2, 20);
         }
      }

   }
}
