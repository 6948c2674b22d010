/*
 * Stand-in for Google Play services (a map renderer and device service that cannot run here):
 * only the members this app calls, written from its calls. It draws the map's lines and markers on a plain
 * ground, and turns a tap into a marker click or a map click.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Here onCreate and onResume do nothing and the map exists from construction, whereas the real
     * MapView needs these lifecycle calls.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public GoogleMap getMap() {
        return map;
    }

    /** The visible region follows the view's size, so a new size is a camera change. */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        map.cameraChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFEDE9DF);
        Projection projection = map.getProjection();
        paint.setStyle(Paint.Style.STROKE);
        for (PolylineOptions line : map.polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            Point previous = null;
            for (LatLng point : line.getPoints()) {
                Point next = projection.toScreenLocation(point);
                if (previous != null) {
                    canvas.drawLine(previous.x, previous.y, next.x, next.y, paint);
                }
                previous = next;
            }
        }
        for (Marker marker : map.markers) {
            Bitmap icon = marker.getIcon();
            Point at = projection.toScreenLocation(marker.getPosition());
            canvas.save();
            canvas.rotate(marker.getRotation(), at.x, at.y);
            canvas.drawBitmap(icon, at.x - icon.getWidth() / 2f, at.y - icon.getHeight() / 2f, null);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finished tap is handled, so, unlike the real map, dragging or pinching never
        // moves the camera.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        Projection projection = map.getProjection();
        List<Marker> markers = new ArrayList<>(map.markers);
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point at = projection.toScreenLocation(marker.getPosition());
            int half = Math.max(marker.getIcon().getWidth(), marker.getIcon().getHeight()) / 2;
            if (Math.abs(event.getX() - at.x) <= half && Math.abs(event.getY() - at.y) <= half) {
                if (map.onMarkerClickListener != null && map.onMarkerClickListener.onMarkerClick(marker)) {
                    return true;
                }
                // A marker whose listener returns false still passes the tap to the map-click
                // listener, unlike the real map.
                break;
            }
        }
        if (map.onMapClickListener != null) {
            map.onMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
        }
        return true;
    }
}
