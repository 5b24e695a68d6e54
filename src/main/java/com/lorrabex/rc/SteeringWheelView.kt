/*
 * Draws a steering wheel whose rotation follows a horizontal finger drag, and turns that rotation
 * into a steering value from 0 to 180, where 90 is the center. One touch pointer is tracked. Its
 * horizontal offset from the touch-down point sets both animatedAngle (±135° of canvas rotation)
 * and steer, and the listener is told on every move. On release, a ValueAnimator eases the angle
 * back to 0 and re-derives steer on every frame. onDraw rotates the whole wheel by animatedAngle
 * but turns the hub emblem back upright, and picks the emblem by case-insensitive substring match
 * on carBrand. All geometry comes from cx, cy and wheelRadius, which stay zero until onSizeChanged
 * has run.
 */
package com.lorrabex.rc

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * Custom View: steering wheel with car brand emblem.
 * Steer value 90 is the center position; the range is 0..180.
 */
class SteeringWheelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Called with the clamped 0..180 value on every handled ACTION_MOVE and on every
     * return-animation frame. It is not called from setSteerValue.
     */
    var onSteerChangeListener: ((Int) -> Unit)? = null

    /**
     * Assigning a value schedules a redraw so the hub emblem is picked again. An empty string
     * draws the default emblem without the background disk and outer ring.
     */
    var carBrand: String = ""
        set(value) {
            Log.d("SteeringWheel", "setCarBrand: '$value' (was '$field')")
            field = value
            invalidate()
        }

    // === Paints ===
    private val wheelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#253B5E")
    }
    private val innerWheelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#3A5A8A")
    }
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 24f
        color = Color.parseColor("#00D2FF")
    }
    private val spokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 14f
        color = Color.parseColor("#5A7DA8")
    }
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#1F3D6B")
    }
    private val centerRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = Color.parseColor("#00D2FF")
    }
    private val gripPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 22f
        color = Color.parseColor("#00C8F0")
    }
    /**
     * Shared by the rotating top marker dot and the static direction triangle.
     */
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#00D2FF")
        style = Paint.Style.FILL
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#90A4AE")
        textAlign = Paint.Align.CENTER
    }
    /**
     * The emblem paints are changed by each brand drawer (color, stroke width, style), so
     * drawEmblem puts their base values back at the start of every frame.
     */
    private val emblemBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#0D1B2A")
    }
    private val emblemRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = Color.parseColor("#00D2FF")
    }
    private val emblemTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFFFFF")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        isFakeBoldText = true
    }
    private val emblemShapePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#FFFFFF")
    }
    private val emblemShape2Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#C0C0C0")
    }
    private val emblemThinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#FFFFFF")
        strokeWidth = 2f
    }

    // State
    private var cx = 0f
    private var cy = 0f
    /**
     * Three quarters of half the smaller side, e.g. a 400×800 view gives 150, leaving room for the
     * triangle above and the label below.
     */
    private var wheelRadius = 0f
    /**
     * Only the pointer that went down first drives the wheel; other fingers are ignored.
     */
    private var activePointerId = MotionEvent.INVALID_POINTER_ID
    /**
     * The drag is measured from where the finger went down, not from the wheel center, so touching
     * anywhere starts at zero deflection.
     */
    private var touchStartX = 0f

    @Volatile
    private var steer = 90
    val steerValue: Int
        get() = steer
    /**
     * Canvas rotation in degrees, positive clockwise; ±135 matches steer 180/0, e.g. steer 135
     * gives delta 0.5 and 67.5°.
     */
    private var animatedAngle = 0f
    /**
     * Gates ACTION_MOVE so moves after release or after losing the tracked pointer are refused.
     */
    private var isTouching = false

    /**
     * Kept so a new gesture, a new return or setSteerValue can cancel a running animation before
     * it writes another frame.
     */
    private var returnAnimator: ValueAnimator? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cx = w / 2f
        cy = h / 2f
        // Example: 600×400 gives cx 300, cy 200, wheelRadius 150.
        wheelRadius = minOf(w, h) / 2f * 0.75f
    }

    /**
     * Everything between the first save and its restore turns with the wheel; the label and the
     * direction triangle are drawn afterwards so they stay fixed.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()
        canvas.rotate(animatedAngle, cx, cy)

        canvas.drawCircle(cx, cy, wheelRadius, wheelPaint)

        // Rim
        canvas.drawCircle(cx, cy, wheelRadius, rimPaint)

        // Inner wheel
        canvas.drawCircle(cx, cy, wheelRadius * 0.82f, innerWheelPaint)

        // Grip arcs (left, right, top)
        val gripSweep = 60f
        // Arc angles run clockwise from 3 o'clock, so 180 is left, 0 is right and 270 is top;
        // subtracting half the sweep centers each 60° grip, e.g. 150..210 on the left.
        drawGripArc(canvas, 180f - gripSweep / 2, gripSweep)
        drawGripArc(canvas, 0f - gripSweep / 2, gripSweep)
        drawGripArc(canvas, 270f - gripSweep / 2, gripSweep)

        // Spokes
        drawSpoke(canvas, 0f)
        // With y pointing down, 0° points right, 120° lower-left and 240° upper-left.
        drawSpoke(canvas, 120f)
        drawSpoke(canvas, 240f)

        // Center circle with emblem
        val centerR = wheelRadius * 0.34f
        // The hub radius 0.34 is just under the spokes' inner radius of 0.36, so the spokes start
        // outside the hub.
        canvas.drawCircle(cx, cy, centerR, centerPaint)
        canvas.drawCircle(cx, cy, centerR, centerRingPaint)

        // Draw car brand emblem (kept upright while the wheel rotates)
        canvas.save()
        // Rotating back by -animatedAngle inside the outer rotation cancels it, so the emblem
        // stays upright; the nested save/restore keeps the outer rotation for the marker drawn
        // next.
        canvas.rotate(-animatedAngle, cx, cy)
        drawEmblem(canvas, centerR)
        canvas.restore()

        // Top marker dot (rotates with wheel)
        val indTop = cy - wheelRadius + 30f
        // Drawn 30 px inside the top of the rim and still under the rotation, so it shows how far
        // the wheel has turned.
        canvas.drawCircle(cx, indTop, 12f, indicatorPaint)

        // Ends the wheel rotation; later drawing uses unrotated coordinates.
        canvas.restore()

        // Label
        textPaint.textSize = wheelRadius * 0.12f
        // Text size scales with the wheel; the baseline sits 30 px below the rim.
        canvas.drawText("РУЛЬ", cx, cy + wheelRadius + 30f, textPaint)

        // Direction indicator at top (static, outside rotation)
        drawDirectionIndicator(canvas)
    }

    // === Car Brand Emblems ===

    private fun drawEmblem(canvas: Canvas, centerR: Float) {
        // Reset shared paints
        emblemBgPaint.color = Color.parseColor("#0D1B2A")
        emblemRingPaint.color = Color.parseColor("#00D2FF")
        emblemRingPaint.strokeWidth = 2f
        emblemThinPaint.color = Color.parseColor("#FFFFFF")
        emblemThinPaint.strokeWidth = 2f
        // Shape paint style must come back to FILL here because one brand drawer switches it to
        // STROKE for its sail outline.
        emblemShapePaint.style = Paint.Style.FILL
        emblemShape2Paint.style = Paint.Style.FILL

        // Returns before the background disk and outer ring, so the default emblem has neither.
        if (carBrand.isEmpty()) {
            drawDefaultEmblem(canvas, centerR)
            return
        }

        val bg = centerR * 0.88f
        canvas.drawCircle(cx, cy, bg, emblemBgPaint)

        // The branches are tested in order, so a string containing more than one key uses the
        // first one listed.
        val brandLower = carBrand.lowercase()
        when {
            brandLower.contains("ford") -> drawFordEmblem(canvas, centerR)
            brandLower.contains("toyota") -> drawToyotaEmblem(canvas, centerR)
            brandLower.contains("volkswagen") -> drawVolkswagenEmblem(canvas, centerR)
            brandLower.contains("bmw") -> drawBMWEmblem(canvas, centerR)
            brandLower.contains("mercedes") -> drawMercedesEmblem(canvas, centerR)
            brandLower.contains("audi") -> drawAudiEmblem(canvas, centerR)
            brandLower.contains("honda") -> drawHondaEmblem(canvas, centerR)
            brandLower.contains("nissan") -> drawNissanEmblem(canvas, centerR)
            brandLower.contains("lada") -> drawLadaEmblem(canvas, centerR)
            brandLower.contains("chevrolet") -> drawChevroletEmblem(canvas, centerR)
            else -> drawTextEmblem(canvas, centerR, carBrand)
        }

        // Outer ring around emblem
        emblemRingPaint.color = Color.parseColor("#00D2FF")
        // Stroke width and color are set again because the brand drawers change this paint; drawn
        // last so the ring sits on top of every emblem.
        emblemRingPaint.strokeWidth = 2f
        canvas.drawCircle(cx, cy, centerR * 0.88f, emblemRingPaint)
    }

    /**
     * Ring of radius half the hub with a small ring at 0.15 of that, joined by three lines at 0°,
     * 120° and 240°; e.g. centerR 40 gives r 20 and inner radius 3.
     */
    private fun drawDefaultEmblem(canvas: Canvas, centerR: Float) {
        // Generic 3-spoke star in a circle
        val r = centerR * 0.5f
        emblemThinPaint.color = Color.parseColor("#00D2FF")
        emblemThinPaint.strokeWidth = 2f
        canvas.drawCircle(cx, cy, r, emblemThinPaint)
        canvas.drawCircle(cx, cy, r * 0.15f, emblemThinPaint)
        for (i in 0 until 3) {
            val angle = Math.toRadians((i * 120).toDouble())
            val x1 = cx + cos(angle).toFloat() * (r * 0.15f)
            val y1 = cy + sin(angle).toFloat() * (r * 0.15f)
            val x2 = cx + cos(angle).toFloat() * r
            val y2 = cy + sin(angle).toFloat() * r
            canvas.drawLine(x1, y1, x2, y2, emblemThinPaint)
        }
    }

    private fun drawFordEmblem(canvas: Canvas, centerR: Float) {
        val r = centerR * 0.7f
        emblemBgPaint.color = Color.parseColor("#003478")
        // The oval is 2r wide and 1.1r tall.
        val oval = RectF(cx - r, cy - r * 0.55f, cx + r, cy + r * 0.55f)
        canvas.drawOval(oval, emblemBgPaint)
        emblemThinPaint.color = Color.parseColor("#B0BEC5")
        emblemThinPaint.strokeWidth = 2f
        canvas.drawOval(oval, emblemThinPaint)
        emblemTextPaint.color = Color.parseColor("#FFFFFF")
        emblemTextPaint.textSize = centerR * 0.38f
        // Dropping the baseline by 0.35 of the text size puts centered capitals roughly on the
        // vertical middle.
        canvas.drawText("Ford", cx, cy + centerR * 0.38f * 0.35f, emblemTextPaint)
    }

    /**
     * Each ellipse is filled and then outlined, so each later fill covers part of the outlines
     * drawn before it.
     */
    private fun drawToyotaEmblem(canvas: Canvas, centerR: Float) {
        val r = centerR * 0.6f
        emblemThinPaint.color = Color.parseColor("#C0C0C0")
        emblemThinPaint.strokeWidth = 3f
        emblemShapePaint.color = Color.parseColor("#1A1A2E")
        // Vertical ellipse
        val vOval = RectF(cx - r * 0.4f, cy - r, cx + r * 0.4f, cy + r)
        canvas.drawOval(vOval, emblemShapePaint)
        canvas.drawOval(vOval, emblemThinPaint)
        // Left horizontal ellipse
        val hOval1 = RectF(cx - r, cy - r * 0.38f, cx + r * 0.2f, cy + r * 0.38f)
        canvas.drawOval(hOval1, emblemShapePaint)
        canvas.drawOval(hOval1, emblemThinPaint)
        // Right horizontal ellipse
        val hOval2 = RectF(cx - r * 0.2f, cy - r * 0.38f, cx + r, cy + r * 0.38f)
        canvas.drawOval(hOval2, emblemShapePaint)
        canvas.drawOval(hOval2, emblemThinPaint)
        // Center dot
        canvas.drawCircle(cx, cy, r * 0.08f, emblemShapePaint)
    }

    private fun drawVolkswagenEmblem(canvas: Canvas, centerR: Float) {
        val r = centerR * 0.65f
        emblemBgPaint.color = Color.parseColor("#001E50")
        canvas.drawCircle(cx, cy, r, emblemBgPaint)
        emblemThinPaint.color = Color.parseColor("#B0BEC5")
        emblemThinPaint.strokeWidth = 4f
        // V shape inside top
        val vTop = cy - r * 0.5f
        // The V runs from 0.5r above the center down to 0.1r below it, where the W's top begins.
        val vBottom = cy + r * 0.1f
        val vSpread = r * 0.45f
        canvas.drawLine(cx - vSpread, vTop, cx, vBottom, emblemThinPaint)
        canvas.drawLine(cx + vSpread, vTop, cx, vBottom, emblemThinPaint)
        // W shape inside bottom
        val wTop = cy + r * 0.1f
        val wBottom = cy + r * 0.55f
        val wSpread = r * 0.45f
        // Four segments zigzag between wBottom and wTop at x offsets of -1, -0.5, 0, +0.5, +1
        // times wSpread.
        canvas.drawLine(cx - wSpread, wBottom, cx - wSpread * 0.5f, wTop, emblemThinPaint)
        canvas.drawLine(cx - wSpread * 0.5f, wTop, cx, wBottom, emblemThinPaint)
        canvas.drawLine(cx, wBottom, cx + wSpread * 0.5f, wTop, emblemThinPaint)
        canvas.drawLine(cx + wSpread * 0.5f, wTop, cx + wSpread, wBottom, emblemThinPaint)
        // Outer ring
        emblemRingPaint.color = Color.parseColor("#B0BEC5")
        emblemRingPaint.strokeWidth = 2.5f
        canvas.drawCircle(cx, cy, r, emblemRingPaint)
    }

    private fun drawBMWEmblem(canvas: Canvas, centerR: Float) {
        val r = centerR * 0.65f
        // Classic BMW propeller: 4 blades alternating blue/white
        val blueColor = Color.parseColor("#0066B1")
        val whiteColor = Color.parseColor("#C0C8D0")
        // drawQuadrant sets the color and FILL itself for each quadrant; the four 90° sweeps
        // together cover the full circle.
        emblemShapePaint.style = Paint.Style.FILL
        // Draw 4 quadrant propeller blades
        // Top-left blue
        drawQuadrant(canvas, cx, cy, r, 180f, 90f, blueColor)
        // Top-right white
        drawQuadrant(canvas, cx, cy, r, 270f, 90f, whiteColor)
        // Bottom-right blue
        drawQuadrant(canvas, cx, cy, r, 0f, 90f, blueColor)
        // Bottom-left white
        drawQuadrant(canvas, cx, cy, r, 90f, 90f, whiteColor)
        // Outer ring
        emblemRingPaint.color = Color.parseColor("#B0BEC5")
        emblemRingPaint.strokeWidth = 3f
        canvas.drawCircle(cx, cy, r, emblemRingPaint)
        // BMW label
        emblemTextPaint.color = Color.parseColor("#B0BEC5")
        emblemTextPaint.textSize = centerR * 0.14f
        canvas.drawText("BMW", cx, cy + r * 0.55f, emblemTextPaint)
    }

    /**
     * The cx and cy parameters shadow the fields. This leaves emblemShapePaint set to the last
     * color passed.
     */
    private fun drawQuadrant(canvas: Canvas, cx: Float, cy: Float, r: Float,
                              startDeg: Float, sweepDeg: Float, color: Int) {
        val path = Path()
        path.moveTo(cx, cy)
        val rect = RectF(cx - r, cy - r, cx + r, cy + r)
        path.arcTo(rect, startDeg, sweepDeg, true)
        path.close()
        emblemShapePaint.color = color
        emblemShapePaint.style = Paint.Style.FILL
        canvas.drawPath(path, emblemShapePaint)
    }

    private fun drawMercedesEmblem(canvas: Canvas, centerR: Float) {
        val r = centerR * 0.65f
        emblemBgPaint.color = Color.parseColor("#1A1A2E")
        canvas.drawCircle(cx, cy, r, emblemBgPaint)
        // Classic Mercedes-Benz tri-star
        emblemRingPaint.color = Color.parseColor("#B0BEC5")
        emblemRingPaint.strokeWidth = 3f
        canvas.drawCircle(cx, cy, r, emblemRingPaint)
        emblemThinPaint.color = Color.parseColor("#B0BEC5")
        emblemThinPaint.strokeWidth = 3f
        val starR = r * 0.8f
        for (i in 0 until 3) {
            // Subtracting 90 puts the first arm straight up; the others point to 30° (lower-right)
            // and 150° (lower-left).
            val angle = Math.toRadians((i * 120 - 90).toDouble())
            val ex = cx + cos(angle).toFloat() * starR
            val ey = cy + sin(angle).toFloat() * starR
            canvas.drawLine(cx, cy, ex, ey, emblemThinPaint)
        }
    }

    private fun drawAudiEmblem(canvas: Canvas, centerR: Float) {
        val r = centerR * 0.35f
        val gap = r * 0.3f
        // 4 rings in a row, centered horizontally
        val totalW = r * 2f * 4f + gap * 3f
        val startX = cx - totalW / 2f
        emblemThinPaint.color = Color.parseColor("#B0BEC5")
        emblemThinPaint.strokeWidth = 3f
        for (i in 0 until 4) {
            val rx = startX + r + i * (r * 2f + gap)
            canvas.drawCircle(rx, cy, r, emblemThinPaint)
        }
    }

    private fun drawHondaEmblem(canvas: Canvas, centerR: Float) {
        val r = centerR * 0.65f
        emblemBgPaint.color = Color.parseColor("#CC0000")
        // Trapezoid background
        val trapW = r * 1.2f
        val trapH = r * 0.9f
        // Six points outline a peaked band: outer edges from the top point to the bottom corners,
        // inner edges meeting 0.3·trapH above the center.
        val trapPath = Path()
        trapPath.moveTo(cx, cy - trapH)
        trapPath.lineTo(cx + trapW, cy + trapH)
        trapPath.lineTo(cx + trapW * 0.85f, cy + trapH)
        trapPath.lineTo(cx, cy - trapH * 0.3f)
        trapPath.lineTo(cx - trapW * 0.85f, cy + trapH)
        trapPath.lineTo(cx - trapW, cy + trapH)
        trapPath.close()
        canvas.drawPath(trapPath, emblemBgPaint)
        // H letter
        emblemThinPaint.color = Color.parseColor("#FFFFFF")
        emblemThinPaint.strokeWidth = 3f
        // An H 0.5r wide, with the crossbar just below the center.
        val hW = r * 0.25f
        val hTop = cy - trapH * 0.55f
        val hBot = cy + trapH * 0.75f
        val hMid = cy + trapH * 0.1f
        // Left vertical
        canvas.drawLine(cx - hW, hTop, cx - hW, hBot, emblemThinPaint)
        // Right vertical
        canvas.drawLine(cx + hW, hTop, cx + hW, hBot, emblemThinPaint)
        // Middle horizontal
        canvas.drawLine(cx - hW, hMid, cx + hW, hMid, emblemThinPaint)
    }

    private fun drawNissanEmblem(canvas: Canvas, centerR: Float) {
        val r = centerR * 0.65f
        emblemBgPaint.color = Color.parseColor("#2A2A2A")
        canvas.drawCircle(cx, cy, r, emblemBgPaint)
        // Nissan classic: circle emblem
        emblemRingPaint.color = Color.parseColor("#B0BEC5")
        emblemRingPaint.strokeWidth = 3f
        canvas.drawCircle(cx, cy, r, emblemRingPaint)
        // Inner circle
        emblemThinPaint.color = Color.parseColor("#B0BEC5")
        emblemThinPaint.strokeWidth = 1.5f
        canvas.drawCircle(cx, cy, r * 0.7f, emblemThinPaint)
        // NISSAN text across the center
        emblemTextPaint.color = Color.parseColor("#FFFFFF")
        val ts = centerR * 0.16f
        emblemTextPaint.textSize = ts
        // Text size 0.16·centerR; baseline lowered by 0.35 of it to center the letters vertically.
        canvas.drawText("NISSAN", cx, cy + ts * 0.35f, emblemTextPaint)
    }

    private fun drawLadaEmblem(canvas: Canvas, centerR: Float) {
        val r = centerR * 0.65f
        // Shield shape with sailboat
        emblemBgPaint.color = Color.parseColor("#003DA5") // синий фон
        // Shield path
        val shield = Path()
        // A six-point shield that is wider near the top (±0.8r) than at its lower shoulders
        // (±0.7r), ending in a point at cy + r.
        shield.moveTo(cx, cy - r)
        shield.lineTo(cx + r * 0.8f, cy - r * 0.5f)
        shield.lineTo(cx + r * 0.7f, cy + r * 0.3f)
        shield.lineTo(cx, cy + r)
        shield.lineTo(cx - r * 0.7f, cy + r * 0.3f)
        shield.lineTo(cx - r * 0.8f, cy - r * 0.5f)
        shield.close()
        canvas.drawPath(shield, emblemBgPaint)
        // Sailboat silhouette
        emblemThinPaint.color = Color.parseColor("#FFFFFF")
        emblemThinPaint.strokeWidth = 2.5f
        // Hull
        val hullTop = cy + r * 0.1f
        val hullBot = cy + r * 0.45f
        // The hull path is left open, so the stroke draws only the sides and the bottom.
        val boatPath = Path()
        boatPath.moveTo(cx - r * 0.45f, hullTop)
        boatPath.lineTo(cx - r * 0.35f, hullBot)
        boatPath.lineTo(cx + r * 0.35f, hullBot)
        boatPath.lineTo(cx + r * 0.45f, hullTop)
        canvas.drawPath(boatPath, emblemThinPaint)
        // Mast
        canvas.drawLine(cx, cy - r * 0.45f, cx, hullTop, emblemThinPaint)
        // Sail triangle
        val sail = Path()
        sail.moveTo(cx, cy - r * 0.45f)
        sail.lineTo(cx + r * 0.3f, cy - r * 0.05f)
        sail.lineTo(cx, cy + r * 0.05f)
        sail.close()
        emblemShapePaint.color = Color.parseColor("#FFFFFF")
        // Switching the shared paint to STROKE is why drawEmblem resets its style each frame.
        emblemShapePaint.style = Paint.Style.STROKE
        emblemShapePaint.strokeWidth = 2f
        canvas.drawPath(sail, emblemShapePaint)
        // Shield border
        emblemRingPaint.color = Color.parseColor("#B0BEC5")
        emblemRingPaint.strokeWidth = 2f
        canvas.drawPath(shield, emblemRingPaint)
    }

    private fun drawChevroletEmblem(canvas: Canvas, centerR: Float) {
        val r = centerR * 0.65f
        // Both wings run the full height 2h; the middle band is a thinner strip from -0.9r to
        // +0.9r.
        val h = r * 0.85f
        emblemShapePaint.color = Color.parseColor("#D4AF37") // gold
        emblemShapePaint.style = Paint.Style.FILL
        // Draw bowtie
        // Left wing
        val left = Path()
        // Left wing: a slanted quadrilateral whose top edge spans -0.75r..-0.1r and whose bottom
        // edge spans -0.9r..-0.25r.
        left.moveTo(cx - r * 0.75f, cy - h)
        left.lineTo(cx - r * 0.1f, cy - h)
        left.lineTo(cx - r * 0.25f, cy + h)
        left.lineTo(cx - r * 0.9f, cy + h)
        left.close()
        canvas.drawPath(left, emblemShapePaint)
        // Right wing
        val right = Path()
        right.moveTo(cx + r * 0.75f, cy - h)
        right.lineTo(cx + r * 0.1f, cy - h)
        right.lineTo(cx + r * 0.25f, cy + h)
        right.lineTo(cx + r * 0.9f, cy + h)
        right.close()
        canvas.drawPath(right, emblemShapePaint)
        // Middle
        val mid = Path()
        mid.moveTo(cx - r * 0.9f, cy + h * 0.15f)
        mid.lineTo(cx - r * 0.05f, cy - h * 0.15f)
        mid.lineTo(cx + r * 0.05f, cy - h * 0.15f)
        mid.lineTo(cx + r * 0.9f, cy + h * 0.15f)
        mid.close()
        canvas.drawPath(mid, emblemShapePaint)
        // Gold outline
        emblemThinPaint.color = Color.parseColor("#FFD700")
        emblemThinPaint.strokeWidth = 1.5f
        canvas.drawPath(left, emblemThinPaint)
        canvas.drawPath(right, emblemThinPaint)
        canvas.drawPath(mid, emblemThinPaint)
    }

    private fun drawTextEmblem(canvas: Canvas, centerR: Float, brand: String) {
        // Fallback: scale text to fit in the emblem area
        val maxWidth = centerR * 1.3f
        var fontSize = centerR * 0.35f
        emblemTextPaint.textSize = fontSize
        // Shrinks in steps of 2 until the text fits or the size is 8 or less, e.g. centerR 40
        // starts at 14 with a 52 px limit. The loop can stop with text still wider than the limit.
        while (emblemTextPaint.measureText(brand) > maxWidth && fontSize > 8f) {
            fontSize -= 2f
            emblemTextPaint.textSize = fontSize
        }
        emblemTextPaint.color = Color.parseColor("#333333")
        // A copy offset by 1 px is drawn first as a shadow under the main text.
        canvas.drawText(brand, cx + 1f, cy + fontSize * 0.35f + 1f, emblemTextPaint)
        emblemTextPaint.color = Color.parseColor("#FFFFFF")
        canvas.drawText(brand, cx, cy + fontSize * 0.35f, emblemTextPaint)
    }

    private fun drawGripArc(canvas: Canvas, startAngle: Float, sweep: Float) {
        val gripRect = RectF()
        // Inset by 8 px so the 22 px grip stroke sits on the 24 px rim stroke.
        val gr = wheelRadius - 8f
        gripRect.set(cx - gr, cy - gr, cx + gr, cy + gr)
        canvas.drawArc(gripRect, startAngle, sweep, false, gripPaint)
    }

    private fun drawSpoke(canvas: Canvas, angle: Float) {
        val rad = Math.toRadians(angle.toDouble())
        // The spoke runs from just outside the hub (0.36) to inside the inner wheel (0.75 versus
        // 0.82).
        val innerR = wheelRadius * 0.36f
        val outerR = wheelRadius * 0.75f
        val sx = cx + cos(rad).toFloat() * innerR
        val sy = cy + sin(rad).toFloat() * innerR
        val ex = cx + cos(rad).toFloat() * outerR
        val ey = cy + sin(rad).toFloat() * outerR
        canvas.drawLine(sx, sy, ex, ey, spokePaint)
    }

    private fun drawDirectionIndicator(canvas: Canvas) {
        // Triangle tip 30 px above the rim and base 15 px below the tip; it does not rotate and
        // marks the straight-ahead position.
        val top = cy - wheelRadius - 20f
        val path = Path()
        path.moveTo(cx, top - 10f)
        path.lineTo(cx - 8f, top + 5f)
        path.lineTo(cx + 8f, top + 5f)
        path.close()
        indicatorPaint.color = Color.parseColor("#00D2FF")
        canvas.drawPath(path, indicatorPaint)
    }

    // === Touch ===

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Recording index 0's id fixes which finger drives the wheel; cancelling the
                // return animation stops it from fighting the new drag.
                activePointerId = event.getPointerId(0)
                touchStartX = event.x
                isTouching = true
                returnAnimator?.cancel()
                // Stops scrolling parents from taking the gesture while steering.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isTouching) return false
                val pi = event.findPointerIndex(activePointerId)
                // The tracked pointer may be absent from this event; the move is then refused.
                if (pi < 0) return false
                val curX = event.getX(pi)
                val dx = curX - touchStartX
                // Full lock needs a drag of 60% of the view width, e.g. width 500, dx 150 gives
                // delta 0.5, an angle of 67.5° and servo value 135.
                val sensitivity = width * 0.6f
                val steerDelta = (dx / sensitivity).coerceIn(-1f, 1f)
                val steerDeg = steerDelta * 135f
                animatedAngle = steerDeg
                // toInt truncates toward zero, e.g. delta -0.005 gives 89.55 and then 89.
                val servoValue = ((90f + steerDelta * 90f).toInt()).coerceIn(0, 180)
                steer = servoValue
                onSteerChangeListener?.invoke(servoValue)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isTouching = false
                activePointerId = MotionEvent.INVALID_POINTER_ID
                animateReturnToCenter()
                return true
            }
            // Lifting a secondary finger changes nothing; only lifting the tracked finger ends the
            // gesture. No other finger takes over.
            MotionEvent.ACTION_POINTER_UP -> {
                val pi = event.actionIndex
                if (event.getPointerId(pi) == activePointerId) {
                    isTouching = false
                    activePointerId = MotionEvent.INVALID_POINTER_ID
                    animateReturnToCenter()
                }
                return true
            }
        }
        // Actions not handled above go to the base View.
        return super.onTouchEvent(event)
    }

    /**
     * Runs for 300 ms with the default interpolator. Each frame turns the angle back into a servo
     * value with the inverse of the drag mapping, so the listener receives every value along the
     * way, e.g. 67.5° passes from 135 down to 90.
     */
    private fun animateReturnToCenter() {
        returnAnimator?.cancel()
        val start = animatedAngle
        returnAnimator = ValueAnimator.ofFloat(start, 0f).apply {
            duration = 300
            addUpdateListener { animation ->
                animatedAngle = animation.animatedValue as Float
                val servoValue = ((90f + animatedAngle / 135f * 90f).toInt()).coerceIn(0, 180)
                steer = servoValue
                onSteerChangeListener?.invoke(servoValue)
                invalidate()
            }
            start()
        }
    }

    /**
     * Moves the wheel straight to the position without animation and without calling the listener,
     * e.g. 45 gives delta -0.5 and -67.5°.
     */
    fun setSteerValue(value: Int) {
        val clamped = value.coerceIn(0, 180)
        // A running return animation would overwrite this value on its next frame.
        returnAnimator?.cancel()
        steer = clamped
        val delta = (clamped - 90) / 90f
        animatedAngle = delta * 135f
        invalidate()
    }

    /**
     * The animator overwrites steer on each frame with values from the current angle, ending at 90
     * once the angle reaches 0.
     */
    fun reset() {
        steer = 90
        animateReturnToCenter()
    }
}
