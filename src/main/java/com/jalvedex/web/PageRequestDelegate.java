package com.jalvedex.web;

/**
 * Told on the main thread when a PageRequest has its combined page text, or has none.
 */
public interface PageRequestDelegate {
	void onPageContentLoaded(PageRequest request);

	void onPageContentLoadFailed(PageRequest request);
}
