// Stand-in for the map SDK (com.baidu.mapapi): a plain map view. It draws its overlays (shadow
// pass, then normal) on a plain ground, places child views at their GeoPoint, pans on drag and
// passes taps to the overlays. No tiles.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 18;
	GeoPoint mCenter = new GeoPoint(39915000, 116404000);
	int mZoom = 12;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private final int mTouchSlop;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragged;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Pixels per microdegree at a zoom level. */
	static double scale(int zoom) {
		return 256 * Math.pow(2, zoom) / 360E6;
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	// The stand-in has no zoom buttons.
	public void setBuiltInZoomControls(boolean on) {
	}

	void moved() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int gravity = Gravity.TOP | Gravity.LEFT;
			p.set(0, 0);
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point != null) {
					mProjection.toPixels(lp.point, p);
				}
				gravity = lp.alignment;
			}
			int x = p.x;
			int y = p.y;
			switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				x -= w / 2;
				break;
			case Gravity.RIGHT:
				x -= w;
				break;
			}
			switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				y -= h / 2;
				break;
			case Gravity.BOTTOM:
				y -= h;
				break;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEAE6DC); // 地图底色
		for (int i = 0; i < mOverlays.size(); i++) {
			mOverlays.get(i).draw(canvas, this, true);
		}
		for (int i = 0; i < mOverlays.size(); i++) {
			mOverlays.get(i).draw(canvas, this, false);
		}
	}

	/**
	 * A drag moves the centre; every event then goes to the overlays, top one first. A release
	 * without a drag is a tap: onTap(GeoPoint, MapView) of each overlay until one takes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
				mDragged = true;
			}
			if (mDragged) {
				double s = scale(mZoom);
				mCenter = new GeoPoint((int) (mCenter.getLatitudeE6() + (y - mLastY) / s),
						(int) (mCenter.getLongitudeE6() - (x - mLastX) / s));
				mLastX = x;
				mLastY = y;
				moved();
			}
			break;
		}
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP && !mDragged) {
			GeoPoint p = mProjection.fromPixels((int) x, (int) y);
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}

	/** Places a child view at a GeoPoint (top left when null); alignment takes Gravity flags. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		final GeoPoint point;
		final int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
