/*
 * A FrameLayout that reveals text one character at a time in a child TextView and then places an
 * animated icon just after the last character. startPrinting turns the message into characters in
 * pendingPrint, and startAnimation runs a ValueAnimator over their indices. Each frame goes to
 * printNextChar, which appends to printedText and displays it. appendText queues more characters
 * in pendingCharacters, and checkPrintComplete turns them into a new run once the current run
 * ends. When both queues are empty it posts MSG_ANIMATION_CHECK after idleDelay, and the handler,
 * which exists only while attached, calls alignImageToText to position and start the icon.
 * printerState goes from IDLE to PRINTING to CHECKING, and the listener is told at each step.
 */
package com.velsatro.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import app.resources.AttrRes;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * As a Handler.Callback it receives the delayed alignment message on the main looper through
 * handleMessage.
 */
public class StreamPrinterView extends FrameLayout implements Handler.Callback {
    /**
     * The only message code handleMessage acts on; it is also removed whenever the icon is hidden,
     * so a pending alignment is dropped.
     */
    public static final int MSG_ANIMATION_CHECK = 1001;

    public static final int STATE_IDLE = 0;
    public static final int STATE_PRINTING = 1;
    /**
     * Set once every queued character has been printed and the icon alignment has been scheduled.
     */
    private static final int STATE_CHECKING = 2;

    /**
     * startAnimation, checkPrintComplete and resetPrinting report changes to the listener; reset,
     * cancelPrinting and onDetachedFromWindow set IDLE without notifying.
     */
    public int printerState = STATE_IDLE;

    /**
     * Replaced by a new animator on every startAnimation, so it only ever refers to the latest
     * run.
     */
    public ValueAnimator printAnimator;
    // 打印完成后对齐并显示图标的延迟时间
    public int idleDelay = 1000;

    public int textSize;
    public Handler handler;
    /**
     * -1 means nothing of the current pendingPrint run has been shown yet; printNextChar appends
     * from printedIndex + 1.
     */
    public int printedIndex = -1; // 上次打印的字符下标
    /**
     * Grows across runs: appended runs extend it, and only resetPrinting and reset empty it.
     */
    public StringBuffer printedText = new StringBuffer();
    public PrinterListener printerListener;
    // 全部字符，用于计算字数和获取文本
    public List<Character> allCharacters;
    // 保存动画下的字符
    public List<Character> pendingPrint;
    // 等待打印字符队列
    public List<Character> pendingCharacters;
    // 文本相关
    public TextView textView;
    public int textColor;
    /**
     * Only setTextFold reads it; the attribute default is Integer.MAX_VALUE, so folding never
     * triggers unless it is set.
     */
    public int textShowMaxLine;
    public ValueAnimator.AnimatorUpdateListener animatorUpdateListener;
    // 折叠省略末尾字符相关
    public int endLineWordCount;
    /**
     * -1 keeps endLineWordCount characters of the last visible line; 0, 1 and any other value pick
     * the fixed rules in setTextFold.
     */
    public int endLineStyle;
    // 是否开启印刷机效果
    public boolean printerEnabled;
    // view 最大宽度，注意判断是否需要调整图标位置
    public int viewMaxWidth;

    // 图标相关
    public ImageView imageView;
    public int iconWidth;
    public int iconHeight;
    public int iconMargin;
    public int iconTopOffset;
    /**
     * When false, showImage and hideImage leave the icon alone.
     */
    public boolean animationEnabled;
    /**
     * -1 means no icon resource; initImageView and showImage both check for it.
     */
    public int animationResId;
    /**
     * Milliseconds per character; startAnimation multiplies it by the run length.
     */
    public int animationDuration;

    /**
     * Gates setFoldText only; the printing path never folds.
     */
    public boolean foldEnabled;

