/*
 * Settings row that shows one of three layouts chosen by a type attribute: a plain title, a title
 * with a checkbox switch, or a title with a value text. The constructor reads the type, title,
 * preference key, format and divider attributes, shows the matching sub-layout and, for the switch
 * and text types, loads the stored value through SharedPreferencesUtils. setSpValue writes a value
 * under the key, and updateStatus pushes it into the checkbox or the value text so the row and the
 * stored preference stay in step. Clicking a switch row toggles its checkbox.
 */
package com.renvozo.smartcamera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.smartcamera.R;
import com.renvozo.smartcamera.utils.SharedPreferencesUtils;

public class SettingPreference extends RelativeLayout implements View.OnClickListener
{
    /**
     * Stays -1 until the type attribute is read; the constructor throws if the attribute is
     * absent.
     */
    private int mType = -1;
    private String mStrFormat = "";

    private TextView mTxtTitle = null;
    private TextView mTxtContent = null;
    private CheckBox mSwitchChxBox = null;
    private RelativeLayout layoutType1 = null;
    private RelativeLayout layoutType2 = null;
    private RelativeLayout layoutType3 = null;

    /**
     * Preference key from the key attribute; when it is empty or missing, nothing is read or
     * stored.
     */
    private String mSpKey = "";

	public SettingPreference(Context context, AttributeSet attrs, int defStyle) throws Exception
    {
        super(context, attrs, defStyle);
        // The type codes come from string resources parsed as integers, so the type attribute must
        // equal one of them; a non-numeric string makes parseInt throw.
        int type1 =Integer.parseInt(getResources().getString(R.string.setting_item_type_only_title));
        int type2 = Integer.parseInt(getResources().getString(R.string.setting_item_type_only_switch));
        int type3 = Integer.parseInt(getResources().getString(R.string.setting_item_type_only_content));
        RelativeLayout content = (RelativeLayout) View.inflate(context, R.layout.setting_preference_item,
                null);
        layoutType1 = (RelativeLayout) content.findViewById(R.id.spi_type_title);
        layoutType2 = (RelativeLayout) content.findViewById(R.id.spi_type_switch);
        layoutType3 = (RelativeLayout) content.findViewById(R.id.spi_type_text);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SettingPreference);
        mType = attributes.getInt(R.styleable.SettingPreference_type, -1);
        String title = attributes.getString(R.styleable.SettingPreference_title);
        mSpKey = attributes.getString(R.styleable.SettingPreference_key);
        // Any non-empty divider attribute swaps the first divider view for the second in the
        // switch and text layouts.
        String divider = attributes.getString(R.styleable.SettingPreference_divider);
        if(mType == -1) {
            throw new Exception("SettingPreference haven't type!");
        }
        // Without a format attribute the value is shown as it is.
        mStrFormat = attributes.hasValue(R.styleable.SettingPreference_format) ? attributes.getString(R.styleable.SettingPreference_format) : "%s";
        // A type matching none of the three codes leaves every sub-layout as inflated and
        // mTxtTitle null.
        if(mType == type1) {
            mTxtTitle = (TextView) content.findViewById(R.id.spi_tvTitle);
            mTxtTitle.setText(title);
            layoutType1.setVisibility(View.VISIBLE);
            layoutType2.setVisibility(View.GONE);
            layoutType3.setVisibility(View.GONE);
        }else if(mType == type2){
            // The whole row is clickable, so a tap anywhere on it toggles the checkbox through
            // onClick.
            layoutType2.setOnClickListener(this);
            mTxtTitle = (TextView) content.findViewById(R.id.spi_tvSwitchTitle);
            mTxtTitle.setText(title);
            mSwitchChxBox = (CheckBox) content.findViewById(R.id.spi_switch);
            View viewOne = content.findViewById(R.id.spi_switch_divider_one);
            View viewTwo = content.findViewById(R.id.spi_switch_divider_two);
            layoutType1.setVisibility(View.GONE);
            layoutType2.setVisibility(View.VISIBLE);
            layoutType3.setVisibility(View.GONE);
            if (TextUtils.isEmpty(divider)) {
                viewOne.setVisibility(View.VISIBLE);
                viewTwo.setVisibility(View.GONE);
            }
            else {
                viewOne.setVisibility(View.GONE);
                viewTwo.setVisibility(View.VISIBLE);
            }
            // Loads the stored Boolean, false when none is stored, and checks the box to match.
            initData(context, false);
        }else if(mType == type3){
            mTxtTitle = (TextView) content.findViewById(R.id.spi_tvLeftTitle);
            mTxtTitle.setText(title);
            mTxtContent = (TextView) content.findViewById(R.id.spi_tvRightTitle);
            layoutType1.setVisibility(View.GONE);
            layoutType2.setVisibility(View.GONE);
            layoutType3.setVisibility(View.VISIBLE);
            View viewOne = content.findViewById(R.id.spi_type_text_divider_one);
            View viewTwo = content.findViewById(R.id.spi_type_text_divider_two);
            if (TextUtils.isEmpty(divider)) {
                viewOne.setVisibility(View.VISIBLE);
                viewTwo.setVisibility(View.GONE);
            }
            else {
                viewOne.setVisibility(View.GONE);
                viewTwo.setVisibility(View.VISIBLE);
            }
            // Loads the stored String; an empty result leaves the value text as inflated.
            initData(context, "");
        }
        addView(content);
        attributes.recycle();
    }

    public SettingPreference(Context context, AttributeSet attrs) throws Exception {
        this(context, attrs, 0);
    }

    public SettingPreference(Context context) throws Exception {
        this(context, null);
    }

    public int getType() {
        return mType;
    }

    /**
     * Only the field changes; the sub-layout and views chosen in the constructor stay as they are.
     */
    public void setType(int mType) {
        this.mType = mType;
    }

    public void setSwitchChecked(boolean flag) {
        if (mSwitchChxBox != null) {
            mSwitchChxBox.setChecked(flag);
        }
    }

    public void setOnCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
        if (mSwitchChxBox != null) {
            mSwitchChxBox.setOnCheckedChangeListener(listener);
        }
    }

	/**
	 * Attaches to the text-type row whatever the type, because that layout is always inflated.
	 */
	public void setOnItemClickListener(OnClickListener pItemClickListener) {
		if (layoutType3 != null) {
			layoutType3.setOnClickListener(pItemClickListener);
		}
	}

    /**
     * just type3,
     * @param pContent
     */
	public void setContentText(String pContent)
	{
		if (mTxtContent != null)
		{
			mTxtContent.setText(pContent);
		}
	}

	/**
	 * With an empty key the value is neither stored nor shown.
	 */
	public void setSpValue(Context pContext, Object value)
	{
		if (!TextUtils.isEmpty(mSpKey)) {
			SharedPreferencesUtils.setParam(pContext, mSpKey, value);
			updateStatus(value);
		}
	}

	/**
	 * Returns the default value with no key, since nothing is stored for the row.
	 */
	public Object getSpValue(Context pContext, Object defalutValue)
	{
		if (!TextUtils.isEmpty(mSpKey))
		{
			return SharedPreferencesUtils.getParam(pContext, mSpKey, defalutValue);
		}
		return defalutValue;
	}

    /**
     * defaultValue also decides which branch updateStatus takes when nothing is stored, so it must
     * be a Boolean for the switch type and a String for the text type.
     */
    public void initData(Context context, Object defaultValue) {
        Object value = getSpValue(context, defaultValue);
        updateStatus(value);
    }

    /**
     * Dispatches on the runtime class name: a Boolean sets the checkbox, and anything else is cast
     * to String, so value must be non-null and one of the two. A Boolean needs the switch type and
     * a String needs the text type, since only those set the matching view. Example: with the
     * format "%s%%", the value "80" is shown as "80%", while an empty string leaves the text
     * unchanged.
     */
    private void updateStatus(Object value) {
        String type = value.getClass().getSimpleName();
        if ("Boolean".equalsIgnoreCase(type)) {
            mSwitchChxBox.setChecked((Boolean) value);
        }
        else {
            String content = (String) value;
            if (!TextUtils.isEmpty(content)) {
                mTxtContent.setText(String.format(mStrFormat, value));
            }

        }
    }

    @Override
    public void onClick(View pView) {
        switch (pView.getId()) {
            case R.id.spi_type_switch:
                // setChecked notifies the listener given to setOnCheckedListener when the state
                // changes, so a row tap acts like a tap on the box.
                if(mSwitchChxBox.isChecked()) {
                    mSwitchChxBox.setChecked(false);
                }
                else {
                    mSwitchChxBox.setChecked(true);
                }
                break;

            default :
                break;
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        mTxtTitle.setEnabled(enabled);
        // only the content type has a content text view
        if (mTxtContent != null) {
            mTxtContent.setEnabled(enabled);
        }
    }
}
