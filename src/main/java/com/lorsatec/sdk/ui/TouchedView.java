/*
 * Shows live camera frames in an image view and turns touches into either on-screen pan and pinch
 * zoom or pan-tilt commands for the camera. Frames reach updateVFrame, are posted through mHandler
 * to the thread that built the view, and are copied into a reused view-owned bitmap.
 * setImageBitmap records that bitmap's size, and onMeasure uses it to fit and centre the image and
 * to set the margins the touch code clamps against. At minimum zoom, a one-finger drag longer than
 * 100 px is sent as a PT command instead of moving the image. An attachCamera overload must run
 * before long press or swipes use the camera.
 */
package com.lorsatec.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.lorsatec.sdk.p2p.device.IAVListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.EX_IOCTRL_PTAction;

public class TouchedView extends AppCompatImageView implements GestureDetector.OnGestureListener, IAVListener {

	private P2PDev mCamera;
	private EX_IOCTRL_PTAction mExIoCtrlPtAction;
	private Handler mQuadViewHandler;
	/**
	 * Stays -1, like mQuadViewIndex, until the four-argument attachCamera sets it.
	 */
	private int mQuadEventCmd = -1;
	private int mQuadViewIndex = -1;
	/**
	 * NONE means no active gesture, DRAG one finger down, and ZOOM a second finger or a scale
	 * gesture.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private int mMode = NONE;
	private GestureDetector mGestureDetector;

	private Matrix mMatrix = new Matrix();
	/**
	 * Holds the snapshot taken when a gesture starts, so each move rebuilds from the start and
	 * does not add up per event.
	 */
	private Matrix mSavedMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;

	private float mOldDistance;
	/**
	 * The latest frame received; touches are ignored until it is non-null.
	 */
	private Bitmap mLastFrame = null;
	private PointF mMidPoint = new PointF();
	private PointF mStartPoint = new PointF();

	/**
	 * Set for 200 ms after a PT send so that swipes in that window are dropped.
	 */
	private boolean lockPT = false;
	/**
	 * True when the current drag began at minimum zoom, so ACTION_UP treats it as a PT swipe and
	 * not a pan.
	 */
	private boolean isSwipe = true;
	private boolean enableGesture = true;

	/**
	 * The image buffer the view shows; each incoming frame is drawn into it through canvas.
	 */
	private Bitmap bitmap;
	private Canvas canvas;

	private float bmWidth, bmHeight;
	private float width, height;
	private float minScaleR;// 最小缩放比例
	private float redundantYSpace;// 多余的y轴空间
	private float redundantXSpace;// 多余的x轴空间

	/**
	 * Registers for frames and builds the PT helper, but sets no quad handler, so setImageBitmap
	 * installs no click listener.
	 */
	public void attachCamera(P2PDev camera, int scaleType) {
		camera.regAVListener(this);
		this.mCamera = camera;
		this.mExIoCtrlPtAction = new EX_IOCTRL_PTAction(camera);
	}

