package one.blackb.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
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
        // Only counts 2 and 6 pick an image; any other count keeps the current bitmap. The scale
        // uses the current view size, so a call before layout, when width or height is zero, makes
        // createScaledBitmap fail.
        if (channelsCount == 2) {
            channelsbitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.channels2), getWidth(), getHeight(), true);
        }
        else if (channelsCount == 6) {
            channelsbitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.channels5), getWidth(), getHeight(), true);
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
            // Without a prior setChannelsCount call, the six-channel image is used, scaled once to
            // the view size.
            channelsbitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.channels5), getWidth(), getHeight(), true);
        }
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(channelsbitmap, 0, 0, paint);
        canvas.restore();
    }
}
