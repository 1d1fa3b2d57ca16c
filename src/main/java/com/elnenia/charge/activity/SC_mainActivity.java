/*
 * Shows a car purchase screen: it fetches the car's details from the server, fills in the price,
 * title, tips and image banner, and lets the user pick one of three colours before going on to the
 * order screen. loadDetail parses the response into parallel lists (colour names, uids, stock
 * counts, snapshot images) that the buttons and the colour popup read later. selectedIndex is the
 * shared selection state: "0" means nothing chosen yet, and "1" to "3" map to list index 0 to 2.
 * The popup is built again on every opening by showColorPopup, so it must run before
 * showPopupAtBottom. The next button saves the chosen colour to the "settings" preferences and
 * moves to SCOrderActivity.
 */
package com.elnenia.charge.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;
import com.youth.banner.loader.ImageLoader;
import com.elnenia.charge.R;
import com.elnenia.charge.base.BaseActivity2;
import com.elnenia.charge.utils.NetUtils;
import com.elnenia.charge.widget.Navbar;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the car purchase step; all its state lives in the fields below and is filled first
 * by loadDetail, then by the colour popup.
 */
public class SC_mainActivity extends BaseActivity2 {
    /**
     * URLs for the top banner, taken from the car_img array.
     */
    private List<String> carImages;
    /**
     * Snapshot image URLs per colour; each index matches the same index in colors, colorUids and
     * colorNums.
     */
    private List<String> classifyImages;
    private List<String> colors;
    private List<String> colorUids;
    /**
     * Stock count per colour; a count of zero or less counts as out of stock. It stays null until
     * loadDetail reaches the colour list, so both buttons use it to tell whether the details have
     * loaded.
     */
    private List<Integer> colorNums;
    /**
     * Price string from the server; it is parsed as a double and divided by 100 before display.
     */
    private String price;
    /**
     * Text shown as the out-of-stock label, both on the main screen and in the popup.
     */
    private String zeroSku;
    /**
     * Selection state: "0" before any choice, then "1", "2" or "3" for the first, second or third
     * colour.
     */
    private String selectedIndex = "0";
    private ImageView selectButton;
    /**
     * popupView, popupWindow and the popup views below are replaced each time showColorPopup runs.
     */
    private View popupView;
    private PopupWindow popupWindow;
    private TextView infoText;//车辆信息
    private TextView priceText;
    private TextView tipsText;
    private Banner banner;
    private TextView colorText;
    private TextView colorNumText;
    private TextView footPriceText;
    private TextView confirmButton;
    private SubsamplingScaleImageView longImage;
    private ImageView backButton;

    private ImageView popupImage;
    private TextView popupPriceText;
    private TextView color1Text;
    private TextView color2Text;
    private TextView color3Text;
    private TextView stockText;
    private TextView popupConfirmButton;
    private Navbar navbar;


    //    这里是在购车界面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_main);

        initViews();

    }

    private void initViews() {
        navbar = getNavbar();
        // The shared navigation bar is hidden; backButton takes over its role.
        navbar.setVisibility(View.GONE);
        backButton = (ImageView) this.findViewById(R.id.iv3);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(AcivityProgressActivity.class);
//                更改车型，返回到活动进度界面
                finish();
            }
        });
        //车辆图片轮播
        banner = (Banner) this.findViewById(R.id.iv);
        banner.setImageLoader(new GlideImageLoader());
        // The banner does not rotate by itself; the user swipes through the car images.
        banner.isAutoPlay(false);
        //更改车型按钮
        selectButton = (ImageView) this.findViewById(R.id.iv2);
        priceText = (TextView) this.findViewById(R.id.price);
        infoText = (TextView) this.findViewById(R.id.info);
