package unnamed;

/** A task the Scheduler runs once a frame until it reports that it is done. */
public interface Expirable {
	boolean isExpired();
}
