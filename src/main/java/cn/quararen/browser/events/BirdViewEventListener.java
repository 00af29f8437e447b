/*
 * Callback the loader invokes when its query for a URL completes.
 */
package cn.quararen.browser.events;

import java.util.EventListener;

public interface BirdViewEventListener extends EventListener{	
	void onServerDataDownloaded(BirdViewDataEvent e);
}
