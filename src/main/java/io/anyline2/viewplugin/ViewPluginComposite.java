package io.anyline2.viewplugin;

import io.anyline.plugin.config.ViewPluginCompositeConfig;
import io.anyline.plugin.config.ViewPluginConfig;
import io.anyline2.Event;
import io.anyline2.ScanResult;
import io.anyline2.camera.CameraView;
import io.anyline2.core.AnylineException;
import io.anyline2.sdk.ScanViewConfigHolder;
import io.anyline2.view.UIChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Several scan view plugins run by one processing mode: PARALLEL (all scan, their results are
 * reported together once each has one), PARALLEL_FIRST_SCAN (all scan, the first result is
 * reported and all stop) or SEQUENTIAL (one after the other, all results reported after the last).
 */
public class ViewPluginComposite extends ViewPluginBase {

    /** Receives the results in child order, as the processing mode collects them. */
    public Event<List<ScanResult>> resultsReceived;

    private final ViewPluginCompositeConfig compositeConfig;
    private final List<ScanViewPlugin> children = new ArrayList<>();
    /** The result of each child in the current round, null while it has none. */
    private final ScanResult[] results;
    /** The child that scans in SEQUENTIAL mode. */
    private int activeIndex = 0;

    public ViewPluginComposite(ScanViewConfigHolder configHolder) throws AnylineException {
        compositeConfig = configHolder.scanViewConfig().getViewPluginCompositeConfig();
        if (compositeConfig == null) throw new IllegalArgumentException("the config has no viewPluginCompositeConfig");
        for (ViewPluginConfig config : compositeConfig.getViewPlugins()) {
            ScanViewPlugin child = new ScanViewPlugin(config, null);
            int index = children.size();
            child.resultReceived = result -> onChildResult(index, result);
            children.add(child);
        }
        results = new ScanResult[children.size()];
    }

    public ViewPluginCompositeConfig.ProcessingMode getProcessingMode() {
        return compositeConfig.getProcessingMode();
    }

    @Override
    public List<ScanViewPlugin> children() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public synchronized List<ScanViewPlugin> getActiveScanViewPlugin() {
        if (getProcessingMode() == ViewPluginCompositeConfig.ProcessingMode.SEQUENTIAL && !children.isEmpty()) {
            return Collections.singletonList(children.get(activeIndex));
        }
        return children();
    }

    @Override
    public void setUIChangeListener(UIChangeListener listener) {
        for (ScanViewPlugin child : children) child.setUIChangeListener(listener);
    }

    /** Starts a new round: every child, or in SEQUENTIAL mode the first one. */
    @Override
    public synchronized void start() {
        Arrays.fill(results, null);
        if (getProcessingMode() == ViewPluginCompositeConfig.ProcessingMode.SEQUENTIAL) {
            if (children.isEmpty()) return;
            children.get(activeIndex).stop();
            activeIndex = 0;
            children.get(0).start();
        } else {
            for (ScanViewPlugin child : children) child.start();
        }
    }

    @Override
    public synchronized void stop() {
        for (ScanViewPlugin child : children) child.stop();
    }

    @Override
    public void dispose() {
        for (ScanViewPlugin child : children) child.dispose();
    }

    @Override
    public void unsubscribeFromImageProvider(CameraView cameraView) {
        for (ScanViewPlugin child : children) child.unsubscribeFromImageProvider(cameraView);
    }

    @Override
    public void unsubscribeFromNativeBarcodeProvider(CameraView cameraView) {
        for (ScanViewPlugin child : children) child.unsubscribeFromNativeBarcodeProvider(cameraView);
    }

    private void onChildResult(int index, ScanResult result) {
        List<ScanResult> report = null;
        synchronized (this) {
            switch (getProcessingMode()) {
                case PARALLEL_FIRST_SCAN:
                    // The round's first result ends it; a later child's result is not reported.
                    if (Arrays.stream(results).anyMatch(Objects::nonNull)) break;
                    results[index] = result;
                    stop();
                    report = Collections.singletonList(result);
                    break;
                case SEQUENTIAL:
                    if (index != activeIndex) break;
                    results[index] = result;
                    children.get(index).stop();
                    if (index + 1 < children.size()) {
                        activeIndex = index + 1;
                        children.get(activeIndex).start();
                    } else {
                        report = collectResults();
                    }
                    break;
                default:
                    results[index] = result;
                    if (!Arrays.asList(results).contains(null)) report = collectResults();
            }
        }
        Event<List<ScanResult>> event = resultsReceived;
        if (report != null && event != null) event.eventReceived(report);
    }

    /** Takes the round's results and starts collecting anew. */
    private List<ScanResult> collectResults() {
        List<ScanResult> collected = new ArrayList<>(Arrays.asList(results));
        Arrays.fill(results, null);
        return collected;
    }
}
