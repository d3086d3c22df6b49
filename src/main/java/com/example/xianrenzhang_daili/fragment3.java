/*
 * Builds the agent app's settings screen and stores each choice in the private preferences file
 * "xianrenzhang_daili" through one shared editor. Values are read back when the view is created
 * and written on every tap. Two network calls run on background threads: one asks whether the
 * report row may be shown, and the other fetches the latest version. Each parses its JSON reply
 * with Gson into a map and posts it to the handler, which does all view work on the main thread
 * under message codes 3 and 2. When the fetched version differs from the installed one, a popup
 * offers a download through DownloadManager. A receiver waiting for that download's id then opens
 * the package installer and ends the process.
 */
package com.example.xianrenzhang_daili;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Acts as its own click listener for the five rows that only open a screen or start the version
 * check; every other control gets an inline listener inside onCreateView.
 */
public class fragment3 extends Fragment implements View.OnClickListener{
    /**
     * Set together with editor in onCreateView, and every listener and lifecycle method below
     * assumes that has already run.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Holds the saved "xwb" text only long enough to prefill the input box.
     */
    private String xwbs="";
    private SharedPreferences.Editor editor;
    /**
     * Assigned on the download worker thread just before the request is enqueued.
     */
    DownloadManager downloadManager;
    private RelativeLayout baobiaoLayout;
    /**
     * Read once in onCreateView and posted by is_baobiao; an empty string is sent when no token is
     * stored.
     */
    private String token;//用户令牌
    /**
     * Keeps the latest completion receiver so listener and onDestroy can unregister it; at most
     * one is registered at a time.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * The handler is built without a Looper argument while the fragment is constructed, so it
     * binds to the main thread; worker threads post replies here so views are touched only on that
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 2://获取版本
                    // A reply can arrive after the fragment has left its activity; getActivity is
                    // then null and the toasts below would have no context.
                    if(getActivity()==null){//页面已离开
                        break;
                    }
                    Map<String, Object> dataMap2 = (Map<String, Object>)msg.obj;
                    // A null map arrives from the catch branch of get_version, which sends an
                    // empty message with code 2.
                    if(dataMap2==null){//获取失败
                        Toast.makeText(getActivity(),"网络错误，请稍后重试",Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // The versions are compared as strings. With version 12 installed, "12" from
                    // the server shows the no-update toast; any other value, lower or higher, such
                    // as "11" or "13", opens the popup.
                    String latestVersionCode = (String)dataMap2.get("versionCode");
                    String versionCode = String.valueOf(getVersionCode(getActivity()));
                    if(!latestVersionCode.equals(versionCode)){
                        String url =dataMap2.get("url").toString();
                        pop(url);
                    }else{
                        Toast.makeText(getActivity(),"暂无更新版本",Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3://是否具备开通报表权限
                    Map<String, Object> dataMap = (Map<String, Object>)msg.obj;
                            String code = dataMap.get("error_code").toString();
                                // Gson stores JSON numbers in an Object map as Double, so an
                                // error_code of 0 reads back as "0.0"; a JSON string "0" would not
                                // match this check.
                                if(code.equals("0.0")){
                                    Map<String, Object> dataMap3 = (Map<String, Object>)dataMap.get("data");
                                    // Both flags are persisted before the row is updated, so the
                                    // stored values follow the latest reply.
                                    editor.putString("is_baobiao",dataMap3.get("is_baobiao").toString());
                                    editor.putString("min_money",dataMap3.get("min_money").toString());
                                    editor.commit();
                                        // Only the exact strings "1" and "2" change the row; any
                                        // other value leaves the visibility the layout gave it.
                                        if(dataMap3.get("is_baobiao").toString().equals("1")){
                                            baobiaoLayout.setVisibility(View.VISIBLE);
                                        }else if(dataMap3.get("is_baobiao").toString().equals("2")){
                                            baobiaoLayout.setVisibility(View.GONE);
                                        }
                                }
                    break;
            }
        }
    };
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment3, container, false);

        // Every key this screen reads or writes lives in this one file, so the clear on logout
        // wipes all of them.
        sharedPreferences =  getContext().getSharedPreferences("xianrenzhang_daili", Context.MODE_PRIVATE); //私有数据
      editor = sharedPreferences.edit();//获取编辑器

        token = sharedPreferences.getString("token","");//用户令牌

        baobiaoLayout=view.findViewById(R.id.baobiao_r);//查看报表
        TextView tuichu= view.findViewById(R.id.tuichu);//退出
        // Logout clears every key, the token included, then opens the login screen and finishes
        // the activity so Back cannot return here.
        tuichu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.clear();
                editor.commit();
                Intent intent = new Intent();
                intent.setClass(getContext(),login.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        baobiaoLayout.setOnClickListener(this);
        view.findViewById(R.id.xiugaimima).setOnClickListener(this);//修改登陆密码
        view.findViewById(R.id.shiyongjiaocheng).setOnClickListener(this);//使用教程
        view.findViewById(R.id.gengxinbanben).setOnClickListener(this);//更新版本
        view.findViewById(R.id.wentizhongxin).setOnClickListener(this);//问题中心
        xwbs= sharedPreferences.getString("xwb","");
        final EditText xwbsr=view.findViewById(R.id.xwbsr);//星WB数量输入框
        // When no "xwb" value is saved, the box keeps the layout's default content.
        if(!xwbs.equals("")){
            xwbsr.setText(xwbs);
        }
        ImageView xwbqd=view.findViewById(R.id.xwbqd);//确定
        xwbqd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever is typed, an empty string included, is stored as is without validation.
                final String xwb=xwbsr.getText().toString();
                System.out.println(xwb);
                editor.putString("xwb",xwb);
                editor.commit();
                Toast.makeText(getActivity(),"保存成功",Toast.LENGTH_SHORT).show();
            }
        });


        final TextView fasong=view.findViewById(R.id.fasong);
        // When nothing is stored, the label keeps its layout text until the first toggle.
        if(!sharedPreferences.getString("xuanxiang","").equals("")){
            fasong.setText(sharedPreferences.getString("xuanxiang",""));
        }//群发送

        TextView qiehuan=view.findViewById(R.id.qiehuan);
        qiehuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reads the stored value, not the label. On the first tap with nothing
                // stored, the else branch runs and the choice becomes "群发送全部图片"; each later tap
                // flips between the two strings.
                String fas= sharedPreferences.getString("xuanxiang","");
                if(fas.equals("群发送全部图片")){
                    fas="群发送首张图片";
                }else{
                    fas="群发送全部图片";
                }
                fasong.setText(fas);
                Toast.makeText(getActivity(),"已经切换为"+fasong.getText().toString(),Toast.LENGTH_SHORT).show();
                // The stored value is written from the label just set, so the preference and the
                // label stay equal after each tap.
                editor.putString("xuanxiang",fasong.getText().toString());
                editor.commit();
            }
        });//群切换

        final TextView fasongquan=view.findViewById(R.id.fasongquan);
        if(!sharedPreferences.getString("xuanxiangquan","").equals("")){
            fasongquan.setText(sharedPreferences.getString("xuanxiangquan",""));
        }//朋友圈群发送

        TextView qiehuanquan=view.findViewById(R.id.qiehuanquan);
        qiehuanquan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same stored-value flip as the group toggle; an empty preference
                // first becomes "朋友圈发送全部图片".
                String fas= sharedPreferences.getString("xuanxiangquan","");
                if(fas.equals("朋友圈发送全部图片")){
                    fas="朋友圈发送首张图片";
                }else{
                    fas="朋友圈发送全部图片";
                }
                fasongquan.setText(fas);
                Toast.makeText(getActivity(),"已经切换为"+fasongquan.getText().toString(),Toast.LENGTH_SHORT).show();
                editor.putString("xuanxiangquan",fasongquan.getText().toString());
                editor.commit();


            }
        });//朋友圈群切换

        final TextView tkl=view.findViewById(R.id.tkl);
        if(!sharedPreferences.getString("tkl","").equals("")){
            tkl.setText(sharedPreferences.getString("tkl",""));
        }//群发送淘口令

        TextView tklqiehuan=view.findViewById(R.id.tklqiehuan);
        tklqiehuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty preference first becomes "群发送淘口令", and each later tap alternates with
                // "群发送短连接".
                String fas= sharedPreferences.getString("tkl","");
                if(fas.equals("群发送淘口令")){
                    fas="群发送短连接";
                }else{
                    fas="群发送淘口令";
                }
                tkl.setText(fas);
                Toast.makeText(getActivity(),"发送"+tkl.getText().toString(),Toast.LENGTH_SHORT).show();
                editor.putString("tkl",tkl.getText().toString());
                editor.commit();

            }
        });//发送淘口令切换

        final TextView tklquan=view.findViewById(R.id.tklquan);
        if(!sharedPreferences.getString("tklquan","").equals("")){
            tklquan.setText(sharedPreferences.getString("tklquan",""));
        }//朋友圈发送淘口令

        TextView tklqiehuanquan=view.findViewById(R.id.tklqiehuanquan);
        tklqiehuanquan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty preference first becomes "朋友圈发送淘口令", and each later tap alternates with
                // "朋友圈发送短连接".
                String fas= sharedPreferences.getString("tklquan","");
                if(fas.equals("朋友圈发送淘口令")){
                    fas="朋友圈发送短连接";
                }else{
                    fas="朋友圈发送淘口令";
                }
                tklquan.setText(fas);
                Toast.makeText(getActivity(),"发送"+tklquan.getText().toString(),Toast.LENGTH_SHORT).show();
                editor.putString("tklquan",tklquan.getText().toString());
                editor.commit();
                // A sticky post stays held by EventBus, so a subscriber that registers later still
                // receives the last MainMessage; only this toggle posts one.
                EventBus.getDefault().postSticky(new MainMessage("Hello EventBus"));
            }
        });//朋友圈发送淘口令切换


        final TextView quanwangtkl=view.findViewById(R.id.quanwangtkl);
        if(!sharedPreferences.getString("quanwangtkl","").equals("")){
            quanwangtkl.setText(sharedPreferences.getString("quanwangtkl",""));
        }//全网群发送淘口令

        TextView quanwangqh=view.findViewById(R.id.quanwangqh);
        quanwangqh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty preference first becomes "全网发送淘口令", and each later tap alternates with
                // "全网发送短连接".
                String fas= sharedPreferences.getString("quanwangtkl","");
                if(fas.equals("全网发送淘口令")){
                    fas="全网发送短连接";
                }else{
                    fas="全网发送淘口令";
                }
                quanwangtkl.setText(fas);
                Toast.makeText(getActivity(),"发送"+quanwangtkl.getText().toString(),Toast.LENGTH_SHORT).show();
                editor.putString("quanwangtkl",quanwangtkl.getText().toString());
                editor.commit();

            }
        });//全网发送淘口令切换

        final TextView erweima_q=view.findViewById(R.id.erweima_q);
        if(!sharedPreferences.getString("erweima","").equals("")){
            erweima_q.setText(sharedPreferences.getString("erweima",""));
        }//二维码生成
        erweima_q.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between "是" and "否"; an empty preference becomes "是" on the first tap.
                String fas= sharedPreferences.getString("erweima","");
                if(fas.equals("是")){
                    fas="否";
                }else{
                    fas="是";
                }
                erweima_q.setText(fas);
                // The toast text is chosen from the new value, not the old one.
                String t="";
                if(fas.equals("否")){
                    t="取消生成二维码";
                }else{
                    t="确认生成二维码";
                }
                Toast.makeText(getActivity(),t,Toast.LENGTH_SHORT).show();
                editor.putString("erweima",erweima_q.getText().toString());
                editor.commit();

            }
        });//二维码生成切换

        RelativeLayout zidongfa=view.findViewById(R.id.my_zidong);
        zidongfa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(),Automaticactivity.class);
                startActivity(intent);


            }
        });//每日自动发送微信
        // OkHttp's execute blocks, and Android refuses network work on the main thread, so the
        // report-permission check runs on its own thread each time the view is created.
        new Thread(new Runnable() {
            @Override
            public void run() {
                is_baobiao();
            }
        }).start();

        return view;
    }

    /**
     * Builds a fresh client with a 10-second connect timeout and a 20-second read timeout, then
     * posts the token as a form field. On an IOException it only prints the trace and sends no
     * message, so the report row keeps its layout visibility.
     */
    public void is_baobiao(){//是否具备开通报表权限
        String url="https://api.example/front/api/is_baobiao";
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        RequestBody requestBody= new FormBody.Builder()
                .add("token",token)//用户令牌
                .build();
        Request request= new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        try {
            Response response = client.newCall(request).execute();
            // The response body can be read only once, so it is taken as a single string before
            // parsing.
            String responseData = response.body().string();
            Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
            TypeToken<Map<String,Object>> dataType2 = new TypeToken<Map<String,Object>>() {};
            // The TypeToken gives Gson a generic map type, so nested objects such as "data" come
            // back as maps that the handler casts.
            Map<String, Object> dataMap = gson.fromJson(responseData, dataType2.getType());
            Bundle b = new Bundle();
            // The empty Bundle carries nothing; the handler reads only what and obj.
            Message m = new Message();
            m.what = 3;
            m.obj = dataMap;
            m.setData(b);
            handler.sendMessage(m);//将Message对象发送出去
        }catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Every return to this screen records a resume with MobclickAgent and resets the "Zidongfakz"
     * flag to false in the shared file.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(getContext());
        editor.putBoolean("Zidongfakz",false);
        editor.commit();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the onResume call so MobclickAgent sees each visit's start and end.
        MobclickAgent.onPause(getContext());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Shows a focusable, wrap-content popup centered in the window; outside touches do not close
     * it, so only its two buttons dismiss it.
     */
    public void pop(String url){//更新弹窗
        View contentViews = LayoutInflater.from(getActivity()).inflate(R.layout.gengxin, null);
        final PopupWindow mPopWindows = new PopupWindow(contentViews,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindows.setContentView(contentViews);
        mPopWindows.setOutsideTouchable(false);//设置是否可以外部点击
        mPopWindows.setFocusable(true);
        mPopWindows.showAtLocation(contentViews, Gravity.CENTER, 0, 0);//设置弹出框显示的位置

        TextView gengxin=contentViews.findViewById(R.id.gengxin);//更新按钮
        gengxin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download is started before the popup is dismissed; Download itself returns
                // at once because the work runs on a new thread.
                Download(url);
                mPopWindows.dismiss();
            }
        });

