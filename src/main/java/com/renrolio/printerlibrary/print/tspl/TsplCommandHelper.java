/*
 * Turns a bitmap into TSPL printer commands: createTsplCommand builds a whole label job with the
 * Tspl builder, placing labelCount copies of the image side by side on one label, and
 * generateBitmapCommand produces only a BITMAP command string from the packed pixels PrinterUtil
 * returns.
 */
package com.renrolio.printerlibrary.print.tspl;

import android.graphics.Bitmap;

import com.blankj.utilcode.util.LogUtils;
import com.gainscha.sdk2.command.Tspl;
import com.renrolio.printerlibrary.util.PrinterUtil;

import java.nio.charset.StandardCharsets;

public class TsplCommandHelper {

    /**
     * 使用图片构建TSPL命令
     */
    public static byte[] createTsplCommand(Bitmap bitmap, int paperWidth, int paperHeight, int refX, int refY, int labelCount, int labelGapDots) {
       
        //定义纸张和命令
        LogUtils.d("createTsplCommand", paperWidth, paperHeight);
        
        int count = Math.max(1, labelCount); // 至少出 1 张
        // labelGapDots 不能为负数
        int gaps = Math.max(0, labelGapDots);
        // 按 203 dpi 估算：1 mm ≈ 203 dots / 25.4 ≈ 8 dots
        int gapMmFor203 = Math.max(0, Math.round(gaps * 25.4f / 203));
        Tspl tspl = new Tspl();
        tspl.addSize(paperWidth, paperHeight); // 纸张大小
        tspl.addGap(gapMmFor203); // 标签间隙
        tspl.addSpeed(4); // 打印速度
        tspl.addReference(refX, refY);    // 对齐偏移（单位 dot）
        tspl.addDirection(false, false);   // 纸张方向
        tspl.addTear(true);    // 剪切模式开启
        tspl.addPeel(false);    // 剥离模式关闭
        tspl.addCls(); // 清空缓存

        // 循环“复制 count 张”
        for (int i = 0; i < count; i++) {
            // Copies run left to right, each shifted by the image width plus the gap; with a
            // 200-dot image and a 16-dot gap, the second copy starts at x = 216. All copies sit on
            // one label, printed once below.
            int xOffset = i * (bitmap.getWidth() + gaps);
            tspl.addBitmap(xOffset, 0, bitmap, bitmap.getWidth(), Tspl.BITMAP_MODE.OVERWRITE, false);
        }

        tspl.addPrint(1);
        return tspl.getBytes();
    }

    public static String generateBitmapCommand(Bitmap bitmap) {
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        // 将 Bitmap 转换为 1bpp 的二进制数据
        byte[] bitmapData = PrinterUtil.bitmapToTSC(bitmap);

        // 每行的字节数
        int bytesPerRow = (imageWidth + 7) / 8;

        // 构建 TSPL 命令（ISO-8859-1：每个字符即图像数据的一个字节）
        return "BITMAP 0,0," + bytesPerRow + "," + imageHeight + ",0," + new String(bitmapData, StandardCharsets.ISO_8859_1);
    }

}
