/*
 * Decides at startup how stored data reaches the app's current version. init compares the stored
 * version with the target reported by a lazily created Initializer. If they are equal there is
 * nothing to do, and if the stored version is empty the data is built afresh. Otherwise the
 * registration whose target matches is run, with a chain over the entries before it. Custom
 * upgraders named by a string resource are loaded first, and failures end in a dialog offering to
 * rebuild the data while init returns false.
 */
package com.minonix.mobile.init.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.minonix.iportal.CrashHandler;
import com.minonix.iportal.R;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.mobile.init.patches.Initializer;
import com.minonix.mobile.init.patches.Upgrade21;
import com.minonix.mobile.init.patches.Upgrade21_1;
import com.minonix.mobile.init.patches.Upgrade21_2;
import com.minonix.mobile.init.patches.Upgrade21_3;

import java.util.HashMap;
import java.util.Map;

public class Upgrader {
    /**
     * Shared by init and the dialog listener; it is created only when still null, so a value set
     * beforehand is kept.
     */
    public static AbstractInitializer initer = null;

    // 所有的升级项
    protected static UpgraderReg[] regs = {
            new UpgraderReg("20.7", "21", new Upgrade21(), 21393, ""),
            new UpgraderReg("21", "21.1", new Upgrade21_1(), 21393, ""),
            new UpgraderReg("21.1", "21.2", new Upgrade21_2(), 21393, ""),
            new UpgraderReg("21.2", "21.3", new Upgrade21_3(), 21393, "")
    };
    /**
     * Accumulates entries from the configured register across calls; putAll replaces an earlier
     * entry that has the same key.
     */
    protected static Map<String, ICustomUpgrader> customUpgraders = new HashMap<String, ICustomUpgrader>();

    public static boolean init(Context ctx) {
        if (initer == null) {
            initer = new Initializer(ctx);
        }
        String oldVersion = initer.getOldVersion();
        String newVersion = initer.getNewVersion();
        if (oldVersion.equals(newVersion)) {
            Log.i(SeuUtil.SUDY_TAG, "do not need upgrader");
            return true;
        }
        // Reached only when the versions differ; an empty stored version means there is no earlier
        // data, so it is built afresh without any upgrade step.
        if (oldVersion == null || oldVersion.isEmpty()) {
            initer.init();
            return true;
        }
        initCustomUpgraders(ctx); // 初始化自定义升级器
        new AppOperationUtil(ctx).installToNet(null);
        // 找到升级到当前版本的升级项
        UpgraderReg curUpgrader = null;
        int chainPos = -1;
        // The last entry whose target equals the current version wins, and the chain starts at the
        // entry before it. For target 21.3 the match is index 3 and the chain gets 2; a match at
        // index 0 gives a null chain.
        for (int i=0; i<regs.length; i++) {
            if (regs[i].getNewVersion().equals(initer.getNewVersion())) {
                curUpgrader = regs[i];
                chainPos = i-1;
            }
        }

        // If no entry matched, curUpgrader is still null, so this call throws and the general
        // catch below shows the clear-data dialog.
        try {
            curUpgrader.getUpgrader().upgrade(curUpgrader.getFromVersion(), curUpgrader.getNewVersion(), initer,
                    chainPos >= 0 ? new UpgraderChain(chainPos) : null);
            return true;
        } catch (CannotUpgradeException e) {
            // An upgrader that declines leads to the default prompt; unlike the general catch,
            // nothing is logged.
            showDialog(ctx, null);
        } catch (Exception e) { // 所有的操作组无法升级, 提示需要清理数据了
            System.out.println("Update version is wrong : " + initer.getNewVersion());
            CrashHandler.getInstance().saveLog(e);
            showDialog(ctx, "很抱歉升级过程发生了不可逆转的未知错误, 需要清理数据才能继续升级");
        }
        return false;
    }

    private static void initCustomUpgraders(Context context) {
        String classNameOfCustomUpgraderRegister = context.getString(R.string.customUpgraderRegister);
        if (!classNameOfCustomUpgraderRegister.isEmpty()) {
            ICustomUpgraderRegister register = null;
            try {
                // The named class needs a public no-argument constructor and must implement
                // ICustomUpgraderRegister. Any failure here, including a wrong type, is printed
                // and the register is skipped. Exceptions thrown by getCustomUpgraders itself are
                // not caught and leave init.
                Class<?> clazz = Class.forName(classNameOfCustomUpgraderRegister);
                register = (ICustomUpgraderRegister) clazz.newInstance();
            } catch (Exception e) {
                System.out.println("customUpgraderRegister配置不正确" + classNameOfCustomUpgraderRegister);
            }
            if (register != null) {
                customUpgraders.putAll(register.getCustomUpgraders(context));
            }
        }
    }

    /**
     * A null msg shows the default clear-data prompt. Confirming clears the data by building it
     * afresh at the current version; cancelling only dismisses the dialog.
     */
    private static void showDialog(Context ctx, String msg) {
        AlertDialog dialog = new AlertDialog.Builder(ctx).create();
        dialog.setTitle("提示");
        String tips = "版本更新需要清理数据，是否继续？";
        if(msg != null) tips = msg;
        DialogInterface.OnClickListener clearDataListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons, so which tells them apart.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    initer.init();
                }
                dialog.dismiss();
            }
        };
        dialog.setMessage(tips);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",  clearDataListener);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", clearDataListener);
        dialog.show();
    }

}
