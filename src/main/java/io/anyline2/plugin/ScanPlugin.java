package io.anyline2.plugin;

import android.content.Context;

import io.anyline.plugin.config.OcrConfig;
import io.anyline.plugin.config.PluginConfig;
import io.anyline2.ALRectToROIMapper;
import io.anyline2.AnylineSdk;
import io.anyline2.Event;
import io.anyline2.Mapper;
import io.anyline2.ROIToALRectMapper;
import io.anyline2.ScanResult;
import io.anyline2.camera.FaceDetector;
import io.anyline2.core.AnylineException;
import io.anyline2.core.ArgumentException;
import io.anyline2.core.PluginCallback;
import io.anyline2.core.PluginException;
import io.anyline2.core.ROI;
import io.anyline2.core.ScanController;
import io.anyline2.di.assetcontroller.AssetControllerProvider;
import io.anyline2.di.context.ContextProvider;
import io.anyline2.di.scancontroller.ScanControllerProvider;
import io.anyline2.image.AnylineImage;
import io.anyline2.image.ImageProvider;
import io.anyline2.legacy.trainer.AssetContext;
import io.anyline2.legacy.util.AssetUtil;
import io.anyline2.model.ALRect;
import io.anyline2.sdk.extension.PluginConfigExtensionKt;
import io.anyline2.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one ScanController. Frames run one at a time on a private executor, and the controller's
 * callbacks are passed on to the public event fields, with their JSON payloads parsed first.
 */
public class ScanPlugin {

    /**
     * Guards started and executor. Running is kept outside it.
     */
    private final Object lock = new Object();

    //executor for processing images
    private ExecutorService executor = null;

    //started and running flags
    private boolean started;
    /**
     * Only processFrame sets this, on the executor thread. Other threads read it without the lock
     * to drop frames while one is being processed, so it must stay volatile.
     */
    private volatile boolean running;

    private boolean faceDetectionEnabled = false;

    public void start() {
        synchronized (lock) {
            if (isStarted()) return;
            // Single thread, so at most one frame reaches the controller at a time. Stop discards
            // the executor, so a later start creates a new one.
            if (executor == null) executor = Executors.newSingleThreadExecutor();
            started = true;
        }
        // Fired after leaving the lock, and only when this call changed the state. A repeated
        // start returns early and fires nothing.
        if (onStartReceived != null) onStartReceived.eventReceived(null);
    }

    public void stop() {
        synchronized (lock) {
            if (!isStarted()) return;
            started = false;
            // Cancel the running scan before interrupting the executor. Frames still queued are
            // discarded.
            scanController.cancel();
            if (executor != null) executor.shutdownNow();
            executor = null;
        }
        if (onStopReceived != null) onStopReceived.eventReceived(null);
    }

    public boolean isStarted() {
        synchronized (lock) {
            return started;
        }
    }

    public boolean isRunning() {
        return this.running;
    }


    public void processImage(final AnylineImage image) throws AnylineException {
        Executor currentExecutor;
        // The caller hands over ownership of the image. It is either released here or released
        // later by processFrame.
        if (!isStarted() || this.isRunning() || (currentExecutor = getExecutor()) == null)
            image.release();
        else {
            // Uses the local copy, because stop may set the field to null at the same time. A stop
            // that shut the executor down in between rejects the frame, which is then released.
            try {
                currentExecutor.execute(() -> processFrame(image));
            } catch (RejectedExecutionException e) {
                image.release();
            }
        }

    }

    public ALRect getRegionOfInterest() {
        return this.roiToAlRectMapper.map(scanController.getROI());
    }

    public void setRegionOfInterest(final ALRect roi) {
        scanController.setROI(this.alRectToRoiMapper.map(roi));
    }

    public PluginConfig getScanPluginConfig() {
        return pluginConfig;
    }

    public String getId() {
        return pluginId;
    }

    public Event<Void> onStartReceived;

    public Event<Void> onStopReceived;

    public Event<JSONObject> errorReceived;

    public void onError(String info) {
        if (errorReceived != null) errorReceived.eventReceived(parseJson(info));
    }

    public Event<JSONObject> visualFeedbackReceived;

    public void onVisualFeedback(String info) {
        if (visualFeedbackReceived != null) visualFeedbackReceived.eventReceived(parseJson(info));
    }

    public Event<JSONObject> scanInfoReceived;

    public void onInfo(String info) {
        if (scanInfoReceived != null) scanInfoReceived.eventReceived(parseJson(info));
    }

    public Event<JSONObject> runSkippedReceived;

    public void onRunSkipped(String info) {
        if (runSkippedReceived != null) runSkippedReceived.eventReceived(parseJson(info));
    }

