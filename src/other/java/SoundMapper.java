/**
 * Translates game event ids into sound ids and plays them through GameHost.resourceManager, with
 * several events sharing one sound; for example, events 2 and 3 both play sound 9. An id without a
 * case, such as 15 or 16, plays nothing.
 */
public final class SoundMapper  {
  private static int mode;

  public static void playEventSound(int eventId) {
    // Each case returns right after a single playSound call, so an event triggers at most one
    // sound.
    switch(eventId) {
      case  0:
      case  4:
      case  5:
      case  8:
      case  9:
      case 11:
      case 25:
      case 26:
      case 27:
      case 29: GameHost.resourceManager.playSound(5); return;
      case  1: GameHost.resourceManager.playSound(7); return;
      case  2:
      case  3: GameHost.resourceManager.playSound(9); return;
      case  6:
      case  7:
      case 10: GameHost.resourceManager.playSound(12); return;
      case 12:
      case 13: GameHost.resourceManager.playSound(10); return;
      case 14: GameHost.resourceManager.playSound(1); return;
      case 17: GameHost.resourceManager.playSound(8); return;
      case 18:
      case 19: GameHost.resourceManager.playSound(11); return;
      case 20:
      case 21:
      case 23:
      case 24:
      case 31:
      case 40:
      case 45: GameHost.resourceManager.playSound(3); return;
      case 38:
      case 39: GameHost.resourceManager.playSound(13); return;
      case 41: GameHost.resourceManager.playSound(6); return;
      case 46: GameHost.resourceManager.playSound(4); return;    
    }
  }

  public static void reset() {
  }
}
