/*
 * Image button that paints its own grid icon. It covers the whole view with a translucent dark
 * fill, then draws four light squares in a 2x2 block whose size comes from the view's shorter
 * side. The Paint objects are reused across draws.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class GridImageButton extends AppCompatImageButton {

    private final Paint mBackgroundColor = new Paint();
    private final Paint mSquareColor = new Paint();

    public GridImageButton(final Context context) {
        super(context);
    }

    public GridImageButton(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public GridImageButton(final Context context, final AttributeSet attr, final int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // Dark background
        mBackgroundColor.setColor(0x66000000);
        // 0x66 alpha makes the black about 40% opaque.
        canvas.drawRect(0, 0, width, height, mBackgroundColor);

        // Four squares arranged around the center, separated by a gap
        int centerX = width / 2;
        // For a 100x100 view the squares are 17 px with a half-gap of 4, so they span 29 to 46 and
        // 54 to 71 on each axis.
        int squareSize = (int)(Math.min(width, height) * 0.17f);
        int halfGap = (int)(Math.min(width, height) * 0.04f);

        mSquareColor.setColor(0xAAEEEEEE);

        int nearEdge = centerX - halfGap;
        float nearStart = nearEdge - squareSize;
        float nearEnd = nearEdge;
        int farEdge = centerX + halfGap;
        float farStart = farEdge;
        float farEnd = farEdge + squareSize;

        // Every coordinate comes from centerX, so the same values serve both axes and the block is
        // centered at (width/2, width/2).
        canvas.drawRect(nearStart, nearStart, nearEnd, nearEnd, mSquareColor);
        canvas.drawRect(farStart, nearStart, farEnd, nearEnd, mSquareColor);
        canvas.drawRect(nearStart, farStart, nearEnd, farEnd, mSquareColor);
        canvas.drawRect(farStart, farStart, farEnd, farEnd, mSquareColor);
    }

}