    public void onResult(io.anyline2.core.AnylineImage image, String result) {
        if (!isStarted()) {
            return;
        }
        if (resultReceived != null) {
            // A null cancelOnResult counts as false. Stopping before delivery means results
            // arriving later are dropped by the isStarted check above.
            if (getScanPluginConfig().getCancelOnResult() != null && getScanPluginConfig().getCancelOnResult()) {
                stop(); // stop the plugin upon result
            }

            try {
                AnylineImage cutoutImage = new AnylineImage(image.getBuffer(), image.getWidth(), image.getHeight());
                ScanResult scanResult = new ScanResult(cutoutImage, result);
                // Each path below delivers the result exactly once: with a face image on success,
                // without one on failure or when detection throws.
                if (isFaceDetectionEnabled()) {
                    try {
                        FaceDetector faceDetector = new FaceDetector(new FaceDetector.FaceDetectionResultHandler() {
                            @Override
                            public void onSuccess(AnylineImage faceImage) {
                                scanResult.setFaceImage(faceImage);
                                resultReceived.eventReceived(scanResult);
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                resultReceived.eventReceived(scanResult);
                            }
                        });
                        faceDetector.startFaceDetection(scanResult.getCutoutImage());
                    } catch (Exception faceDetectionException) {
                        // deliver the result without a face image
                        resultReceived.eventReceived(scanResult);
                    }
                } else {
                    resultReceived.eventReceived(scanResult);
                }
            } catch (AnylineException e) {
                // If the result cannot be built, it is logged and not delivered.
                LogUtil.e("ScanPlugin", e.getMessage());
            }
        }

    }

    public Event<ScanResult> resultReceived;

    public ImageProvider getImageProvider() {
        return imageProvider;
    }

    public void setImageProvider(ImageProvider imageProvider) {
        this.imageProvider = imageProvider;
    }


    public void dispose() {
        // Waits until the current frame is finished, so the controller is not deleted while it is
        // still processing.
        while (isRunning()) {
            // wait for current scan to finish
        }

        // dispose of the ScanController
        if (scanController != null) {
            scanController.delete();
        }

        // the plugin should be dead now
        scanController = null;

        errorReceived = null;
        resultReceived = null;
        scanInfoReceived = null;
        visualFeedbackReceived = null;
    }

    /**
     * NEVER USE THIS, the GC is NOT deterministic. We just use this as security to avoid leaks.
     * We don't know when this is called any dispose() should be called explicitly instead
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() {
        while (isRunning()) {
            // wait for current scan to finish
        }

        // dispose of the ScanController
        if (scanController != null) {
            scanController.delete();
        }

        // the plugin should be dead now
        scanController = null;

        errorReceived = null;
        resultReceived = null;
        scanInfoReceived = null;
        visualFeedbackReceived = null;
    }

    public ScanController.PluginType getType() {
        return scanController.getPluginType();
    }

    public void addReportingValues(final String reportingValues) throws PluginException, ArgumentException {
        scanController.addReportingValues(reportingValues);
    }

    public boolean isFaceDetectionEnabled() {
        return faceDetectionEnabled;
    }

    /**
     * Expects the plugin settings under viewPluginConfig.pluginConfig. A missing key throws
     * JSONException.
     */
    public ScanPlugin(JSONObject globalConfig) throws AnylineException, JSONException {
        this(globalConfig, null);
    }

    public ScanPlugin(JSONObject globalConfig, AssetContext assetContext) throws AnylineException, JSONException {
        this(
                PluginConfigExtensionKt.getPluginConfigFromJsonObject(
                        globalConfig
                                .getJSONObject("viewPluginConfig")
                                .getJSONObject("pluginConfig")
                ),
                assetContext
        );

    }

