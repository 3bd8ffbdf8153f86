package io.anyline2.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import io.anyline2.TestHost;
import io.anyline2.core.ProjectServer;
import io.anyline2.core.TrainerUtil;
import io.anyline2.legacy.trainer.AssetContext;
import io.anyline2.view.ScanView;
import io.anyline2.viewplugin.ScanViewPlugin;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectConfigTest {
    private HttpServer server;
    private Activity activity;
    private ScanView view;

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("projects").toFile();
        for (String project : new String[] {"one", "two"})
            Files.writeString(new File(dir, project + ".json").toPath(), "{viewConfig: " + TestHost.barcodeConfig(project + "-plugin", "QR_CODE", "") + "}");
        server = ProjectServer.start(0, dir);
        System.setProperty(TrainerUtil.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        activity = TestHost.activity();
        view = new ScanView(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(TrainerUtil.SERVER_PROPERTY);
    }

    /** Job: init (as in onCreate, before the view is attached) with each project's AssetContext gives its plugin. */
    @Test
    public void initGivesEachProjectsPlugin() throws Exception {
        for (String project : new String[] {"one", "two"}) {
            view = new ScanView(activity);
            view.init(new AssetContext(project), 5);
            activity.setContentView(view);
            TestHost.idle();
            assertEquals(project + "-plugin", ((ScanViewPlugin) view.getScanViewPlugin()).id());
        }
    }

    /** An unknown project fails with ExecutionException; a server that doesn't answer in time with TimeoutException. */
    @Test
    public void unknownProjectAndSilentServer() throws Exception {
        assertThrows(ExecutionException.class, () -> view.init(new AssetContext("three"), 5));
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(TrainerUtil.SERVER_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            assertThrows(TimeoutException.class, () -> view.init(new AssetContext("one"), 1));
        }
        assertFalse(view.isInitialized());
    }
}
