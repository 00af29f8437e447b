/*
 * Event sent by the loader to say whether data for the requested URL is now available; its source
 * is the loader.
 */
package cn.quararen.browser.events;

import java.util.EventObject;

public class BirdViewDataEvent extends EventObject{

	private static final long serialVersionUID = 1L;
	private boolean mDataAvailable;
	public BirdViewDataEvent(Object source, boolean isDataAvailable) {
		super(source);
		mDataAvailable = isDataAvailable;
	}
	
	public boolean GetDataAvailable() {
		return mDataAvailable;
	}

}