//        颜色分类
        colorText = (TextView) this.findViewById(R.id.color);
        confirmButton = (TextView) this.findViewById(R.id.next2);
        footPriceText = (TextView) this.findViewById(R.id.pricee);
        tipsText = (TextView) this.findViewById(R.id.priceee);
        longImage = (SubsamplingScaleImageView) this.findViewById(R.id.ivL);
        // The long descriptive image is loaded from a resource and starts at scale 0 centred on
        // the top-left corner.
        longImage.setImage(ImageSource.resource(R.mipmap.buy_main_long));
        colorNumText = (TextView) this.findViewById(R.id.color_num);
        // The out-of-stock label stays hidden until the popup confirms a colour whose count is
        // zero or less.
        colorNumText.setVisibility(View.GONE);
        longImage.setScaleAndCenter(0, new PointF(0, 0));
        colorText.setText("选择颜色分类");
        confirmButton.setOnClickListener(new View.OnClickListener() {
//            点击下一步
            @Override
            public void onClick(View v) {
                // Stops the click until loadDetail has filled the colour lists; without this the
                // popup would read null lists.
                if (colorNums == null) {
                    return;//车型信息未加载
                }
                // With no colour chosen, "next" opens the colour popup instead of moving on;
                // showColorPopup also sets selectedIndex to "1".
                if ("0".equals(selectedIndex)) {
                    showColorPopup();
//                    展现颜色分类的弹窗
                    showPopupAtBottom();
                    //在底部显示弹窗
                } else {
                    if ("1".equals(selectedIndex)) {
                        //保存配置文件
                        savePreferenceString("settings", "color", colors.get(0));
                        savePreferenceString("settings", "color_uid", colorUids.get(0));
                        savePreferenceInt("settings", "color_num", colorNums.get(0));
                    } else if ("2".equals(selectedIndex)) {
                        savePreferenceString("settings", "color", colors.get(1));
                        savePreferenceString("settings", "color_uid", colorUids.get(1));
                        savePreferenceInt("settings", "color_num", colorNums.get(1));

                    } else if ("3".equals(selectedIndex)) {
                        savePreferenceString("settings", "color", colors.get(2));
                        savePreferenceString("settings", "color_uid", colorUids.get(2));
                        savePreferenceInt("settings", "color_num", colorNums.get(2));
                    }
                    // The raw selection index is saved too, as "1", "2" or "3", since the "0" case
                    // never reaches this branch.
                    savePreferenceString("settings", "color_flag", selectedIndex);
                    // The current screen is finished before the order screen opens, so back from
                    // the order screen does not return here.
                    finish();
                    openActivity(SCOrderActivity.class);
                    //跳转到 SCOrderActivity
                }
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
//            更改车型按钮
            @Override
            public void onClick(View v) {
                // Same readiness guard as the next button: the popup needs the loaded colour
                // lists.
                if (colorNums == null) {
                    return;//车型信息未加载
                }
                showColorPopup();
                showPopupAtBottom();
            }
        });
        // Runs last, after every view it updates has been found.
        loadDetail();//网络访问，访问服务器获取信息车型信息
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the activity progress screen and closes this one, then the event still goes
        // on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openActivity(AcivityProgressActivity.class);
            finish();
        }
        return super.onKeyDown(keyCode, event);