    public StreamPrinterView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StreamPrinterView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes must be read before the child views are built, because initTextView and
        // initImageView use the size, color and icon values.
        initAttributes(context, attrs);
    }

    /**
     * 处理点击事件
     */
    private void onTextClick(View view) {
        if (printerListener != null) {
            printerListener.onClick();
        }
    }

    /**
     * 处理布局变化情况
     */
    private void onTextLaidOut() {
        int lineCount = textView.getLineCount();
        int lineHeight = textView.getLineHeight();

        // Runs from the post queued by setPrinterText, so the listener hears once for every
        // printed step.
        if (printerListener != null) {
            printerListener.onLayoutChanged();
        }
    }

    /**
     * The animator repeats an index when frames arrive faster than characters. The index check
     * makes each position append exactly once. Frames can also skip indices, and then every skipped
     * character is appended together with the current one.
     */
    private void printNextChar(ValueAnimator valueAnimator) {
        // ValueAnimator.ofInt yields Integer values, each an index into pendingPrint.
        int currentPosition = (int) valueAnimator.getAnimatedValue();
        if (printedIndex == currentPosition) {
            return;
        }

        // Ignores values beyond the current list, which can be shorter than the animator's range
        // once the list has been cleared.
        if (currentPosition >= pendingPrint.size()) {
            return;
        }

        // Example: with printedIndex 2 and a frame value of 5, indices 3, 4 and 5 are appended in
        // one step.
        for (int i = printedIndex + 1; i <= currentPosition; i++) {
            printedText.append(pendingPrint.get(i));
        }
        printedIndex = currentPosition;
        setPrinterText(printedText.toString());

        // Reaching the last index ends the run. Removing the listener makes any further frames
        // from this animator do nothing, and checkPrintComplete then either starts the appended
        // characters or schedules the icon.
        if (printedIndex == pendingPrint.size() - 1) {
            pendingPrint.clear();
            printedIndex = -1;
            printAnimator.removeAllUpdateListeners();
            checkPrintComplete();
        }
    }

    /**
     * 文本布局改变后，设置动画图标在文本中的位置
     */
    private void onLayoutForImage(Layout layout) {
        setImgLocation(layout);
    }

    /**
     * Computes the icon's margins from the text layout's last line and this view's width, then
     * shows the icon.
     */
    private void setImgLocation(Layout layout) {

        // 视图宽度小于最大宽度时，根据图标宽度调整最后一行的宽度
        int lastLineNum = layout.getLineCount() - 1;
        // Starts from the laid-out width of the last line; the block below may replace it.
        float maxLineWidth = layout.getLineWidth(lastLineNum);
        int lineMaxWidth = getWidth();
        // The view width is substituted only when viewMaxWidth is set and the view is more than 5
        // px narrower than it. Example: viewMaxWidth 600 and icon 24. A width of 300 gives 300. A
        // width of 590 gives 0, because 590 + 24 ≥ 600. With viewMaxWidth 0 this branch never
        // runs.
        if (lineMaxWidth < viewMaxWidth - 5) {
            // 视图宽度有可能等于 iconWidth
            if (lineMaxWidth == iconWidth || lineMaxWidth + iconWidth >= viewMaxWidth) {
                maxLineWidth = 0;
            } else {
                maxLineWidth = lineMaxWidth;
            }
        }

        int endPos = layout.getLineEnd(lastLineNum);
        // Average line height, used to centre the icon vertically on the last line.
        int endLineHeight = layout.getHeight() / layout.getLineCount();
        // X position just after the last character on the last line.
        int endPosX = (int) layout.getSecondaryHorizontal(endPos);

        // 最后处理图标是否靠右
        if (lineMaxWidth < viewMaxWidth - 5) {
            if (lineMaxWidth == iconWidth || lineMaxWidth + iconWidth >= viewMaxWidth) {
                endPosX = 0;
            } else {
                endPosX = lineMaxWidth;
            }
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // Without layout params the icon cannot be positioned, so it is not shown either.
        if (layoutParams == null) {
            return;
        }

        int overflowWidth;
        if (viewMaxWidth == 0) {
            overflowWidth = (int) (maxLineWidth + iconWidth + iconMargin
                    - (getWidth() - getPaddingRight() - getPaddingLeft()));
        } else {
            overflowWidth = (int) (maxLineWidth + iconWidth + iconMargin
                    - (viewMaxWidth - getPaddingRight() - getPaddingLeft()));
        }
        // 最后一行字符不足以在末尾放置下图标
        if (overflowWidth > 0) {
            // 放在下一行的最左边
            layoutParams.leftMargin = iconMargin;
            // Below the text, indented by iconMargin.
            layoutParams.topMargin = textView.getHeight() - textView.getPaddingBottom() + iconTopOffset;
        } else if (endPosX >= getWidth()) {
            // 放在下一行最左边
            layoutParams.leftMargin = 0;
            // Below the text, flush left, because the end of the text already reaches the view's
            // width.
            layoutParams.topMargin = textView.getHeight() - textView.getPaddingBottom() + iconTopOffset;
        } else {
            // 放在当前行末尾
            layoutParams.leftMargin = endPosX + iconMargin;
            // Vertically centred on the last line. Example: text bottom 100, line height 20 and
            // icon 24 give 100 − 10 − 12 = 78.
            layoutParams.topMargin = textView.getHeight() - textView.getPaddingBottom() - endLineHeight / 2 - iconHeight / 2 + iconTopOffset;
        }
        imageView.setLayoutParams(layoutParams);

        // showImage returns early while printing, so placement during a run does not reveal the
        // icon.
        showImage();
    }

    /**
     * 设置输出文本
     */
    private void setPrinterText(String text) {
        textView.setText(text);
        // Posted so the listener is called after the new text has been set.
        textView.post(this::onTextLaidOut);
    }

    /**
     * 处理文本的折叠和省略
     */
    private void setTextFold(Layout layout) {
        // 检查是否超过最大行数
        int currentLineCount = layout.getLineCount();
        // Folds only when the measured layout exceeds textShowMaxLine, which must be at least 1
        // for getLineEnd below.
        if (currentLineCount > textShowMaxLine) {
            // 计算末尾的行结束位置
            int index = layout.getLineEnd(textShowMaxLine - 1);
            int foldStart;
            if (textShowMaxLine > 1) {
                // 查找末尾位置前一行的行结束位置
                int preIndex = textShowMaxLine - 2;
                foldStart = layout.getLineEnd(preIndex);
            } else {
                foldStart = 0;
            }
            // 最后一行的字符数
            int removeCount = index - foldStart;
            if (endLineStyle != -1) {
                switch (endLineStyle) {
                    case 0:
                        // 最后一行只保留 3 个字符
                        index = index - removeCount + 3;
                        break;
                    case 1:
                        // 保留最后一行的一半
                        index = index - removeCount / 2;
                        break;
                    default:
                        // Any other style drops the last 3 characters of the line: 27 in the
                        // example.
                        index -= 3;
                        break;
                }
            } else {
                // 最后一行保留指定字符数
                index = index - removeCount + endLineWordCount;
            }

            // 截取并添加省略号
            String foldedText = layout.getText().toString().substring(0, index) + "...";

            // 将修改后的文本设置给TextView
            textView.setText(foldedText);
        } else {
            // 文本未超过最大行数，直接展示
            textView.setText(layout.getText().toString());
        }
    }

    /**
     * Narrows each UTF-16 code unit from String.chars(), so a surrogate pair becomes two entries.
     */
    public static Character toChar(int c) {
        return (char) c;
    }

    /**
     * 动画过程中打印字符串
     */
    public final void startAnimation() {
        // The icon is hidden while printing, and any pending alignment message is cancelled
        // through hideImage.
        hideImage();
        printerState = STATE_PRINTING;
        if (printerListener != null) {
            printerListener.onStateChanged(printerState);
        }

        // The range covers every index of pendingPrint, so pendingPrint must be non-empty here.
        // Example: 10 characters at 300 ms take 3000 ms, and the linear interpolator spaces them
        // evenly.
        printAnimator = ValueAnimator.ofInt(0, pendingPrint.size() - 1);
        printAnimator.setDuration((long) pendingPrint.size() * animationDuration);
        printAnimator.setInterpolator(new LinearInterpolator());
        // The listener is kept in a field, but the end of a run removes all update listeners
        // rather than this one alone.
        animatorUpdateListener = (this::printNextChar);
        printAnimator.addUpdateListener(animatorUpdateListener);

        if (!printAnimator.isRunning()) {
            printAnimator.start();
        }
    }

    private void startImageAnimation() {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable vectorDrawable = (AnimatedVectorDrawable) drawable;
            // Returning early keeps a second looping callback from being registered on a drawable
            // that is already running.
            if (vectorDrawable.isRunning()) {
                return;
            }
            // 给图标动画添加循环
            vectorDrawable.registerAnimationCallback(new AnimationEndCallback(this, vectorDrawable));
            vectorDrawable.start();
        }
    }

    private void stopImageAnimation() {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable vectorDrawable = (AnimatedVectorDrawable) drawable;
            // Callbacks are cleared before stop, so the looping callback cannot restart the
            // drawable.
            vectorDrawable.clearAnimationCallbacks();
            vectorDrawable.stop();
        }
    }

    /**
     * 文字动画过程中显示图标
     */
    public void showImage() {
        // The icon is never shown during a print run, without a resource, or when animation is
        // disabled.
        if (imageView == null || animationResId == -1 || printerState == STATE_PRINTING || !animationEnabled) {
            return;
        }
        imageView.setVisibility(VISIBLE);
        // A fresh drawable is loaded every time; the cast requires the resource to be an
        // AnimatedVectorDrawable.
        AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) AppCompatResources.getDrawable(getContext(), animationResId);
        imageView.setImageDrawable(drawable);
        // Posted so the animation starts after the icon has become visible.
        imageView.post(this::startImageAnimation);
    }

    /**
     * 开始输出
     */
    public void startPrinting(String message) {
        if (!printerEnabled) {
            return;
        }

        // Cleared before resetPrinting, which displays the joined allCharacters, so the view
        // starts from empty text.
        allCharacters.clear();
        resetPrinting();
        List<Character> target = toCharList(message);
        // An empty message still schedules an immediate alignment check.
        if (target == null || target.size() == 0) {
            if (handler != null) {
                handler.removeMessages(MSG_ANIMATION_CHECK);
                Message checkMsg = Message.obtain(handler, MSG_ANIMATION_CHECK, "");
                handler.sendMessageDelayed(checkMsg, 0);
            }
            return;
        }

        // allCharacters records the full text for getPrinterText and getAllCharacterSize, while
        // pendingPrint is the run to animate.
        allCharacters.addAll(target);
        pendingPrint.addAll(target);
        startAnimation();
    }

    public void cancelPrinting() {
        if (printAnimator != null) {
            // Listeners are removed before end(), which jumps to the final value; otherwise that
            // last update would print the rest at once.
            printAnimator.removeAllUpdateListeners();
            printAnimator.end();
        }
        // Already printed text stays on screen; allCharacters and pendingCharacters are left as
        // they are, and the listener is not told.
        pendingPrint.clear();
        printedIndex = -1;
        printerState = STATE_IDLE;
        hideImage();
    }

    public void hideImage() {
        if (handler != null) {
            // Cancels a delayed alignment first, so it cannot show the icon again after this hide.
            handler.removeMessages(MSG_ANIMATION_CHECK);
        }

        if (imageView == null || !animationEnabled) {
            return;
        }
        // INVISIBLE keeps the icon's space in the layout, unlike hideImageView, which uses GONE.
        imageView.setVisibility(View.INVISIBLE);
        imageView.post(this::stopImageAnimation);
    }

    /**
     * 立刻设置文字，仅在开启印刷机模式时生效
     */
    public void resetAndSetText(String text) {
        if (!printerEnabled) {
            return;
        }

        // Detached before end(), so the final frame cannot overwrite the text set below.
        if (printAnimator != null) {
            printAnimator.removeAllUpdateListeners();
            printAnimator.end();
        }
        // reset clears allCharacters, so getPrinterText afterwards returns this text from the
        // TextView.
        reset();
        textView.setText(text);
    }

    // 转换字符串为 List<Character>
    public final List<Character> toCharList(String str) {
        // Null or empty input gives an empty, non-null list.
        if (TextUtils.isEmpty(str)) {
            return new ArrayList<>();
        }
        return str.chars()
                .mapToObj(StreamPrinterView::toChar)
                .collect(Collectors.toList());
    }

    public int getAllCharacterSize() {
        if (allCharacters == null) {
            return 0;
        }
        return allCharacters.size();
    }

    public int getPrinterState() {
        return printerState;
    }

    /**
     * 获取全部文字，没有记录字符时返回当前显示的文字
     */
    public String getPrinterText() {
        if (textView == null) {
            return "";
        }

        // While printing, allCharacters also holds queued characters, so this returns the whole
        // text, not only what is visible.
        if (allCharacters.size() != 0) {
            return joinChars(allCharacters);
        }
        return textView.getText().toString();
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * 追加文字到动画末尾
     */
    public void appendText(String text) {
        if (!printerEnabled) {
            return;
        }

        // Example: while "Hello" prints, appending " world" waits in pendingCharacters until the
        // last "o" ends the run. The added characters are then printed after "Hello".
        List<Character> addCharacter = toCharList(text);
        if (addCharacter == null || addCharacter.size() == 0) {
            return;
        }

        allCharacters.addAll(addCharacter);
        pendingCharacters.addAll(addCharacter);
        // Starts a new run at once only when no run is animating; otherwise the end of the run
        // picks the characters up.
        checkPrintComplete();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what == MSG_ANIMATION_CHECK) {
            alignImageToText();
        }

        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    public final String joinChars(List<Character> chars) {
        if (chars == null || chars.size() == 0) {
            return "";
        }
        return chars.stream().map(String::valueOf).collect(Collectors.joining());
    }

    // 在 appendText 中以及每段动画打印结束时调用
    public final void checkPrintComplete() {
        // 如果文字已经打印完
        if (pendingPrint.size() == 0 && pendingCharacters.size() == 0) {
            // 已经打印完成，延迟后对齐并显示图标
            if (handler != null) {
                // Only the latest completion schedules an alignment; idleDelay is 1000 ms by
                // default.
                handler.removeMessages(MSG_ANIMATION_CHECK);
                Message checkMsg = Message.obtain(handler, MSG_ANIMATION_CHECK, "");
                handler.sendMessageDelayed(checkMsg, idleDelay);
            }
            // CHECKING is set even without a handler, and while detached no alignment follows.
            printerState = STATE_CHECKING;
            // 通知状态变化
            if (printerListener != null) {
                printerListener.onStateChanged(printerState);
            }
        } else if (pendingPrint.size() == 0) {
            // 在动画已经结束的情况下，需要把等待打印的内容转移，并重新开始动画打印效果
            pendingPrint.addAll(pendingCharacters);
            // Cleared right after copying, so the same characters are not printed twice.
            pendingCharacters.clear();
            startAnimation();
        }
    }

    public final void initAttributes(Context context, AttributeSet attrs) {
        // The TypedArray is recycled right after reading, and all values are copied into fields
        // first.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrRes.StreamPrinterView);
        if (typedArray != null) {
            readAttributes(typedArray);
            typedArray.recycle();
        }
        initTextView();
        initImageView();
        // The lists are created last, after both child views exist.
        initLists();
    }

    public final void initImageView() {
        imageView = new ImageView(getContext());
        // Sized to the icon attributes and kept GONE until showImage.
        imageView.setLayoutParams(new FrameLayout.LayoutParams(iconWidth, iconHeight));
        if (animationResId != -1) {
            imageView.setImageResource(animationResId);
        }
        imageView.setVisibility(View.GONE);
        // Added after the TextView, so the icon draws on top of the text.
        addView(imageView);
    }

    public final void initLists() {
        allCharacters = new ArrayList<>();
        pendingPrint = new ArrayList<>();
        pendingCharacters = new ArrayList<>();
    }

    public final void initTextView() {
        textView = new TextView(getContext());
        // setTextSize treats this integer as scaled pixels (sp).
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        // Keeps the text view at least as wide as the icon.
        textView.setMinWidth(iconWidth);

        // 添加滚动支持
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // 添加点击事件
        textView.setOnClickListener(this::onTextClick);

        addView(textView);
    }

    public final void readAttributes(TypedArray typedArray) {
        // Every value falls back to the default given here when the attribute is absent.
        textSize = typedArray.getInteger(AttrRes.StreamPrinterView_textSize, 14);

        textColor = typedArray.getColor(AttrRes.StreamPrinterView_textColor, 0xFF000000);

        textShowMaxLine = typedArray.getInteger(AttrRes.StreamPrinterView_textShowMaxLine, Integer.MAX_VALUE);

        endLineWordCount = typedArray.getInteger(AttrRes.StreamPrinterView_endLineWordCount, 3);

        endLineStyle = typedArray.getInteger(AttrRes.StreamPrinterView_endLineStyle, -1);

        // Icon defaults are raw pixels, not scaled by density.
        iconWidth = typedArray.getDimensionPixelSize(AttrRes.StreamPrinterView_iconWidth, (int) 24);

        iconHeight = typedArray.getDimensionPixelSize(AttrRes.StreamPrinterView_iconHeight, (int) 24);

        iconMargin = typedArray.getDimensionPixelSize(AttrRes.StreamPrinterView_iconMargin, (int) 4);

        iconTopOffset = typedArray.getDimensionPixelSize(AttrRes.StreamPrinterView_iconTopOffset, (int) 0);

        animationResId = typedArray.getResourceId(AttrRes.StreamPrinterView_animationResId, -1);

        // Milliseconds per character.
        animationDuration = typedArray.getInteger(AttrRes.StreamPrinterView_animationDuration, 300);

        printerEnabled = typedArray.getBoolean(AttrRes.StreamPrinterView_printerEnable, true);

        animationEnabled = typedArray.getBoolean(AttrRes.StreamPrinterView_animationEnable, true);

        foldEnabled = typedArray.getBoolean(AttrRes.StreamPrinterView_foldEnable, false);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created on the main looper, with this view handling its messages.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Listeners are removed before end(), as in cancelPrinting, so ending the animator prints
        // nothing.
        if (printAnimator != null) {
            printAnimator.removeAllUpdateListeners();
            printAnimator.end();
        }
        // 重置所有状态
        reset();
        printerState = STATE_IDLE;
        // hideImage runs while the handler is still set, so pending messages are removed before it
        // is dropped.
        hideImage();
        if (handler != null) {
            handler.removeMessages(MSG_ANIMATION_CHECK);
            // With the handler null, checkPrintComplete schedules nothing until the view is
            // attached again.
            handler = null;
        }
    }

    /**
     * 设置动画效果是否开启
     */
    public void setAnimationEnable(boolean option) {
        animationEnabled = option;
    }

    /**
     * 设置动画的图标 id
     */
    public void setAnimationResId(int id) {
        animationResId = id;
    }

    public void setEndLineStyle(int which) {
        endLineStyle = which;
    }

    public void setEndLineWordCount(int count) {
        endLineWordCount = count;
    }

    /**
     * 设置是否开启折叠
     */
    public void setFoldEnable(boolean option) {
        foldEnabled = option;
    }

    /**
     * 设置文字折叠，打印过程中不会生效
     */
    public void setFoldText(String text) {
        // Does nothing while a print run is in progress, since the animator would overwrite the
        // text.
        if (!foldEnabled || printerState == STATE_PRINTING) {
            return;
        }

        // Measured with the TextView's paint at this view's current width, so the line breaks
        // match what the TextView would draw.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), textView.getPaint(), getWidth()).build();
        setTextFold(layout);
    }

    /**
     * 设置打印机模式是否可用
     */
    public void setPrinterEnable(boolean option) {
        printerEnabled = option;
    }

    public void setPrinterListener(PrinterListener listener) {
        this.printerListener = listener;
    }

    /**
     * 设置文字显示，但没有动画效果
     */
    public void setText(String s) {
        textView.setText(s);
        // hideImage also cancels any alignment that is waiting.
        hideImage();
    }

    /**
     * 设置文字，有动画效果
     */
    public void setTextAndAnimation(String text) {
        // 重新赋值文本
        textView.setText(text);
        // 通过触发重新布局事件，以此启动动画效果
        alignImageToText();
    }

    public void setTextColor(int color) {
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    public void setTextShowMaxLine(int max) {
        this.textShowMaxLine = max;
    }

    public void setUnfoldText(String text) {
        textView.setText(text);
    }

    public void setViewMaxWidth(int maxWidth) {
        this.viewMaxWidth = maxWidth;
    }

    /**
     * 重置打印机状态
     */
    public final void resetPrinting() {
        // Unlike reset, this keeps allCharacters, shows them right away and notifies the listener.
        printerState = STATE_IDLE;
        hideImage();
        printedText.setLength(0);
        printedIndex = -1;
        pendingPrint.clear();
        pendingCharacters.clear();
        // 通知状态变化
        if (printerListener != null) {
            printerListener.onStateChanged(printerState);
        }
        setPrinterText(joinChars(allCharacters));
    }

    /**
     * Clears everything, allCharacters included, without changing the displayed text or notifying
     * the listener.
     */
    public void reset() {
        printerState = STATE_IDLE;
        hideImage();
        printedText.setLength(0);
        printedIndex = -1;
        allCharacters.clear();
        pendingPrint.clear();
        pendingCharacters.clear();
    }

    /**
     * 只隐藏图标
     */
    public void hideImageView() {
        // Hides only the view: the animation and any pending alignment are left running.
        if (imageView != null) {
            imageView.setVisibility(GONE);
        }
    }

    /**
     * 在文本布局完成后重新定位图标
     */
    public final void alignImageToText() {
        if (textView == null) {
            return;
        }
        final Layout layout = textView.getLayout();
        // There is no layout before the text has been measured, so nothing is placed then.
        if(layout == null){
            return;
        }
        // The layout captured now is used when the posted placement runs.
        textView.post(() -> onLayoutForImage(layout));
    }

    /**
     * Every method has an empty default, so implementations override only what they need.
     */
    public interface PrinterListener {

        default void onStateChanged(int state) {
        }

        default void onLayoutChanged() {
        }

        default void onClick() {
        }

    }
}
