/*
 * Draws a 3x3 pattern-lock grid onto an off-screen bitmap, copies it into an embedded view, and
 * reports the traced nodes as a digit string. The inner view passes size changes to sizeChanged,
 * which builds the surface, the node frames and four node images. Touches go through
 * processTouchEvent to touchingAt and checkNode, which append nodes; each change repaints the
 * surface with draw and posts an invalidate. On finger up the callback gets a code such as "1235",
 * and the caller can use clearWithState to show a wrong or correct colour, block touches and reset
 * after a delay. The surface and canvas exist only after the first size change, so draw needs
 * sizeChanged to have run.
 */
package com.garvira.sportal.sdk.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvira.PLog;
import com.garvira.comm.utils.SPViewUtil;

import java.util.ArrayList;
import java.util.List;

/** 手势控件 */
@SuppressLint("ClickableViewAccessibility")
public class SPGestureWidget {

    private Context mContext; // 运行上下文
    private GPView mView; // 挂接视图
    private RectF rect; // 九宫格矩形 

    private float nodeWidth; // 正方形节点宽
    private float nodeCenterWidth; // 选中的中心小圆宽度
    private Paint paintLine; // 笔刷
    private Bitmap surface; // 绘图表面
    private Canvas canvas; // 画布
    private Bitmap[] nodeImages; // 节点的图片
    /**
     * Index i holds code i + 1, so its row is i / 3 and its column is i % 3.
     */
    private GPNode[] matrix; // 9个节点保持和按从左到右、从上到下的矩阵 
    /**
     * The key is the smaller code times ten plus the larger code of two nodes that have one node
     * between them on a line, and the value is that middle node; for example 1 and 9 give key 19,
     * which maps to node 5 (matrix[4]).
     */
    private SparseArray<GPNode> acrossNodes; // 用于检查是否有跨越的点
    private List<GPNode> checkedNodes; // 选中点顺序数组
    private PointF touchPoint; // 当前触摸点
    /**
     * False while a wrong or correct result is shown, so the view falls back to default touch
     * handling until clear sets it back.
     */
    private boolean touchEnabled; // 是否允许触摸
    private GPCallback callback;

    public interface GPCallback {
        /** 点结束回调 */
        void OnGestureCode(final String code, final SPGestureWidget source);
    }

