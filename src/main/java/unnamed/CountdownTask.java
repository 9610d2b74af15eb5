/*
 * A scheduler task that removes its CountdownScreen once the deadline passes. Once per whole
 * second it rewrites the secondary button's TextItem to end in the seconds left. It returns true,
 * which ends the task, when the deadline is reset to -1 or reached.
 */
package unnamed;

final class CountdownTask implements Expirable {
	private long lastSecond;
	private final CountdownScreen screen;

	CountdownTask(CountdownScreen screen) {
		this.screen = screen;
		lastSecond = 0;
	}

	public final boolean isExpired() {
		if (screen.deadline == -1)
			return true;

		long ms, sec;
		if ((ms = screen.deadline - System.currentTimeMillis()) <= 0) {
			screen.removeFromParent();
			return true;
		} else {
			// lastSecond starts at 0, so the label is rewritten on the first call whenever at
			// least one second remains.
			if (screen.secondaryButton != null
					&& (sec = ms / 1000) != lastSecond
					&& screen.secondaryButton.firstChild != null
					&& screen.secondaryButton.firstChild instanceof TextItem) {

				lastSecond = sec;

				TextItem item = (TextItem) screen.secondaryButton.firstChild;
				StringBuffer buffer = new StringBuffer(item.getText());
				int openParen;
				// Text from the last '(' on is cut before the new count is added, so "Cancel(5s)"
				// becomes "Cancel(4s)" instead of growing. With 4300 ms left, the count is 4.
				if ((openParen = buffer.toString().lastIndexOf('(')) != -1) {
					buffer.setLength(openParen);
				}
				buffer.append('(').append(ms / 1000).append("s)");
				item.setText(buffer.toString());
			}
		}
		return false;
	}
}
