/*
 * Reads the visible display frame of an Activity's window and gives either its size or its
 * top-left corner. Each call reads the frame afresh.
 */
package com.socdm.d.adgeneration;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

public class ADGUtils {
	public static class Displays {
		/**
		 * The visible display frame of the Activity's window. The context must be an Activity.
		 */
		private static Rect getClientFrame(Context context) {
			Rect frame = new Rect();
			((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			return frame;
		}
		
		public static Point getClientSize(Context context) {
			Rect frame = getClientFrame(context);
			// Example: a frame from (0,63) to (1080,1920) gives a size of 1080 x 1857.
			return new Point(frame.width(), frame.height());
		}
		
		public static Point getClientOrigin(Context context) {
			Rect frame = getClientFrame(context);
			return new Point(frame.left, frame.top);
		}
	}
}
