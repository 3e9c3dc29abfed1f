package com.priderex.priderex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.priderex.priderex.R;

/**
 * A sticker's head: an image with an optional overlay bitmap (such as the lock) drawn over it, and
 * a frame in default_blue while it is selected.
 */
public class ChatHead extends ImageView {
	private static final int FRAME_WIDTH = 6;
	private Bitmap overlay;
	private Paint framePaint = new Paint();

	public ChatHead(Context context, AttributeSet attrs) {
		super(context, attrs);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(FRAME_WIDTH);
		framePaint.setColor(context.getResources().getColor(R.color.default_blue));
	}

	/**
	 * Null removes the overlay.
	 */
	public void setImageOverlay(Bitmap overlay) {
		this.overlay = overlay;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (overlay != null)
			canvas.drawBitmap(overlay, null, new Rect(0, 0, getWidth(), getHeight()), null);
		if (isSelected())
			canvas.drawRect(FRAME_WIDTH / 2, FRAME_WIDTH / 2, getWidth() - FRAME_WIDTH / 2, getHeight() - FRAME_WIDTH / 2, framePaint);
	}
}
