/*
 * Shows a scrolling world map in a SurfaceView by drawing a window of a decoded bitmap on its own
 * render thread, with a red focus dot fixed at the view centre. Callers pass latitude and
 * longitude. MapThread turns them into a bitmap offset, linear in longitude and table-interpolated
 * in latitude, and then either jumps there or animates the window from where it is over a given
 * time, leaving a fading trail. The render loop draws only while a move runs, or once when layout,
 * attach, visibility or setTo raises a redraw flag. A timer task can circle the window around a
 * point, a click flies to a random entry of a fixed coordinate list, and the surface callbacks
 * start, replace and stop the thread.
 */
package com.talvevel.touchthesky;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.talvevel.common.log.OLog;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class CustomMapView extends SurfaceView implements  SurfaceHolder.Callback  {

	private SurfaceHolder holder;
	/**
	 * surfaceCreated can replace this thread, so inner code reaches the live one through
	 * CustomMapView.this.mapThread.
	 */
	private MapThread mapThread;	
	/**
	 * Kept so surfaceCreated can decode the same map again when it builds a replacement thread.
	 */
	int mapResourceId;	
	
    /**
     * Owns the bitmap and the viewport state; its public methods run on the UI thread and on timer
     * threads while run() reads the same fields to draw.
     */
    class MapThread extends Thread {    	

    	/**
    	 * When latitude and longitude are 0, getPointFromLocation yields (zeroX, zeroY);
    	 * lngUnitPixel is pixels per degree of longitude, and all three are scaled by sampleRate.
    	 */
    	float zeroX = 1270;
    	float zeroY = 915;
    	float lngUnitPixel = 7.3333333f;
    	float sampleRate = 1.0f;
    	
    	// Paint
    	Paint paintFocus = new Paint();
    	Paint paintBitmap = new Paint();
    	Paint paintArc = new Paint();
    	int[] traceColors = new int[16];
    	
    	SurfaceHolder mHolder;
    	public Bitmap mapBitmap;
    	/**
    	 * srcRect is where the current move started, offsetRect is where it ends, and nowRect is
    	 * the window drawn in the last frame, all in bitmap pixels; dstRect covers the view.
    	 */
    	private Rect srcRect, dstRect, nowRect, offsetRect;        
        private volatile boolean running = true;    
        /**
         * moveTo sets this to wake the render loop; the loop clears it once the move and its trail
         * are done.
         */
        private volatile boolean willMoving = false;
        /**
         * Set on every drawn frame and cleared only together with willMoving.
         */
        private boolean isMoving = false;
        /**
         * Forces one frame even when no move is running; every drawn frame clears it.
         */
        private volatile boolean isFirstRunning = true;
        private boolean isHangingAround = false;
        
        /**
         * Wall-clock milliseconds, so endTs - duration is the start of the current move.
         */
        public long beginTs=0;
        public long endTs=0;
        private long duration;
        
    	/**
    	 * hangAround swaps both to linear, and stopHangAround restores this pairing.
    	 */
    	private Interpolator interpolator_x;
    	private Interpolator interpolator_y;
    	
        /**
         * Zero until onMeasure calls updateViewSize; run() draws nothing while either is zero.
         */
        private volatile int viewWidth;
        private volatile int viewHeight;        
        
        float traceStartX;
        float traceStartY;
    
        /**
         * Only setToLocation writes these, and surfaceDestroyed saves them so a new thread can be
         * put back at the same spot.
         */
        float currentLat = 0;
        float currentLng = 0;
        
        /////////////////////////////////////////
        float[] centerOfHangAround;        
        float hangAroundLat, hangAroundLng;
        double theta = 0;
        double radiusOfHangAround = 30;
        double radiusSign = -1;
        
        /**
         * One timer per thread, cancelled in interrupt.
         */
        Timer timer = new Timer();
        TimerTask timerTask;
        /**
         * Fires every 200 ms and steps the target a tenth of pi around the circle, so one turn
         * takes 20 ticks, or 4 s.
         */
        class HangAroundTask extends TimerTask {
			@Override
			public void run() {
				if (isHangingAround)
				{					
					// These are viewport offsets, so the view centre, not the window corner,
					// circles the hang-around location.
					int x = (int) (centerOfHangAround[0] + radiusOfHangAround * Math.cos(theta)); 
					int y = (int) (centerOfHangAround[1] + radiusOfHangAround * Math.sin(theta));
                    Point to = new Point(x, y);
                    // A 300 ms move begins every 200 ms, so each starts mid-motion from nowRect
                    // and the path does not stop between steps.
                    moveTo(to, 300);
                    						
					theta += Math.PI/10;
					
					// From 30 with radiusSign -1 the radius shrinks by 1 per tick: after 11 ticks
					// it hits 19, is clamped to 20 and starts growing.
					radiusOfHangAround += radiusSign;
		        	   
		        	// keep the radius between 20 and 50, reversing direction at the bounds
		        	if (radiusOfHangAround > 50)
		        	{
		        		radiusSign *= -1;
		        		radiusOfHangAround = 50;
		        	}
		        	else if (radiusOfHangAround < 20)
		        	{
		        		radiusSign *= -1;
		        		radiusOfHangAround = 20;
		        	}
				}
			}
		}
        //////////////////////////////////////////
        
    	// map pixel offset from the equator for every 5 degrees of latitude
    	private float []lat_per5   = {0,   37,   73,  111,  149,  187,  227,  268,  310,  354,  401,  451,  504,  561,  623,  693};
    	
    	/**
    	 * Interpolates linearly between table rows and mirrors the result for southern latitudes,
    	 * e.g. 37.56 uses rows 7 and 8: 268 + (310 - 268) * (37.56 - 35) / 5 ≈ 289.5, and -37.56
    	 * gives -289.5.
    	 */
    	private float lat_interpolate(float lat)
    	{
			int sign = 1;
			if (lat < 0) {
				sign = -1;
				lat = Math.abs(lat);
			}
			
    		int below_i = (int)Math.floor(lat/5.0f);
    		int over_i = below_i + 1;
    		// From 75 degrees up, the last two rows are extrapolated instead of indexing past the
    		// table, e.g. 80 gives 623 + 70 * 2 = 763.
    		if (over_i >= lat_per5.length) {
    			over_i = lat_per5.length - 1;
    			below_i = over_i - 1;
    		}
    		return  sign * (lat_per5[below_i] + (lat_per5[over_i]-lat_per5[below_i])*(lat-below_i*5)/5);
    	}
        
        public MapThread(Context context, View view, SurfaceHolder surfaceHolder, int map_res_id) {    
        	mHolder = surfaceHolder;
        	// Read from the outer view: 0 when the view constructor builds the thread, the real
        	// size when surfaceCreated rebuilds it.
        	viewWidth = getMeasuredWidth();
        	viewHeight = getMeasuredHeight();
        	        	
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			// RGB_565 stores 2 bytes per pixel with no alpha, and inDither smooths the reduced
			// colour depth.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = 1;
			options.inDither = true;
			        	
			// getContext() must be an Activity, or this cast throws ClassCastException.
			Activity ac = (Activity)getContext();
			DisplayMetrics displayMetrics = new DisplayMetrics();
	    	ac.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    	options.inDensity = displayMetrics.densityDpi;
			options.inPreferQualityOverSpeed = true;
			options.inPurgeable = true;
			options.inMutable = true;


			mapBitmap =  BitmapFactory.decodeResource(getResources(), map_res_id, options);

			OLog.i("b-width:" + mapBitmap.getWidth() + " b-height:" + mapBitmap.getHeight());
			// Scales every map constant to the decoded width, e.g. a bitmap decoded 1359.5 pixels
			// wide would give 0.5 and halve all offsets.
			sampleRate = mapBitmap.getWidth() / 2719.0f;
			
			
	    	interpolator_x = new AccelerateDecelerateInterpolator();
	    	interpolator_y = new LinearInterpolator();			
			
			
			// The window starts with its left edge at 350 bitmap pixels; run() recomputes right
			// and bottom as left or top plus the view size.
			srcRect =  new Rect(350, 0, viewWidth, viewHeight);
			dstRect =  new Rect(0, 0, viewWidth, viewHeight);
			nowRect =  new Rect(350, 0, viewWidth, viewHeight);
			offsetRect =  new Rect(350, 0, viewWidth, viewHeight);
			
			paintFocus.setColor(Color.RED);
	    	// Follows the outer view's alpha, which run() re-reads every frame so view fades reach
	    	// the drawing.
	    	paintBitmap.setAlpha((int)(255*getAlpha()));
	    	paintBitmap.setAntiAlias(true);
	    	
	    	paintArc.setAntiAlias(true);
	    	paintArc.setColor(Color.argb(255, 200, 200, 200));
	    	paintArc.setStyle(Paint.Style.FILL);

	    	Arrays.fill(traceColors,  Color.DKGRAY);
        }    
        
        /**
         * Offsets depend on half the view size, so a resize re-centres on the last setToLocation
         * position. It also re-centres the hang-around circle on its own location if one exists.
         */
        public void updateViewSize(int width, int height)
        {
			viewWidth = width;
			viewHeight = height;
			
			srcRect = new Rect(srcRect.left, srcRect.top, viewWidth, viewHeight);
			dstRect = new Rect(dstRect.left, dstRect.top, viewWidth, viewHeight);
			nowRect = new Rect(nowRect.left, nowRect.top, viewWidth, viewHeight);
			offsetRect = new Rect(offsetRect.left, offsetRect.top, viewWidth, viewHeight);
			
			// setTo only raises isFirstRunning, so the re-centred window appears on the next loop
			// pass.
			setToLocation(currentLat, currentLng);
						
			if(centerOfHangAround != null) {
				centerOfHangAround = getPointFromLocation(hangAroundLat, hangAroundLng);
			}
        }
        
        /**
         * Stops the hang-around timer and frees the bitmap; it leaves running untouched, which
         * only surfaceDestroyed clears.
         */
        @Override
        public void interrupt() {
        	super.interrupt();
        	timer.cancel();
        	recycleBitmap();
        }
        
        public void recycleBitmap()
        {
        	OLog.i("on recycleBitmap");

        	// The check lets both surfaceDestroyed and interrupt call this without recycling
        	// twice.
        	if (mapBitmap != null && !mapBitmap.isRecycled())
			{ 				
				mapBitmap.recycle();
				OLog.i("recycled");
			}
        }
        
        @Override 
        public void run() {        	
        	Canvas canvas;                     
            while (running) {
            	// Loops without sleeping until the view has been measured.
            	if (viewWidth == 0 || viewHeight == 0){
            		continue;
            	}
            	
            	// Idle unless a move is running or a one-shot redraw was requested.
            	if (willMoving == false && isFirstRunning == false) {
            		continue;
            	}
            	            	
                canvas = mHolder.lockCanvas();
                long currentTs = System.currentTimeMillis();
                
				try 
				{
					synchronized (mHolder) 
					{
						paintFocus.setAlpha((int)(255*getAlpha()));
						paintBitmap.setAlpha((int)(255*getAlpha()));

						// Fraction of the move still left: 1 at the start, 0 at endTs and clamped
						// at 0 after it; while duration is still 0 the float division gives
						// negative infinity, which the clamp also turns into 0.
						float ts_delta = (float)(endTs-currentTs)/duration;										
						if(ts_delta < 0) ts_delta = 0;																
						
						isMoving = true;
						
						// Turns time left into progress, e.g. 500 ms into a 2000 ms move ts_delta
						// is 0.75, so with the linear y interpolator top has covered 25% of the
						// way from srcRect.top to offsetRect.top.
						float interpolated_value_x = 1.0f - interpolator_x.getInterpolation(ts_delta);
						float interpolated_value_y = 1.0f - interpolator_y.getInterpolation(ts_delta);						
				    	int left = (int) (srcRect.left + (offsetRect.left - srcRect.left) * interpolated_value_x);				    	
				    	int top = (int) (srcRect.top + (offsetRect.top - srcRect.top) * interpolated_value_y);				    	
						nowRect.set(left, top, viewWidth+left, viewHeight+top);
						
						canvas.drawBitmap(mapBitmap, nowRect, dstRect, paintBitmap);

						// trail of fading circles behind the focus point
						boolean traceEnded = true;
						// Circle i shows where the centre was i * 30 ms earlier, and only samples
						// taken after the move began are drawn.
						for (int i = 0; i < 15; i++)
						{
							// Alpha runs from 30 + 1000 / 20 = 80 at i = 0 to 30 + 300 / 20 = 45
							// at i = 14, and the radius shrinks from 24 to 7.2.
							paintArc.setAlpha((30 + ( ((20-i)*50)/20 )));
							if (currentTs-(i*30) >= endTs-duration)
							{
								float _ts_delta = (float)(endTs-currentTs+(i*30))/duration;										

								if(_ts_delta < 0) {
									_ts_delta = 0;
								} else {									
									// Any sample still inside the move keeps the loop drawing.
									traceEnded = false;
								}

								float _interpolated_value_x = 1.0f - interpolator_x.getInterpolation(_ts_delta);
								float _interpolated_value_y = 1.0f - interpolator_y.getInterpolation(_ts_delta);						
						    	int _left = (int) (srcRect.left + (offsetRect.left - srcRect.left) * _interpolated_value_x);				    	
						    	int _top = (int) (srcRect.top + (offsetRect.top - srcRect.top) * _interpolated_value_y);
						    	
						    	// Drawn relative to the current window, so earlier positions show
						    	// up behind the moving dot.
						    	canvas.drawCircle(viewWidth/2 + _left-left,  viewHeight/2 +_top-top, (20-i)*1.2f, paintArc);
							}
						}

						canvas.drawCircle(viewWidth/2, viewHeight/2, 10.0f, paintFocus);

						// For moves of at least 420 ms, drawing continues until the oldest sample,
						// 14 * 30 = 420 ms back, has also passed endTs, so frames run about 420 ms
						// past the end of the move.
						if (ts_delta == 0.0f && traceEnded)
						{
							willMoving = false;
							isMoving = false;
						}
						isFirstRunning = false;
					}	
				}
				catch (Exception e) 
				{
					mHolder.unlockCanvasAndPost(canvas); 
					return;
				}
				catch (Throwable e) 
				{
					mHolder.unlockCanvasAndPost(canvas); 
					throw e;
				}
				mHolder.unlockCanvasAndPost(canvas); 
            }
        }

		public long getDuration() {
			return duration;
		}
		public void setDuration(int duration) {
			this.duration = duration;
		}
		public boolean isMoving() {
			return isMoving;
		}
        
        /**
         * duration is in milliseconds; the move starts from the window the view's current thread
         * drew last.
         */
        public void moveTo(Point point, long duration) {
        	// Does nothing while the outer view holds no thread, as happens during the restart in
        	// surfaceCreated.
        	if (srcRect == null || CustomMapView.this.mapThread == null) return;
        	
    		srcRect.set(CustomMapView.this.mapThread.nowRect);
    		offsetRect.set(point.x, point.y, point.x + viewWidth, point.y + viewHeight);    		
    		beginTs = System.currentTimeMillis();
    		endTs = beginTs + duration;
    		this.duration = duration;    		
    		willMoving = true;
        }       
        
        /**
         * No timestamps change: once the last move's endTs has passed, the next frame draws
         * offsetRect directly, which is a jump; during a move, the time left is spent heading to
         * the new point.
         */
        public void setTo(Point point) {
    		offsetRect.set(point.x, point.y, point.x + viewWidth, point.y + viewHeight);
    		srcRect.set(CustomMapView.this.mapThread.nowRect);
    		isFirstRunning = true;
        }
        
        public void setToLocation(float lat, float lng) {
        	currentLat = lat;
        	currentLng = lng;
        	float[] offset = getPointFromLocation(lat, lng);    	
        	setTo(new Point((int)offset[0], (int)offset[1]));        	
        }
        
        /**
         * Unlike setToLocation, this leaves currentLat and currentLng alone, so a position reached
         * this way is not restored after a surface restart.
         */
        public void moveToLocation(float lat, float lng, long duration) {
       	 OLog.i("moveToLocation: " + lat + "/" + lng);
    	 float[] offset = getPointFromLocation(lat, lng);    	
    	 moveTo(new Point((int)(offset[0]), (int)(offset[1])), duration);
        }        

        /**
         * Linear interpolation on both axes keeps the circular motion even. Only the first call
         * after a stop schedules a task; later calls just move the centre.
         */
        public void hangAround(float lat, float lng) {        	
        	isHangingAround = true;
        	hangAroundLat = lat;
        	hangAroundLng = lng;
        	
        	interpolator_x = new LinearInterpolator();
	    	interpolator_y = new LinearInterpolator();

       		if (timerTask == null) {
       			centerOfHangAround = getPointFromLocation(lat, lng);

       			timerTask = new HangAroundTask();
       			timer.scheduleAtFixedRate(timerTask, 0, 200);
       		} else {
       			centerOfHangAround = getPointFromLocation(lat, lng);
       		}
        }

        public void stopHangAround() {
        	if (isHangingAround)
        	{
	        	isHangingAround = false;
	        	
	        	timerTask.cancel();
	        	timerTask = null;
	        	
	        	interpolator_x = new AccelerateDecelerateInterpolator();
		    	interpolator_y = new LinearInterpolator();
        	}
        }
           
        public boolean isHangingAround()
        {
        	return isHangingAround;
        }

        /**
         * E.g. latitude 37.56, longitude 126.98 with sampleRate 1 and an 800x600 view: x = 1270 +
         * 7.333 * 126.98 ≈ 2201.2 and y = 915 - 289.5 = 625.5, giving the offset (1801.2, 325.5)
         * that puts that spot at the view centre.
         */
        private float[] getPointFromLocation(float lat, float lng) {
    		float origin_x = zeroX + lngUnitPixel * lng;
    		float origin_y = zeroY - lat_interpolate(lat);

    		float offset_x = sampleRate * origin_x - viewWidth/2 ;
    		float offset_y = sampleRate * origin_y - viewHeight/2;
    		float[] offset = { offset_x, offset_y };
    		return offset;
        }
    }
	    	
    public CustomMapView(Context context) {  
        // Uses the bundled map drawable.
        this(context, R.drawable.map);  
    }   

     
    /**
     * The thread is created here but started only in surfaceCreated.
     */
    public CustomMapView(Context context, int map_res_id) { 
    	super(context);
    	holder = getHolder();
    	holder.addCallback(this);    	
    	
    	mapResourceId = map_res_id;
    	
    	mapThread = new MapThread(context, this, holder, mapResourceId);
    	
        // Installs defaultOnClick with no user listener, so a click moves the map even when the
        // app sets no listener.
        setOnClickListener(null);   
    }
    
    public void setToLocation(float lat, float lng) {
    	mapThread.setToLocation(lat, lng);    	
    }  
    
    public void moveToLocation(float lat, float lng, long duration) {
    	mapThread.moveToLocation(lat, lng, duration);
    }
    
    public void hangAround(float lat, float lng) {
    	mapThread.hangAround(lat, lng);
    }
    
    /**
     * If hang-around is not active yet, a new Timer checks again one second later, repeating until
     * it is active and then stopping it.
     */
    public void queueStopHangAround() {
    	if (mapThread.isHangingAround())
    	{
    		stopHangAround();
    	}
    	else
    	{
    		//1초후에 다시 실행
        	Timer timer = new Timer();        	
        	TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {				
					queueStopHangAround();
				}
			};        
			timer.schedule(timerTask, 1000);			
    	}
    }
    
    public void stopHangAround() {
    	mapThread.stopHangAround();
    }
        
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// This is how MapThread learns its size; the thread idles until this first runs.
    	mapThread.updateViewSize(getMeasuredWidth(), getMeasuredHeight());    	
    }
    
	/**
	 * The first pass only fills outWidth and outHeight without allocating pixels, and the second
	 * decodes at the chosen sample size.
	 */
	private static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    OLog.i("sample size : " + options.inSampleSize);
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
	    options.inDither = true;
	    options.inPreferQualityOverSpeed = true;
	    options.inPurgeable = true;

	    return BitmapFactory.decodeResource(res, resId, options);
	}
    
	// 요청한 크기 대비 세로/가로 비율 중 작은 값을 sampleSize로 사용한다.
	public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
	    
		int inSampleSize = 1;
		final int height = options.outHeight;
		final int width = options.outWidth;
		
		// E.g. a 2719x1360 image for an 800x600 request gives width ratio round(3.40) = 3 and
		// height ratio round(2.27) = 2, so it returns 2; if the image already fits, it stays 1.
		if (height > reqHeight || width > reqWidth) {
		
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
		
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		
		}
	
		return inSampleSize;
	}
    
    /**
     * Only stored and returned; MapThread keeps its own offsets.
     */
    private Point offset;

	public Point getOffset() {
		return offset;
	}

	public void setOffset(Point offset) {
		this.offset = offset;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		// Redraws on becoming visible, because the render loop otherwise idles.
		if (visibility == VISIBLE)
		{
			mapThread.isFirstRunning = true;
		}
	}
   
    View.OnClickListener userOnClick;
    /**
     * Hang-around stops first so its 200 ms timer does not overwrite the 2000 ms flight.
     */
    View.OnClickListener defaultOnClick = new View.OnClickListener() { 		
		
		@Override
		public void onClick(View v) {
			
			if (mapThread.isHangingAround)
			{
				stopHangAround();
			}
			
			// Math.random() is below 1, so the index runs from 0 to 13 across the 14 entries.
			int rand_index = (int)(Math.random() * locations.length);
			 
			float[] latlng = locations[rand_index];
			mapThread.moveToLocation(latlng[0], latlng[1], 2000);
			if (userOnClick != null)
				userOnClick.onClick(v);
		}
	}; 
	
	/**
	 * Each pair is {latitude, longitude} in degrees.
	 */
	float[][] locations = {
		  {37.564716f,  126.983310f}, // seoul
		  {51.509920f,  -0.099610f},  // london
		  {40.696260f,  -74.045970f}, // new york
		  {30.043210f,  31.235735f},  // cairo
		  {55.622760f,  12.511657f},  // copenhagen
		  {-23.038034f, -43.050140f}, // rio de janeiro
		  {35.584175f,  139.831820f}, // tokyo
		  {40.035170f,  116.384254f}, // peking
		  {22.569277f,  88.400475f},  // Kolkata
		  {38.726902f,  -9.151464f},  // Lisbon
		  {5.549142f,   -0.175702f},  // Accra
		  {-33.872020f, 151.200580f}, // Sydney 
		  {39.031860f,  125.753760f}, // Pyongyang
		  {19.432608f,  -99.133210f}  // Mexico City
	};
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		userOnClick = l;
		super.setOnClickListener(defaultOnClick);
	}
	
	@Override  
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {  
		
	}
	
	/**
	 * Position saved by surfaceDestroyed for a replacement thread.
	 */
	float lastLat = 0;
	float lastLng = 0;
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {  
		OLog.i("surface created");

		try
		{
			// Thread.start throws IllegalThreadStateException on a thread that has run before,
			// which happens when the surface is created again.
			mapThread.start();
		}
		catch (Exception e)			
		{			
			// thread was already started once; replace it with a new one
			try {
				// The old loop was already stopped in surfaceDestroyed; interrupt cancels its
				// timer, and join waits for it to finish.
				mapThread.interrupt();
				mapThread.join();
				mapThread = null;
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}			
			OLog.i("thread restart");
			// The new thread decodes the bitmap again and starts with hang-around off.
			mapThread = new MapThread(this.getContext(), this, holder, mapResourceId);
			mapThread.start();

			// A saved position with either coordinate exactly 0 is not restored.
			if (lastLat != 0 && lastLng != 0) {
				setToLocation(lastLat, lastLng);
			}			
		}
    }   
	
	@Override  
	public void surfaceDestroyed(SurfaceHolder holder) {  		
		OLog.i("surface destroyed");
		    	
    	boolean retry = true;
    	// Repeats until join finishes without being interrupted.
    	while (retry)
    	{
			try {
				lastLat = mapThread.currentLat;
				lastLng = mapThread.currentLng;
				// Clearing running ends the loop after its current pass, so join then returns.
				mapThread.running = false;
				mapThread.join();
				// Bitmap is freed only after the loop has stopped drawing it.
				mapThread.recycleBitmap();
				retry = false;				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }  

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A redraw after re-attaching repaints the surface.
		if (mapThread != null)
			mapThread.isFirstRunning = true;
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}
	
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
    		int bottom) {
    	super.onLayout(changed, left, top, right, bottom);    	
    	
		if (mapThread != null)
			mapThread.isFirstRunning = true;
    }
    
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	OLog.i("ondetached");

    	// Stops the hang-around timer and frees the bitmap; the render loop itself is stopped in
    	// surfaceDestroyed.
    	mapThread.interrupt();
    }
}
