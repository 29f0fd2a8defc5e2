/**
 * Maps game event ids to sound effect numbers and plays them through Game.instance.playEffect;
 * several events share one effect, and ids with no case, such as 15, play nothing.
 */
public final class SoundEvents {
   private static int lastSound = 0;

   public static void playEventSound(int event) {
      switch(event) {
      // Ten events, from 0 up to 29, share effect 5.
      case 0:
      case 4:
      case 5:
      case 8:
      case 9:
      case 11:
      case 25:
      case 26:
      case 27:
      case 29:
         Game.instance.playEffect(5);
         return;
      case 1:
         Game.instance.playEffect(7);
         return;
      case 2:
      case 3:
         Game.instance.playEffect(9);
         return;
      case 6:
      case 7:
      case 10:
         Game.instance.playEffect(12);
         return;
      case 12:
      case 13:
         Game.instance.playEffect(10);
         return;
      case 14:
         Game.instance.playEffect(1);
         return;
      case 17:
         Game.instance.playEffect(8);
         return;
      case 18:
      case 19:
         Game.instance.playEffect(11);
         return;
      case 20:
      case 21:
      case 23:
      case 24:
      case 31:
      case 40:
      case 45:
         Game.instance.playEffect(3);
         return;
      case 38:
      case 39:
         Game.instance.playEffect(13);
         return;
      case 41:
         Game.instance.playEffect(6);
         return;
      // default comes before case 46, but switch matching ignores order, so event 46 still plays
      // effect 4.
      default:
         return;
      case 46:
         Game.instance.playEffect(4);
      }
   }

   public static void reset() {
   }
}
