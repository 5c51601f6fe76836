package nlk.IndexServer;

/** Counts of the uploads an index server took: full indexes (in MB) and changes (in KB). */
public class IndexServerStats {
	public Transfers fullTransfer = new Transfers();
	public Transfers changeTransfer = new Transfers();

	/** The number of transfers, their time (ms) and their amount. */
	public static class Transfers {
		int count;
		long millis;
		double amount;

		public synchronized void update(long ms, double amt) {
			count++;
			millis += ms;
			amount += amt;
			System.out.println("IndexServerStats: " + count + " transfers, " + amount + " in " + millis + " ms");
		}
	}
}
