// Stand-in for TabActivity's tab strip: Robolectric's shadows give getTabHost() a new detached TabHost and add
// each tab's indicator to the host instead of its TabWidget. Here the layout's TabHost is used and the (view)
// indicators go into its TabWidget, as on a device; a click on one selects its tab. Intent contents are not
// started (a test builds the current spec's activity from ShadowTabSpec.getContentAsIntent()).
package cn.quararen.stubs;

import android.app.TabActivity;
import android.view.View;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowTabHost;

@Implements(TabHost.class)
public class ShadowTabStrip extends ShadowTabHost {
	@RealObject
	private TabHost mHost;

	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		View indicator = ((ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
		mHost.removeView(indicator);
		mHost.getTabWidget().setStripEnabled(false);
		mHost.getTabWidget().addView(indicator);
	}

	@Implementation
	protected void setCurrentTab(int index) {
		mHost.getTabWidget().setCurrentTab(index);
		super.setCurrentTab(index);
	}

	/** TabActivity.getTabHost() returns the TabHost of its layout. */
	@Implements(TabActivity.class)
	public static class Activity extends ShadowTabActivity {
		@RealObject
		private TabActivity mActivity;

		@Implementation
		protected TabHost getTabHost() {
			// A layout without a TabHost gives null here, unlike TabActivity.getTabHost(), which
			// then sets a default tab layout of its own and returns that layout's host.
			return (TabHost) mActivity.findViewById(android.R.id.tabhost);
		}
	}
}
