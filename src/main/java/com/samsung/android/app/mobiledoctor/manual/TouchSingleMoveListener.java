package com.samsung.android.app.mobiledoctor.manual;

import android.util.DisplayMetrics;
import android.view.View;

import java.util.Random;

// Moves the button to a random position on each tap and hides it after the third tap.
class TouchSingleMoveListener implements View.OnClickListener {
	final MobileDoctor_Manual_Touch_Single outer;
	final DisplayMetrics displayMetrics;

	TouchSingleMoveListener(MobileDoctor_Manual_Touch_Single singletouch, DisplayMetrics dm) {
		outer = singletouch;
		displayMetrics = dm;
	}

	@Override
	public void onClick(View v) {
		Random randomic = new Random();
		// The bound is half the screen size, so the button stays in the top-left quarter. A width
		// of 1080 gives x in 0..539. nextInt throws when the bound is 0, which happens for a
		// dimension under 2 pixels.
		float x = randomic.nextInt(displayMetrics.widthPixels / 2);
		float y = randomic.nextInt(displayMetrics.heightPixels / 2);
		outer.btn.setX(x);
		outer.btn.setY(y);
		outer.isDone++;
		// On the third tap isDone becomes 3, the value singletouchRunnable waits for.
		if (outer.isDone > 2) {
			outer.btn.setAnimation(null);
			outer.btn.setVisibility(View.GONE);
		}
	}
}
