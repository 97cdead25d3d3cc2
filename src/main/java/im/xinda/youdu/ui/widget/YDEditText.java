/*
 * Wraps an inflated EditText and a clear button in one layout view. The constructor applies fixed
 * defaults, then overrides text colour, hint colour, size and hint from the YDEditText XML
 * attributes. An internal TextWatcher forwards each event to the single outside watcher and
 * afterwards updates the clear button, which shows only while the text is non-empty and hiding is
 * not requested. Most public methods delegate directly to the inner EditText.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

public class YDEditText extends FrameLayout {

    private final EditText editText;
    private final ImageButton clearTextButton;
    private boolean hideClearButton;
    /**
     * Holds one outside watcher; setting a new one replaces the old one.
     */
    private TextWatcher textWatcher;

    public YDEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YDEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_ydedittext,this);

        editText=(EditText)findViewById(R.id.yd_edittext);
        clearTextButton=(ImageButton)findViewById(R.id.yd_edittext_button);

        editText.setSingleLine(true);
        // Overwritten by the px-unit setTextSize below, whose default is the same sp2px(15) value.
        editText.setTextSize(Utils.sp2px(context,15));
        editText.setTextColor(ContextCompat.getColor(context,R.color.text_black));
        editText.setHintTextColor(ContextCompat.getColor(context,R.color.text_light_gary));

        TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.YDEditText);

        // Each attribute falls back to the value just set, so an absent attribute keeps the
        // default; an absent hint yields null and clears the hint.
        editText.setTextColor(a.getColor(R.styleable.YDEditText_textColor,editText.getCurrentTextColor()));
        editText.setHintTextColor(a.getColor(R.styleable.YDEditText_textColorHint,editText.getCurrentHintTextColor()));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.YDEditText_textSize, Utils.sp2px(context, 15)));
        editText.setHint(a.getString(R.styleable.YDEditText_hint));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textWatcher!=null){
                    textWatcher.beforeTextChanged(s,start,count,after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatcher!=null){
                    textWatcher.onTextChanged(s,start,before,count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcher!=null){
                    textWatcher.afterTextChanged(s);
                }
                // Recomputed on every change, including setText and the clear button's
                // setText("").
                updateClearButton();
            }
        });
        // Clearing fires afterTextChanged, which then hides the button.
        clearTextButton.setOnClickListener((v)-> editText.setText(""));
        a.recycle();
    }

    /**
     * Replaces rather than adds: only the latest watcher receives events, and null stops
     * forwarding.
     */
    public void addTextChangedListener(TextWatcher textWatcher) {
        this.textWatcher=textWatcher;
    }

    private void updateClearButton(){
        clearTextButton.setVisibility(!hideClearButton && editText.getText().length()>0?VISIBLE:GONE);
    }

    public EditText getEditText(){
        return editText;
    }

    public Editable getText(){
        return editText.getText();
    }

    public void setText(String content){
        editText.setText(content);
    }

    public void setSelection(int index){
        editText.setSelection(index);
    }

    public void setHint(CharSequence charSequence){
        editText.setHint(charSequence);
    }

    public void setInputType(int type){
        editText.setInputType(type);
    }

    public void setMaxLength(int maxLength){
        // Replaces any existing filters with this single length filter.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setHideClearButton(boolean hideClearButton) {
        this.hideClearButton = hideClearButton;
        // Sets visibility from the flag alone; the text-length check applies again at the next
        // text change.
        if (clearTextButton!=null)
            clearTextButton.setVisibility(hideClearButton?GONE:VISIBLE);
    }

}