//返回到活动的进度界面
    }

    //-------------------loadDetail-------------------------
    private void loadDetail() {
        // The loading dialog is dismissed in both onSuccess and onFailure.
        showLoadingDialog("");
        ConcurrentSkipListMap<String, String> map =
                new ConcurrentSkipListMap<String, String>();
        // The request is posted with an empty parameter map.
        NetUtils.getInstance().postDataAsync("https://api.example/index.php/index2/buycar/car_detail", map, new NetUtils.MyNetCall() {

            @Override
            public void onSuccess(Call call, Response response) throws IOException {
                // The dialog is dismissed before parsing, so it closes even when the JSON turns
                // out to be invalid.
                dismissLoadingDialog();
                // The body can be read only once, so it is kept in result for both the log and the
                // parser.
                String result = response.body().string();
                Log.i("code27", result + "--------------------创建购车信息--------------------");
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws JSONException for a missing key, which jumps to the catch
                    // block and leaves the screen unfilled.
                    final String title = jsonObject.getString("title");
                    final String subtitle = jsonObject.getString("subtitle");
                    price = jsonObject.getString("price");
                    final String tips = jsonObject.getString("tips");
                    // price and zeroSku are assigned before colorNums, so once colorNums is
                    // non-null the popup can parse price.
                    zeroSku = jsonObject.getString("zero_sku");
                    jsonObject.getString("foot_price");
                    // The array is parsed from the field's string form, and each element must hold
                    // an "img" key.
                    JSONArray carImgArray = new JSONArray(jsonObject.getString("car_img"));
                    carImages = new ArrayList<>();
                    for (int i = 0; i < carImgArray.length(); i++) {
                        JSONObject element = carImgArray.getJSONObject(i);
                        String img = element.getString("img");
                        carImages.add(img);
                    }

                    JSONArray classifyImgArray = new JSONArray(jsonObject.getString("classify_img"));
                    classifyImages = new ArrayList<>();
                    colors = new ArrayList<>();
                    colorUids = new ArrayList<>();
                    // All four colour lists are created fresh on each response and filled in one
                    // pass, so they always have equal lengths.
                    colorNums = new ArrayList<>();
                    for (int i = 0; i < classifyImgArray.length(); i++) {
                        JSONObject element = classifyImgArray.getJSONObject(i);
                        String img = element.getString("img");
                        String color = element.getString("color");
                        String uid = element.getString("uid");
                        // getInt throws if "num" is missing or not numeric, which ends parsing
                        // through the same catch block.
                        int num = element.getInt("num");

                        classifyImages.add(img);
                        colors.add(color);
                        colorUids.add(uid);
                        colorNums.add(num);
                    }

                    // The callback may not run on the main thread, so every view update is posted
                    // with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            colorNumText.setText(zeroSku);
                            tipsText.setText(tips);
                            // The pattern drops trailing zeros and adds no grouping: a price of
                            // "1999" gives 19.99 and "12345600" gives 123456.
                            DecimalFormat df = new DecimalFormat("###################.###########");
                            Double numPrice = Double.parseDouble(price);
                            // The currency sign is drawn smaller than the amount through nested
                            // small and big tags.
                            priceText.setText(Html.fromHtml("<font ><small><small>￥</small></small></font>" +
                                    "<font ><big><big>" + df.format(numPrice / 100) + "</big></big></font>"));
                            footPriceText.setText("￥"+df.format(numPrice / 100));
                            infoText.setText(Html.fromHtml("<font >" + title + "        </font>" +
                                    "<font ><small>" + subtitle + "</small></font>"));
                            // start() has to follow setImages so the banner shows the newly parsed
                            // list.
                            banner.setImages(carImages).start();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // On failure the screen stays without data, and the buttons leave the popup closed,
                // because the colour lists are still null.
                dismissLoadingDialog();
            }
        });
    }


    //-------------------loadDetail-end------------------------

    public class GlideImageLoader extends ImageLoader {

        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            // Loads each banner entry with Glide; the path is cast to String because carImages
            // holds URL strings.
            Glide.with(context.getApplicationContext()).load((String) path).into(imageView);
        }
    }

    //    加载快照
    public void loadPopupImage(String url) {
        // Draws into popupImage, so it must be called only after showColorPopup has found that
        // view.
        Picasso.with(getApplicationContext()).load(url).into(popupImage);
    }
    //---------------------------------------------------

    //点击完成按钮,销毁当前Activity
    public void finishAc(View view) {
        // Closes the screen with the finish_left_in and finish_left_out transition.
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    //在底部显示弹窗
    private void showPopupAtBottom() {
//        显示在当前activity的底部，参数为坐标
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    //颜色分类弹窗
    private void showColorPopup() {
        // A new view and window are built on every call, and the listeners below are bound to that
        // new view each time.
        popupView = LayoutInflater.from(this).inflate(R.layout.select_car_layout,
                null, false);
        // The popup fills the whole window, so touches outside it land in its transparent area.
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        //点击外部关闭弹窗
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
//设置背景。可消失
        popupWindow.setOutsideTouchable(true);
//设置弹窗可触摸
        popupWindow.setTouchable(true);
//设置动画
        popupWindow.setAnimationStyle(R.style.MyPopWindowAnim);

        popupImage = (ImageView) popupView.findViewById(R.id.iv);
        popupPriceText = (TextView) popupView.findViewById(R.id.text);
        color1Text = (TextView) popupView.findViewById(R.id.color1);
        color2Text = (TextView) popupView.findViewById(R.id.color2);
        color3Text = (TextView) popupView.findViewById(R.id.color3);
        stockText = (TextView) popupView.findViewById(R.id.color_kc);
        // The popup's stock label shows the same zeroSku text as the main screen.
        stockText.setText(zeroSku);
        DecimalFormat df = new DecimalFormat("###################.###########");
        // price and zeroSku come from loadDetail; the buttons open the popup only once colorNums
        // is set, and so price, colors and classifyImages.
        Double numPrice = Double.parseDouble(price);
        // Same price conversion as the main screen: divided by 100 and formatted without trailing
        // zeros.
        popupPriceText.setText(Html.fromHtml("<font ><small><small>￥</small></small></font>" +
                "<font >" + df.format(numPrice / 100) + "</font>"));
        // The popup reads positions 0 to 2 directly, so the colour list must hold at least three
        // entries.
        color1Text.setText(colors.get(0));
        color2Text.setText(colors.get(1));
        color3Text.setText(colors.get(2));

        // On first opening the first colour is preselected: its snapshot and stock state are shown
        // and selectedIndex becomes "1". The buttons keep their inflated look here.
        if ("0".equals(selectedIndex)) {
            loadPopupImage(classifyImages.get(0));
//加载快照
            if (colorNums.get(0) <= 0) {
                stockText.setVisibility(View.VISIBLE);
//                无货
            } else {
                stockText.setVisibility(View.GONE);
            }
            selectedIndex = "1";
        } else if ("1".equals(selectedIndex)) {
            // Reopening with the first colour chosen shows the same snapshot and stock state as
            // the first opening, without restyling the buttons.
            loadPopupImage(classifyImages.get(0));
            if (colorNums.get(0) <= 0) {
                stockText.setVisibility(View.VISIBLE);
            } else {
                stockText.setVisibility(View.GONE);
            }

            selectedIndex = "1";
        } else if ("2".equals(selectedIndex)) {
            loadPopupImage(classifyImages.get(1));
            if (colorNums.get(1) <= 0) {
                stockText.setVisibility(View.VISIBLE);
            } else {
                stockText.setVisibility(View.GONE);
            }
            // The chosen button gets the "on" background and white text, the other two get the
            // "off" background and grey text; padding is set again after each background change.
            color2Text.setBackgroundResource(R.drawable.ad_bt_bj);
            color2Text.setPadding(30, 15, 30, 15);
            color2Text.setTextColor(Color.rgb(255, 255, 255));
            color1Text.setBackgroundResource(R.drawable.ad_bt_bj_off);
            color1Text.setPadding(30, 15, 30, 15);
            color1Text.setTextColor(Color.rgb(102, 102, 102));
            color3Text.setBackgroundResource(R.drawable.ad_bt_bj_off);
            color3Text.setPadding(30, 15, 30, 15);
            color3Text.setTextColor(Color.rgb(102, 102, 102));

            selectedIndex = "2";
        } else if ("3".equals(selectedIndex)) {
            // Third colour: snapshot from list position 2 and the same highlight scheme, shifted
            // to color3Text.
            loadPopupImage(classifyImages.get(2));
            if (colorNums.get(2) <= 0) {
                stockText.setVisibility(View.VISIBLE);
            } else {
                stockText.setVisibility(View.GONE);
            }
            color3Text.setBackgroundResource(R.drawable.ad_bt_bj);
            color3Text.setPadding(30, 15, 30, 15);
            color3Text.setTextColor(Color.rgb(255, 255, 255));
            color2Text.setBackgroundResource(R.drawable.ad_bt_bj_off);
            color2Text.setPadding(30, 15, 30, 15);
            color2Text.setTextColor(Color.rgb(102, 102, 102));
            color1Text.setBackgroundResource(R.drawable.ad_bt_bj_off);
            color1Text.setPadding(30, 15, 30, 15);
            color1Text.setTextColor(Color.rgb(102, 102, 102));
            selectedIndex = "3";
        }
        popupConfirmButton = (TextView) popupView.findViewById(R.id.next);
        // Each colour button updates only the popup (snapshot, stock label, highlight) and
        // selectedIndex; nothing is saved until the next button on the main screen.
        color1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPopupImage(classifyImages.get(0));
                if (colorNums.get(0) <= 0) {
                    stockText.setVisibility(View.VISIBLE);
                } else {
                    stockText.setVisibility(View.GONE);
                }
                color1Text.setBackgroundResource(R.drawable.ad_bt_bj);
                color1Text.setPadding(30, 15, 30, 15);
                color1Text.setTextColor(Color.rgb(255, 255, 255));
                color2Text.setBackgroundResource(R.drawable.ad_bt_bj_off);
                color2Text.setPadding(30, 15, 30, 15);
                color2Text.setTextColor(Color.rgb(102, 102, 102));
                color3Text.setBackgroundResource(R.drawable.ad_bt_bj_off);
                color3Text.setPadding(30, 15, 30, 15);
                color3Text.setTextColor(Color.rgb(102, 102, 102));
                selectedIndex = "1";
            }
        });
        color2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPopupImage(classifyImages.get(1));
                if (colorNums.get(1) <= 0) {
                    stockText.setVisibility(View.VISIBLE);
                } else {
                    stockText.setVisibility(View.GONE);
                }
                color2Text.setBackgroundResource(R.drawable.ad_bt_bj);
                color2Text.setPadding(30, 15, 30, 15);
                color2Text.setTextColor(Color.rgb(255, 255, 255));
                color1Text.setBackgroundResource(R.drawable.ad_bt_bj_off);
                color1Text.setPadding(30, 15, 30, 15);
                color1Text.setTextColor(Color.rgb(102, 102, 102));
                color3Text.setBackgroundResource(R.drawable.ad_bt_bj_off);
                color3Text.setPadding(30, 15, 30, 15);
                color3Text.setTextColor(Color.rgb(102, 102, 102));
                selectedIndex = "2";
            }
        });
        color3Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPopupImage(classifyImages.get(2));
                if (colorNums.get(2) <= 0) {
                    stockText.setVisibility(View.VISIBLE);
                } else {
                    stockText.setVisibility(View.GONE);
                }
                color3Text.setBackgroundResource(R.drawable.ad_bt_bj);
                color3Text.setPadding(30, 15, 30, 15);
                color3Text.setTextColor(Color.rgb(255, 255, 255));
                color2Text.setBackgroundResource(R.drawable.ad_bt_bj_off);
                color2Text.setPadding(30, 15, 30, 15);
                color2Text.setTextColor(Color.rgb(102, 102, 102));
                color1Text.setBackgroundResource(R.drawable.ad_bt_bj_off);
                color1Text.setPadding(30, 15, 30, 15);
                color1Text.setTextColor(Color.rgb(102, 102, 102));
                selectedIndex = "3";
            }
        });
        // Confirming copies the popup choice to the main screen: the colour name in colorText and
        // the out-of-stock label when that colour's count is zero or less.
        popupConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"".equals(selectedIndex)) {
                    // The popup is closed first; the main screen is then updated from the same
                    // selectedIndex mapping, where "1" means list position 0.
                    popupWindow.dismiss();
                    if ("1".equals(selectedIndex)) {
                        colorText.setText(colors.get(0));
//选择颜色分类
                        if (colorNums.get(0) <= 0) {
                            colorNumText.setVisibility(View.VISIBLE);
//                            无货
                        } else {
                            colorNumText.setVisibility(View.GONE);
                        }
                    } else if ("2".equals(selectedIndex)) {
                        colorText.setText(colors.get(1));
                        if (colorNums.get(1) <= 0) {
                            colorNumText.setVisibility(View.VISIBLE);
                        } else {
                            colorNumText.setVisibility(View.GONE);
                        }
                    } else if ("3".equals(selectedIndex)) {
                        colorText.setText(colors.get(2));
                        if (colorNums.get(2) <= 0) {
                            colorNumText.setVisibility(View.VISIBLE);
                        } else {
                            colorNumText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }
}
