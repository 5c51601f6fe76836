package nlk.serverManager;

/** The most used servers; nothing here reads a ranking of them, so none is kept. */
public class ServerStats {
  public static void addToMostUsedList(ServerEntry se) {
  }
}
