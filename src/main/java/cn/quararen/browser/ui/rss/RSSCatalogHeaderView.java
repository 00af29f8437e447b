/*
 * Section header for the catalog screens that inflates its own layout into itself and offers only
 * setTitle. Both constructors do the same work, so it can be created from code or from XML.
 */
package cn.quararen.browser.ui.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quararen.browser.R;

public class RSSCatalogHeaderView extends RelativeLayout {
  
  private TextView mTitleTextView;
  private Context mContext;
  
  public RSSCatalogHeaderView(Context context) {
    super(context);
    mContext = context;
    LayoutInflater.from(context).inflate(R.layout.rss_catalog_header, this);
    mTitleTextView = (TextView)findViewById(R.id.TextViewHeaderTitle); 
  }
  
  public RSSCatalogHeaderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    LayoutInflater.from(context).inflate(R.layout.rss_catalog_header, this);
    mTitleTextView = (TextView)findViewById(R.id.TextViewHeaderTitle);    
  }
  
  public void setTitle(String title) {
    // Both constructors set mTitleTextView, so setTitle can be called right after construction.
    mTitleTextView.setText(title);
  }
}
