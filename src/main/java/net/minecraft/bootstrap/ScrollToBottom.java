/*
 * When run, moves a scroll bar to its end; the bar clamps Integer.MAX_VALUE to the largest value
 * it allows.
 */
package net.minecraft.bootstrap;

import javax.swing.JScrollBar;

class ScrollToBottom implements Runnable {
	ScrollToBottom(Bootstrap frame, JScrollBar bar) {
		owner = frame;
		scrollBar = bar;
	}

	final JScrollBar scrollBar;
	final Bootstrap owner;

	@Override
	public void run() {
		scrollBar.setValue(Integer.MAX_VALUE);
	}
}