    /** 构造函数 */
    public SPGestureWidget(final Context context, final GPCallback callback) {
        // 保存参数
        this.mContext = context;
        this.callback = callback;
        // 创建绘制视图
        mView = new GPView(context);
        touchEnabled = true;
        touchPoint = new PointF();
        // 创建画笔
        paintLine = new Paint(Paint.DITHER_FLAG);
        paintLine.setStyle(Style.STROKE);
        // sizeChanged overwrites this width and the corner effect once the node size is known.
        paintLine.setStrokeWidth(20);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeJoin(Join.ROUND);
        paintLine.setStrokeCap(Cap.ROUND);
        paintLine.setPathEffect(new CornerPathEffect(10));
        setLineColor(COLOR_LINE);
        // 创建画图矩形和图片
        rect = new RectF();
        // Indexed by node state: 0 normal, 1 checked, 2 wrong, 3 correct. These match the STATE_
        // values, so draw can use node.state as the index.
        nodeImages = new Bitmap[4];
        // 创建图形矩阵，从左到右，从上到下
        matrix = new GPNode[9];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = new GPNode();
            // Codes run from 1 to 9, so each one is a single digit in the string sent to the
            // callback.
            matrix[i].code = i + 1;
        }
        // 创建跨越点关系，13,17,19,28,37,39,46,79
        acrossNodes = new SparseArray<GPNode>();
        acrossNodes.put(13, matrix[1]);
        acrossNodes.put(17, matrix[3]);
        acrossNodes.put(39, matrix[5]);
        acrossNodes.put(79, matrix[7]);
        acrossNodes.put(19, matrix[4]);
        acrossNodes.put(37, matrix[4]);
        acrossNodes.put(28, matrix[4]);
        acrossNodes.put(46, matrix[4]);
        // 创建选中点数组
        checkedNodes = new ArrayList<GPNode>();
    }

    /** 设置到父容器上 */
    public void setParentViewGroup(final ViewGroup viewgroup) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        viewgroup.addView(mView, -1, lp);
        mView.setFocusable(true);
        mView.setFocusableInTouchMode(true);
    }

    /** 清除当前状态到一个指定的状态，并且延时后执行一个任务  */
    public void clearWithState(final int state, final long delayMillis, final Runnable action) {
        // STATE_NORMAL or a delay below 1 ms resets at once and posts action to the view's queue.
        // Otherwise the result is shown and a delayed call back in here with STATE_NORMAL and zero
        // delay does the reset and runs action.
        if (state == STATE_NORMAL || delayMillis < 1) {
            clear();
            if (null != action) {
                mView.post(action);
            }
        } else {
            // Any other state only gets the delayed reset, with no recolouring and no touch block.
            if (state == STATE_WRONG || state == STATE_CORRECT) {
                touchEnabled = false;
                for (GPNode node : checkedNodes) {
                    node.state = state;
                }
                setLineColor(state == STATE_WRONG ? COLOR_WRONG : COLOR_RIGHT);
            }
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearWithState(STATE_NORMAL, 0, action);
                }
            }, delayMillis);
        }
        // Repaints on both paths, so the view shows the cleared grid or the recoloured nodes at
        // once.
        draw();
        mView.postInvalidate();
    }

    /** 当前已选择的点序列 */
    private String checkedCodes() {
        StringBuilder sb = new StringBuilder();
        for (GPNode node : checkedNodes) {
            sb.append(node.code);
        }
        return sb.toString();
    }

    /** 通知尺寸变化 */
    private void sizeChanged(final float width, final float height) {
        // check surface
        if (null == surface || width != surface.getWidth() || height != surface.getHeight()) {
            // destroy old surface
            if (null != surface) {
                // This runs only on the first layout or when the size changes; an unchanged size
                // keeps the surface and the node images.
                surface.recycle();
            }
            // create surface
            surface = Bitmap.createBitmap((int) width, (int) height, Config.ARGB_8888);
            canvas = new Canvas();
            canvas.setBitmap(surface);
            // caculate 
            float margin = 0.0f;
            if (SPViewUtil.isLandscape(mContext)) {
                margin = SPViewUtil.dp2px(mContext, 12.0f);
            } else {
                // 竖屏时按屏幕短边的dp宽度选择边距
                DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
                // The short screen side in dp. For example, 1080 px at density 3 gives 360, which
                // is not above 360, so the margin is 24dp.
                float wdp = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / displayMetrics.density;
                margin = SPViewUtil.dp2px(mContext, wdp > 360 ? 36.0f : 24.0f);
            }
            // 控件最大尺寸，否则当放到一个大容器内部时会变得过大
            float maxw = (int) SPViewUtil.dp2px(mContext, 480.0f);
            // The grid side is the smaller usable dimension, capped at 480dp. Each node takes a
            // quarter of it, so three nodes fill 3/4 and leave two gaps of w/8; for example w =
            // 400 gives nodeWidth 100 and nodeCenterWidth 20.
            float w = Math.min(width - margin - margin, height - margin - margin);
            w = Math.min(w, maxw);
            nodeWidth = w / 4.0f;
            nodeCenterWidth = nodeWidth / 5.0f;
            // update 
            paintLine.setStrokeWidth(nodeCenterWidth - 2);
            paintLine.setPathEffect(new CornerPathEffect(nodeCenterWidth / 2 - 1));
            // 重新设置九宫格的框架
            rect.set((width - w) / 2, (height - w) / 2, (width - w) / 2 + w, (height - w) / 2 + w);
            // Node offsets inside the grid: leading edge, centred, trailing edge. With w = 400 and
            // nodeWidth = 100 they are 0, 150 and 300.
            float[] xy = { 0.0f, (w - nodeWidth) / 2, w - nodeWidth };
            for (int i = 0; i < matrix.length; i++) {
                matrix[i].setFrame(rect.left + xy[i % 3], rect.top + xy[i / 3], nodeWidth);
            }
            // 重绘节点图片
            for (int i = 0; i < nodeImages.length; i++) {
                if (null != nodeImages[i]) {
                    nodeImages[i].recycle();
                }
            }
            // cx is both the x and y of the image centre. The dot radius is 4px more than half the
            // centre width, so the dot shows around the line's centre circles.
            float cx = 0.5f * nodeWidth, cr = 0.5f * nodeCenterWidth + 4;
            // 0,1,2,3
            nodeImages[0] = makeNodeImage(COLOR_EMPTY, cx, cr);
            nodeImages[1] = makeNodeImage(COLOR_PRESS, cx, cr);
            nodeImages[2] = makeNodeImage(COLOR_WRONG, cx, cr);
            nodeImages[3] = makeNodeImage(COLOR_RIGHT, cx, cr);
            // The new surface starts blank, so it is painted straight away.
            draw();
        }
    }

    /** 处理触摸事件 */
    private boolean processTouchEvent(final MotionEvent event) {
        final float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // 立即清理已经选中的变成普通状态
            clear();
            // 刚好点在内部
            if (rect.contains(x, y)) {
                // A new pattern selects a node on down only inside the grid, but later moves
                // always go through touchingAt.
                touchingAt(x, y);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            touchingAt(x, y);
            break;
        case MotionEvent.ACTION_UP:
            // A zero x tells draw not to extend the line to the finger.
            touchPoint.set(0, 0);
            draw();
            mView.postInvalidate();
            // 回调业务
            if (null != callback) {
                // If no node was touched, the callback gets an empty string.
                callback.OnGestureCode(checkedCodes(), this);
            }
            break;
        }
        return true;
    }

    /** 当前点触摸在某个位置上 */
    private void touchingAt(final float x, final float y) {
        for (int i = 0; i < matrix.length; i++) {
            if (matrix[i].rect.contains(x, y)) {
                checkNode(matrix[i]);
                break;
            }
        }
        // Stored relative to the grid; draw adds rect.left and rect.top back.
        touchPoint.set(x - rect.left, y - rect.top);
        draw();
        mView.postInvalidate();
    }

    private static final int STATE_NORMAL = 0;
    private static final int STATE_CHECK = 1;

    public static final int STATE_WRONG = 2;
    public static final int STATE_CORRECT = 3;

    private static int COLOR_EMPTY = 0x80CCCCCC;
    private static int COLOR_PRESS = 0xFF1597E4;
    private static int COLOR_WRONG = 0xFFF64949;
    private static int COLOR_RIGHT = 0xFF4DC244;
    private static int COLOR_LINE = 0x808ACBF1;

    /** 设置连线颜色 */
    private void setLineColor(final int color) {
        // Keeps the RGB of the given colour and forces alpha to 0x80, so the line is half
        // transparent whatever alpha was passed.
        paintLine.setColor(0x80000000 | (color & 0xFFFFFF));
    }

    /** 绘制到表面 */
    private void draw() {
        // Clears every pixel of the surface to transparent before repainting.
        canvas.drawColor(0, Mode.CLEAR);
        // 所有的球
        for (GPNode node : matrix) {
            // node.state indexes nodeImages directly, so a state must stay in 0..3.
            canvas.drawBitmap(nodeImages[node.state], node.x, node.y, null);
        }
        // 所有的连线
        if (!checkedNodes.isEmpty()) {
            Path path = new Path();
            // 所有选中的中间球
            for (GPNode node : checkedNodes) {
                path.addCircle(node.cx, node.cy, 0.5f * nodeCenterWidth, Direction.CW);
            }
            // 第一个选中的球
            path.addCircle(checkedNodes.get(0).cx, checkedNodes.get(0).cy, 0.8f * nodeCenterWidth, Direction.CW);
            // 开始连线，从第一个点开始
            path.moveTo(checkedNodes.get(0).cx, checkedNodes.get(0).cy);
            // The larger circle added just before this marks the starting node. The segments then
            // join the checked nodes in selection order.
            for (int i = 1; i < checkedNodes.size(); i++) {
                path.lineTo(checkedNodes.get(i).cx, checkedNodes.get(i).cy);
            }
            // 连到当前触摸点
            if (null != touchPoint && touchPoint.x > 0) {
                // Reached only when touchPoint.x > 0, so a touch exactly on the grid's left edge
                // draws no trailing segment.
                path.lineTo(rect.left + touchPoint.x, rect.top + touchPoint.y);
            }
            // 绘制
            canvas.drawPath(path, paintLine);
        }
    }

    /** 绘制一个图片 */
    private Bitmap makeNodeImage(final int color, final float cx, final float cr) {
        Bitmap bmp = Bitmap.createBitmap((int) nodeWidth, (int) nodeWidth, Config.ARGB_8888);
        Canvas c = new Canvas();
        c.setBitmap(bmp);
        // 笔刷
        Paint p = new Paint(Paint.DITHER_FLAG);
        p.setAntiAlias(true);
        // 边框
        p.setStyle(Style.STROKE);
        p.setStrokeWidth(6);
        p.setColor(color);
        // The ring is inset by half of its 6px stroke, so it stays inside the bitmap.
        c.drawCircle(cx, cx, cx - 3, p);
        // 中心
        p.setStyle(Style.FILL);
        c.drawCircle(cx, cx, cr, p);
        // 返回
        return bmp;
    }

    /** 仅需要这些关键信息 */
    private class GPNode {
        public int code = 0;
        public int state = 0;
        public float x = 0.0f, y = 0.0f; // x,y
        public float cx = 0.0f, cy = 0.0f; // center
        public RectF rect = new RectF(); // 区域

        /** 设置区域和中心 */
        public void setFrame(final float x, final float y, final float nodeWidth) {
            this.x = x;
            this.y = y;
            this.cx = x + nodeWidth / 2;
            this.cy = y + nodeWidth / 2;
            this.rect.set(x, y, x + nodeWidth, y + nodeWidth);
        }
    }

    /** 绘制surface */
    private boolean paint(final Canvas viewCanvas) {
        // 绘制到当前的视图canvas内部
        if (null != surface) {
            // Before the first size change there is no surface, and nothing is drawn.
            viewCanvas.drawBitmap(surface, 0, 0, null);
            return true;
        }
        return false;
    }

    /** 清理所有选中的点 */
    private void clear() {
        touchEnabled = true;
        setLineColor(COLOR_LINE);
        checkedNodes.clear();
        for (int i = 0; i < matrix.length; i++) {
            matrix[i].state = STATE_NORMAL;
        }
    }

    /** 检查一个点是否选中，包括跨点选中 */
    private void checkNode(final GPNode node) {
        // 节点尚未选中
        if (!checkedNodes.contains(node)) {
            // A node already in the sequence is ignored, so each code appears at most once.
            if (!checkedNodes.isEmpty()) {
                GPNode lastNode = checkedNodes.get(checkedNodes.size() - 1);
                // 检查有没有跨越点
                int from = Math.min(node.code, lastNode.code);
                int to = Math.max(node.code, lastNode.code);
                // For example, last node 3 and new node 1 give key 13, so node 2 is added before 1
                // and the code ends "...321". A middle node that is already checked is not added
                // again.
                GPNode xnode = acrossNodes.get(from * 10 + to);
                if (null != xnode && !checkedNodes.contains(xnode)) {
                    xnode.state = STATE_CHECK;
                    checkedNodes.add(xnode);
                }
            }
            node.state = STATE_CHECK;
            checkedNodes.add(node);
        }
    }

    /** 内嵌的一个视图 */
    private class GPView extends View {
        public GPView(final Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            // While touch is disabled, events get the default View handling.
            return touchEnabled ? processTouchEvent(event) : super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            paint(canvas);
        }

        @Override
        protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
            PLog.v("onSizeChanged %d,%d <- %d,%d", w, h, oldw, oldh);
            sizeChanged(w, h);
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            // The measured size is square, using the smaller of the two spec sizes whatever the
            // spec mode.
            int w = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            setMeasuredDimension(w, w);
        }
    }
}
