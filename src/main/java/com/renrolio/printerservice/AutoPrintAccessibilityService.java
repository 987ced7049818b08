/*
 * Accessibility service that watches window events from the system print packages in
 * PRINT_PACKAGES and, when one of them is active, clicks the "热敏打印" printer entry and then a print
 * button in that window. onServiceConnected sets at runtime which events arrive;
 * onAccessibilityEvent filters them by package and runs autoSelectPrinter and then clickNodeByText
 * on the same root node. openSettings and isEnabled are static helpers for sending the user to the
 * accessibility settings and for checking whether the service is turned on.
 */
package com.renrolio.printerservice;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AutoPrintAccessibilityService extends AccessibilityService {
    private static final String TAG = "AutoPrintA11y";

    // 常见系统打印包名（按需增减）
    private static final Set<String> PRINT_PACKAGES = new HashSet<>(Arrays.asList(
            "com.android.printspooler",
            "com.google.android.printservice",
            "com.android.bips"
    ));

    // 常见“打印”按钮文案（按需增减）
    private static final List<String> PRINT_TEXTS = Arrays.asList("打印", "Print", "print");

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        CharSequence pkg = event.getPackageName();
        if (pkg == null) return;
        String p = pkg.toString();
        // onServiceConnected subscribes to all packages, so events from every other app end here.
        if (!PRINT_PACKAGES.contains(p)) return;

        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        Log.d(TAG, "Print dialog detected: " + p);

        // 第一步：自动选择"热敏打印"打印机
        autoSelectPrinter(root);

        // 第二步：点击打印按钮
        for (String label : PRINT_TEXTS) {
            // Labels are tried in list order and the loop stops at the first one clickNodeByText
            // reports as clicked, so at most one print button is pressed per event.
            // findAccessibilityNodeInfosByText matches by contained text ignoring case, so "Print"
            // and "print" can find the same nodes.
            if (clickNodeByText(root, label)) {
                Log.d(TAG, "Auto-clicked: " + label);
                break;
            }
        }

        // Both steps search this one root snapshot, so it is recycled only after the print-button
        // loop.
        root.recycle();
    }

    /**
     * 查找并点击"热敏打印"打印机选项
     */
    private void autoSelectPrinter(AccessibilityNodeInfo root) {
        // Every node whose text contains "热敏打印" is clicked, either itself when clickable or
        // through a clickable parent; a node with neither is skipped.
        List<AccessibilityNodeInfo> printerNodes = root.findAccessibilityNodeInfosByText("热敏打印");
        if (printerNodes != null) {
            for (AccessibilityNodeInfo node : printerNodes) {
                if (node.isClickable()) {
                    node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    Log.d(TAG, "Auto-selected printer: 热敏打印");
                } else {
                    AccessibilityNodeInfo parent = node.getParent();
                    if (parent != null && parent.isClickable()) {
                        parent.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        Log.d(TAG, "Auto-selected printer (via parent): 热敏打印");
                        parent.recycle();
                    }
                }
                node.recycle();
            }
        }
    }

    /**
     * 根据文本点击节点：优先精确匹配，然后父级可点，最后直接点击节点本身。
     */
    private boolean clickNodeByText(AccessibilityNodeInfo root, String text) {
        // Returns true as soon as a click is issued, leaving later matches alone; false when
        // nothing matches or no attempt succeeds.
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(text);
        if (nodes == null || nodes.isEmpty()) return false;

        for (AccessibilityNodeInfo n : nodes) {
            // 1. 精确匹配检查
            if (n.isClickable() && n.getText() != null && n.getText().toString().trim().equals(text)) {
                n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                n.recycle();
                return true;
            }

            // 2. 向上查找可点击父级
            AccessibilityNodeInfo p = n.getParent();
            if (p != null) {
                if (p.isClickable()) {
                    p.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    p.recycle();
                    n.recycle();
                    return true;
                }
                p.recycle();
            }
            // 3. 尝试直接点击找到的节点（如果它虽然不被标记为 isClickable 但有 Action）
            if (n.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                n.recycle();
                return true;
            }
            n.recycle();
        }
        return false;
    }

    @Override
    public void onInterrupt() {
        Log.w(TAG, "onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected");

        // 运行时补配置
        AccessibilityServiceInfo info = getServiceInfo();
        // getServiceInfo can return null; a new info object is filled instead so setServiceInfo
        // still applies this configuration.
        if (info == null) info = new AccessibilityServiceInfo();
        info.packageNames = null; // 监听所有包名
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED; // = 2080
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Events of one type are delivered at most every 100 ms, which limits how often the dialog
        // is rescanned while its content changes.
        info.notificationTimeout = 100L;
        info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        setServiceInfo(info);
    }

    // 工具方法：跳转到系统“无障碍”设置页，便于引导用户开启服务
    public static void openSettings(Context ctx) {
        Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    // 工具方法：判断本服务是否已开启
    public static boolean isEnabled(Context ctx) {
        ComponentName cn = new ComponentName(ctx, AutoPrintAccessibilityService.class);
        String flat = cn.flattenToShortString(); // com.xxx/.AutoPrintAccessibilityService
        String enabled = Settings.Secure.getString(
                ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // 系统可能保存简写或完整类名（com.xxx/com.xxx.AutoPrintAccessibilityService）
        return enabled != null && (enabled.contains(flat) || enabled.contains(cn.flattenToString()));
    }
}
