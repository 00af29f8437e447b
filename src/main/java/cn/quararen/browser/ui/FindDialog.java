/*
 * onCreate builds a full-width window pinned to the bottom that passes touches outside itself to
 * the window behind, and opens the keyboard. Each change to the typed text calls findAll on the
 * web view, and the returned count sets the matches label and whether the step buttons work.
 * setWebView must be called before show, because show, dismiss and every text change use mWebView.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.quararen.browser.R;

/**
 * Find in page: a bar at the bottom that highlights the typed text in the web view, steps through
 * the matches and shows their count. The page stays usable behind it.
 */
public class FindDialog extends Dialog implements TextWatcher {
	private QuaraRenWebViewCore mWebView;
	private EditText mEditText;
	private View mNext;
	private View mPrevious;
	private View mMatchesView;
	private TextView mMatches;

	public FindDialog(Activity context) {
		super(context, R.style.FindDialogTheme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		w.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
		w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		setContentView(R.layout.browser_find);
		// Set after the content so the window spans the screen's width but is only as tall as the
		// bar.
		w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		mEditText = (EditText) findViewById(R.id.edit);
		mEditText.addTextChangedListener(this);
		mNext = findViewById(R.id.next);
		mNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebView.findNext(true);
			}
		});
		mPrevious = findViewById(R.id.previous);
		mPrevious.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebView.findNext(false);
			}
		});
		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		mMatchesView = findViewById(R.id.matches_view);
		mMatches = (TextView) findViewById(R.id.matches);
	}

	public void setWebView(QuaraRenWebViewCore webView) {
		mWebView = webView;
	}

	@Override
	public void show() {
		super.show();
		// Clearing the text reaches onTextChanged with an empty string, which clears the old
		// highlights, hides the count and disables the buttons.
		mEditText.setText("");
		mEditText.requestFocus();
	}

	@Override
	public void dismiss() {
		// The page's highlights go away together with the bar.
		super.dismiss();
		mWebView.clearMatches();
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.length() == 0) {
			mWebView.clearMatches();
			mMatchesView.setVisibility(View.INVISIBLE);
			setButtonsEnabled(false);
		} else {
			int found = mWebView.findAll(s.toString());
			// The count picks the plural form and is also formatted into it.
			mMatches.setText(getContext().getResources().getQuantityString(R.plurals.matches_found, found, found));
			mMatchesView.setVisibility(View.VISIBLE);
			// Stepping needs at least two matches: with 1 the buttons stay disabled, with 3 they
			// work.
			setButtonsEnabled(found > 1);
		}
	}

	private void setButtonsEnabled(boolean enabled) {
		mNext.setEnabled(enabled);
		mPrevious.setEnabled(enabled);
	}

	/**
	 * Both are empty; only onTextChanged is used from TextWatcher.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void afterTextChanged(Editable s) {
	}
}
