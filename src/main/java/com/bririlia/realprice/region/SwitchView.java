/*
 * A two-option card toggle. Once the card is attached it looks up the child views opt1 and opt2.
 * Tapping either option sets the state, tells the callback (true for the first option) and dims
 * the one not selected. setToggle changes the state without calling the callback.
 */
package com.bririlia.realprice.region;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bririlia.realprice.R;

public class SwitchView extends CardView {

	private TextView mOption1;
	private TextView mOption2;

	private OnToggleCallback mCallback;
	
	private boolean mToggle = true;

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		mOption1 = findViewById(R.id.opt1);
		mOption2 = findViewById(R.id.opt2);

		updateViews();

		mOption1.setOnClickListener(view -> {
			mToggle = true;
			if (mCallback != null) {
				mCallback.onToggle(true);
			}
			updateViews();
		});

		mOption2.setOnClickListener(view -> {
			mToggle = false;
			if (mCallback != null) {
				mCallback.onToggle(false);
			}
			updateViews();
		});
	}
	
	public void setCallback(OnToggleCallback callback) {
		mCallback = callback;
	}
	
	public void setToggle(boolean toggle) {
		mToggle = toggle;
		updateViews();
	}

	/**
	 * The selected option shows at full opacity and the other at 0.4. The null checks let
	 * setToggle run before attachment; onAttachedToWindow then applies the stored state.
	 */
	private void updateViews() {
		if (mOption1 != null) {
			mOption1.setAlpha(mToggle ? 1 : 0.4f);
		}

		if (mOption2 != null) {
			mOption2.setAlpha(mToggle ? 0.4f : 1);
		}
	}

	public interface OnToggleCallback {
		void onToggle(boolean left);
	}
}
