/*
 * Runs a product keyword search screen with a two-column result grid, paging, sort tabs and a
 * share popup for each item. Searches, code lookups and image downloads each run on a fresh thread
 * with a blocking OkHttp call, then post a Message whose `what` code tells `handler` which view
 * update to apply. `page`, `str` and `sort` hold the current query, and the list `list` is shared
 * by the adapter, the click handlers and the share actions. Tapping an item asks for a share code
 * in the background and opens the popup at once. The popup's actions then read whatever
 * `taokouling` holds when pressed.
 */
package com.example.xianrenzhang_daili;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.zhy.utils.ShareUtils;
import com.zhy.utils.WaitDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class souquanwnag extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private View view;
    private RecyclerView recyclerView;
    private ImageView fanhui;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private Handler mHandler;
    private RecyclerGridViewAdapter recyclerGridViewAdapter;
    /**
     * Current result rows, one map per product; the adapter and every click handler index into it
     * by adapter position, so it must stay in step with what the grid shows.
     */
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Rows of the most recent extra page; only used to append onto `list`.
     */
    private List<Map<String, Object>> list2 = new ArrayList<Map<String, Object>>();
    private TextView renqi, zuixin, xiaoliang, jiage;
    private LinearLayout resultsLayout;
    private LinearLayout emptyStateLayout;
    private TextView one, two, three, four;
    /**
     * Parallel lists: index i of `view_t` is a sort tab and index i of `view_x` is its indicator,
     * which `t_view` relies on.
     */
    private List<TextView> view_t, view_x;
    private String token;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Share code text for the item in the popup; cleared on every item tap and filled only when
     * the matching reply arrives, so it is "" until then.
     */
    private String taokouling = "";
    private String tklGoodsid;//弹窗中的商品，只收它的淘口令
    /**
     * Sort code sent to the search; starts at "1", matching the `renqi` tab highlighted in
     * `getview`.
     */
    private String sort = "1";
    /**
     * Last keyword searched; stays null until the search button is pressed with text, which the
     * pull-to-refresh handler checks.
     */
    private String str;
    private WaitDialog waitDialog;
    /**
     * `xwbs` is reread from the "xwb" preference before each share and appended to the clipboard
     * text; `content` holds the chosen item's `goods_introduce` for the share calls.
     */
    private String pid, xwbs = "", content;
    /**
     * Blocking progress dialog for image sharing; created by `showdlg` and dismissed by
     * `onSaveBitmap` or message 5.
     */
    Dialog dialog;

    /**
     * Page number of the newest search request; reset to 1 by a new search, a refresh or a sort
     * change, and raised by `loadMoreData`.
     */
    int page = 1;
    /**
     * Collects every background result so view changes happen in one handler rather than on the
     * worker threads. Codes: 1 first page, 2 extra page, 3 share code reply, 4 search network
     * failure, 5 image share failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Both result areas start INVISIBLE in `getview` and are shown here once the
                    // first page comes back.
                    resultsLayout.setVisibility(View.VISIBLE);
                    emptyStateLayout.setVisibility(View.VISIBLE);
                    Map<String, Object> map1 = (Map<String, Object>) msg.obj;
                    if (map1.containsKey("data")) {
                        Map<String, Object> map01 = (Map<String, Object>) map1.get("data");
                        if (map01.containsKey("list")) {
                            //更新adapter里面的数据
                            list = (List<Map<String, Object>>) map01.get("list");
                            // A first page replaces the rows outright, so a new adapter is built
                            // over the new list object rather than notifying the old one, which
                            // still holds the old list.
                            recyclerGridViewAdapter = new RecyclerGridViewAdapter(getContext(), list);
                            recyclerView.setAdapter(recyclerGridViewAdapter);
                            recyclerGridViewAdapter.setOnRecyclerViewItemListener(new RecyclerGridViewAdapter.OnRecyclerViewItemListener() {
                                @Override
                                public void onItemClickListener(View view, int position) {

                                    // Clears the previous item's code so the popup never copies a
                                    // code that belongs to another product.
                                    taokouling = "";//不带上一个商品的淘口令
                                    // Records which item the pending code request is for; message
                                    // 3 compares against this to drop late replies.
                                    tklGoodsid = list.get(position).get("goods_id").toString();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The lookup runs while the popup is already open, so
                                            // the code usually arrives after the popup appears.
                                            getTaoCode(token, list.get(position).get("goods_id").toString(), list.get(position).get("coupon_id").toString(), "查看商品：复制这条信息，打开☞手机淘宝☜即可查看并下单！", list.get(position).get("goods_pic").toString());
                                        }
                                    }).start();
                                    fenxiangpop(position);
                                }

                                @Override
                                public void onItemLongClickListener(View view, int position) {

                                }
                            });
                            recyclerGridViewAdapter.notifyDataSetChanged();//必须先setAdapter和LayoutManager
                            mSwipeRefreshWidget.setRefreshing(false);
                            if (waitDialog != null) {
                                waitDialog.dismiss();
                            }
                        } else {
                            if (waitDialog != null) {
                                waitDialog.dismiss();
                            }
                            Toast.makeText(getContext(), "数据错误，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                        }

                        Toast.makeText(getContext(), "数据错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }


                    break;
                case 2:
                    Map<String, Object> map2 = (Map<String, Object>) msg.obj;
                    if (map2.containsKey("data")) {
                        Map<String, Object> map02 = (Map<String, Object>) map2.get("data");
                        if (map02.containsKey("list")) {
                            //更新adapter里面的数据
                            list2 = (List<Map<String, Object>>) map02.get("list");
                            if (list2 != null) {
                                list.addAll(list2);
                                recyclerGridViewAdapter.notifyDataSetChanged();//必须先setAdapter和LayoutManager
                                if (waitDialog != null) {
                                    waitDialog.dismiss();
                                }

                                mSwipeRefreshWidget.setRefreshing(false);
                            } else {
                                if (waitDialog != null) {
                                    waitDialog.dismiss();
                                }

                                Toast.makeText(getContext(), "数据错误，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (waitDialog != null) {
                                waitDialog.dismiss();
                            }

                            Toast.makeText(getContext(), "数据错误，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                        }

                        Toast.makeText(getContext(), "数据错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }


                    break;
                case 3:
                    Map<String, Object> map3 = (Map<String, Object>) msg.obj;
                    // A reply for an earlier item is ignored; e.g. tapping item A then item B sets
                    // `tklGoodsid` to B, and A's reply arriving later breaks out here.
                    if (!msg.getData().getString("goodsid").equals(tklGoodsid)) break;//上一个商品迟到的淘口令
                    if (map3.containsKey("share_url")) {
                        // The "quanwangtkl" preference picks the format: one value uses the `data`
                        // field as a code, another the `share_url` link. Any other value leaves
                        // `taokouling` empty.
                        if (sharedPreferences.getString("quanwangtkl", "").equals("全网发送淘口令")) {
                            taokouling = "复制淘口令：" + map3.get("data").toString();
                        } else {
                            if (sharedPreferences.getString("quanwangtkl", "").equals("全网发送短连接")) {
                                taokouling = "打开短连接：" + map3.get("share_url").toString();
                            }
                        }

                    } else {
                        Toast.makeText(getContext(), "生成淘口令失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4://搜索请求失败
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    mSwipeRefreshWidget.setRefreshing(false);
                    Toast.makeText(getContext(), "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case 5://分享图片下载或保存失败
                    // Clearing `paths` here keeps a failed share's file path from being sent with
                    // the next share.
                    dialog.dismiss();
                    paths.clear();
                    Toast.makeText(getContext(), "分享失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
    private List<String> paths = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.souquanwang, container, false);
        // Token and pid are read once per view creation, so later preference changes apply only
        // after the view is rebuilt.
        sharedPreferences = getContext().getSharedPreferences("xianrenzhang_daili", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        token = sharedPreferences.getString("token", "");
        pid = sharedPreferences.getString("pid", "");
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        fanhui = (ImageView) view.findViewById(R.id.fanhuiss);

        //1.必须配置Layout管理器
        final GridLayoutManager mGridLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(mGridLayoutManager);
        //2.必须要配置的方法之一：这个方法式固定Item的尺寸的---在开发中，一般都确定尺寸数据的变化，所以都设为true---这样做可以提高了RecyclerView的性能。
        //如果在确定RecyclerView的尺寸会变化的情况下，千万不要设定这个方法
        recyclerView.setHasFixedSize(true);
        //3.设置Item的动画效果
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // An adapter is attached over the empty list at once, so the grid has an adapter before
        // any search returns.
        recyclerGridViewAdapter = new RecyclerGridViewAdapter(getContext(), list);
        recyclerView.setAdapter(recyclerGridViewAdapter);

        final EditText edit = (EditText) view.findViewById(R.id.sousuo_es);
        final TextView text = (TextView) view.findViewById(R.id.s_sos);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                str = edit.getText().toString();
                // An empty box only shows a hint; a search always restarts at page 1 with the
                // current sort.
                if (str.length() > 0) {
                    showProgressDialog();
                    page = 1;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            search(str, 1, sort);
                        }
                    }).start();
                } else {
                    Toast.makeText(getContext(), "请输入关键字搜索", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Every item takes one of the two spans. The lookup is also used to toggle the back-to-top
        // button: when the grid asks about a position above 18 the button is shown, and at 18 or
        // below it is hidden.
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {


                if (position <= 18) {
                    fanhui.setVisibility(View.GONE);
                } else {
                    fanhui.setVisibility(View.VISIBLE);
                }

                return 1;
            }
        });


        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the first item and hides the button straight away rather than waiting
                // for the next span lookup.
                recyclerView.scrollToPosition(0);
                fanhui.setVisibility(View.GONE);
            }
        });
        // The listener calls `onLoadMore` when the grid nears its end; paging is driven by this
        // fragment's `page` field, not by `currentPage`.
        recyclerView.setOnScrollListener(new
                EndLessOnScrollListener(mGridLayoutManager) {
                    @Override
                    public void onLoadMore(int currentPage) { //loading调用
                        loadMoreData();
                    }
                });
        mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        //实现下拉进度旋转动画
        mSwipeRefreshWidget.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {//下拉刷新

                // Refresh reruns the last keyword from page 1; before any search there is nothing
                // to rerun, so the spinner is stopped and a hint is shown.
                if (str == null) {
                    Toast.makeText(getContext(), "请点击搜索", Toast.LENGTH_SHORT).show();
                    mSwipeRefreshWidget.setRefreshing(false);
                } else {
                    page = 1;//下拉刷新从第1页重新加载
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            search(str, 1, sort);
                        }
                    }).start();
                }

            }
        });

        getview();

        return view;
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Binds the sort tabs and their indicators, registers this fragment as their click listener,
     * and fills the parallel tab and indicator lists used by `t_view`.
     */
    private void getview() {

        resultsLayout = (LinearLayout) view.findViewById(R.id.sq_liner);
        resultsLayout.setVisibility(View.INVISIBLE);

        emptyStateLayout = (LinearLayout) view.findViewById(R.id.sq_la);
        emptyStateLayout.setVisibility(View.INVISIBLE);
        renqi = (TextView) view.findViewById(R.id.sqrenqi);
        renqi.setOnClickListener(this);

        zuixin = (TextView) view.findViewById(R.id.sqzuixin);
        zuixin.setOnClickListener(this);

        xiaoliang = (TextView) view.findViewById(R.id.xiaoliang);
        xiaoliang.setOnClickListener(this);

        jiage = (TextView) view.findViewById(R.id.jiage);
        jiage.setOnClickListener(this);

        one = (TextView) view.findViewById(R.id.sqone);
        two = (TextView) view.findViewById(R.id.sqtwo);
        three = (TextView) view.findViewById(R.id.sqthree);
        four = (TextView) view.findViewById(R.id.sqfore);
        view_t = new ArrayList<>();
        view_x = new ArrayList<>();
        view_t.add(renqi);
        view_t.add(zuixin);
        view_t.add(xiaoliang);
        view_t.add(jiage);

        view_x.add(one);
        view_x.add(two);
        view_x.add(three);
        view_x.add(four);

        // Matches the default `sort` of "1", so the first search and the highlighted tab agree.
        renqi.setTextColor(renqi.getResources().getColor(R.color.red));
        one.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sqrenqi:
                t_view(v);
                sort = "1";
                break;
            case R.id.sqzuixin:
                sort = "2";
                t_view(v);
                break;
            case R.id.xiaoliang:
                sort = "3";
                t_view(v);
                break;
            case R.id.jiage:
                sort = "4";
                t_view(v);
                break;
            default:
                break;
        }
        showProgressDialog();
        page = 1;//排序后从第1页重新加载
        new Thread(new Runnable() {
            @Override
            public void run() {
                search(str, 1, sort);
            }
        }).start();
    }

    @SuppressLint("ResourceAsColor")
    public void t_view(View v) {

        for (int i = 0; i < view_t.size(); i++) {

            if (view_t.get(i).getId() == v.getId()) {
                view_t.get(i).setTextColor(view_t.get(i).getResources().getColor(R.color.red));
                view_x.get(i).setVisibility(View.VISIBLE);
            } else {
                view_t.get(i).setTextColor(view_t.get(i).getResources().getColor(R.color.bck));
                view_x.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Raises `page` and fetches it in the background; the result comes back as message 2 and is
     * appended.
     */
    private void loadMoreData() {
        page++;
        // Example: at page 1 a scroll makes page 2 and the thread asks for p = 2; if a refresh
        // sets `page` back to 1 meanwhile, this request still asks for page 2.
        final int p = page;//线程不再读page，刷新或排序可能已把它改回1
        new Thread(new Runnable() {
            @Override
            public void run() {
                search(str, p, sort);
            }
        }).start();


    }

    /**
     * A new dialog is made on each call and stored in `waitDialog`, which the handler dismisses
     * when a search result or a search failure arrives.
     */
    public void showProgressDialog() {
        waitDialog = new WaitDialog(getContext());
        waitDialog.setContent("正在加载...");
        waitDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getContext());
    }

    //生成淘口令
    public void getTaoCode(String token, String goodsid, String activityid, String content, String pic) {
        String url = "https://wqy.taokewenan.com/front/api/getTaoCode";
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        //创建RequestBody用于封装请求体信息
        RequestBody requestBody = new FormBody.Builder()
                .add("token", token)
                .add("goodsid", goodsid)
                .add("activityid", activityid)
                .add("content", content)
                .add("pic", pic)
                .add("type", "1")
                .build();

        //创建一个请求
        Request request = new Request.Builder()
                .url(url).post(requestBody)//传递请求体
                .build();

        try {
            //创建一个Call
            Response response = okHttpClient.newCall(request).execute();
            // The whole body is read as a string and parsed into a generic map, so numbers in it
            // become doubles and nested objects become maps.
            String string = response.body().string();
            Gson gson = new GsonBuilder()
                    .enableComplexMapKeySerialization().create();
            Map<String, Object> tKL = gson.fromJson(string, new TypeToken<Map<String, Object>>() {
            }.getType());
            System.out.println(tKL);
            Message m = new Message();
            Bundle b = new Bundle();
            b.putString("goodsid", goodsid);
            m.what = 3;
            m.obj = tKL;
            m.setData(b);
            handler.sendMessage(m);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the activity window's alpha: 0.6 dims the screen behind the popup and 1 brings it back
     * on dismiss.
     */
    private void darkenBackgroud(Float bgcolor) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgcolor;
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * Shows the share popup for one result at the bottom, 75% of the screen width. Copy,
     * share-to-friend and share-to-circle each build their text from the row at `position` and the
     * current `taokouling`.
     */
    public void fenxiangpop(int position) {
        // 一个自定义的布局，作为显示的内容
        View contentViews = LayoutInflater.from(getContext()).inflate(R.layout.fenxiangpop, null);

        final PopupWindow mPopWindows = new PopupWindow(contentViews, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        WindowManager wm = getActivity().getWindowManager();
        final int hes = wm.getDefaultDisplay().getHeight();

        int dws = wm.getDefaultDisplay().getWidth();


        // Example: on a 1080-pixel-wide display the popup width is (int)(1080 * 0.75) = 810.
        mPopWindows.setWidth((int) (dws * 0.75));


        mPopWindows.setAnimationStyle(R.style.anim_menu_bottombar);

        mPopWindows.setContentView(contentViews);
        mPopWindows.setBackgroundDrawable(new BitmapDrawable());
        mPopWindows.setOutsideTouchable(true);
        mPopWindows.setFocusable(true);

        darkenBackgroud(0.6f);
        mPopWindows.showAtLocation(contentViews, Gravity.BOTTOM, 0, 0);
        mPopWindows.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                darkenBackgroud(1f);
            }
        });

        TextView quxiao = (TextView) contentViews.findViewById(R.id.quxiao);
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindows.dismiss();
            }
        });

        TextView fuzhi = (TextView) contentViews.findViewById(R.id.fxfztaokouling);
        // An empty preference leaves the layout's default label on the copy button.
        if (!sharedPreferences.getString("quanwangtkl", "").equals(""))//未设置时保留"复制淘口令"
        fuzhi.setText(sharedPreferences.getString("quanwangtkl", ""));
        fuzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                xwbs = sharedPreferences.getString("xwb", "");
                // The shown price is the goods price minus the coupon, rounded half up to one
                // decimal. Example: 19.99 - 5 as floats gives about 14.9899998, and BigDecimal of
                // that rounds to 15.0.
                Float f1 = Float.parseFloat(list.get(position).get("goods_price").toString());
                Float f2 = Float.parseFloat(list.get(position).get("coupon_price").toString());
                Float f3 = f1 - f2;
                Float f4 = new BigDecimal(f3).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                String goods_short_title = list.get(position).get("goods_short_title").toString();
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                // Whatever `taokouling` holds at the time of the tap is used, so pressing copy
                // before the lookup replies copies the text without a code.
                cm.setText(goods_short_title + "\n" + "原价 " + f1 + "  " + "现价 " + f4 + "\n" + "---抢购方式---" + "\n" + taokouling + "  " + xwbs);
                Toast.makeText(getContext(), "淘口令已经复制到粘贴板", Toast.LENGTH_SHORT).show();

            }
        });


        TextView weixinqun = (TextView) contentViews.findViewById(R.id.fxweixinqun);
        weixinqun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xwbs = sharedPreferences.getString("xwb", "");

                // The share folder is created if absent, otherwise handed to `adapter.deleteFile`
                // before the new image is downloaded into it.
                File fa = new File(Environment.getExternalStorageDirectory() + "/weixinimgdownloads/");
                if (!fa.exists()) {
                    fa.mkdirs();
                } else {
                    adapter.deleteFile(fa);

                }
                // The dialog cannot be cancelled by the user, so it stays up until `onSaveBitmap`
                // dismisses it or message 5 reports a failure.
                showdlg();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A random name with the dashes removed gives each download its own file.
                        // The path is added to `paths` before the download, so `onSaveBitmap`
                        // shares the file it has just written.
                        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
                        paths.add(Environment.getExternalStorageDirectory() + "/weixinimgdownloads/" + uuid);
                        // Share type 1 sends one picture to a single chat; type 2, used below,
                        // sends the whole `paths` list to the circle.
                        getPic(list.get(position).get("goods_pic").toString(), uuid, 1);
                    }
                }).start();

                content = list.get(position).get("goods_introduce").toString();
                Float f1 = Float.parseFloat(list.get(position).get("goods_price").toString());
                Float f2 = Float.parseFloat(list.get(position).get("coupon_price").toString());
                Float f3 = f1 - f2;
                Float f4 = new BigDecimal(f3).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                String goods_short_title = list.get(position).get("goods_short_title").toString();
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                cm.setText(goods_short_title + "\n" + "原价 " + f1 + "  " + "现价 " + f4 + "\n" + content + "\n" + "---抢购方式---" + "\n" + taokouling + "  " + xwbs);
                Toast.makeText(getContext(), "淘口令已经复制到粘贴板", Toast.LENGTH_SHORT).show();
                mPopWindows.dismiss();
            }
        });

        TextView pengyouquan = (TextView) contentViews.findViewById(R.id.fxpengyouquan);
        pengyouquan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xwbs = sharedPreferences.getString("xwb", "");

                File fa = new File(Environment.getExternalStorageDirectory() + "/weixinimgdownloads/");
                if (!fa.exists()) {
                    fa.mkdirs();
                } else {
                    adapter.deleteFile(fa);

                }
                showdlg();
                content = list.get(position).get("goods_introduce").toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
                        paths.add(Environment.getExternalStorageDirectory() + "/weixinimgdownloads/" + uuid);
                        getPic(list.get(position).get("goods_pic").toString(), uuid, 2);
                    }
                }).start();


                Float f1 = Float.parseFloat(list.get(position).get("goods_price").toString());
                Float f2 = Float.parseFloat(list.get(position).get("coupon_price").toString());
                Float f3 = f1 - f2;
                Float f4 = new BigDecimal(f3).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                String goods_short_title = list.get(position).get("goods_short_title").toString();

                // The description is also stored under the "vel" preference for other parts of the
                // app to read.
                editor.putString("vel", content);
                editor.commit();
                // When the stored "versionName" equals the string checked, only the description is
                // copied; otherwise the title, prices and code text are copied.
                if (sharedPreferences.getString("versionName", "").equals("6.6.7")) {
                    ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    cm.setText(content);
                } else {
                    ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    cm.setText(goods_short_title + "\n" + "原价 " + f1 + "  " + "现价 " + f4 + "\n" + "---抢购方式---" + "\n" + taokouling + "   " + xwbs);
                }
                // The same title, price and code text is assigned to
                // `AccessibilitySampleService.vel` whichever clipboard branch ran.
                AccessibilitySampleService.vel = goods_short_title + "\n" + "原价 " + f1 + "  " + "现价 " + f4 + "\n" + "---抢购方式---" + "\n" + taokouling + "   " + xwbs;
                Toast.makeText(getContext(), "淘口令已经复制到粘贴板", Toast.LENGTH_SHORT).show();
                mPopWindows.dismiss();
            }
        });
    }

    /**
     * Downloads and decodes the image on the caller's thread, shrinks it by height, and passes it
     * to `onSaveBitmap`. A failed download, a body that does not decode, or an IOException posts
     * message 5 so the dialog is closed.
     */
    public void getPic(String urlpath, String name, int sharetype) {
        try {
            Bitmap thumbBmp = null;
            OkHttpClient mOkHttpClient = new OkHttpClient();
            if (urlpath.indexOf("http") == -1) {
                urlpath = "http:" + urlpath;
            }
            Request request1 = new Request.Builder()
                    .url(urlpath)
                    .build();
            Response response = mOkHttpClient.newCall(request1).execute();
            InputStream is = response.body().byteStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // The stream has been fully read by the decoder, so the response is closed before
            // scaling.
            response.close();//释放连接
            if (bitmap == null) {//下载失败或不是图片
                handler.sendEmptyMessage(5);
                return;
            }

            // Taller images are shrunk more. Example: an 800x2400 image falls in the 2000 to 3000
            // band and becomes 400x1200, while one exactly 1000 tall takes the 0.8 factor.
            if (bitmap.getHeight() > 3000) {
                thumbBmp = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.2), (int) (bitmap.getHeight() * 0.2), true);
            } else if (bitmap.getHeight() > 2000 && bitmap.getHeight() <= 3000) {
                thumbBmp = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.5), (int) (bitmap.getHeight() * 0.5), true);
            } else if (bitmap.getHeight() > 1000 && bitmap.getHeight() <= 2000) {
                thumbBmp = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.6), (int) (bitmap.getHeight() * 0.6), true);
            } else {
                thumbBmp = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.8), (int) (bitmap.getHeight() * 0.8), true);
            }

            onSaveBitmap(thumbBmp, getContext(), name, sharetype);
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(5);
        }
    }



    /**
     * Writes the bitmap as a JPEG at full quality into the share folder under `name`, the same
     * path added to `paths`. It then closes the dialog, starts the chosen share and empties
     * `paths`. It runs on the download thread.
     */
    private void onSaveBitmap(Bitmap mBitmap, Context context, String name, int sharetype) {

        File appDir = new File(Environment.getExternalStorageDirectory(), "weixinimgdownloads");

        File file = new File(appDir, name);
        // The try-with-resources closes the stream even if writing throws; the explicit close
        // later is then a repeat close on the success path.
        try (FileOutputStream fos = new FileOutputStream(file)) {//出错时也关闭文件
            if (mBitmap != null) {
                //第二个参数是照片压缩的比例，最大为100，表示不压缩；第三个参数是向的数据输出流对象。
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // The bitmap is recycled once written, so the caller must not use it after this
                // call.
                if (!mBitmap.isRecycled()) {//先判断是否已经回收
                    mBitmap.recycle();//回收图片所占的内存
                }
            }

            fos.flush();
            fos.close();
            dialog.dismiss();
            if (sharetype == 2) {
                ShareUtils.share9PicsToWXCircle(getContext(), content, paths);
            } else if (sharetype == 1) {

                // Type 1 shares only the first stored path, relying on `paths` holding just this
                // download.
                ShareUtils.sharePicToFriendNoSDK(getContext(), paths.get(0).toString(), "111111");
            }
            // Emptying the list after sharing keeps paths from piling up across shares.
            paths.clear();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(5);
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(5);
        }


    }

    /**
     * Builds a full-height, non-cancellable dialog with a looping load animation. The content is
     * set after `show()`, and the dialog is stored in `dialog` for later dismissal.
     */
    public void showdlg() {
        View va = LayoutInflater.from(getActivity()).inflate(R.layout.dialogview, null);
        LinearLayout layout = (LinearLayout) va.findViewById(R.id.dialog_view);
        ImageView loadingImage = (ImageView) va.findViewById(R.id.img);

        Animation loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.animation);
        // 使用ImageView显示动画
        loadingImage.startAnimation(loadingAnimation);
        dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        dialog.setCancelable(false);
        dialog.show();

        dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    }


    //淘宝商品搜索方法
    private void search(String key_word, int page, String sort) {

        // The keyword is URL-encoded so spaces and non-ASCII characters survive in the query
        // string; page and sort are appended as they are.
        String url = "http://openapi.qingtaoke.com/search?s_type=2&key_word=" + Uri.encode(key_word) + "&app_key=YOUR_APP_KEY&page=" + page + "&v=1.0&sort=" + sort;
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            //创建一个Call
            Response response = okHttpClient.newCall(request).execute();
            String output = response.body().string();
            Gson gson = new GsonBuilder()
                    .enableComplexMapKeySerialization().create();
            Map<String, Object> map = gson.fromJson(output, new TypeToken<Map<String, Object>>() {
            }.getType());

            // Messages are chosen by the page passed in, not by the `page` field, so a late page-2
            // reply is still appended after a refresh.
            if (page == 1) {
                Message m1 = new Message();
                Bundle b1 = new Bundle();
                m1.what = 1;
                m1.obj = map;
                m1.setData(b1);
                handler.sendMessage(m1);
            } else {
                Message m2 = new Message();
                Bundle b2 = new Bundle();
                m2.what = 2;
                m2.obj = map;
                m2.setData(b2);
                handler.sendMessage(m2);
            }

        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(4);
        }
    }
}
