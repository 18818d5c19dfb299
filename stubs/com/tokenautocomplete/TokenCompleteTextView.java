// Stand-in for TokenCompleteTextView of the TokenAutoComplete library (com.tokenautocomplete),
// whose modified copy used here (CloneableObj, OnTokenClickListener, CustomClickAction) no
// registry serves. Only the members this app calls.
package com.tokenautocomplete;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A MultiAutoCompleteTextView that holds objects as tokens. Each token is one ',' character of
 * the text covered by an image of the view that {@link #getViewForObject(Object)} builds for the
 * object; the text typed after the last token is completed against the adapter. Picking a
 * suggestion turns it into a token; deleting a token's character removes it.
 * <p>
 * A subclass implements {@link #getViewForObject(Object)} and {@link #defaultObject(String)}.
 */
public abstract class TokenCompleteTextView extends MultiAutoCompleteTextView {

    /** A token object that can be copied with clone(). */
    public static class CloneableObj implements Cloneable {
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    public interface TokenListener {
        void onTokenAdded(Object token);

        void onTokenRemoved(Object token);
    }

    public interface OnTokenClickListener {
        /** view is this text view, span the tapped token's span, token its object. */
        void onClick(View view, ReplacementSpan span, Object token);
    }

    /** What a tap on a token does: nothing special, or report it to the OnTokenClickListener. */
    public enum TokenClickStyle {
        None, CustomClickAction
    }

    /** The span drawing one token. */
    public static class TokenImageSpan extends ImageSpan {
        private final Object token;

        public TokenImageSpan(BitmapDrawable drawable, Object token) {
            super(drawable, ImageSpan.ALIGN_BOTTOM);
            this.token = token;
        }

        public Object getToken() {
            return token;
        }
    }

    private static final String TOKEN_TEXT = ",";

    private final Tokenizer mTokenizer = new CommaTokenizer();
    private TokenListener mTokenListener;
    private OnTokenClickListener mOnTokenClickListener;
    private TokenClickStyle mTokenClickStyle = TokenClickStyle.None;
    private Object mPendingObject;
    private List<Object> mKnownObjects = new ArrayList<Object>();
    private boolean mCleaning;

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTokenizer(mTokenizer);
        // Token spans cannot be saved; the owner rebuilds the tokens itself.
        setSaveEnabled(false);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onTokensMayHaveChanged(s);
            }
        });
    }

    /** The view drawn for the token of this object. */
    protected abstract View getViewForObject(Object object);

    /** The object for typed text that matched no suggestion; null to make no token. */
    protected abstract Object defaultObject(String completionText);

    public void setTokenListener(TokenListener listener) {
        mTokenListener = listener;
    }

    public void setOnTokenClickListener(OnTokenClickListener listener) {
        mOnTokenClickListener = listener;
    }

    public void setTokenClickStyle(TokenClickStyle style) {
        mTokenClickStyle = style;
    }

    /** The token objects in text order (a new list). */
    public List<Object> getObjects() {
        List<Object> objects = new ArrayList<Object>();
        for (TokenImageSpan span : sortedSpans(getText())) {
            objects.add(span.getToken());
        }
        return objects;
    }

    /** Adds a token for object after the existing tokens. */
    public void addObject(Object object) {
        if (object == null) {
            return;
        }
        Editable text = getText();
        TokenImageSpan[] spans = sortedSpans(text);
        int at = spans.length > 0 ? text.getSpanEnd(spans[spans.length - 1]) : 0;
        text.insert(at, tokenFor(object));
    }

    /** Removes the token(s) of object. */
    public void removeObject(Object object) {
        Editable text = getText();
        for (TokenImageSpan span : text.getSpans(0, text.length(), TokenImageSpan.class)) {
            if (span.getToken() == object) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                text.removeSpan(span);
                text.delete(start, end);
            }
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        mPendingObject = selectedItem;
        return TOKEN_TEXT;
    }

    /** Replaces the text being typed with the token of the picked object. */
    @Override
    protected void replaceText(CharSequence text) {
        Object object = mPendingObject;
        mPendingObject = null;
        if (object == null) {
            return;
        }
        Editable editable = getText();
        int end = getSelectionEnd() >= 0 ? getSelectionEnd() : editable.length();
        int start = Math.max(typedStart(editable, end), 0);
        clearComposingText();
        editable.replace(start, end, tokenFor(object));
    }

    /**
     * Completes the typed text: with the highlighted or first suggestion when the list is shown,
     * otherwise with {@link #defaultObject(String)}.
     */
    @Override
    public void performCompletion() {
        if (isPopupShowing() && getListSelection() < 0 && getAdapter() != null && getAdapter().getCount() > 0) {
            mPendingObject = getAdapter().getItem(0);
            replaceText(TOKEN_TEXT);
            dismissDropDown();
        } else if (!isPopupShowing()) {
            Editable editable = getText();
            int end = editable.length();
            String typed = editable.subSequence(Math.max(typedStart(editable, end), 0), end).toString().trim();
            if (typed.length() > 0) {
                mPendingObject = defaultObject(typed);
                setSelection(end);
                replaceText(TOKEN_TEXT);
            }
        } else {
            super.performCompletion();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            performCompletion();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (mTokenClickStyle == TokenClickStyle.CustomClickAction && mOnTokenClickListener != null
                && isEnabled() && event.getActionMasked() == MotionEvent.ACTION_UP && getLayout() != null) {
            TokenImageSpan span = spanAt(event.getX(), event.getY());
            if (span != null) {
                mOnTokenClickListener.onClick(this, span, span.getToken());
                return true;
            }
        }
        return handled;
    }

    private TokenImageSpan spanAt(float x, float y) {
        Layout layout = getLayout();
        Editable text = getText();
        int offset = getOffsetForPosition(x, y);
        float lx = x - getTotalPaddingLeft() + getScrollX();
        int line = layout.getLineForVertical((int) (y - getTotalPaddingTop() + getScrollY()));
        for (TokenImageSpan span : text.getSpans(Math.max(offset - 1, 0), Math.min(offset + 1, text.length()), TokenImageSpan.class)) {
            int start = text.getSpanStart(span);
            if (layout.getLineForOffset(start) != line) {
                continue;
            }
            float left = layout.getPrimaryHorizontal(start);
            if (lx >= left && lx < left + span.getDrawable().getBounds().width()) {
                return span;
            }
        }
        return null;
    }

    /** Start of the text typed after the last token before end. */
    private int typedStart(Editable text, int end) {
        return mTokenizer.findTokenStart(text, end);
    }

    private SpannableStringBuilder tokenFor(Object object) {
        SpannableStringBuilder token = new SpannableStringBuilder(TOKEN_TEXT);
        token.setSpan(new TokenImageSpan(drawView(getViewForObject(object)), object), 0, token.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return token;
    }

    /** Draws the view into a bitmap drawable no wider than this text view's content. */
    private BitmapDrawable drawView(View view) {
        int maxWidth = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int widthSpec = lp != null && lp.width > 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : maxWidth > 0 ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        int w = Math.max(view.getMeasuredWidth(), 1);
        int h = Math.max(view.getMeasuredHeight(), 1);
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(0, 0, w, h);
        return drawable;
    }

    /**
     * Drops spans whose character was partly edited away, then reports tokens that appeared or
     * disappeared since the last change to the TokenListener.
     */
    private void onTokensMayHaveChanged(Editable text) {
        if (mCleaning) {
            return;
        }
        mCleaning = true;
        for (TokenImageSpan span : text.getSpans(0, text.length(), TokenImageSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if (end - start != TOKEN_TEXT.length()) {
                text.removeSpan(span);
                if (end > start) {
                    text.delete(start, end);
                }
            }
        }
        mCleaning = false;

        List<Object> current = getObjects();
        List<Object> previous = mKnownObjects;
        mKnownObjects = current;
        if (mTokenListener == null) {
            return;
        }
        for (Object obj : previous) {
            if (!containsSame(current, obj)) {
                mTokenListener.onTokenRemoved(obj);
            }
        }
        for (Object obj : current) {
            if (!containsSame(previous, obj)) {
                mTokenListener.onTokenAdded(obj);
            }
        }
    }

    private static boolean containsSame(List<Object> list, Object obj) {
        for (Object o : list) {
            if (o == obj) {
                return true;
            }
        }
        return false;
    }

    private static TokenImageSpan[] sortedSpans(final Spanned text) {
        TokenImageSpan[] spans = text.getSpans(0, text.length(), TokenImageSpan.class);
        Arrays.sort(spans, new Comparator<TokenImageSpan>() {
            @Override
            public int compare(TokenImageSpan a, TokenImageSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return spans;
    }
}
