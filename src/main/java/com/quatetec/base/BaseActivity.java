/*
 * Because EventBus registration happens before initView and initData, events posted while a screen
 * sets itself up already reach it. onDestroy undoes the registration only when it was made. The
 * loading dialog is created once per activity and then reused, and deviceConnect records the
 * chosen name in App before starting the agent's connection.
 */
package com.quatetec.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.midera.tqlpencomm.PenCommAgent;
import com.quatetec.app.App;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's screens: layout, views and data in that order, EventBus for those marked
 * with @BindEventBus, and the loading and connecting helpers they share.
 */
public abstract class BaseActivity extends Activity {

    protected Context mContext;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getLayoutId());
        if (getClass().isAnnotationPresent(BindEventBus.class)) {
            EventBus.getDefault().register(this);
        }
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    protected abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public void showLoadingDialog(Context context, String message) {
        // The context argument is used only when the dialog is first created; later calls just
        // change the message.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void dialogShow(Dialog dialog) {
        dialog.show();
    }

    public void dialogCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    public void deviceConnect(String name, String address) {
        // The name is stored here because App ignores the name the pen reports later.
        App.mDeviceName = name;
        PenCommAgent.GetInstance(getApplication()).connect(address);
    }
}
