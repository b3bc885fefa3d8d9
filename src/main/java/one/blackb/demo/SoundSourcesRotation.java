package one.blackb.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public final class SoundSourcesRotation extends View {

    public SoundSourcesRotation(Context context) {
        super(context);
    }

    public SoundSourcesRotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoundSourcesRotation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setChannelsCount(final int channelsCount) {
        // Only counts 2 and 6 pick an image; any other count keeps the current bitmap. onDraw scales
        // it to the view's size, so a call before layout is fine.
        if (channelsCount == 2) {
            channelsbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.channels2);
        }
        else if (channelsCount == 6) {
            channelsbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.channels5);
        }
        invalidate();
    }

    private Bitmap channelsbitmap;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);



        // keep the view square
        int size = Math.min(width, height);
        // Width and height both take the smaller spec size, e.g. 400x300 gives 300x300.
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (channelsbitmap == null) {
            // Without a prior setChannelsCount call, the six-channel image is used.
            channelsbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.channels5);
        }
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // Drawn scaled to the view's current size, which may change after layout.
        canvas.save();
        canvas.drawBitmap(channelsbitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        canvas.restore();
    }
}
