/*
 * Shows a device video stream on a TextureView and turns touch gestures either into local
 * pinch-zoom and pan, done with a transform Matrix, or into pan/tilt commands sent to the attached
 * device. One touch listener first feeds each event to a ScaleGestureDetector and a
 * GestureDetector, then runs a mode machine (NONE, DRAG, ZOOM, ZOOM_MOVE). That mode, with mScale,
 * mNewScale and mCenterPoint, is shared by calScale, changeCenterPoint and performTransform. A
 * one-finger drag on an unzoomed view sends pan/tilt on release, taps go to a Handler and long
 * presses ask the device to center on the touched point. attachCamera must run before the device
 * can get commands or a surface.
 */
package com.lorsatec.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.EX_IOCTRL_PTAction;

public class TouchedTextureView extends TextureView implements GestureDetector.OnGestureListener {
    /*
     * 触控模式定义
     */
    static final int NONE = 0;//初始模式
    static final int DRAG = 1;//滑移
    static final int ZOOM = 2;//缩放
    static final int ZOOM_MOVE = 3;//视图在缩放状态下拖动
    private static final String TAG = TouchedTextureView.class.getSimpleName();
    /**
     * Each view dimension divided by this gives the minimum finger travel before a zoomed drag
     * moves the view; a 600x300 view needs more than 20 px horizontally or 10 px vertically.
     */
    private static final float IMAGE_DEVIDER = 30.0f;//图片分割数，用于判断视图在缩放后的拖动
    private static final float MIN_SCALE = 1f;//视图最小缩放倍数
    /**
     * Null until attachCamera; most device calls check it before use.
     */
    private P2PDev mCamera = null;
    private EX_IOCTRL_PTAction mExIoCtrlPtAction;
    private Matrix mMatrix = new Matrix();
    private float mOldDistance;
    /**
     * Set while a pan/tilt command is in flight and cleared by a Runnable 200 ms later, so drags
     * released inside that window send nothing.
     */
    private boolean lockPT = false;
    private int mMode = NONE;//拖动模式
    private Handler mQuadHandler;
    /**
     * Until the four-argument attachCamera runs, this and mQuadViewIndex stay -1 and mQuadHandler
     * stays null, so taps send no message.
     */
    private int mQuadEventCmd = -1;
    private int mQuadViewIndex = -1;
    private boolean mIsEnableGesture = true;
    //移动中心点
    private PointF mStartPoint = new PointF();
    /**
     * Center of the visible region in unscaled view pixels; (0,0) after resetView.
     */
    private PointF mCenterPoint = new PointF(0, 0);
    //当前缩放因子和计算出的新因子
    private float mScale = 1.0f;
    /**
     * mScale is the zoom committed when a finger lifts; mNewScale is the live value during a pinch
     * and is the one performTransform draws.
     */
    private float mNewScale = 1.0f;
    //定义手势探测器
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /*
     * 触控事件
     */
    private OnTouchListener mTouchListener = new OnTouchListener() {
        // Release speed is the number of grid cells crossed: the view is split into 16 columns and
        // 5 rows.
        static final int MAX_HORIZON = 16;//最大平分区数
        static final int MAX_VERTICAL = 5;
        // A release closer than this many pixels to the start point sends no command on that axis.
        static final int MOVE_DISTANCE = 100;//最小有效距离
        float downX;
        float downY;
        float upX;
        float upY;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            // Both detectors see every event before the switch, so ScaleListener may already have
            // set mMode to ZOOM when the cases below read it.
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN://单点
                    // After a pinch leaves a zoom above 1, mode stays ZOOM even after all fingers
                    // lift, so the next single-finger down becomes a zoomed drag instead of a
                    // pan/tilt drag.
                    if (mMode == NONE) {
                        Log.d(TAG, "Drag mode");
                        mMode = DRAG;
                    } else if (ZOOM == mMode)//双指缩放状态中添加单指，进入单指拖动模式
                    {
                        Log.d(TAG, "Zoom move mode");
                        mMode = ZOOM_MOVE;
                    }
                    Log.d(TAG, "Start X=" + event.getX() + " Y=" + event.getY());
                    mStartPoint.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE://移动
                    if (ZOOM == mMode)//双指缩放状态中移动，进行视图缩放
                    {
                        calScale(event, mOldDistance);
                        performTransform();
                    } else if (ZOOM_MOVE == mMode)//在已进行缩放的状态中拖动手指进行图位置被移动
                    {
                        // The center moves only in steps beyond the threshold, and the start point
                        // resets after each step so the next step is measured from here.
                        float diffW = getWidth() / IMAGE_DEVIDER;
                        float diffH = getHeight() / IMAGE_DEVIDER;
                        float diffX = mStartPoint.x - event.getX();
                        float diffY = mStartPoint.y - event.getY();

                        if (Math.abs(diffX) > diffW || Math.abs(diffY) > diffH) {
                            changeCenterPoint(diffX, diffY);
                            mStartPoint.set(event.getX(), event.getY());
                            Log.d(TAG, "Zoom Move New Center x=" + mCenterPoint.x + " y= " + mCenterPoint.y);
                            performTransform();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP://松手
                    if (mCamera != null) {
                        // Example: with an 800 px wide view each column is 50 px, so a 130 px
                        // horizontal drag gives speedx 2.6 and a speed parameter of 2.
                        float speedx = (mStartPoint.x - event.getX()) / (getWidth() / MAX_HORIZON);
                        float speedy = (mStartPoint.y - event.getY()) / (getHeight() / MAX_VERTICAL);
                        //转向速度为平分区数中的动点象素数
                        int horizental_option = (int) Math.abs(speedx);
                        int vertical_option = (int) Math.abs(speedy);

                        if (mMode == DRAG)//在拖动状态中通知服务器转向
                        {
                            if (!mIsEnableGesture) {
                                mMode = NONE;
                                break;
                            }

                            P2PDev mCam;
                            mCam = mCamera;

                            // Only devices reporting PTZ or advanced PTZ and not isOvSerial get
                            // commands; all other cases just return to NONE.
                            if ((mCam.getParam().isSupportPTZ_Advanced() ||
                                    mCam.getParam().isSupportPTZ()) &&
                                    !mCam.isOvSerial()) {
                                Log.d(TAG, "Move camera ");
                                float diffX = mStartPoint.x - event.getX();
                                float diffY = mStartPoint.y - event.getY();
                                Log.d(TAG, "DiffX=" + diffX);
                                Log.d(TAG, "DiffY=" + diffY);

                                try {
                                    int PTZ_cmdX = -1;
                                    int PTZ_cmdY = -1;

                                    // Moving the finger right makes diffX negative and picks
                                    // command 3, moving left picks 4; vertically, down picks 1 and
                                    // up picks 2. A value of -1 tells sendIOCtrl_PTAction to skip
                                    // that axis.
                                    if (Math.abs(diffX) > MOVE_DISTANCE) {
                                        PTZ_cmdX = (diffX < 0) ? 3 : 4;
                                    }

                                    if (Math.abs(diffY) > MOVE_DISTANCE) {
                                        PTZ_cmdY = (diffY < 0) ? 1 : 2;
                                    }

                                    sendIOCtrl_PTAction(PTZ_cmdX, horizental_option, PTZ_cmdY, vertical_option);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mMode = NONE;
                            } else {
                                Log.d(TAG, "Wrong device Type");
                                mMode = NONE;
                            }
                        } else if (ZOOM_MOVE == mMode)//缩放状态下的拖动结束，回到缩放模式
                        {
                            float diffX = mStartPoint.x - event.getX();
                            float diffY = mStartPoint.y - event.getY();
                            // The rest of the offset is applied on release even below the
                            // threshold, then mode returns to ZOOM so another single-finger drag
                            // can follow.
                            changeCenterPoint(diffX, diffY);
                            Log.d(TAG, "Zoom Move New Center x=" + mCenterPoint.x + " y= " + mCenterPoint.y);
                            performTransform();
                            mMode = ZOOM;
                            Log.d(TAG, "Finish zoom move");
                        }
                    }
                    break;
                // A second finger always enters ZOOM and sets the centre and baseline distance
                // that calScale measures against.
                case MotionEvent.ACTION_POINTER_DOWN://加指
                    Log.d(TAG, "Motion Pointer downP");
                    //从拖动模式进入缩放模式
                    mMode = ZOOM;
                    mStartPoint.set(event.getX(), event.getY());
                    //计算移动的中点位置
                    PointF midPoint = new PointF(0, 0);
                    culcMidPoint(midPoint, event);
                    //缩放模式时不再改变中心点，直到松手前都以新增的中点为中心点

                    if (mScale == 1.0f) {
                        mCenterPoint.set(midPoint.x, midPoint.y);
                    } else {
                        Log.d(TAG, "Old Center x=" + mCenterPoint.x + " y= " + mCenterPoint.y);
                        Log.d(TAG, "MidPoint x=" + midPoint.x + " y= " + midPoint.y);
                        Log.d(TAG, "Width=" + getWidth() + " Height= " + getHeight());
                        changeCenterPoint(midPoint.x - getWidth() / 2, midPoint.y - getHeight() / 2);
                    }
                    Log.d(TAG, "New Center x=" + mCenterPoint.x + " y= " + mCenterPoint.y);
                    //计算之后缩放的基础距离
                    mOldDistance = culcDistance(event);
                    //处理真正的缩放操作
                    performTransform();
                    break;
                case MotionEvent.ACTION_POINTER_UP://减指
                    Log.d(TAG, "Mointion Pointer up");
                    // calScale still sees two pointers here because the lifting pointer is
                    // included in the event. A result of 1 or less counts as a full zoom-out and
                    // resets the view.
                    if (ZOOM == mMode) {
                        //计算缩放比例
                        calScale(event, mOldDistance);
                        //执行缩放操作
                        if (mNewScale > 1.0f) {
                            mScale = mNewScale;
                        } else {
                            mMode = NONE;
                            resetView();
                        }
                        performTransform();
                    }
                    break;
            }
            // Every event is consumed, so taps and long presses arrive only through the
            // GestureDetector callbacks.
            return true;
        }
    };

    public TouchedTextureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, this);
        setClickable(true);
        setLongClickable(true);
        setOnTouchListener(mTouchListener);
    }

    /*
     * 计算缩放比例
     */
    private void calScale(MotionEvent event, float oldDistance) {
        // New scale is the committed scale times the ratio of current to starting finger distance.
        // Changes under 10% against the last value are ignored to damp jitter, and the result is
        // floored at MIN_SCALE; e.g. mScale 2, distance 300 from 200 gives 3, but if the last
        // value was 2.9 the 3.4% change keeps 2.9.
        if (event.getPointerCount() < 2) {
            return;
        }
        float distance = culcDistance(event);
        float lastScale = mNewScale;
        mNewScale = mScale * (distance / oldDistance);
        if ((mNewScale / lastScale) < 1.1 && (mNewScale / lastScale) > 0.9) {
            mNewScale = lastScale;
        }
        if (mNewScale < MIN_SCALE) {
            mNewScale = MIN_SCALE;
        }

        Log.d(TAG, "mNewScale =" + mNewScale);
    }

    /*
     * 计算中心点，x、y为diff
     */
    private void changeCenterPoint(float x, float y) {
        // Converts a screen-pixel offset to content pixels by dividing by mScale, then clamps so
        // the visible half-window stays inside the view; with width 1000 and mScale 2 the
        // half-window is 250 and x stays in [250, 750].
        x = mCenterPoint.x + x / mScale;
        y = mCenterPoint.y + y / mScale;
        float diffx = getWidth() / mScale / 2;
        float diffy = getHeight() / mScale / 2;

        //计算出当前的视图矩形后调整中心点位置至图边界越过视线大小
        if (x - diffx < 0) {
            x = diffx;
        }
        if (x + diffx > getWidth()) {
            x = getWidth() - diffx;
        }
        if (y - diffy < 0) {
            y = diffy;
        }
        if (y + diffy > getHeight()) {
            y = getHeight() - diffy;
        }
        mCenterPoint.set(x, y);
    }

    /*
     * 计算两个点之间距离
     */
    private float culcDistance(MotionEvent event) {
        // Uses only pointers 0 and 1, so the event must carry at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /*
     * 计算中点坐标
     */
    private void culcMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /*
     * 用当前matrix处理画布
     */
    private void performTransform() {
        // At scale 1 or less this leaves the current transform alone; resetView is what restores
        // identity.
        if (mNewScale <= 1.0f) {
            return;
        }
        // Worked case: 1000x500 view, scale 2, center (600,250) gives a 500x250 window starting at
        // (350,125), clamped into [0, size minus window].
        float diffx = getWidth() / mNewScale / 2;
        float diffy = getHeight() / mNewScale / 2;

        //计算出当前的视图矩形后调整中心点位置至图边界越过视线大小
        float startX = mCenterPoint.x - diffx;
        float startY = mCenterPoint.y - diffy;
        if (startX < 0) {
            startX = 0;
        } else {
            if (startX + diffx * 2 > getWidth())
                startX = getWidth() - diffx * 2;
        }
        if (startY < 0) {
            startY = 0;
        } else {
            if (startY + diffy * 2 > getHeight())
                startY = getHeight() - diffy * 2;
        }
        Log.d(TAG, "Begin Point x = " + startX + " y=" + startY);
        // Translating first and scaling after maps the window origin to the view's top-left
        // corner; reversing the order would need the translation pre-multiplied by the scale.
        mMatrix.setTranslate(-startX, -startY);
        mMatrix.postScale(mNewScale, mNewScale);
        setTransform(mMatrix);
    }

    /*
     * 发送控制参数
     *
     */
    private void sendIOCtrl_PTAction(int cmdx, int parx, int cmdy, int pary) {
        // The lock is taken even without a device, and frame dropping stays on for the same 200 ms
        // until the posted Runnable undoes both.
        if (lockPT) {
            Log.e("lock PT", "PT is lock");
            return;
        }

        lockPT = true;

        if (mCamera != null) {
            mCamera.setNeedDropPFrame(true);

            if (cmdx != -1) {
                mExIoCtrlPtAction.sendIOCtrl_PTAction(cmdx, parx);
            }

            if (cmdy != -1) {
                mExIoCtrlPtAction.sendIOCtrl_PTAction(cmdy, pary);
            }
        }

        // The Handler binds to the calling thread's Looper, which is the UI thread when called
        // from onTouch.
        Handler handler = new Handler();
        Runnable runnable = () -> {
            lockPT = false;
            if (mCamera != null) {
                Log.e("lock PT", "PT is unlock");
                mCamera.setNeedDropPFrame(false);
            }
        };

        handler.postDelayed(runnable, 200);

    }

    /*
     * Attach Camera
     */
    public void attachCamera(P2PDev camera, int vc) {
        // Sets the device and a new command helper for it, but no tap handler, so taps only reach
        // a click listener.
        mCamera = camera;
        mExIoCtrlPtAction = new EX_IOCTRL_PTAction(camera);
    }

    public void detachCamera() {
        // Only the device reference is cleared; the surface listener then logs a lost target
        // instead of setting a surface.
        if (mCamera != null) {
            mCamera = null;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A registered click listener takes precedence; otherwise the quad handler gets
        // what=mQuadEventCmd, arg1=view index, arg2=1 and the device as obj.
        if (isClickable() && hasOnClickListeners()) {
            performClick();
            return true;
        }
        if (mQuadHandler != null) {
            mQuadHandler.obtainMessage(mQuadEventCmd, mQuadViewIndex, 1, mCamera).sendToTarget();
            return true;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    @SuppressLint("ShowToast")
    public void onLongPress(MotionEvent e) {
        DebugName.Debug(DebugName.LONG_CLICK_TO_CENTER, "onLongPress", "TouchedView", "LongClickToCenter");
        // Runs only after an attachCamera call has created the helper; the touch point and view
        // size let it work out the offset from center.
        if (mExIoCtrlPtAction == null) {
            return;
        }
        mExIoCtrlPtAction.LongClickToCenter(e.getX(), e.getY(), getWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /*
     * 重置视图
     */
    public void resetView() {
        Log.d(TAG, "Reset View");
        // Setting scale to 1 makes mMatrix identity, so the stream is drawn unzoomed.
        mScale = 1.0f;
        mNewScale = 1.0f;
        mCenterPoint.set(0, 0);
        mMatrix.setScale(1, 1);
        mMatrix.postTranslate(0, 0);
        setTransform(mMatrix);
    }


    /*
     * Set Enable To Long Click To Center
     */
    public void setLongClickToCenterEnable(boolean mEnable) {
        DebugName.Debug(DebugName.LONG_CLICK_TO_CENTER, "setLongClickToCenterEnable", "TouchedView", "mEnable=" + mEnable);
        // When disabled, the GestureDetector never calls onLongPress.
        mGestureDetector.setIsLongpressEnabled(mEnable);
    }

    public void attachCamera(P2PDev camera, Handler quadHandler, int eventCmd, int viewIndex) {
        // Also stores the tap message fields read by onSingleTapUp.
        setOnTouchListener(mTouchListener);
        mCamera = camera;
        mQuadHandler = quadHandler;
        mQuadEventCmd = eventCmd;
        mQuadViewIndex = viewIndex;
        mExIoCtrlPtAction = new EX_IOCTRL_PTAction(camera);
    }

    /**
     * Must be registered on the view by the caller; when the texture becomes available it is
     * wrapped in a Surface and handed to the device, so attachCamera has to run first or the
     * device never gets a surface from this callback.
     */
    public static class TouchedSurfaceTextureListener implements SurfaceTextureListener {
        public String TAG = TouchedSurfaceTextureListener.class.getSimpleName();
        public boolean DEBUG = false;
        private TouchedTextureView mView;

        public TouchedSurfaceTextureListener(TouchedTextureView view) {
            if (DEBUG) Log.d(TAG, "TouchedSurfaceTextureListener(): " + view);
            mView = view;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
            if (DEBUG)
                Log.d(TAG, "onSurfaceTextureAvailable(): " + width + "x" + height + " @ " + st);
            if (mView.mCamera == null) {
                Log.w(TAG, "Lost P2PDev target!");
                return;
            }

            Surface surface = new Surface(st);
            mView.mCamera.setSurface(surface);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            if (DEBUG) Log.d(TAG, "onSurfaceTextureDestroyed(): " + st);
            // Returning false leaves releasing the SurfaceTexture to the caller instead of the
            // TextureView.
            return false;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
            if (DEBUG)
                Log.d(TAG, "onSurfaceTextureSizeChanged(): " + width + "x" + height + " @ " + st);
            if (mView.mCamera == null) {
                Log.w(TAG, "Lost P2PDev target!");
                return;
            }
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
            if (DEBUG) Log.d(TAG, "onSurfaceTextureUpdated(): " + st);
        }
    }

    /*
     * 手势监听器
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Recognising a pinch forces ZOOM; onScale returns true without computing a scale
            // because the zoom is calculated from raw pointer distances in onTouch.
            mMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }
    }
}