	/**
	 * The MATRIX scale type is needed for setImageMatrix to take effect.
	 */
	public TouchedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleListener());
		mGestureDetector = new GestureDetector(context, this);
		setClickable(true);
		setLongClickable(true);
		setOnTouchListener(mTouchListener);
	}
	
	/**
	 * Also stores the handler, command and index that setImageBitmap uses to report taps on this
	 * view.
	 */
	public void attachCamera(P2PDev camera, Handler handler, int cmd, int index) {
		camera.regAVListener(this);
		setOnTouchListener(mTouchListener);
		this.mCamera = camera;
		this.mQuadViewHandler = handler;
		this.mQuadEventCmd = cmd;
		this.mQuadViewIndex = index;
		this.mExIoCtrlPtAction = new EX_IOCTRL_PTAction(camera);
	}

	public void detachCamera() {
		if (this.mCamera != null) {
			this.mCamera.unregAVListener(this);
			this.mCamera = null;
			// Clearing the buffer and canvas makes the next frame after a reattach allocate them
			// again.
			canvas= null;
			bitmap = null;
		}
	}

	public synchronized Bitmap getLastFrame(){
		return mLastFrame;
	}

	/**
	 * Runs on the looper of the thread that created the view. The first frame allocates the
	 * buffer. A later frame reallocates only when its size differs from bmWidth and bmHeight, for
	 * example a change from 1280x720 to 640x360.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bitmap bitmap = msg.getData().getParcelable("image");
			mLastFrame = bitmap;
			if (bitmap != null) {
				if (canvas == null && TouchedView.this.bitmap == null) {
					TouchedView.this.bitmap = Bitmap.createBitmap(bitmap.getWidth(),
							bitmap.getHeight(), bitmap.getConfig());
					canvas = new Canvas(TouchedView.this.bitmap);
					setImageBitmap(TouchedView.this.bitmap);
				}else if (bmWidth != bitmap.getWidth() || bmHeight != bitmap.getHeight()){
					TouchedView.this.bitmap = Bitmap.createBitmap(bitmap.getWidth(),
							bitmap.getHeight(), bitmap.getConfig());
					canvas = new Canvas(TouchedView.this.bitmap);
					try {
						setImageBitmap(TouchedView.this.bitmap);
					} catch (Exception e) {
						Log.e("TouchView", "handler, setImageBitmap exception:" + e.toString());
					}
				}
				// Copies the frame into the owned buffer at the origin, so the view keeps showing
				// the same bitmap object.
				canvas.drawBitmap(bitmap, 0, 0, new Paint());
			}
			invalidate();
			return true;
		}
	});

	private OnTouchListener mTouchListener = new OnTouchListener() {

		private static final int MOVE_DISTANCE = 100;
		private static final int MAX_HORIZON = 16;
		private static final int MAX_VERTICAL = 5;

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the view ignore all gestures until a frame has arrived.
			if (mLastFrame == null)
				return false;

			// Both detectors see every event first; ScaleListener may switch to ZOOM, and the
			// gesture detector handles taps and long press.
			mScaleDetector.onTouchEvent(event);
			mGestureDetector.onTouchEvent(event);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// MotionEvent.ACTION_DOWN 只有当用户第一根手指按下时发生,
			case MotionEvent.ACTION_DOWN:
				mMode = DRAG;

				// Recomputed on each first touch because the view and buffer sizes can change
				// between gestures.
				minZoom();

				mSavedMatrix.set(mMatrix);
				mMidPoint.set(event.getX(), event.getY());
				mStartPoint.set(mMidPoint);

				break;

			case MotionEvent.ACTION_MOVE:
				if (mMode == DRAG) {
					// At or below the fitted scale the image stays still and the drag is kept as a
					// swipe; when zoomed in it pans.
					if (checkPT()) {
						isSwipe = true;
					} else {
						isSwipe = false;
						mMatrix.set(getDragCalibrationMatrix(mSavedMatrix,
								event, mStartPoint));
					}
				} else if (mMode == ZOOM) {

					isSwipe = false;
					mMatrix.set(getScaleCalibrationMatrix(mSavedMatrix, event,
							mMidPoint));

				}
				break;

			case MotionEvent.ACTION_UP:
				// A swipe is sent only when the channel status is 1; otherwise mMode is left as it
				// is until the next down.
				if (mCamera == null || mCamera.getAVChannelStatus() != 1)
					break;

				if (mMode == DRAG && isSwipe) {
					if (!enableGesture) {
						mMode = NONE;
						break;
					} else if (mLastFrame == null) {
						mMode = NONE;
						break;
					} else if (!mCamera.getParam().isSupportPTZ_Advanced()
							&& !mCamera.getParam().isSupportPTZ()
							|| mCamera.isOvSerial()) {
						mMode = NONE;
						break;
					}
					try {
						int direction = -1;
						int horizon = 0;
						// For example, on a 1600 px wide view one step is 1600/16 = 100 px, so a
						// 350 px move to the right gives direction 3 with horizon 3. On a 900 px
						// tall view a 400 px move down gives vertical 1 with tiltSpeed 400/180 =
						// 2. Moves of 100 px or less leave that axis at -1, and it is skipped.
						if (Math.abs(mStartPoint.x - event.getX()) > MOVE_DISTANCE) {
							if (mStartPoint.x - event.getX() < 0) {
								direction = 3;
							} else {
								direction = 4;
							}
							horizon = (int) Math.abs((mStartPoint.x - event.getX()) / (getWidth() / MAX_HORIZON));
						}
						int vertical = -1;
						int tiltSpeed = 0;
						if (Math.abs(mStartPoint.y - event.getY()) > MOVE_DISTANCE) {
							if (mStartPoint.y - event.getY() < 0) {
								vertical = 1;
							} else {
								vertical = 2;
							}
							tiltSpeed = (int) Math.abs((mStartPoint.y - event.getY()) / (getHeight() / MAX_VERTICAL));
						}

						sendIOCtrl_PTAction(direction, horizon, vertical, tiltSpeed);
					} catch (Exception e) {
						e.printStackTrace();
					}

					mMode = NONE;
					break;
				} else {
					mMode = NONE;
					break;
				}
			// A second finger starts a pinch and cancels any swipe.
			case MotionEvent.ACTION_POINTER_DOWN:
				mMode = ZOOM;
				isSwipe = false;
				mStartPoint.set(event.getX(), event.getY());
				mSavedMatrix.set(mMatrix);
				// This is the baseline distance that getScaleCalibrationMatrix divides by.
				mOldDistance = culcDistance(event);
				culcMidPoint(mMidPoint, event);
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// With mode NONE, the finger still down neither pans nor swipes until a new first
				// touch.
				mMode = NONE;
				break;
			}

			setImageMatrix(mMatrix);
			return true;
		}

	};

	/**
	 * Needs at least two pointers and returns the straight-line distance between pointers 0 and 1.
	 */
	private float culcDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt((x * x + y * y));
	}

	private void culcMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Moves the start snapshot by the finger's offset, then clamps it unless the view has not been
	 * measured yet.
	 */
	private Matrix getDragCalibrationMatrix(Matrix matrix, MotionEvent event,
			PointF mStartPoint) {

		Matrix calibrationM = new Matrix();
		calibrationM.set(matrix);
		calibrationM.postTranslate(event.getX() - mStartPoint.x,
				event.getY() - mStartPoint.y);
		if (height == 0 || width == 0) {
			return calibrationM;
		}
		return getBoundaryMatrix(calibrationM);

	}

	/**
	 * Compares only the X scale, since both scales are kept equal.
	 */
	private boolean checkPT() {
		float[] values = new float[9];
		mMatrix.getValues(values);

		if (values[Matrix.MSCALE_X] <= minScaleR) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * The factor is the current spacing over the start spacing. For example, 200 px growing to 300
	 * px scales by 1.5 about the midpoint. Going below the fitted scale snaps back to the fitted,
	 * centred matrix.
	 */
	private Matrix getScaleCalibrationMatrix(Matrix matrix, MotionEvent event,
			PointF midPoint) {

		float moveDistance = culcDistance(event);
		float factor = moveDistance / mOldDistance;

		Matrix calibrationM = new Matrix();
		calibrationM.set(matrix);
		calibrationM.postScale(factor, factor, midPoint.x, midPoint.y);

		float[] values = new float[9];
		calibrationM.getValues(values);

		if (values[Matrix.MSCALE_X] < minScaleR) {
			calibrationM.setScale(minScaleR, minScaleR);
			calibrationM.postTranslate(redundantXSpace, redundantYSpace);
			return calibrationM;
		}
		if (height == 0 || width == 0)
			return calibrationM;
		return getBoundaryMatrix(calibrationM);

	}

	/**
	 * Maps the buffer's four corners through the matrix and resets the translation so edges do not
	 * cross the letterbox margins. For example, with a margin of 100 and scale 2, a left edge at
	 * 150 is moved back to 100.
	 */
	private Matrix getBoundaryMatrix(Matrix resultM) {
		
		if (bitmap==null)return resultM;
		
		float[] values = new float[9];
		resultM.getValues(values);

		float x00 = values[0] * 0 + values[1] * 0 + values[2];
		float y00 = values[3] * 0 + values[4] * 0 + values[5];

		float x0h = values[0] * bitmap.getWidth() + values[1] * 0 + values[2];
		float y0h = values[3] * bitmap.getWidth() + values[4] * 0 + values[5];

		float x00w = values[0] * 0 + values[1] * bitmap.getHeight() + values[2];
		float y00w = values[3] * 0 + values[4] * bitmap.getHeight() + values[5];

		float x0hw = values[0] * bitmap.getWidth() + values[1]
				* bitmap.getHeight() + values[2];
		float y0hw = values[3] * bitmap.getWidth() + values[4]
				* bitmap.getHeight() + values[5];

		if (x00 > redundantXSpace || x00w > redundantXSpace) {
			values[2] = redundantXSpace;
		}
		if (x0h < width - redundantXSpace || x0hw < width - redundantXSpace) {
			values[2] = width - redundantXSpace - values[0] * bitmap.getWidth();
		}

		if (y00 > redundantYSpace || y0h > redundantYSpace) {
			values[5] = redundantYSpace;
		}

		// Unlike the other checks, this one changes the Y offset only when both bottom corners sit
		// above the lower margin.
		if (y00w < height - redundantYSpace && y0hw < height - redundantYSpace) {
			values[5] = height - redundantYSpace - values[4]
					* bitmap.getHeight();
		}

		resultM.setValues(values);

		return resultM;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Until setImageBitmap has recorded a size, no fit can be computed.
		if (bmWidth == 0|| bmHeight ==0)
			return;
		
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        
        // Example: a 1080x1920 view and a 1280x720 frame give s = min(0.84375, 2.67) = 0.84375.
        // The image is then 1080x607.5 and redundantYSpace is (1920-607.5)/2 = 656.25. Each
        // measure replaces mMatrix and discards any zoom.
        float scaleX = width /  bmWidth;
        float scaleY = height /  bmHeight;
        float s = Math.min(scaleX, scaleY);
        mMatrix.setScale(s, s);

        //计算缩放后的宽高
        float bitmapWidth = bmWidth * s;
        float bitmapHeight = bmHeight * s;
        redundantYSpace = height - bitmapHeight ;
        redundantXSpace = width -  bitmapWidth;
		//不会出现为负数
		redundantYSpace /= 2;
		redundantXSpace /= 2;

        mMatrix.postTranslate(redundantXSpace, redundantYSpace);
        setImageMatrix(mMatrix);
    }

	/**
	 * Uses the same fit as onMeasure but measures the buffer, falling back to 1.0 when there is
	 * none.
	 */
	private void minZoom() {
		if (bitmap == null) {
			minScaleR = 1.0f;
			return;
		}

		minScaleR = Math.min(width / (float) bitmap.getWidth(),
				height / (float) bitmap.getHeight());

	}

	/**
	 * Only marks the mode; the scaling itself is computed from pointer distances in the touch
	 * listener.
	 */
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			mMode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return true;
		}

	}

	/**
	 * Wraps the frame in a message so that drawing happens on the handler's thread; null frames
	 * are dropped.
	 */
	@Override
	public void updateVFrame(Bitmap bitmap, Object vdecParameters) {
		if (bitmap != null) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putParcelable("image", bitmap);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void updateAVInfo(int type, Object data, int size, int client_id) {

	}

	@Override
	public void updateAVInfo2(int type, Object data, int d, int size) {

	}


	/**
	 * Only one command pair goes out per 200 ms; swipes inside that window are dropped. The lock
	 * is cleared when the delay ends, even if the camera has been detached meanwhile.
	 */
	private void sendIOCtrl_PTAction(final int direction, final int horizon, final int vertical, final int tiltSpeed){

		if (lockPT)
			return;
		lockPT = true;

		if (mCamera!=null){
			// Frame dropping stays on until the 200 ms release below turns it off.
			mCamera.setNeedDropPFrame(true);

			if (direction >= 0)
				mExIoCtrlPtAction.sendIOCtrl_PTAction(direction, horizon);
			if (vertical >= 0)
				mExIoCtrlPtAction.sendIOCtrl_PTAction(vertical, tiltSpeed);
		}

		// Bound to the looper of the calling thread, which here is the touch thread.
		Handler handler = new Handler();
		handler.postDelayed(() -> {
			lockPT = false;
			if (mCamera!=null){
				mCamera.setNeedDropPFrame(false);
			}
		}, 200);

	}


	@Override
	public boolean onDown(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		// Forwards taps to performClick, which reaches the quad-handler listener installed in
		// setImageBitmap.
		if (this.isClickable() && this.hasOnClickListeners()) {
			performClick();
			return true;
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent) {
		DebugName.Debug(DebugName.LONG_CLICK_TO_CENTER, "onLongPress", "TouchedView", "LongClickToCenter");
		// Passes the view width and height from onMeasure; these stay 0 until a frame size is
		// known.
		this.mExIoCtrlPtAction.LongClickToCenter(motionEvent.getX(), motionEvent.getY(), this.width, this.height);
	}

	@Override
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
		return false;
	}



	public void setLongClickToCenterEnable(boolean mEnable) {
		DebugName.Debug(DebugName.LONG_CLICK_TO_CENTER, "setLongClickToCenterEnable", "TouchedView", "mEnable=" + mEnable);
		// Turns long-press detection on or off, and with it the long-click-to-centre behaviour.
		this.mGestureDetector.setIsLongpressEnabled(mEnable);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		// These sizes drive onMeasure's fit and the frame handler's reallocation check.
		bmWidth = bitmap.getWidth();
		bmHeight = bitmap.getHeight();

		// Each tap posts the command with the view index as arg1, 1 as arg2 and the camera as obj.
		// Without a handler the host's own click listener stays.
		if (mQuadViewHandler != null) {
			setOnClickListener(v -> mQuadViewHandler.obtainMessage(mQuadEventCmd, mQuadViewIndex, 1, mCamera).sendToTarget());
		}
	}

}
