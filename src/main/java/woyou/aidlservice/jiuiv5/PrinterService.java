/*
 * Android bound service that answers a printer AIDL interface by forwarding some of its calls to
 * the PrintManager singleton. onCreate initialises that manager before any client binds, and
 * onBind hands every client the same binder field. The printing methods share one pattern: log,
 * call PrintManager, then report through the optional callback, with onRunResult on success or
 * onRaiseException with code 1 and the exception message on failure. Identity queries answer with
 * fixed strings, and printPdf checks its path before handing the file to PdfPrintHelper.
 */
package woyou.aidlservice.jiuiv5;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.renrolio.printerlibrary.print.PrintManager;
import com.renrolio.printerservice.PdfPrintHelper;
import com.renrolio.printerservice.R;

import java.io.File;

public class PrinterService extends Service {
	private static final String TAG = "PrinterService";

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "PrinterService onCreate");
		// 初始化打印管理器
		PrintManager.get().init();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "PrinterService onBind");
		return binder;
	}

	/**
	 * Created once with the service instance and returned by every onBind, so its methods can use
	 * the enclosing service, as printPdf does with getResources.
	 */
	private final IWoyouService.Stub binder = new IWoyouService.Stub() {
		@Override
		public int updatePrinterState() throws RemoteException {
			return 1;
		}

		@Override
		public void printerInit(ICallback callback) throws RemoteException {
			Log.d(TAG, "printerInit");
		}

		@Override
		public void printerSelfChecking(ICallback callback) throws RemoteException {
			Log.d(TAG, "printerSelfChecking");
		}

		@Override
		public String getPrinterVersion() throws RemoteException {
			Log.d(TAG, "getPrinterVersion");
			return "1.0";
		}

		@Override
		public String getPrinterSerialNo() throws RemoteException {
			Log.d(TAG, "getPrinterSerialNo");
			return "IDY000001";
		}

		@Override
		public String getPrinterModal() throws RemoteException {
			Log.d(TAG, "getPrinterModal");
			return "RenroLioPrinter";
		}

		@Override
		public String getServiceVersion() throws RemoteException {
			Log.d(TAG, "getServiceVersion");
			return "V4.1.2";
		}

		@Override
		public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
			Log.d(TAG, "printBitmap");
			try {
				// Callers may pass a null callback, so each report is guarded; a RemoteException
				// thrown by onRunResult is also caught below, so a client whose callback fails can
				// then receive onRaiseException as well.
				PrintManager.get().printImage(bitmap, false, 0);
				if (callback != null) {
					callback.onRunResult(true);
				}
			} catch (Exception e) {
				Log.e(TAG, "printBitmap error", e);
				if (callback != null) {
					callback.onRaiseException(1, e.getMessage());
				}
			}
		}

		@Override
		public void printText(String text, ICallback callback) throws RemoteException {
			Log.d(TAG, "printText:" + text);
			try {
				PrintManager.get().printText(text);
				if (callback != null) {
					callback.onRunResult(true);
				}
			} catch (Exception e) {
				Log.e(TAG, "printText error", e);
				if (callback != null) {
					callback.onRaiseException(1, e.getMessage());
				}
			}
		}

		@Override
		public void printOriginalText(String text, ICallback callback) throws RemoteException {
		}

		@Override
		public void printTextWithFont(String text, String typeFace, float fontSize, ICallback callback)
				throws RemoteException {
		}

		@Override
		public void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign, ICallback callback)
				throws RemoteException {
		}

		@Override
		public void printColumnsString(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign, ICallback callback)
				throws RemoteException {
		}

		@Override
		public void lineWrap(int lines, ICallback callback) throws RemoteException {
			Log.d(TAG, "lineWrap:" + lines);
			try {
				StringBuilder builder = new StringBuilder();
				// For example lines = 3 sends "\n\n\n"; zero or a negative count sends an empty
				// string to printText.
				for (int i = 0; i < lines; i++) {
					builder.append("\n");
				}
				PrintManager.get().printText(builder.toString());
				if (callback != null) {
					callback.onRunResult(true);
				}
			} catch (Exception e) {
				// Unlike the other printing methods, this failure path reports to the callback
				// without logging the exception.
				if (callback != null) {
					callback.onRaiseException(1, e.getMessage());
				}
			}
		}

		@Override
		public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
			// The length log tolerates null data, but the array itself is passed to printByte as
			// it arrives.
			Log.d(TAG, "sendRAWData length=" + (data == null ? 0 : data.length));
			try {
				PrintManager.get().printByte(data);
				if (callback != null) {
					callback.onRunResult(true);
				}
			} catch (Exception e) {
				Log.e(TAG, "sendRAWData error", e);
				if (callback != null) {
					callback.onRaiseException(1, e.getMessage());
				}
			}
		}

		@Override
		public boolean postPrintData(String order, byte[] data, int timeout, int type) throws RemoteException {
			return false;
		}

		@Override
		public void print2DCode(String data, int symbology, int height, int cellSize, ICallback callback)
				throws RemoteException {
		}

		@Override
		public void setAlignment(int alignment, ICallback callback) throws RemoteException {
			Log.d(TAG, "setAlignment:" + alignment);
		}

		@Override
		public void setPrinterStyle(int key, int value) throws RemoteException {
		}

		@Override
		public void setFontSize(float fontSize, ICallback callback) throws RemoteException {
			Log.d(TAG, "setFontSize:" + fontSize);
		}

		@Override
		public void setFontName(String typeface, ICallback callback) throws RemoteException {
			Log.d(TAG, "setFontName:" + typeface);
		}

		@Override
		public void printQRCode(String data, int size, int gravity, ICallback callback) throws RemoteException {
			Log.d(TAG, "printQRCode:" + data);
			try {
				// Only data is forwarded; size and gravity do not affect this call.
				PrintManager.get().printQRCode(data);
				if (callback != null) {
					callback.onRunResult(true);
				}
			} catch (Exception e) {
				Log.e(TAG, "printQRCode error", e);
				if (callback != null) {
					callback.onRaiseException(1, e.getMessage());
				}
			}
		}

		@Override
		public void printBarCode(String data, int symbology, int height, int width, int textposition,
				ICallback callback) throws RemoteException {
			Log.d(TAG, "printBarCode:" + data);
			try {
				// Only data reaches printBarCode; symbology, height, width and textposition are
				// not used here.
				PrintManager.get().printBarCode(data);
				if (callback != null) {
					callback.onRunResult(true);
				}
			} catch (Exception e) {
				Log.e(TAG, "printBarCode error", e);
				if (callback != null) {
					callback.onRaiseException(1, e.getMessage());
				}
			}
		}

		@Override
		public void printBitmapCustom(Bitmap bitmap, int type, ICallback callback) throws RemoteException {
		}

		@Override
		public int getPrinterBBMDistance() throws RemoteException {
			return 0;
		}

		@Override
		public int getPrinterPaper() throws RemoteException {
			return 0;
		}

		@Override
		public int getPrinterDensity() throws RemoteException {
			return 0;
		}

		@Override
		public int getPrinterMode() throws RemoteException {
			return 0;
		}

		@Override
		public int getOpenDrawerTimes() throws RemoteException {
			return 0;
		}

		@Override
		public int getCutPaperTimes() throws RemoteException {
			return 0;
		}

		@Override
		public int getPrintedLength() throws RemoteException {
			return 0;
		}

		@Override
		public void openDrawer(ICallback callback) throws RemoteException {
		}

		@Override
		public void enterPrinterBuffer(boolean clear) throws RemoteException {
		}

		@Override
		public void exitPrinterBuffer(boolean commit) throws RemoteException {
		}

		@Override
		public void commitPrinterBuffer() throws RemoteException {
		}

		@Override
		public void cutPaper(ICallback callback) throws RemoteException {
		}

		@Override
		public boolean getDrawerStatus() throws RemoteException {
			return false;
		}

		@Override
		public void tax(byte[] tax, ITax callback) throws RemoteException {
		}

		@Override
		public int getFirmwareStatus() throws RemoteException {
			return 0;
		}

		@Override
		public void printPdf(String path, ICallback callback) throws RemoteException {
			Log.d(TAG, "printPdf:" + path);
			try {
				// Path checks come first, so an empty or missing file is reported through the
				// callback without reaching the PDF helper; with no callback the call just
				// returns.
				if (path == null || path.isEmpty()) {
					if (callback != null) {
						callback.onRaiseException(1, "PDF path is empty");
					}
					return;
				}

				File file = new File(path);
				if (!file.exists()) {
					if (callback != null) {
						callback.onRaiseException(1, "PDF file not found: " + path);
					}
					return;
				}

				// The helper's boolean goes straight to onRunResult, so unlike the other methods a
				// false outcome arrives as a normal result rather than through onRaiseException;
				// the drawable id is passed along with the service's resources.
				boolean success = PdfPrintHelper.printPdf(file, getResources(), R.drawable.printtest);
				if (callback != null) {
					callback.onRunResult(success);
				}
			} catch (Exception e) {
				Log.e(TAG, "printPdf error", e);
				if (callback != null) {
					callback.onRaiseException(1, e.getMessage());
				}
			}
		}

		@Override
		public void commitPrinterBufferWithCallback(ICallback callback) throws RemoteException {
		}

		@Override
		public void exitPrinterBufferWithCallback(boolean commit, ICallback callback) throws RemoteException {
		}
	};
}
