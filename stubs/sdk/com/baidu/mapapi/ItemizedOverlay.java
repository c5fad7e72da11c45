// Stand-in for the map SDK (com.baidu.mapapi): an overlay of marked points, each drawn with the
// marker bottom-centre on its point; a tap on a marker calls onTap(index).
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mMarker;
	private final List<Item> mItems = new ArrayList<Item>();
	private Item mFocus;

	public ItemizedOverlay(Drawable defaultMarker) {
		mMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items through size() and createItem(). */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	public final Item getItem(int i) {
		return mItems.get(i);
	}

	/** The focused item is drawn on top. */
	public void setFocus(Item item) {
		mFocus = item;
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		// 自后向前，第一个在最上面
		for (int i = mItems.size() - 1; i >= 0; i--) {
			if (mItems.get(i) != mFocus) {
				drawMarker(canvas, mapView, mItems.get(i));
			}
		}
		if (mFocus != null && mItems.contains(mFocus)) {
			drawMarker(canvas, mapView, mFocus);
		}
	}

	private void drawMarker(Canvas canvas, MapView mapView, Item item) {
		Point p = mapView.getProjection().toPixels(item.getPoint(), null);
		canvas.save();
		canvas.translate(p.x, p.y);
		mMarker.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, null);
		Point p = new Point();
		for (int i = 0; i < mItems.size(); i++) {
			mapView.getProjection().toPixels(mItems.get(i).getPoint(), p);
			if (mMarker.getBounds().contains(tap.x - p.x, tap.y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
