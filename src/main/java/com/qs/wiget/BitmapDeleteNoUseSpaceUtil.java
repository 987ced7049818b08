/*
 * Trims blank margins from a bitmap: it copies the pixels, turns them to grayscale, counts fully
 * white rows from the top and bottom and fully white columns from the left and right, then copies
 * the remaining rectangle into a new bitmap. The crop is taken from the gray copy, so the result
 * is grayscale; only an image with no non-white pixel at all is returned unchanged, in its
 * original colours.
 */
package com.qs.wiget;

import android.graphics.Bitmap;

public class BitmapDeleteNoUseSpaceUtil {

	/**
	 * Overwrites each entry of pixels in place with an opaque gray of the same weighted
	 * brightness, so the caller's array is changed too, then packs that array into a new RGB_565
	 * bitmap of size w by h.
	 */
	private static Bitmap getGrayImg(int w, int h, int[] pixels) {
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				int pixel = pixels[i * w + j];
				int red = (pixel & 0x00FF0000) >> 16; // 取高两位
				int green = (pixel & 0x0000FF00) >> 8; // 取中两位
				int blue = pixel & 0x000000FF; // 取低两位
				int grayPixel = (int) (0.3 * red + 0.59 * green + 0.11 * blue);
				grayPixel = 0xFF000000 | (grayPixel << 16) | (grayPixel << 8) | grayPixel;
				pixels[i * w + j] = grayPixel;
			}

		}
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bm.setPixels(pixels, 0, w, 0, 0, w, h);
		return bm;
	}

	public static Bitmap deleteNoUseWhiteSpace(Bitmap bm) {
		int[] pixels = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		Bitmap grayImgBitmap = BitmapDeleteNoUseSpaceUtil.getGrayImg(bm.getWidth(), bm.getHeight(), pixels);

		int noUseTopSpace = 0;
		for (int j = 0; j < grayImgBitmap.getHeight(); j++) {
			boolean spaceFinish = false;
			for (int k = 0; k < grayImgBitmap.getWidth(); k++) {
				int pixelInt = grayImgBitmap.getPixel(k, j);
				// A pixel counts as blank only when it reads back as -1, which is opaque pure
				// white; any other gray ends the margin, so near-white noise is kept.
				if (pixelInt == -1) {// 全白色
				} else {
					spaceFinish = true;
					break;
				}
			}
			if (spaceFinish) {
				break;
			} else {
				noUseTopSpace++;
			}
		}
		if (noUseTopSpace == grayImgBitmap.getHeight()) {// 全白色图片，没有可裁剪的内容
			return bm;
		}

		int noUseLeftSpace = 0;
		for (int j = 0; j < grayImgBitmap.getWidth(); j++) {
			boolean spaceEnd = false;
			for (int k = 0; k < grayImgBitmap.getHeight(); k++) {
				int pixelInt = grayImgBitmap.getPixel(j, k);
				if (pixelInt == -1) {// 全白色
				} else {
					spaceEnd = true;
					break;
				}
			}
			if (spaceEnd) {
				break;
			} else {
				noUseLeftSpace++;
			}
		}

		int noUseRightSpace = 0;
		for (int j = grayImgBitmap.getWidth() - 1; j >= 0; j--) {
			boolean spaceEnd = false;
			for (int k = 0; k < grayImgBitmap.getHeight(); k++) {
				int pixelInt = grayImgBitmap.getPixel(j, k);
				if (pixelInt == -1) {// 全白色
				} else {
					spaceEnd = true;
					break;
				}
			}
			if (spaceEnd) {
				break;
			} else {
				noUseRightSpace++;
			}
		}

		int noUseBottomSpace = 0;
		for (int j = grayImgBitmap.getHeight() - 1; j >= 0; j--) {
			boolean spaceFinish = false;
			for (int k = 0; k < grayImgBitmap.getWidth(); k++) {
				int pixelInt = grayImgBitmap.getPixel(k, j);
				if (pixelInt == -1) {// 全白色
				} else {
					spaceFinish = true;
					break;
				}
			}
			if (spaceFinish) {
				break;
			} else {
				noUseBottomSpace++;
			}
		}

		// For example a 100 by 50 image with 10 blank rows on top, 5 at the bottom, 20 blank
		// columns on the left and 30 on the right gives h = 50 - 5 - 10 = 35 and w = 100 - 20 - 30
		// = 50; both stay at least 1, because the all-white case has already returned.
		int h = grayImgBitmap.getHeight() - noUseBottomSpace - noUseTopSpace; // 新生成的图片高
		int w = grayImgBitmap.getWidth() - noUseLeftSpace - noUseRightSpace; // 新生成的图片宽
		int[] pix = new int[w * h];
		int index = 0;
		for (int y = noUseTopSpace; y < noUseTopSpace + h; ++y) {
			for (int x = noUseLeftSpace; x < noUseLeftSpace + w; ++x) {
				pix[index++] = grayImgBitmap.getPixel(x, y);
			}
		}

		return Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888); //生成新的图片
	}

}
