package nlk.serverManager;

/** Makes the pinger of an entry; PingerTask itself asks each service type in its own way. */
public class PingerTaskFactory {
  public static PingerTask createPingerTask(ServerListManager slm, ServerEntry se, int[] timeouts) {
    return new PingerTask(slm, se, timeouts);
  }
}
