package net.minecraft.bootstrap;

import javax.swing.JScrollBar;

class ScrollToBottom implements Runnable {
	ScrollToBottom(Bootstrap y, JScrollBar bar) {
		owner = y;
		scrollBar = bar;
	}

	final JScrollBar scrollBar;
	final Bootstrap owner;

	@Override
	public void run() {
		scrollBar.setValue(Integer.MAX_VALUE);
	}
}
