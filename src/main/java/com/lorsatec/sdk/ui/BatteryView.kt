/*
 * Draws a vertical battery icon whose cap, shell and fill depend on a percent, a low-battery
 * threshold and a charging flag. onMeasure fixes the height at 1.8 times the width and derives
 * every rectangle from the width, so drawing relies on a measure pass happening first. onDraw
 * paints the cap and the shell, then either the fill for the stored percent or, while charging, a
 * static bolt bitmap or an animated fill. A Handler drives the animation by invalidating and
 * reposting itself every mRefreshGap milliseconds while charging, and the attach and detach hooks
 * pause and resume that loop.
 */
package com.lorsatec.sdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.PaintDrawable
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.lorsatec.sdk.R

//绘图消息定义
private const val INVALIDATE = 0x777//刷新

class BatteryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr)  {
    private var isAnimation = true          // 充电时是否显示动画
    private var lowBatteryLevel = 15        // 表示电池的低电量，（正常颜色变为报警颜色）
    private var topRect = Rect()            // 电池头部的矩形
    private var topPaintWidthPercent = 50   // 电池头部的宽度占电池宽度的百分比
    private var topPaintHeightPercent = 15             // 电池头部的高度占电池总高度的百分比
    private var borderRect = RectF()        //电池的正文部分Rect，所有和百分比相关的点位都是这个正文部分的
    private var borderStroke = 0f
    private var borderStrokeWidthPercent = 5//电池正文边框线的宽度占电池宽度的百分比
    private var radius = 0f                 //电池正文的矩形圆角半径
    private var percentPaint = Paint()
    private var percentRect = RectF()
    private var percentRectTopMin = 0f      //进度条rect的top点位
    private var percent = -1 // 电池的电量 %
    private var isCharging = false // 是否在充电
    /**
     * This is the delay in milliseconds between animation frames. Each frame advances the animated
     * fill by one percent, so a sweep from 1 to 100 takes at least a second.
     */
    private val mRefreshGap = 10
    private var chargingBitmap: Bitmap? = null
    private var chargingRect = RectF()     //充电图片的rect

    private var isSingleColor: Boolean = false // 是否使用单一颜色
    /**
     * This color is used for every cap, shell and fill color once setSingleColor has been called.
     */
    private var singleColor: Int = -0x1 // 单一颜色

