package pcg.talkbackplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resources.ResourceIds;
import app.resources.StringRes;

import java.util.Arrays;

import scanner.ui.ToastTipAnimator;

/**
 * Frame layout clipped to a rounded rectangle. It starts its tip animation as soon as it is built.
 */
public class ToastTipView extends FrameLayout {
    private Context context;
    private ToastTipAnimator tipHelper;

    private Path clipPath;
    private Paint paint;
    private RectF bounds;
    private float[] cornerRadii;


    public ToastTipView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToastTipView(@NonNull  Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ToastTipView(@NonNull  Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        cornerRadii = new float[8];
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(StringRes.view_toast_tip, this, true);

        clipPath = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bounds = new RectF();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        setWillNotDraw(false);
        // 100 px on all four corners; on a short view, Path limits each radius to half the side.
        Arrays.fill(cornerRadii, 100f);
        tipHelper = new ToastTipAnimator(context);
        tipHelper.play(this);
    }

    public final Path buildClipPath() {
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadii, Path.Direction.CW);
        return clipPath;
    }

    public ToastTipView setIconVisibility(int visibility) {
        TextView icon = findViewById(ResourceIds.tip_icon);
        if (icon != null) {
            icon.setVisibility(visibility);
        }
        return this;
    }

    public ToastTipView setMessage(String message) {
        TextView textView = findViewById(ResourceIds.tip_message);
        if (textView != null) {
            textView.setText(message);
        }
        return this;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The clip bounds follow the view size, so the path stays correct after a resize.
        bounds.set(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(buildClipPath());
        super.draw(canvas);
        canvas.restore();
    }
}
