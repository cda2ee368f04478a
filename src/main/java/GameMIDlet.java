/*
 * MIDlet entry point. The constructor stores the static `instance`, creates the Clock view and
 * starts a thread that repaints it every `frameDelay` milliseconds for as long as the app runs.
 * `startApp` makes that view current. `shutdown` ends the app through `instance`. Two methods hand
 * web requests to the platform: one for a subscription page and one for a download chosen by tier.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
   private Clock view;
   /**
    * Milliseconds slept before each repaint, so at most about 25 repaints a second.
    */
   private static short frameDelay = 40;
   private Thread thread;
   static GameMIDlet instance;
   /**
    * Slot 0 holds the "Term" property, slot 1 a vendor name, and slots 2–5 resource ids selected
    * by tier + 2.
    */
   private static String[] resIds;
   private char channelCode = 0;

   public GameMIDlet() {
      instance = this;
      this.view = new Clock();
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Any exception from platformRequest is printed and swallowed.
    */
   public final void openSubscription() {
      try {
         this.platformRequest("http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Tier 0–3 picks slots 2–5; for example tier 1 sends resIds[3]. The first character of Term
    * picks the vendor name in slot 1. 'N' gives one name. 'E', 'C', 'L' and 'V' give a second
    * name, as does any Term ending in "K1". Otherwise 'K' or 'S' gives a third name, and any other
    * value leaves slot 1 as it was.
    */
   public final void requestDownload(int tier) {
      resIds[0] = this.getAppProperty("Term");
      resIds[2] = "YOUR_RES_ID_1";
      resIds[3] = "YOUR_RES_ID_2";
      resIds[4] = "YOUR_RES_ID_3";
      resIds[5] = "YOUR_RES_ID_4";
      System.out.println("var = " + (resIds[0] == null));
      System.out.println("var = " + resIds[0]);
      // Term must be present and non-empty, because charAt(0) throws otherwise.
      this.channelCode = resIds[0].charAt(0);
      if (this.channelCode == 'N') {
         resIds[1] = "Nokia";
      } else if (this.channelCode != 'E' && this.channelCode != 'C' && this.channelCode != 'L' && this.channelCode != 'V') {
         if (resIds[0].endsWith("K1")) {
            resIds[1] = "Moto";
         } else if (this.channelCode == 'K' || this.channelCode == 'S') {
            resIds[1] = "Sonyericsson";
         }
      } else {
         resIds[1] = "Moto";
      }

      try {
         this.platformRequest("http://g.portal.example/g/s?cid=gamejx&aid=g_downApp&resId=" + resIds[tier + 2] + "&chargeMethod=S&feeType=F&series=" + resIds[0]);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void startApp() {
      Display.getDisplay(this).setCurrent(this.view);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }

   /**
    * destroyApp runs before notifyDestroyed, and `instance` is cleared afterwards.
    */
   public static void shutdown() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   /**
    * Any exception, including an interrupt during sleep, is ignored, so the loop never ends by
    * itself.
    */
   public void run() {
      while(true) {
         try {
            Thread.sleep(frameDelay);
            this.view.repaint();
         } catch (Exception e) {
         }
      }
   }

   static {
      resIds = new String[8];
   }
}
