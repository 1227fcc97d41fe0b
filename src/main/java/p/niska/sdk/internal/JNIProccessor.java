/*
 * Wraps a native image-processing library, loaded as "gallifrey", for camera frames and related
 * decoding, crypto and configuration calls. The static initializer loads the library and creates a
 * shared ParameterStore. getInstanceWthConfig builds one shared processor: it first waits for a
 * background copy of the bundled "Gallifrey" asset folder into app storage, then calls initalize.
 * Later calls replace the config and call updateConfig, and every call ends with updateSession.
 * ProcessorOutput carries per-frame results keyed by a timestamp-plus-random id, which names its
 * image files and is passed to native waitForID and getRemoteInfo. Reject and preview flags and
 * backup name prefixes are process-wide atomics, and locked items are stored with timestamps in
 * shared preferences.
 */
package p.niska.sdk.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import app.log.Logger;
import app.camera2.ParameterStore;
import app.camera2.AppContextHolder;

import com.getkeepsafe.relinker.ReLinker;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class JNIProccessor extends Observable {
	public static final String TooDark = "TooDark";
	public static final String TooBright = "TooBright";
	public static final String TooBlur = "TooBlur";
	public static final String Lock = "Lock";
	public static final String InvalidOrientation = "InvalidOrientation";
	public static final String NoThreshold = "NoThreshold";
	public static final String NotCertiEye = "NotCertiEye";
	public static final String NoConnection = "NoConnection";
	public static final String Corrupted = "Corrupted";
	public static final String TooCurve = "TooCurve";
	public static final String Problematic = "Problematic";

	/**
	 * Set only by the one-argument getInstanceWthConfig; getInstance returns it and gives null
	 * before the first such call.
	 */
	private static JNIProccessor mInstance;
	private static ParameterStore manager;

	/**
	 * Process-wide flags held in AtomicBoolean, so a write from one thread is seen by readers on
	 * camera or UI threads; they change only through enableRejectMode and enablePreviewMode.
	 */
	private static AtomicBoolean isRejectMode = new AtomicBoolean(false);
	private static AtomicBoolean isPreviewMode = new AtomicBoolean(false);

    /**
     * Read by createFileNameForSavingImage; while empty, backup names start directly with "_app_".
     */
    private static AtomicReference<String> backupFilenamePrefix = new AtomicReference<>("");
	private static AtomicReference<String> backupFolderNamePrefix = new AtomicReference<>("");

	public static class  RejectDisplayMode {
		public static final String TOO_DARK = "TOO_DARK";
		public static final String TOO_BLUR = "TOO_BLUR";
	}

	public static class  ReferenceResultType {
		public static final String CAPTURE_IMAGE = "CAPTURE_IMAGE";
		public static final String PAN_LEFT = "PAN_LEFT";
		public static final String PAN_RIGHT = "PAN_RIGHT";
		public static final String TILT_DOWN = "TILT_DOWN";
		public static final String TILT_UP = "TILT_UP";
		public static final String DOWNLOADING = "DOWNLOADING";
		public static final String MOVE_FARTHER = "MOVE_FARTHER";
		public static final String MOVE_CLOSER = "MOVE_CLOSER";
		public static final String HOLD_STEADY = "HOLD_STEADY";
		public static final String AVOID_GLARE = "AVOID_GLARE";
		public static final String RETRY = "RETRY";
	}

	/**
	 * Exact type names that ProcessorOutput.isQRCode treats as QR codes, matched with equals.
	 */
	private static List<String> QRCodeType = Arrays.asList("SuperQR", "MiniSuperQR", "TinySuperQR");

	static {
		// ReLinker is used when an app context exists; any Throwable from that path falls back to
		// a plain System.loadLibrary. On the no-context path a link failure is an Error, not an
		// Exception, so the inner catch skips it and the outer catch runs the plain load again.
		try {
			if (AppContextHolder.INSTANCE.hasContext())
				ReLinker.loadLibrary(AppContextHolder.INSTANCE.getContext(), "gallifrey");
			else {
				try {
					System.loadLibrary("gallifrey");
				} catch (Exception e) {
				}
			}
		} catch (Throwable e){
			System.loadLibrary("gallifrey");
		}
		// Created once when the class initializes, after the library load, and shared through
		// getGlobalConfigCameraManager.
		manager = new ParameterStore();
	}

	/**
	 * Becomes true only after native initalize returns in getInstanceWthConfig.
	 */
	private AtomicBoolean initialized = new AtomicBoolean(false);
	public long handle = 0;
	/**
	 * Held weakly so the processor does not keep the callback's owner alive;
	 * callReferenceSquareDetected dereferences it on each call.
	 */
	public WeakReference<Callback> callback;
	public String value;
	private static final String TAG = JNIProccessor.class.getSimpleName();
	public static native boolean load_remote_config(String settingPath, String deviceName, byte[] pem);
	public static native String get_token();
	public static native void save_server_type(String serverType);
	public static native void save_ref_cdn(String store);
	public static native void save_fallback_cdn(String store);
	public static native void save_data_cdn(String store);
	public static native void save_using_chinese_api(boolean flag);
	/**
	 * waitForID and getRemoteInfo take a ProcessorOutput id; ProcessorOutput calls both with its
	 * own UUID.
	 */
	public native void waitForID(String uuid);
	public native void initalize();
	private native String getRemoteInfo(String uuid);
	public native ProcessorOutput processPreviewFrame(ImageHolder rgbdata, boolean forcePreview);
	public native void savePreviewImage();
	public native ProcessorOutput reAuthenticate();
	public native void setForceSaveImageOnce();
	public native boolean checkOCR(String ocrData, String path);
	public native void close();
	public native ActiveStatus getCTFActiveStatus(String path);
	public native int getMOHActiveStatus(String path);

	public native void fillThumbnail(ProcessorOutput output);

	public static class ActiveStatus{
	    public int status;
	    public String dimension;
    }

	/**
	 * Settings stored as mConfig. getInstanceWthConfig forces whole to false when creating a
	 * processor, getOptimalPixel returns calculatedOptimalPixel, createFileNameForSavingImage uses
	 * deviceName, and updateCenterRatio rewrites centerRatio.
	 */
	public static class ProcessorConfig {
		public String mark_status;
		public String deviceName;
		public String hardcode_device_name;
		public double hardcode_min_pixel_ratio;
		public double hardcode_max_pixel_ratio;
		public String vender;
		public double centerRatio;
        public double centerRatioY;
        public boolean save_superqr_preview_image;
		public int hardcode_optimal_pixel;
		public int hardcode_optimal_preview_pixel;
		public int calculatedOptimalPixel;
		public int estimatedOptimalPixel;
		public int previewWidth;
		public int previewHeight;
		public int captureWidth;
		public int captureHeight;
		public int captureScale;
		public boolean saveImages;
		public boolean infoOnly;
		public boolean disableSD;
		public boolean whole;
		public boolean abnormal_capture;
		public int zoom;
		public boolean skip_barcode;
		public boolean use_tflite;
		public boolean restrict_minimal_distance;
		public boolean screen_detector_mode;
		public int screen_detector_ratio;
		public boolean debug;
		public boolean supported;
		public boolean relax_max_ratio;
		public boolean relax_mark_ratio;
		public boolean relax_mark_ratio_color;
	}


	/**
	 * copyAsset is initialized the first time LazyCopyHolder is used, which the JVM does once and
	 * under a lock. The copy therefore starts at most once per process, and every asyncCopyAsset
	 * caller receives the same Future.
	 */
	public static class LazyCopyHolder {
	    public static final Future<Object> copyAsset = _asyncCopyAsset();

		private LazyCopyHolder() {
		}

		public static Future<Object> _asyncCopyAsset() {
			final Callable<Object> copyAllAssetAsyncCallable = new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					copyAllAsset();
					return null;
				}
			};
			// The task runs on its own new thread. get on the returned task blocks until
			// copyAllAsset returns, and because copyAllAsset catches Exception itself, a failed
			// copy still completes the future normally.
			FutureTask futureTask = new FutureTask<Object>(copyAllAssetAsyncCallable);
			Thread thread = new Thread(futureTask);
			thread.start();
			return futureTask;
		}

		public static void copyAllAsset() {
		    try {
            // The old copy is removed first, so files no longer in the assets do not remain;
            // copyAssest handles only entries directly under the folder and opens each one as a
            // file.
            deleteAsset("Gallifrey");
            copyAssest("Gallifrey");
            }
            catch (Exception e) {
		        // The warning can only be shown when the held context is an Activity; in any other
		        // case the failure is dropped silently.
		        Context context = AppContextHolder.INSTANCE.getContext();
		        if (context instanceof Activity) {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							// Both listeners are empty, so the dialog only informs the user;
							// dismissing it does not retry the copy.
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							alertDialogBuilder.setMessage("Cant write file with this application, probably not enough free storage, please delete some files and try again");
							alertDialogBuilder.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									});

							AlertDialog alertDialog = alertDialogBuilder.show();

							alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {

								}
							});
						}
					});

				}
            }
		}

		public static void copyAssest(String path) throws IOException{
			Context context = AppContextHolder.INSTANCE.getContext();
			File filesDir = context.getFilesDir();
			AssetManager assetManager = context.getAssets();

			String[] files = null;
			try {
				files = assetManager.list(path);
			} catch (IOException e) {
				Log.e(TAG, "Failed to get asset file list.", e);
			}
			for (String filename : files) {
				InputStream in;
				// An empty path means the asset root and writes names directly under filesDir. For
				// example, path "Gallifrey" with entry "a.bin" opens "Gallifrey/a.bin" and writes
				// filesDir/Gallifrey/a.bin.
				if (path.equals("")) {
					in = assetManager.open(filename);
				} else {
					in = assetManager.open(path + File.separator + filename);
				}
				OutputStream out = null;
				try {
					if (!path.equals("")) {
						File folder = new File(filesDir.getAbsolutePath() + File.separator + path);
						if (!folder.exists()) {
							// mkdir creates only this last level; filesDir itself exists because
							// getFilesDir creates it.
							folder.mkdir();
						}
					}
					File outFile;
					if (!path.equals("")) {
						outFile = new File(filesDir.getAbsolutePath() + File.separator + path + File.separator+ filename);
					}
					else {
						outFile = new File(filesDir.getAbsolutePath() + File.separator + filename);
					}
					if(!outFile.exists())
						outFile.createNewFile();

					// FileOutputStream truncates an existing file, so each copy replaces earlier
					// contents instead of appending.
					out = new FileOutputStream(outFile);
					byte[] buffer = new byte[1024];
					int read;
					// Copies in 1 KB chunks until read returns -1 at end of stream, writing only
					// the bytes actually read.
					while((read = in.read(buffer)) != -1){
						out.write(buffer, 0, read);
					}
					out.flush();
				} finally {
					// The finally block closes the asset stream even when writing throws; the
					// IOException then reaches copyAllAsset.
					in.close();
					if (out != null) {
						out.close();
					}
				}
			}
		}

		public static void deleteAsset(String itemToDelete){
			File filesDir = AppContextHolder.INSTANCE.getContext().getFilesDir();
			File folderToDelete = new File(filesDir.getAbsolutePath() + File.separator + itemToDelete);
			deleteFolder(folderToDelete);
		}
		/**
		 * Works depth-first: children are removed before their directory, because File.delete
		 * fails on a non-empty directory. A path that does not exist is not a directory, so it
		 * reaches the plain delete, which returns false.
		 */
		public static void deleteFolder(File fileOrDirectory) {
			if (fileOrDirectory.isDirectory()) {
				for (File child : fileOrDirectory.listFiles()) {
					deleteFolder(child);
				}
				if(!fileOrDirectory.delete()){
					Log.i(TAG, "Failed to delete:"+fileOrDirectory.getAbsolutePath());
				}
			} else {
				fileOrDirectory.delete();
			}
		}

	}

	public static String getAppFolder(){
		Context context = AppContextHolder.INSTANCE.getContext();
		File filesDir = context.getFilesDir();
		// This is the same folder copyAllAsset fills, with a trailing slash so callers can append
		// file names directly.
		return filesDir.getAbsolutePath()+"/Gallifrey/";
	}

	/**
	 * Holds per-frame results; the UUID fixed at construction ties its image files and native
	 * lookups together.
	 */
	public static class ProcessorOutput {
		private String UUID;

		public long decodeTime;

		public int result;
		public boolean capturePhoto;

		public String subIB;
        public boolean isFNC1;
		public String type;
		public String message;
		public Boolean inactive = false;
		public String barcodeID;
		public String wovenType;
		public String barcodeType;
		public String cameraID;
		public int squareIndex;
		public String sizeType;
		public Boolean supported;
		public String descriptions;
		public Boolean calibrated;
		public String latitude;
		public String longtitude;
		public String date;
		public String markID;
		public String markStatus;
		public boolean containOCR;
		public boolean ocrResult;
		public String ocrString;
		public boolean notAuthenticate;
		public boolean markDetected;
		public float isoExposureProduct;
		public boolean noWatermark = false;
		public boolean edgeBlur = false;
		public double edgeBlurValue = 0;
		public double markSize = 0;
		public double realProb = 0;
		public double fakeProb = 0;
		public boolean sameAsLastDetect;
        public String screenDetectorImagePath = null;

		public String rejectDisplayMode;
		public String rejectReason;
		public String displayMode;
		public String backupFolderName;
		public String backupFilename;
        public String hasReferenceImage;

        private SettableFuture<byte[]> thumbnailFuture;

		public boolean problematic;
		public String referenceResult;

		public JNIProccessor underlyingProcessor;
		public String remoteInfo;

        public File externalFileDir;

		public ProcessorOutput(){
            externalFileDir = AppContextHolder.INSTANCE.getContext().getExternalFilesDir(null);
			// The id is a millisecond timestamp followed by the first six hex characters of a
			// random UUID with dashes removed, for example "1234567890123" + "3f2a9c" gives
			// "12345678901233f2a9c".
			UUID = String.valueOf(System.currentTimeMillis()) + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 6);
		}

		public String getUUID() {
			return UUID;
		}

		@Override
		public void finalize() throws Throwable {
			super.finalize();
			// When the object is collected, native code is waited on and queried for this id, and
			// the remote info result is discarded.
			getInstance().waitForID(getUUID());
			getInstance().getRemoteInfo(getUUID());
		}
		/**
		 * Caches the first non-empty reply. A null or empty reply is stored as null so the next
		 * call asks native again, and callers get "" rather than null.
		 */
		public String getRemoteInfo(JNIProccessor processor){
			if (remoteInfo == null) {
				remoteInfo = processor.getRemoteInfo(getUUID());
				if (remoteInfo == null || remoteInfo.length() <= 0){
					remoteInfo = null;
				}
			}
			return (remoteInfo == null ? "": remoteInfo);
		}
		/**
		 * The parameter makes this an overload, not an override, of Object.wait; it only forwards
		 * this output's id to native waitForID.
		 */
		public void wait(JNIProccessor processor){
			processor.waitForID(getUUID());
		}

		public String getFilePathWithPrefix(String extension, String prefix) {
			// For example, prefix "" and extension ".snap.png" give <external files
			// dir>/<UUID>.snap.png.
			File file = new File(externalFileDir, prefix + getUUID() + extension);
			return file.getAbsolutePath();
		}

		public String getFilePath(String extension) {
			return getFilePathWithPrefix(extension, "");
		}

		public String getTwistedYarnUserImage() {
			return getFilePath(".user.jpeg");
		}
		public String getTwistedYarnTemplateImage() {
			return getFilePath(".template.jpeg");
		}
		public String getSnapImagePng() {
			return getFilePath(".snap.png");
		}
		public String getSnapImage() {
			return getFilePath(".snap.webp");
		}
		public String getRestoreImage() {
			return getFilePath(".restore.bmp");
		}
		public String getOCRImage(){
			return getFilePath(".ocr.bmp");
		}

		public void deleteImage(){
			// Lists all six image paths derived from this output's UUID; deleteImageWithPath skips
			// files that do not exist.
			List<String> pathList = Arrays.asList(getSnapImagePng(), getSnapImage(), getRestoreImage(), getOCRImage(), getTwistedYarnUserImage(), getTwistedYarnTemplateImage());
			for (String path: pathList){
				deleteImageWithPath(path);
			}
		}

		public void deleteImageWithPath(String path){
			File file = new File(path);
			if (file.exists()){
				file.delete();
			}
		}

		/**
		 * Blocks until a thumbnail is set. If setHasThumbnail was never called, thumbnailFuture is
		 * null and the resulting exception is caught, so any failure yields null.
		 */
		public byte[] getThumbnail(){
		    try {
                return thumbnailFuture.get();
            }
            catch (InterruptedException e) {
		        e.printStackTrace();
            }
            catch (ExecutionException e) {
		        e.printStackTrace();
            }
            catch (Throwable e) {
		        e.printStackTrace();
            }
            return null;
		}
		/**
		 * Must run before setThumbnail. Without it, setThumbnail does nothing and getThumbnail
		 * returns null.
		 */
		public void setHasThumbnail(){
		    thumbnailFuture = SettableFuture.create();
		}
		public void setThumbnail(byte[] value){
		    if (thumbnailFuture != null) {
		        try {
		            // Guava's SettableFuture.set returns false instead of throwing once the future
		            // is complete, so only the first value is kept.
		            thumbnailFuture.set(value);
                }
                catch (Exception e){

                }
            }
        }
        /**
         * Completes the future with null, which releases any thread blocked in getThumbnail with
         * no data.
         */
        public void setThumbnail(){
            if (thumbnailFuture != null) {
                try {
                    thumbnailFuture.set(null);
                }
                catch (Exception e){

                }
            }
        }

        public String getLockID(){
			// For example, type "SuperQR" and markID "42" give "SuperQR:42"; a null part appears
			// as "null".
			return type + ":" + markID;
		}

		public Boolean isQRCode() {
			return QRCodeType.contains(type);
		}

		public SharedPreferences getLockedItemPrefernces() {
			Context context = AppContextHolder.INSTANCE.getContext();
			// Private preferences file mapping each lock id to the time it was locked, in UTC
			// milliseconds.
			return context.getSharedPreferences("com.lannovo.certieye.locked", Context.MODE_PRIVATE);
		}
		public void lockItem() {
			Logger.logDebug("gallifrey", "lockItem" + getLockID());
			SharedPreferences lockedItem = getLockedItemPrefernces();
			SharedPreferences.Editor editor = lockedItem.edit();
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			long now = cal.getTimeInMillis();
			editor.putLong(getLockID(), now);
			// commit writes synchronously, so a following isLocked call sees the new timestamp.
			editor.commit();
		}

		public boolean isLocked() {
			// While logging is enabled, locks are ignored and nothing counts as locked.
			if (Logger.isEnabled()) return false;
			return isLocked(getLockID());
		}
		public boolean isLocked(String id){
			SharedPreferences lockedItem = getLockedItemPrefernces();
			Logger.logDebug("gallifrey", "isLocked " + lockedItem.getLong(id, 0));
			// The contains check separates "never locked" from a stored value, since getLong would
			// otherwise default to 0.
			if (!lockedItem.contains(id)) return false;
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			long now = cal.getTimeInMillis();
			// a lock expires one hour after it was set
			if (now - lockedItem.getLong(id, 0) < 3600*1000) {
				// The comparison is strict: 3,599,999 ms after locking still counts as locked, and
				// exactly 3,600,000 ms does not.
				return true;
			}
			return false;
		}
    }
	public static native String decode_init_link(byte[] result, String color, String mark, String link);
	public static native String get_init_link(String color, String link, String hostname, String serialno);
	public static native Config getConfig(String link);

	public static class Config {
		public String country;
		public boolean success;
		public boolean suspend;
	};

	public static native String get_config_link(String color, String link);
	public static native String decode_init(byte[] result);
	public static native String rsa_encrypt(String b64enc, String publicKeyPEM);
	public static native String rsa_decrypt(String encprivatekey, String password);
	public static native void decode_jpeg(byte[] jpegByte, int rotation, int offsetx, int offsety, int width, int height, ByteBuffer byteBuffer);
	public static native float[] getMatrixFrom4Point(float[] p);

	public static native String getBarcode(String imagePath);

	/**
	 * A direct buffer lets native code write into the buffer's memory. With three bytes per pixel,
	 * a 640x480 region needs 640*480*3 = 921,600 bytes.
	 */
	public static ByteBuffer decodeJpeg(byte[] jpegByte, int rotation, int offsetx, int offsety, int width, int height) {
		// three bytes per pixel
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(width * height * 3);
		decode_jpeg(jpegByte, rotation, offsetx, offsety, width, height, byteBuffer);
		return byteBuffer;
	}

	private JNIProccessor(ProcessorConfig config){
		mConfig = config;
	}

	/**
	 * The first call builds and stores the singleton. Later calls pass the existing instance, so
	 * its config is swapped and updateConfig runs instead of a rebuild.
	 */
	public static JNIProccessor getInstanceWthConfig(ProcessorConfig config){
		if (mInstance == null) {
			mInstance = getInstanceWthConfig(mInstance, config);
			return mInstance;
		}
		return getInstanceWthConfig(mInstance, config);
	}

	public static Future<Object> asyncCopyAsset(){
		return LazyCopyHolder.copyAsset;
	}

	public static JNIProccessor getInstanceWthConfig(JNIProccessor processor, ProcessorConfig config) {
		JNIProccessor nProccessor = processor;
		if (nProccessor == null) {
			// Writes through to the caller's config object before the processor stores it.
			config.whole = false;
			try {
				// Waits for the Gallifrey folder copy to finish before initalize runs; a failed or
				// interrupted wait is only printed, and construction continues.
				asyncCopyAsset().get();
			}
			catch (ExecutionException e) {
				e.printStackTrace();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}

			nProccessor = new JNIProccessor(config);
			nProccessor.initalize();
			nProccessor.initialized.set(true);
		}
		else {
			// mConfig is replaced before updateConfig, so the update runs against the new
			// settings.
			nProccessor.mConfig = config;
			nProccessor.updateConfig();
            Logger.logDebug("gallifrey", "GetInstance" + nProccessor);
		}
        // Runs on both paths, after initalize for a new instance and after updateConfig for an
        // existing one.
        nProccessor.updateSession();
		return nProccessor;
	}

	public static boolean getIsPreviewMode() {
		return isPreviewMode.get();
	}

	public ProcessorConfig mConfig;

    public static void setBackupFilenamePrefix(String filename) {
        backupFilenamePrefix.set(filename);
	}

	public static void setBackupFolderNamePrefix(String filename) {
		backupFolderNamePrefix.set(filename);
	}

	public String getBackupFilenamePrefix() {
		return backupFilenamePrefix.get();
	}

	public String getBackupFolderNamePrefix() {
		return backupFolderNamePrefix.get();
	}

    public static boolean getIsRejectMode() {
        return isRejectMode.get();
    }

    public static void enableRejectMode(boolean enabled) {
        isRejectMode.set(enabled);
    }

    public static void enablePreviewMode(boolean enabled) {
        isPreviewMode.set(enabled);
    }

	public String getModel(){
		// For example, MANUFACTURER "Maker" and MODEL "M1" give "Maker-M1".
		return Build.MANUFACTURER +"-"+Build.MODEL;
	}

	public String getCacheFolder(){
		Context context = AppContextHolder.INSTANCE.getContext();
		File filesDir = context.getCacheDir();
		String appFolderPath = filesDir.getAbsolutePath() + "/Gallifrey/";
		File appFolder = new File(appFolderPath);
		// mkdir creates only the final level, and the path with its trailing slash is returned
		// whether or not creation succeeded.
		if (!appFolder.exists())
			appFolder.mkdir();
		return appFolderPath;
	}

	public String getExternalFolder(){
        Context context = AppContextHolder.INSTANCE.getContext();
        File filesDir = context.getExternalFilesDir(null);
        String appFolderPath = filesDir.getAbsolutePath();
        return appFolderPath;
    }

	private String getUUID(){
        // Uses three random hex characters here, while ProcessorOutput ids use six.
        return String.valueOf(System.currentTimeMillis()) + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 3);
    }

    public String createFileNameForSavingImage() {
        Context context = AppContextHolder.INSTANCE.getContext();
        File file = context.getExternalFilesDir(null);
        // For example, prefix "scan" and deviceName "dev" give <external files
        // dir>/scan_app_dev_<ms><3 hex>.jpeg; an empty prefix gives "_app_dev_…".
        String backupFilename = new File(file, getBackupFilenamePrefix() + "_app_" + mConfig.deviceName + "_" +getUUID()+".jpeg").getAbsolutePath();
        return backupFilename;
    }

    public static ParameterStore getGlobalConfigCameraManager() {
		return manager;
	}

	public void updateValue(String value) {
		this.value = value;
		// Observable ignores notifyObservers unless setChanged was called first; observers run on
		// the caller's thread and can read the value field.
		this.setChanged();
		this.notifyObservers();
	}

	public void callReferenceSquareDetected(ReferenceResult referenceResult) throws CloneNotSupportedException {
		// If the weak reference has been cleared, the detection result is dropped.
		JNIProccessor.Callback callback = this.callback.get();
		if (callback != null)
			callback.onReferenceSquareDetected(referenceResult);
	}

	public  int getOptimalPixel() {
		return mConfig.calculatedOptimalPixel;
	}

	public static JNIProccessor getInstance() {
		return mInstance;
	}

	public native void updateSession();
	public native void updateConfig();
	public native void updateConfig(String preferencesPath, String offlineLibraryPath);

	public void updateCenterRatio(float centerRatio) {
		// The float argument is widened to double for the comparison, so for example 0.1f differs
		// from a stored double 0.1 and triggers updateConfig; an equal value skips the native
		// call.
		if (mConfig.centerRatio != centerRatio) {
			mConfig.centerRatio = centerRatio;
			updateConfig();
		}
	}
	public interface Callback {
		public void onReferenceSquareDetected(ReferenceResult referenceResult) throws CloneNotSupportedException;
	}

	public static class ReferenceResult {
		public String referenceResult;
		public int squareIndex;
		public float[] points;
		public String type;
		public boolean capture;
	}

	public static enum BackupType {
		Real,
		Fake,
		Reject
	};
}
