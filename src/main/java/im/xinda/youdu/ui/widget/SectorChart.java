/*
 * Draws a pie chart from (colour, value) pairs and reveals its sectors from the start angle up to
 * the current percent. setData sums the values into total and resets percent to 0, so the chart
 * shows nothing until startAnimation or setPercent raises it. startAnimation runs a 20 ms handler
 * loop with an accelerating step up to 100. onDraw clips the sectors at that point and can draw
 * one or two border rings.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.List;

public class SectorChart extends View {

	public SectorChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SectorChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private float startAngle = -90;

	/**
	 * 设置起始角度
	 */
	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle;
	}

	Paint p = new Paint();

	private List<Pair<Integer,Long>> list;

	public void setData(List<Pair<Integer,Long>> list) {
		this.list = list;
		percent = 0;
		total = (long) 0;
		// Total is the denominator for each sector's share; an empty list leaves it at 0, and
		// onDraw then draws no sectors.
		for (int i = 0; i < list.size(); ++i) {
			total += list.get(i).second;
		}
	}

	private boolean needMainColor;
	private int mainColor;

	/**
	 * 设置主颜色，该颜色的扇区按完整半径绘制，其余扇区半径缩小
	 */
	public void setMainColor(int color) {
		needMainColor = true;
		mainColor = color;
	}

	private int border;

	public void setBorder(int border) {
		this.border = border;
	}

	private int borderColor;

	public void setBorderColor(int color) {
		this.borderColor = color;
	}

	private int secondBorder;

	public void setSecondBorder(int second) {
		this.secondBorder = second;
	}

	private int secondBorderColor;

	public void setSecondBorderColor(int color) {
		this.secondBorderColor = color;
	}

	private Long total;
	private Integer percent;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));

		// 高度取与宽度相同
		int childWidthSize = getMeasuredWidth();
		heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(
				childWidthSize, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private float lastAnimationIncreasePercent;
	private final Handler handler = new Handler();

	/**
	 * 启动动画
	 */
	public void startAnimation() {
		percent = 0;
		// The step starts at 1 and grows by 0.3 each tick, and each sum is truncated, so percent
		// goes 1, 2, 3, 5, 7, 9 and so on.
		lastAnimationIncreasePercent = 1;
		handler.postDelayed(animationRunnable, 20);
	}

	private final Runnable animationRunnable = new Runnable() {

		@Override
		public void run() {
			boolean end;
			synchronized (percent) {
				end = percent >= 100;
				if (!end) {
					lastAnimationIncreasePercent += 0.3f;
					percent = (int) (percent + lastAnimationIncreasePercent);
				}
			}
			// Clamped so the last, overshooting step still draws exactly a full circle.
			percent = Math.min(percent, 100);
			if (!end) {
				invalidate();
				handler.postDelayed(animationRunnable, 20);
			}
		}
	};

	/**
	 * 设置进度（0-100），设置后自动重新绘制
	 */
	public void setPercent(int percent) {
		this.percent = percent;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (list == null) {
			return;
		}
		int canvW = canvas.getWidth();
		int canvH = canvas.getHeight();
		RectF rect = new RectF(0, 0, canvW, canvH);
		RectF rectE = new RectF(0 + border / (float) 2,
				0 + border / (float) 2, canvW - border / (float) 2, canvH
						- border / (float) 2);
		// When a main colour is set, other sectors are inset by width/36, so the main sector
		// stands out at full radius.
		int padding = canvW / 36;
		RectF rectM = new RectF(0, 0, canvW, canvH);
		if (needMainColor) {
			rectM = new RectF(padding, padding, canvW - padding, canvH
					- padding);
		}

		p.setAntiAlias(true);
		p.setDither(true);
		float start = startAngle;
		// End of the reveal in degrees, measured from -90 (the top); percent 50 gives 90.
		float nowPoint = 360 * percent / (float) 100 - 90;
		for (int i = 0; i < list.size(); ++i) {
			p.setColor(list.get(i).first);
			float ratio = list.get(i).second * 1.0f / total;
			// Shares of 3% or less are drawn as 3% so tiny sectors stay visible.
			if (ratio * 100f <= 3f) {
				ratio = 0.03f;
			}
			float add = 360 * ratio;
			// Example: values 30 and 70 at 50% starting from -90. The first sector sweeps 108
			// degrees to 18; the second is cut from 252 to 72, reaches 90 and ends the loop.
			if (start + add > nowPoint) {
				// 说明已经到了最后一个
				add = nowPoint - start;
			}
			if (needMainColor && list.get(i).first == mainColor) {
				canvas.drawArc(rect, start, add, true, p);
			} else {
				canvas.drawArc(rectM, start, add, true, p);
			}
			start += add;
			if (start >= nowPoint) {
				break;
			}
		}

		if (border > 0) {
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(border);
			p.setColor(borderColor);
			// Both rings use rectE, inset by half of border, and the second is drawn on top of the
			// first.
			canvas.drawArc(rectE, 0, 360, false, p);
		}

		if (secondBorder > 0) {
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(secondBorder);
			p.setColor(secondBorderColor);
			canvas.drawArc(rectE, 0, 360, false, p);
		}

	}
}
