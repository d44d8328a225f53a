/*
 * Stand-in for the showcase view library's GuideView (smartdevelop.ir.eram.showcaseviewlib): a
 * translucent overlay added to the activity's decor view that outlines the target view and shows
 * a title and a text next to it; a touch (by its DismissType) dismisses it and tells its listener.
 * Not the real library.
 */
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class GuideView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xB3000000;
    private static final int MARGIN_DP = 16;

    private final View targetView;
    private final DismissType dismissType;
    private final GuideListener guideListener;
    private final LinearLayout messageBox;
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect targetRect = new Rect();
    private final float density;
    private float touchX;
    private float touchY;

    private GuideView(Context context, View targetView, String title, String contentText,
                      DismissType dismissType, GuideListener guideListener) {
        super(context);
        this.targetView = targetView;
        this.dismissType = dismissType;
        this.guideListener = guideListener;
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setBackgroundColor(BACKGROUND_COLOR);
        setClickable(true);

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
        outlinePaint.setColor(Color.WHITE);

        messageBox = new LinearLayout(context);
        messageBox.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (MARGIN_DP * density / 2);
        messageBox.setPadding(padding, padding, padding, padding);
        messageBox.setBackgroundColor(Color.WHITE);
        if (!TextUtils.isEmpty(title)) {
            messageBox.addView(createText(context, title, 18));
        }
        if (!TextUtils.isEmpty(contentText)) {
            messageBox.addView(createText(context, contentText, 14));
        }
        addView(messageBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView createText(Context context, String text, int sizeSp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * Adds the guide over the whole activity window.
     */
    public void show() {
        Activity activity = findActivity(getContext());
        if (activity == null || getParent() != null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes a showing guide and tells the listener; does nothing when it is not showing.
     */
    public void dismiss() {
        if (getParent() == null) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        if (guideListener != null) {
            guideListener.onDismiss(targetView);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Places the message box under the target when the target is in the upper half, else above
     * it, centred on the target as far as the width allows.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateTargetRect();
        float margin = MARGIN_DP * density;
        float y = targetRect.centerY() < getHeight() / 2
                ? targetRect.bottom + margin
                : targetRect.top - margin - messageBox.getHeight();
        float x = targetRect.centerX() - messageBox.getWidth() / 2f;
        messageBox.setX(Math.max(0, Math.min(x, getWidth() - messageBox.getWidth())));
        messageBox.setY(Math.max(0, Math.min(y, getHeight() - messageBox.getHeight())));
    }

    private void updateTargetRect() {
        if (targetView == null) {
            targetRect.setEmpty();
            return;
        }
        int[] target = new int[2];
        int[] self = new int[2];
        targetView.getLocationInWindow(target);
        getLocationInWindow(self);
        int targetLeft = target[0] - self[0];
        int targetTop = target[1] - self[1];
        targetRect.set(targetLeft, targetTop, targetLeft + targetView.getWidth(), targetTop + targetView.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This stub only strokes a white outline around the target on the dimmed background,
        // unlike the library's GuideView, which cuts the dimmed background away over the target
        // and draws an indicator line from it to the message.
        if (!targetRect.isEmpty()) {
            canvas.drawRect(targetRect, outlinePaint);
        }
    }

    /**
     * Takes every touch, so the screen below does not get it; a tap goes to performClick.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /**
     * Dismisses the guide when the last touch fits its dismiss type (a click without a touch,
     * at 0,0, counts as a touch there).
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        boolean inMessage = touchX >= messageBox.getX() && touchX <= messageBox.getX() + messageBox.getWidth()
                && touchY >= messageBox.getY() && touchY <= messageBox.getY() + messageBox.getHeight();
        boolean onTarget = targetRect.contains((int) touchX, (int) touchY);
        if (dismissType == DismissType.anywhere
                || (dismissType == DismissType.outside && !inMessage)
                || (dismissType == DismissType.targetView && onTarget)) {
            dismiss();
        }
        return handled;
    }

    public static class Builder {

        private final Context context;
        private View targetView;
        private String title;
        private String contentText;
        private DismissType dismissType = DismissType.targetView;
        private GuideListener guideListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTargetView(View view) {
            targetView = view;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setGuideListener(GuideListener guideListener) {
            this.guideListener = guideListener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, targetView, title, contentText, dismissType, guideListener);
        }
    }
}
