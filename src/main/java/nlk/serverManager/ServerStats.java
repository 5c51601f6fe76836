package nlk.serverManager;

import java.util.Vector;

/** The most used servers, most used first, as the cache ranks them by requests sent. */
public class ServerStats {
  private static final Vector _mostUsed = new Vector();

  public static void addToMostUsedList(ServerEntry se) {
    synchronized (_mostUsed) {
      _mostUsed.remove(se);
      int i = 0;
      while (i < _mostUsed.size() && ((ServerEntry)_mostUsed.get(i)).getLastUsageRank() >= se.getLastUsageRank())
        i++;
      _mostUsed.add(i, se);
    }
  }
}