    /**
     * Constructor for initializing a scan plugin with configuration
     *
     * @param pluginConfig The configuration for the plugin
     * @param assetContext The context for asset management, can be null
     * @throws AnylineException if initialization fails
     */
    public ScanPlugin(PluginConfig pluginConfig, AssetContext assetContext) throws AnylineException {
        this.pluginConfig = pluginConfig;
        this.pluginId = pluginConfig.getId();

        pluginCallback = new PluginCallback() {
            @Override
            public void onError(String message) {
                ScanPlugin.this.onError(message);
            }

            @Override
            public void onInfo(String info) {
                ScanPlugin.this.onInfo(info);
            }

            @Override
            public void onRunSkipped(String info) {
                ScanPlugin.this.onRunSkipped(info);
            }

            @Override
            public void onVisualFeedback(String info) {
                ScanPlugin.this.onVisualFeedback(info);
            }

            @Override
            public void onResult(io.anyline2.core.AnylineImage image, String result) {
                ScanPlugin.this.onResult(image, result);
            }
        };

        // Must come before getType below, which reads the type from this controller.
        this.scanController = ScanControllerProvider.Factory.getInstance().provideScanController(pluginConfig, pluginCallback, assetContext);

        this.imageProvider = ImageProvider.Factory.getInstance();

        if (getType() == ScanController.PluginType.OCR) {
            // this is an ocr scan
            if (assetContext == null) {
                // Without an asset context the assets ship with the app and are copied to local
                // storage before scanning.
                Context appContext = ContextProvider.getInstance();
                // if we are not using downloaded assets, we copy them from the app assets
                if (pluginConfig.getOcrConfig() != null) {

                    OcrConfig ocrConfig = pluginConfig.getOcrConfig();

                    // first the models
                    if (!ocrConfig.getModels().isEmpty()) {
                        // copy models to local storage
                        for (int i = 0; i < ocrConfig.getModels().size(); i++) {
                            copyModelFile(appContext, ocrConfig.getModels().get(i));
                        }
                    }

                    // then the custom commands if available
                    if (ocrConfig.getCustomCmdFile() != null && !ocrConfig.getCustomCmdFile().isEmpty()) {
                        copyModelFile(appContext, ocrConfig.getCustomCmdFile());
                    }
                }
            }
        } else if (getType() == ScanController.PluginType.ID) {
            // this is an id scan
            if (pluginConfig.getUniversalIdConfig() != null) {
                // If both a universal ID config and an MRZ config are present, the universal ID
                // setting wins.
                faceDetectionEnabled = pluginConfig.getUniversalIdConfig().getFaceDetectionEnabled();
            } else if (pluginConfig.getMrzConfig() != null) {
                faceDetectionEnabled = pluginConfig.getMrzConfig().getFaceDetectionEnabled();
            }
        }

        // check if we have deviceReportingValues
        if (assetContext != null) {
            // Reporting values only exist for downloaded assets, which is why an asset context is
            // required.
            String reportingValues = AssetControllerProvider.Factory.getInstance().provideAssetController(pluginConfig, assetContext).getReportingValues();
            if (reportingValues != null) {
                addReportingValues(reportingValues);
            }
        }

    }

    // mappers
    private final Mapper<ALRect, ROI> alRectToRoiMapper = ALRectToROIMapper.getInstance();
    private final Mapper<ROI, ALRect> roiToAlRectMapper = ROIToALRectMapper.getInstance();

    //the id for the plugin with the respective config
    private String pluginId;
    private final PluginConfig pluginConfig;

    //the controller for handling the anyline scanning
    private ScanController scanController;

    private PluginCallback pluginCallback = null;

    // the imageProvider for handling the incoming images for the scanController
    private ImageProvider imageProvider;

    private ExecutorService getExecutor() {
        return this.executor;
    }

    private void processFrame(AnylineImage image) {
        // Checked again on the executor thread, because stop or another frame may have happened
        // between queueing and running.
        if (!isStarted() || this.isRunning()) {
            image.release();
            return;
        }

        this.running = true;
        try {
            // Blocks this executor thread until the controller has finished with the frame.
            scanController.process(image.getCoreImage(), true);
        } catch (AnylineException e) {
            pluginCallback.onError(e.reason());
        } finally {
            // Cleared even when process throws. Otherwise every later frame would be dropped and
            // dispose would never stop waiting.
            this.running = false;
        }
        image.release();
    }


    /**
     * Copies a model file from assets to local storage.
     *
     * @param appContext The application context
     * @param filename   The name of the file to copy
     */
    private void copyModelFile(Context appContext, String filename) {
        String path = AssetControllerProvider.Factory.getInstance().provideAssetController(pluginConfig, null).getPath();
        // For example, "x.any" gives path + "/trained_models", while "trained_models/x.any" leaves
        // path unchanged.
        if (filename.endsWith(".any")) {
            // .any model files belong into the trained_models folder
            path += (filename.startsWith("trained_models") ? "" : "/trained_models");
        }

        // With prefix "p", "x.any" becomes "p/x.any". With an empty prefix it stays "x.any".
        String sourceFile = (AnylineSdk.INSTANCE.getAssetPathPrefix().isEmpty() ? "" : AnylineSdk.INSTANCE.getAssetPathPrefix() + "/") + filename;

        try {
            AssetUtil.copyAssetFileWithoutPath(appContext, sourceFile, new File(path), false);
        } catch (IOException e) {
            // Wrapped unchecked, so a failed copy propagates out of the constructor.
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses a JSON string into a JSONObject.
     * Returns an empty JSONObject if parsing fails.
     *
     * @param info JSON string to parse
     * @return Parsed JSONObject
     */
    private static JSONObject parseJson(String info) {
        // Malformed info gives an empty object, so listeners always receive a JSONObject.
        JSONObject result;
        try {
            result = new JSONObject(info);
        } catch (JSONException e) {
            result = new JSONObject();
        }
        return result;
    }
}
