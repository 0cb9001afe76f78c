package com.synera.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A pin's popup: a bubble drawn from a title and a text, or a caller's Bitmap used as it is.
 */
public class Popup {
	public static final int POPUP_STYLE_BUBBLE = 1;
	public static final int POPUP_STYLE_BITMAP = 2;
	/** Height of the pointer drawn under the bubble. */
	private static final int POINTER_HEIGHT = 90;

	/** -1 lets the map pick mapWidth-200 and mapHeight/3. */
	public int width = -1;
	public int height = -1;
	public boolean requireReload = true;
	public int animationState = 0;

	private int popupStyle;
	private String title;
	private String text;
	private Bitmap bitmap;
	private IPopupListener listener;

	public Popup(String title, String text) {
		this.popupStyle = POPUP_STYLE_BUBBLE;
		this.title = title;
		this.text = text;
	}

	public Popup(Bitmap bitmap) {
		this.popupStyle = POPUP_STYLE_BITMAP;
		this.bitmap = bitmap;
	}

	public int getPopupStyle() {
		return popupStyle;
	}

	/**
	 * Style 2 gives the caller's bitmap; the bubble is width x (height + 90), or null for no room.
	 */
	public Bitmap createPopup(int width, int height, Map map) {
		if (popupStyle == POPUP_STYLE_BITMAP)
			return bitmap;
		if (width <= 0 || height <= 0)
			return null;
		Bitmap bubble = Bitmap.createBitmap(width, height + POINTER_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bubble);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(new RectF(0, 0, width, height), 20, 20, paint);
		Path pointer = new Path();
		pointer.moveTo(width / 2f - 30, height);
		pointer.lineTo(width / 2f + 30, height);
		pointer.lineTo(width / 2f, height + POINTER_HEIGHT);
		pointer.close();
		canvas.drawPath(pointer, paint);

		paint.setColor(Color.BLACK);
		float textSize = Math.max(12, height / 6f);
		paint.setTextSize(textSize);
		paint.setFakeBoldText(true);
		float y = textSize * 1.5f;
		canvas.drawText(title == null ? "" : title, 20, y, paint);
		paint.setFakeBoldText(false);
		for (String line : (text == null ? "" : text).split("\n")) {
			y += textSize * 1.2f;
			canvas.drawText(line, 20, y, paint);
		}
		return bubble;
	}

	/**
	 * A caller's bitmap stays the caller's, so only a drawn bubble is recycled.
	 */
	public boolean isRequireRecycle() {
		return popupStyle != POPUP_STYLE_BITMAP;
	}

	public IPopupListener getListener() {
		return listener;
	}

	public void setListener(IPopupListener listener) {
		this.listener = listener;
	}
}
