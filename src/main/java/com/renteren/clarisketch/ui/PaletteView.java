package com.renteren.clarisketch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.renteren.language.AppUtils;

import java.util.ArrayList;

public class PaletteView extends LinearLayout
{
	private ArrayList<PenButton> primaryButtons = new ArrayList<PenButton>();
	private ArrayList<PenButton> secondaryButtons = new ArrayList<PenButton>();

	public PaletteView(Context context)
	{
		super(context);
	}

	public PaletteView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public PaletteView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void deselectPrimary()
	{
		for (PenButton button : primaryButtons)
		{
			button.setSelected(false);
		}
	}

	public void deselectSecondary()
	{
		for (PenButton button : secondaryButtons)
		{
			button.setSelected(false);
		}
	}

	/**
	 * Измеряем палитру и проверяем не вываливаются ли мы за пределы
	 *
	 * И если вываливаемся - тогда убираемся. Лишние цветовые кнопки
	 * прячем, а то настоящая морда выходит:
	 * *---------*---------*---------*--*--|
	 * |   *     |   *     |   *     | *  |
	 * |   *  *  |   *  *  |   *  *  | *  |
	 * |   *  *  |   *  *  |   *  *  | *  |
	 * |   *     |   *     |   *     |    |
	 * |   @     |   @     |   @     |@   |
	 * *---------*---------*---------*--*--|
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		primaryButtons.clear();
		secondaryButtons.clear();

		int takenUp = AppUtils.dpToPx(1.0F);
		int buttonSize = 0;

		// мы исходим из принципа того что все цветовые кнопки почти одинакового размера
		// по крайней мере достаточно близкого, чтоб удостовериться что мы не выходим за границы
		// ну а если и так - то рисуем видимыми только по одной паре (primary/secondary)
		for (int index = 0; index < getChildCount(); index++)
		{
			View child = getChildAt(index);
			if (child instanceof PenButton)
			{
				child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

				int childSize = getOrientation() == HORIZONTAL ? child.getMeasuredWidth() : child.getMeasuredHeight();
				PenButton button = (PenButton)child;

				if (childSize > 0 && buttonSize == 0)
					buttonSize += childSize;

				takenUp += buttonSize;
				button.setVisibility(View.VISIBLE);

				if (button.isForeground())
					primaryButtons.add(0, button);
				else if (button.isBackground())
					secondaryButtons.add(0, button);
			}
			else
			{
				takenUp += getOrientation() == HORIZONTAL ? child.getMeasuredWidth() : child.getMeasuredHeight();
			}
		}

		int freeSpace = getOrientation() == HORIZONTAL ? getMeasuredWidth() : getMeasuredHeight();
		boolean hidePrimary = true;

		// последовательно скрываем то левый, то правый набор цветовых кнопок
		while (takenUp >= freeSpace && primaryButtons.size() > 1 && secondaryButtons.size() > 0)
		{
			PenButton toHide;
			if (hidePrimary)
			{
				toHide = secondaryButtons.get(0);
				secondaryButtons.remove(0);
			}
			else
			{
				toHide = primaryButtons.get(0);
				primaryButtons.remove(0);
			}

			toHide.setVisibility(View.GONE);
			takenUp -= buttonSize;
			hidePrimary = !hidePrimary;
		}
	}
}
