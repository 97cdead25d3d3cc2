/*
 * Builds a titled form of labelled input rows from a list of FormItemInfo. setFormItemInfoList
 * inflates one item into contentLl per entry, with a divider between neighbours, so entry i is
 * expected at child index 2*i; getText, getYDEditText and bindData all depend on that layout. Each
 * row's YDEditText receives the form's current TextWatcher. A row icon, shown only when drawableId
 * is positive, reports its position through OnItemImageClickListener.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.ui.R;

import java.util.List;

public class YDFormView extends FrameLayout implements View.OnClickListener{

    private final TextView titleTV;
    private final TextView tipTV;
    private final LinearLayout contentLl;

    private String title;
    private String tip;
    private List<FormItemInfo> infoList;
    /**
     * Passed to rows only in bindData, so it must be set before setFormItemInfoList; later changes
     * do not reach existing rows.
     */
    private TextWatcher textWatcher;
    private OnItemImageClickListener onItemImageClickListener;

    public YDFormView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public YDFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.view_form,this);

        contentLl=(LinearLayout)findViewById(R.id.form_content_ll);
        titleTV=(TextView)findViewById(R.id.form_title_textview);
        tipTV=(TextView)findViewById(R.id.form_tip_textview);

    }

    public void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    public void setTitle(String title){
        this.title=title;
        // Requires a non-null title; an empty one hides the view.
        titleTV.setVisibility(title.length()>0?VISIBLE:GONE);
        titleTV.setText(title);
    }

    public void setTip(String tip){
        this.tip=tip;
        tipTV.setVisibility(tip.length()>0?VISIBLE:GONE);
        tipTV.setText(tip);
    }

    public void setTipListener(OnClickListener listener){
        // Turns the tip blue and makes it clickable; nothing here reverts either change.
        tipTV.setTextColor(RUtilsKt.getColor(R.color.text_blue));
        tipTV.setOnClickListener(listener);
    }

    public String getText(int position){
        // position is the entry index, not the child index: entry 1 is read from child 2.
        return ((YDEditText)contentLl.getChildAt(2*position).findViewById(R.id.form_item_edittext)).getText().toString();
    }

    public YDEditText getYDEditText(int position){
        return ((YDEditText)contentLl.getChildAt(2*position).findViewById(R.id.form_item_edittext));
    }

    private void addItem(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_form_item,contentLl);
    }

    private void addLine(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_spilt_line_middle,contentLl);
    }

    private void bindData(int position, FormItemInfo info){
        ((TextView)contentLl.getChildAt(2*position).findViewById(R.id.form_item_title)).setText(info.title);
        // Runs right after item i (and its divider) is added, so item i is already present: with
        // three entries, the children are item0, line, item1, line, item2, and item2 is child 4.
        YDEditText ydEditText=(YDEditText)contentLl.getChildAt(2*position).findViewById(R.id.form_item_edittext);
        ydEditText.setHint(info.hintText);
        ydEditText.setInputType(info.inputType);
        ydEditText.addTextChangedListener(textWatcher);
        // A maxLength of 0 or less leaves the text unlimited.
        if (info.maxLength>0)
            ydEditText.setMaxLength(info.maxLength);

        ImageView imageView=(ImageView)contentLl.getChildAt(2*position).findViewById(R.id.form_item_imageview);
        if (info.drawableId>0){
            imageView.setImageDrawable(RUtilsKt.getDrawable(info.drawableId));
            imageView.setOnClickListener(this);
            // The tag carries the entry position for onClick.
            imageView.setTag(position);
        }
        imageView.setVisibility(info.drawableId>0?VISIBLE:GONE);
    }

    public void setFormItemInfoList(List<FormItemInfo> infoList){
        this.infoList=infoList;
        // Old rows are removed, so each call rebuilds the form; a null list leaves it empty.
        contentLl.removeAllViews();
        if (infoList!=null){
            for (int i=0;i<infoList.size();i++){
                addItem();
                // Skips the divider after the last entry.
                if (i!= infoList.size()-1)
                addLine();
                bindData(i,infoList.get(i));
            }
        }
    }

    public void setOnItemImageClickListener(OnItemImageClickListener onItemImageClickListener) {
        this.onItemImageClickListener = onItemImageClickListener;
    }

    public static class FormItemInfo{
        String hintText;
        String title;
        int inputType;
        int maxLength;
        private int drawableId;

        public FormItemInfo(String title, String hintText) {
            this(title,hintText, InputType.TYPE_CLASS_TEXT);
        }

        public FormItemInfo(String title, String hintText, int inputType) {
            this(title,hintText,inputType,0);
        }

        public FormItemInfo(String title, String hintText, int inputType, int maxLength) {
            this.hintText = hintText;
            this.title = title;
            this.inputType = inputType;
            this.maxLength = maxLength;
        }
    }

    @Override
    public void onClick(View v) {
        // Only icon views register this listener; the id check filters everything else.
        if (v.getId()==R.id.form_item_imageview){
            if (onItemImageClickListener!=null)
            onItemImageClickListener.onImageClick((Integer)v.getTag());
        }
    }

    public interface OnItemImageClickListener{
        void onImageClick(int position);
    }

}
