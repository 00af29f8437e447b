/*
 * Bottom toolbar for the RSS screens, inflated from its own layout into itself. It has a clickable
 * left text, an optional right text that stays hidden until setRightText is called, and a progress
 * indicator that showProgressView toggles.
 */
package cn.quararen.browser.ui.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quararen.browser.R;

public class RSSBottomToolbar extends LinearLayout {
  
  private TextView mLeftTextView;
  private TextView mRightTextView;
  private Context mContext;
  private LinearLayout mLeftLayout;
  private LinearLayout mRightLayout;

  public RSSBottomToolbar(Context context) {
    super(context);
    this.mContext = context;
    init();
  }
  
  public RSSBottomToolbar(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    this.mContext = ctx;
    init();
  }
  
  private void init() {
    LayoutInflater.from(mContext).inflate(R.layout.rss_bottom_toolbar, this);
    mLeftTextView = (TextView) findViewById(R.id.TextViewRssLeftText);
    mRightTextView = (TextView) findViewById(R.id.TextViewRssRightText);
    mLeftLayout = (LinearLayout) findViewById(R.id.LinearLayoutRssLeftText);
    mRightLayout = (LinearLayout) findViewById(R.id.LinearLayoutRssRightText);
    // Hidden from creation, so a screen that only sets the left text shows a single button.
    mRightLayout.setVisibility(View.GONE);
  }
  
  public void setLeftText(String str, OnClickListener listener) {
    mLeftTextView.setText(str);
    // A null listener leaves any listener set earlier in place. The click target is the whole left
    // layout, not just the text.
    if(listener != null) {
      mLeftLayout.setOnClickListener(listener);
    }
  }
  
  // Enable/disable the right button
  public void enableRightText(boolean enable) {
    // Changes only the enabled state; only setRightText makes the right part visible.
    mRightLayout.setEnabled(enable);
  }
  
  public void setRightText(String str, OnClickListener listener) {
    mRightLayout.setVisibility(VISIBLE);
    mRightTextView.setText(str);
    if(listener != null) {
      mRightLayout.setOnClickListener(listener);
    }
  }

  /**
   * The progress bar and its label are always shown or hidden together, and both are looked up on
   * every call. GONE frees their space instead of leaving a gap.
   */
  public void showProgressView(boolean isShow) {
    if (isShow) {
      findViewById(R.id.ProgressBarRSSRefresh).setVisibility(View.VISIBLE);
      findViewById(R.id.TextViewRSSRefresh).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.ProgressBarRSSRefresh).setVisibility(View.GONE);
      findViewById(R.id.TextViewRSSRefresh).setVisibility(View.GONE);
    }
  }
}