        TextView quxiao=contentViews.findViewById(R.id.quxiao);
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindows.dismiss();
            }
        });
    }

    /**
     * Queues the file to the public Downloads folder under "xianrenzhang/weiquanyi.apk" with a
     * visible progress notification. It then passes the id returned by enqueue to listener, and
     * any exception is only printed.
     */
    public void Download(final String url){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadManager.Request request =new  DownloadManager.Request(Uri.parse(url));
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"xianrenzhang/weiquanyi.apk");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    long Id=   downloadManager.enqueue(request);
                    listener(Id);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }).start();


    }

    /**
     * Replaces any earlier receiver before registering a new one, so repeated update taps never
     * leave two receivers active.
     */
    private void listener(final long Id) {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (broadcastReceiver != null) {//上一次下载的监听
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                // ACTION_DOWNLOAD_COMPLETE is broadcast for every finished download, so the id is
                // checked. If enqueue returned 42, a completion for 41 is ignored.
                long ID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (ID == Id) {
                    Intent intents = new Intent(Intent.ACTION_VIEW);
                    // This path must stay identical to the destination set in Download, or the
                    // installer would be pointed at a missing file.
                    intents.setDataAndType(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +"/xianrenzhang/weiquanyi.apk")), "application/vnd.android.package-archive");
                    intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The installer is started with FLAG_ACTIVITY_NEW_TASK, and then this app's
                    // own process is ended.
                    startActivity(intents);
                    // 结束掉当前进程
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        };
        // Registered from the download worker thread, yet onReceive runs on the main thread
        // because no handler is passed.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

    }


    /**
     * Reads the installed versionCode from PackageManager and returns 0 when this package's info
     * cannot be found.
     */
    public static int getVersionCode(Context mContext) {
        int versionCode = 0;
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
return versionCode;
    }



    @Override
    public void onClick(View v) {
        // Dispatches by view id; an id without a case does nothing.
        switch (v.getId()){
            case R.id.xiugaimima:
                Intent intent = new Intent();
                intent.setClass(getContext(),Password.class);
                startActivity(intent);
                break;
            case  R.id.baobiao_r:
                Intent baobiaoIntent = new Intent();
                baobiaoIntent.setClass(getContext(),BaobiaoActivity.class);
                startActivity(baobiaoIntent);
                break;
                case  R.id.shiyongjiaocheng:
                Intent jiaochengIntent = new Intent();
                jiaochengIntent.setClass(getContext(),shiyongjiaocheng.class);
                startActivity(jiaochengIntent);
                    break;
                case R.id.wentizhongxin:
                    Intent wentiIntent = new Intent();
                    wentiIntent.setClass(getContext(),changjianwenti.class);
                    startActivity(wentiIntent);
                    break;
            case R.id.gengxinbanben:
              // The version fetch blocks on the network, so it runs on a new thread for each tap;
              // several taps start several fetches.
              new Thread(new Runnable() {
                   @Override
                  public void run() {
                      get_version();
                  }
              }).start();
                break;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the last completion receiver, if one was registered, so it does not outlive the
        // fragment.
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Posts an empty form to the version endpoint. On success it sends the parsed map under code
     * 2; on an IOException it sends an empty code-2 message, and the handler turns that into the
     * network-error toast.
     */
    public void get_version(){//获取版本
        String url="http://api.example/front/api/get_version";
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        RequestBody requestBody= new FormBody.Builder()
                .build();
        Request request= new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String responseData = response.body().string();
            Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
            TypeToken<Map<String,Object>> dataType2 = new TypeToken<Map<String,Object>>() {};
            Map<String, Object> dataMap = gson.fromJson(responseData, dataType2.getType());
            Bundle b = new Bundle();
            Message m = new Message();
            m.what = 2;
            m.obj = dataMap;
            m.setData(b);
            handler.sendMessage(m);//将Message对象发送出去
        }catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(2);
        }
    }
}
