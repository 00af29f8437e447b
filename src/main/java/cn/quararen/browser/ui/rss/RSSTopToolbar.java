/*
 * A compound toolbar view that inflates its own layout into itself and offers a title and up to
 * three clickable image slots. Both constructors store the context and run init, so the child
 * views exist before any setter is called. The left image and the title show as laid out. The two
 * right images start hidden and appear only once their setter supplies an icon and a listener.
 */
package cn.quararen.browser.ui.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quararen.browser.R;

public class RSSTopToolbar extends LinearLayout {	
	private ImageView mLeftImageView;
	private ImageView mRightImageView1;
	private ImageView mRightImageView2;
	private TextView mTitleTextView;
	/**
	 * Kept so that init inflates with the same context the view was built with.
	 */
	private Context mContext;

	
	public RSSTopToolbar(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public RSSTopToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	/**
	 * Inflating with this view as root attaches the layout's children under this LinearLayout,
	 * which is why findViewById on this view finds them. The right icons are set to GONE so that
	 * an unused slot takes no space.
	 */
	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.rss_top_toolbar, this);
		mLeftImageView = (ImageView)findViewById(R.id.ImageViewRssLeft);
		mRightImageView1 = (ImageView)findViewById(R.id.ImageViewRssRight1);
		mRightImageView2 = (ImageView)findViewById(R.id.ImageViewRssRight2);
		mTitleTextView = (TextView)findViewById(R.id.TextViewRssTitle);
		
		mRightImageView1.setVisibility(View.GONE);
		mRightImageView2.setVisibility(View.GONE);
	}
	
	public void setTitleText(String text) {
		mTitleTextView.setText(text);
	}
	public void setLeftImage(int imageId, OnClickListener listener) {
		mLeftImageView.setImageResource(imageId);
		mLeftImageView.setOnClickListener(listener);
	}

	/**
	 * Making the view visible here undoes the hiding done in init. Calling this is the only way
	 * the first right slot appears, and the second slot works the same way on its own.
	 */
	public void setRightImage1(int imageId, OnClickListener listener) {
		mRightImageView1.setVisibility(View.VISIBLE);
		mRightImageView1.setImageResource(imageId);
		mRightImageView1.setOnClickListener(listener);
	}
	
	public void setRightImage2(int imageId, OnClickListener listener) {
		mRightImageView2.setVisibility(View.VISIBLE);
		mRightImageView2.setImageResource(imageId);
		mRightImageView2.setOnClickListener(listener);
	}
}
