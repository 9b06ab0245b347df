/*
 * Shows the settings screen and wires its four preferences. A checkbox mirrors the auto-save flag
 * kept by Utils. Feedback opens FEEDBACK_URL in a viewer. Check-update fetches the latest version
 * string and then posts message 1 to the Handler. About shows a dialog. The Handler compares the
 * fetched version with the version_num resource and offers a download. Accepting shows pBar,
 * downloads on a background thread and hands the file to a VIEW intent. initKey must run before
 * initKeyListener, because the listeners are attached to the preferences that initKey looks up.
 */
package com.tencent.qqvision.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.tencent.qqvision.R;
import com.tencent.qqvision.util.GlobalData;
import com.tencent.qqvision.util.Utils;

import java.io.File;

/**
 * 设置。
 */
public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener
{
    private CheckBoxPreference pictureCheckBoxPreference = null;
    private PreferenceScreen feedbackPreferenceScreen = null;
    private PreferenceScreen checkUpdatePreferenceScreen = null;
    private PreferenceScreen aboutPreferenceScreen = null;
    private Button settingFinishButton = null;
    /**
     * Created anew each time the user accepts the update, shown by getNewVersionFile, and
     * cancelled either by openFile or by the failure runnable.
     */
    public ProgressDialog pBar;
    /**
     * pastVersion comes from the version_num string resource, nowVersion from the server; a null
     * nowVersion is treated as a failed fetch.
     */
    private String pastVersion, nowVersion;
    /**
     * Built on every check-update click and cancelled either by the Handler or by the no-network
     * branch.
     */
    private ProgressDialog checkProgressDialog = null;

    /**
     * Created in onCreate on the UI thread, so its messages are handled there; only what == 1 is
     * acted on.
     */
    private Handler handler = null;

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        // A window feature must be requested before any content is added, so this comes before
        // super.onCreate and addPreferencesFromResource; setFeatureInt can only install the title
        // layout afterwards.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.setting_title);
        initKey();
        initKeyListener();

        // 更新
        handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                case 1:
                    // 取消检测进度条
                    checkProgressDialog.cancel();
                    // getLastVersionNum yielded null, so the user sees the no-update-network toast
                    // instead of a comparison.
                    if (nowVersion == null)
                    {
                        Toast.makeText(SettingActivity.this, getResources().getString(R.string.noUpdateNetwork),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // 自动升级
                        pastVersion = getResources().getString(R.string.version_num);
                        Log.d("pastVersion", "pastVersion: " + pastVersion);
                        // Any textual difference counts as an update: "1.1" against "1.2" opens
                        // the dialog, while equal strings show the up-to-date toast.
                        if (pastVersion != null && !pastVersion.equals(nowVersion))
                        {
                            Dialog dialog = new AlertDialog.Builder(SettingActivity.this).setIcon(R.drawable.icon) // 图标
                                    .setTitle(getResources().getString(R.string.versionUpdate)).setMessage(
                                            getResources().getString(R.string.findNewVersion)).setPositiveButton(
                                            getResources().getString(R.string.button_update),
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    pBar = new ProgressDialog(SettingActivity.this);
                                                    pBar.setIcon(R.drawable.icon);
                                                    pBar.setTitle(getResources().getString(R.string.versionUpdate));
                                                    pBar.setMessage(getResources().getString(
                                                            R.string.downloadingNewVersion));
                                                    pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                    // getNewVersionFile shows pBar itself, so the dialog
                                                    // is only configured here.
                                                    getNewVersionFile(GlobalData.NEW_APK_URL);
                                                }
                                            }).setNegativeButton(
                                            getResources().getString(R.string.button_update_late),
                                            new DialogInterface.OnClickListener()
                                            {
                                                // "Later" only closes the dialog; nothing is
                                                // remembered, so the next check asks again.
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {

                                                }
                                            }).create();
                            dialog.show();
                        }
                        else
                        {
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.nowVersionNew),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });
    }

    protected void onDestroy()
    {
        Log.d("onDestroy", "onDestroy");
        super.onDestroy();
    }

    protected void onStop()
    {
        Log.d("onStop", "onStop");
        super.onStop();
    }

    /**
     * 初始化控件。
     */
    private void initKey()
    {
        settingFinishButton = (Button) findViewById(R.id.setting_finish);
        settingFinishButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The finish button in the title bar behaves exactly like the back key.
                SettingActivity.this.onBackPressed();
            }
        });
        // These keys must match the preferences XML; findPreference returns null for an unknown
        // key, which would fail in initKeyListener.
        pictureCheckBoxPreference = (CheckBoxPreference) findPreference("save_picture_preference");
        feedbackPreferenceScreen = (PreferenceScreen) findPreference("preference_tencent_feedback");
        checkUpdatePreferenceScreen = (PreferenceScreen) findPreference("preference_tencent_checkUpdate");
        aboutPreferenceScreen = (PreferenceScreen) findPreference("preference_tencent_about");

        // The checkbox shows the flag stored by Utils, overriding whatever value the preference
        // itself had persisted.
        if (Utils.isAutoSave(this))
        {
            pictureCheckBoxPreference.setChecked(true);
        }
        else
        {
            pictureCheckBoxPreference.setChecked(false);
        }
    }

    /**
     * 事件监听。
     */
    private void initKeyListener()
    {
        pictureCheckBoxPreference.setOnPreferenceChangeListener(this);
        feedbackPreferenceScreen.setOnPreferenceClickListener(this);
        checkUpdatePreferenceScreen.setOnPreferenceClickListener(this);
        aboutPreferenceScreen.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // The branches are chosen by preference key; a key that matches no branch is still
        // reported as handled.
        if (preference.getKey().equals("preference_tencent_feedback"))
        {
            Uri uri = Uri.parse(GlobalData.FEEDBACK_URL);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);

        }
        else if (preference.getKey().equals("preference_tencent_checkUpdate"))
        {
            // A new dialog is made on every click, and it is cancellable so the user can dismiss a
            // slow check.
            checkProgressDialog = new ProgressDialog(this);
            checkProgressDialog.setMessage(getResources().getString(R.string.versionUpdating));
            checkProgressDialog.setCancelable(true);
            checkProgressDialog.show();
            if (Utils.isNetworkConnected(this))
            {
                // The version is fetched inside this click callback, and the dialog stays up until
                // message 1 is processed.
                nowVersion = Utils.getLastVersionNum(this, GlobalData.LAST_VERSION_NUM_URL, true);

                Log.d("nowVersion", "nowVersion: " + nowVersion);
                // Posting rather than calling defers the result handling to the next turn of the
                // UI message loop.
                handler.sendEmptyMessage(1);
            }
            else
            {
                checkProgressDialog.cancel();
                Toast.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            }
        }
        else if (preference.getKey().equals("preference_tencent_about"))
        {
            showMessage(getResources().getString(R.string.about), getResources().getString(R.string.about_info));
        }
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {

        // The cast relies on the fact that only the Boolean checkbox is registered for change
        // events in initKeyListener.
        Boolean value = (Boolean) newValue;
        if (preference.getKey().equals("save_picture_preference"))
        {
            if (value)
            {
                Utils.setAutoSave(this, true);
            }
            else
            {
                Utils.setAutoSave(this, false);
            }
        }
        // Returning true lets the CheckBoxPreference accept and store the new state as well.
        return true;
    }

    /**
     * 弹出对话框
     * 
     * @param title
     *            对话框标题
     * @param mess
     *            对话框消息
     */
    private void showMessage(String title, String mess)
    {
        // The body of the dialog is the inflated about layout; the title goes on the builder.
        View view = LayoutInflater.from(this).inflate(R.layout.about, null);
        final AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setView(view);
        // Builder.show creates and displays the dialog in one step, so no reference to it is kept.
        build.setIcon(R.drawable.icon).setTitle(title).show();
    }

    /**
     * 下载新版本
     * 
     * @param newVersionPath
     *            新版本下载地址
     */

    private void getNewVersionFile(final String newVersionPath)
    {

        // pBar is shown on the UI thread before the worker starts, so it is already visible while
        // the download runs.
        pBar.show();
        try
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    // 提示和关闭进度条需在主线程执行
                    Runnable failed = new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(SettingActivity.this, "新版本下载失败", Toast.LENGTH_LONG).show();// 新版本下载失败
                            pBar.cancel();
                        }
                    };
                    // getDataSource runs on the worker thread; a null file and a thrown exception
                    // both lead to the same failure runnable.
                    try
                    {
                        File file = Utils.getDataSource(newVersionPath);
                        if (file != null)
                        {
                            // On success openFile cancels pBar and starts the viewer for the
                            // downloaded file.
                            openFile(file);
                        }
                        else
                        {
                            runOnUiThread(failed);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("Error", e.getMessage(), e);
                        runOnUiThread(failed);
                    }
                }
            };
            // The download runs on a new thread, so the click callback returns at once.
            new Thread(r).start();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 打开该文件
     * 
     * @param f
     *            要打开的文件
     */
    private void openFile(File f)
    {
        // pBar is cancelled before the viewer starts, so it does not stay over the installer
        // screen.
        pBar.cancel();
        Intent intent = new Intent();
        // NEW_TASK lets the viewer activity start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        /* 设置intent的Action属性 */
        intent.setAction(Intent.ACTION_VIEW);
        /* 获取文件file的MIME类型 */
        String type = Utils.getMIMEType(f);
        /* 设置intent的data和Type属性。 */
        intent.setDataAndType(/* uri */Uri.fromFile(f), type);
        /* 跳转 */
        startActivity(intent);
    }

}
