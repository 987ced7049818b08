package com.renrolio.printerlibrary.print;

import android.graphics.Bitmap;

/**
 * One item of a print job: a text with its size, alignment and weight, or an image.
 * For example {@code new PrintInfo().text().align(1).bold(true).build("Title\n")}.
 */
public class PrintInfo {

    boolean image;
    int size = 3;
    int align;
    boolean bold;
    boolean labelEnable;
    String text;
    Bitmap bitmap;

    public PrintInfo text() {
        image = false;
        return this;
    }

    public PrintInfo image() {
        image = true;
        return this;
    }

    /** A size code: 0-3 normal (1 and 2 the small font), 4-8 larger, 80 double height. */
    public PrintInfo size(int size) {
        this.size = size;
        return this;
    }

    /** 0 left, 1 centre, 2 right. */
    public PrintInfo align(int align) {
        this.align = align;
        return this;
    }

    public PrintInfo bold(boolean bold) {
        this.bold = bold;
        return this;
    }

    /** On a text item: after it the printer feeds to the start of the next label. */
    public PrintInfo labelEnable(boolean labelEnable) {
        this.labelEnable = labelEnable;
        return this;
    }

    public PrintInfo build(String text) {
        this.text = text;
        return this;
    }

    public PrintInfo build(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }
}