    init {
        init(attrs)
        // The bolt drawable is rasterised once at its intrinsic size and is scaled into
        // chargingRect when drawn.
        chargingBitmap = getBitmap(R.drawable.ic_charging)
    }
    private fun getBitmap(id: Int, width: Int? = null, height: Int? = null): Bitmap? {
        val drawable = AppCompatResources.getDrawable(context, id) ?: return null
        val bitmap = Bitmap.createBitmap(
            width ?: drawable.intrinsicWidth,
            height ?: drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
    private fun init(attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.BatteryView)
        try {
            // The attribute default of 0 replaces the field's -1, and no range check is applied
            // here, unlike in setPercent.
            percent = array.getInt(R.styleable.BatteryView_bv_percent, 0)
            isCharging = array.getBoolean(R.styleable.BatteryView_bv_charging, false)
        } finally {
            array.recycle()
        }
    }
    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        // Example with width 100: the height is 180, borderStroke is 5 and radius is 2.5. The cap
        // spans x 25..75, because integer division of (100-50)/2 gives 25 percent, and y 0..27.
        val height = (width * 1.8f).toInt()
        setMeasuredDimension(width, height)

        borderStroke = (borderStrokeWidthPercent * width).toFloat() / 100
        radius = borderStroke / 2
        val topRectLeft: Int = width * ((100 - topPaintWidthPercent) / 2) / 100
        val topRectRight: Int = width - topRectLeft
        val topRectBottom: Int = height * topPaintHeightPercent / 100
        topRect = Rect(topRectLeft, 0, topRectRight, topRectBottom)
        //电池正文的rect
        borderRect = RectF(
            0 + borderStroke / 2,
            topRectBottom + borderStroke / 2,
            width - borderStroke / 2,
            height - borderStroke / 2
        )
        //电池正文的进度部分的rect
        percentRect = RectF(
            0 + borderStroke,
            (topRectBottom + borderStroke).also { percentRectTopMin = it },
            width - borderStroke,
            height - borderStroke
        )
        //充电图片的rect
        val distance = (percentRect.bottom.minus(percentRect.top))
            .minus(percentRect.right.minus(percentRect.left)) / 2
        // Continuing with width 100: the shell is inset by half the stroke to (2.5, 29.5, 97.5,
        // 177.5) so that the stroke stays inside the bounds, and the fill area is inset by a full
        // stroke to (5, 32, 95, 175). distance = (143 - 90) / 2 = 26.5, which gives a 90 by 90
        // bolt square (5, 58.5, 95, 148.5) centred vertically.
        chargingRect = RectF(
            percentRect.left, percentRect.top + distance,
            percentRect.right, percentRect.bottom - distance
        )
    }
    /**
     * Neither this setter nor chargeAnimation invalidates, so the new threshold or animation
     * choice shows on the next redraw.
     */
    fun setLowBatteryLevel(lowBatteryLevel: Int) {
        this.lowBatteryLevel = lowBatteryLevel
    }
    fun chargeAnimation(isAnimation: Boolean) {
        this.isAnimation = isAnimation
    }
    override fun onDraw(canvas: Canvas) {
        drawTop(canvas)         //电池顶部
        drawBody(canvas)        //电池边框
        // While charging, the stored percent is not drawn: the animated branch fills to
        // chargingPercent, and the static branch draws only the bitmap with no fill.
        if (isCharging){
            if (isAnimation) drawChargingAnimation(canvas)
            else drawCharging(canvas)
        } else{
            drawProgress(canvas, percent)
        }
    }
    /**
     * 绘制充电图片
     */
    private fun drawCharging(canvas: Canvas) {
        chargingBitmap?.let {
            canvas.drawBitmap(it, null, chargingRect, null)
        }
    }
    /**
     * 充电动画的刷新
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // The isCharging check ends the loop at the next message after charging stops, even if
            // a message was already queued.
            if (msg.what == INVALIDATE && isCharging) {
                invalidate()
                // 刷新消息
                sendEmptyMessageDelayed(INVALIDATE, mRefreshGap.toLong())
            }
        }
    }
    private var resumeAnimation = false
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The hasMessages guard keeps reattachment from queuing a second loop beside a pending
        // one.
        if (resumeAnimation && isCharging && !handler.hasMessages(INVALIDATE)) {
            handler.sendEmptyMessageDelayed(INVALIDATE, mRefreshGap.toLong())
        }
        resumeAnimation = false
    }
    override fun onDetachedFromWindow() {
        // The pending state is read before the messages are removed, so a running loop is
        // remembered and restarted on reattach, while a stopped one is not.
        resumeAnimation = handler.hasMessages(INVALIDATE)
        handler.removeMessages(INVALIDATE)
        super.onDetachedFromWindow()
    }
    private var chargingPercent = 0         // level drawn by the charging animation
    private fun drawChargingAnimation(canvas: Canvas) {
        // Advances a level of its own, so the stored percent and getPercent keep the real level.
        // It wraps from 100 back to 1.
        chargingPercent++
        if (chargingPercent > 100) chargingPercent = 1 // 重新填充
        drawProgress(canvas, chargingPercent)
    }
    /**
     * 绘制进度条
     */
    private fun drawProgress(canvas: Canvas, percent: Int) {
        percentPaint.color = getPercentColor(percent)
        val max: Float = percentRect.bottom - percentRectTopMin
        // The fill keeps its bottom and moves its top. With the example's top of 32 and bottom of
        // 175, max is 143, and 50 percent puts the top at 32 + 143 * 50 / 100 = 103.5. percentRect
        // is mutated on each draw, so its top reflects only the last drawn level.
        percentRect.top = percentRectTopMin + max * (100 - percent) / 100

        //绘制矩形进度条（仔细想一下，其实整个进度条就是一个矩形，因为percentRect.top在变化，所以进度会有变化）
        canvas.drawRect(percentRect, percentPaint)
        Log.d("drawProgress", "percent=$percent")
    }
    /**
     * 重新充电
     */
    fun charge() {
        isCharging = true
        chargingPercent = percent // the animation climbs from the real level
        if (isAnimation) {
            // The first frame is posted after 100 ms; from then on the handler reposts every
            // mRefreshGap.
            handler.sendEmptyMessageDelayed(INVALIDATE, 100)
        } else {
            invalidate()
        }
    }
    /**
     * 不充电，刷新后，由于isCharging改变，会自动调用drawProgress方法
     */
    fun unCharge() {
        isCharging = false
        // Removing the queued messages stops the animation at once rather than waiting for the
        // handler's isCharging check.
        handler.removeMessages(INVALIDATE)
        invalidate()
    }
    fun setPercent(percent: Int) {
        // Out-of-range values are dropped silently, leaving the previous percent on screen.
        if (percent > 100 || percent < 0) return
        this.percent = percent
        invalidate()
        Log.d("drawProgress", "percent=${this.percent}")
    }
    fun setSingleColor(color: Int) {
        // Setting the color does not invalidate, so it applies on the next draw.
        isSingleColor = true
        singleColor = color
    }
    private fun getPercentColor(percent: Int): Int {
        // Charging always uses the normal foreground. When not charging, a level at or below
        // lowBatteryLevel uses the low color, except 0, which returns color int 0 (fully
        // transparent) so that an empty battery shows no fill. With a threshold of 15, a level of
        // 15 gets the low color and 16 gets the normal one.
        return if (!isCharging && percent <= lowBatteryLevel) {
            if (percent > 0) {
                if (isSingleColor) singleColor
                else ContextCompat.getColor(context, R.color.batteryLowForeground)
            } else {
                0
            }
        } else {
            //电池前景色
            if (isSingleColor) singleColor
            else ContextCompat.getColor(context, R.color.batteryForeground)
        }
    }
    fun getPercent(): Int {
        return percent
    }
    /**
     * 绘制电池的正文矩形（空心）
     */
    private fun drawBody(canvas: Canvas) {
        val paintHLM = Paint()
        // The color choice matches drawTop. Charging or a level above the threshold gives the
        // normal background, a level from 0 up to the threshold gives the low background, and a
        // negative percent gives the fixed -0x1 color. A new Paint is built on each draw.
        val borderColor: Int =
            if (isCharging || percent > lowBatteryLevel) {
                if (isSingleColor) singleColor
                else ContextCompat.getColor(context, R.color.batteryBackground)
            } else if (percent >= 0) {
                if (isSingleColor) singleColor
                else ContextCompat.getColor(context, R.color.batteryLowBackground)
            } else{
                -0x1
            }
        paintHLM.color = borderColor
        paintHLM.style = Paint.Style.STROKE
        paintHLM.strokeWidth = borderStroke
        canvas.drawRoundRect(borderRect, radius, radius, paintHLM)
    }
    /**
     * 绘制电池顶部小框
     */
    private fun drawTop(canvas: Canvas) {
        val borderColor: Int =
            if (isCharging || percent > lowBatteryLevel) {
                if (isSingleColor) singleColor
                else ContextCompat.getColor(context, R.color.batteryBackground)
            } else if (percent >= 0) {
                if (isSingleColor) singleColor
                else ContextCompat.getColor(context, R.color.batteryLowBackground)
            } else{
                -0x1
            }
        val paintDrawable = PaintDrawable(borderColor)
        paintDrawable.bounds = topRect
        // PaintDrawable takes its radii as x/y pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the cap's two top corners are rounded.
        paintDrawable.setCornerRadii(
            floatArrayOf(
                radius, radius, radius, radius, 0f, 0f, 0f, 0f
            )
        )
        paintDrawable.draw(canvas)
    }
}
