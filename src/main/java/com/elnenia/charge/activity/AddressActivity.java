/*
 * Collects a delivery contact and address for an order: name, phone, a district picked from a
 * fixed list of seven, and a detail line. Tapping next checks the fields in order (name, phone
 * present, phone format, district, detail address), and the first failed check shows a toast. When
 * every check passes, the values go into static fields of SCOrderActivity along with an HTML
 * summary, footMode is set to "2", the order screen opens and this one finishes. The district
 * picker opens from the arrow icon after the keyboard is hidden.
 */
package com.elnenia.charge.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.ToastUtil;
import com.elnenia.charge.widget.Navbar;

import java.util.ArrayList;

public class AddressActivity extends BaseActivity2 {
    private Navbar navbar;
    private TextView regionText;
    private EditText nameEdit, phoneEdit, addressEdit;
    private TextView nextText;
    private ImageView regionArrow;

    private ArrayList<String> firstLevelItems;
    private ArrayList<String> secondLevelItems;
    private ArrayList<String> regionList;
    private OptionsPickerView regionPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        initViews();
    }

    private void initViews() {
        navbar = getNavbar();
        navbar.setVisibility(View.GONE);
        regionText = findViewById(R.id.text);
        nameEdit = findViewById(R.id.name);
        phoneEdit = findViewById(R.id.phone);
        addressEdit = findViewById(R.id.address);
        nextText = findViewById(R.id.next);
        regionArrow = findViewById(R.id.iv);

        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nesting makes only the first failed check show a toast; each check compares
                // to the exact empty string, so input of only spaces passes.
                if (!"".equals(nameEdit.getText().toString())) {
                    if (!"".equals(phoneEdit.getText().toString())) {
                        // The pattern needs 11 digits: a prefix from the 13, 14, 15, 17 or 18
                        // groups, then 8 digits; e.g. 13812345678 matches, while 15412345678 and
                        // anything starting 16 or 19 do not.
                        String regExp = "^((13[0-9])|(14[5,7,9])|(15[^4])|(18[0-9])|(17[0,1,3,5,6,7,8]))\\d{8}$";
                        if (phoneEdit.getText().toString().matches(regExp)) {
                            if (!"".equals(regionText.getText().toString())) {
                                if (!"".equals(addressEdit.getText().toString())) {
                                    // These static fields are how the values reach
                                    // SCOrderActivity, so they must be set before it is opened.
                                    SCOrderActivity.consignee = nameEdit.getText().toString();
                                    SCOrderActivity.mobile = phoneEdit.getText().toString();
                                    SCOrderActivity.detailedAddress = addressEdit.getText().toString();
                                    // A fixed province and city prefix goes in front of the chosen
                                    // district; the detail line is stored separately in
                                    // detailedAddress.
                                    SCOrderActivity.address = "陕西省西安市" + regionText.getText().toString();
                                    // The first line holds the name and phone, separated by four
                                    // non-breaking spaces; the second, smaller line holds the full
                                    // address.
                                    SCOrderActivity.addressText = "<font color=\"#333333\"><big>" + nameEdit.getText().toString() + "&nbsp;&nbsp;&nbsp;&nbsp;" + phoneEdit.getText().toString() + "<big/></font><br>" +
                                            "<font color=\"#333333\"><small>陕西省&nbsp;西安市&nbsp;" + regionText.getText().toString() + "&nbsp;" + addressEdit.getText().toString() + "</small></font>";
                                    SCOrderActivity.footMode = "2";
                                    openActivity(SCOrderActivity.class);
                                    // Finishing here means back from the order screen does not
                                    // return to this form.
                                    finish();
                                } else {
                                    ToastUtil.showToast("请填写详细地址");
                                }
                            } else {
                                ToastUtil.showToast("请选择区域");
                            }
                        } else {
                            ToastUtil.showToast("请输入正确的手机号！");
                        }
                    } else {
                        ToastUtil.showToast("请填写手机号");
                    }
                } else {
                    ToastUtil.showToast("请填写姓名");
                }
            }
        });

        // The picker index maps straight onto this list, so its order decides what each option
        // returns.
        regionList = new ArrayList<String>();
        regionList.add("灞桥区");
        regionList.add("碑林区");
        regionList.add("长安区");
        regionList.add("莲湖区");
        regionList.add("未央区");
        regionList.add("新城区");
        regionList.add("雁塔区");

        regionPicker = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // The picker has a single level, so only options1 is used as the index into
                // regionList.
                String selectedRegion = regionList.get(options1);
                regionText.setText(selectedRegion);
            }
        }).build();
        regionPicker.setPicker(regionList);
        regionArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not cover the picker.
                hideKeyboard();
                regionPicker.show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen, and the event is still passed to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //收起键盘
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //隐藏软键盘
        View view = getWindow().peekDecorView();
        // peekDecorView returns null if the window decor has not been created yet, and in that
        // case there is nothing to hide.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
