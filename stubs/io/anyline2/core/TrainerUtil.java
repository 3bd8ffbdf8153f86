// Stands in for the scan engine's native bindings, which can't be had.
// Projects are fetched from the project server's stand-in, ProjectServer.
package io.anyline2.core;

import io.anyline2.reporting.NetworkImplementation;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;

/**
 * Reads project contexts and fetches project configs from the project server. The server's address
 * is a setting: the system property {@value #SERVER_PROPERTY}, e.g. http://127.0.0.1:8080.
 */
public final class TrainerUtil {
    public static final String SERVER_PROPERTY = "scanview.projectServer";

    private TrainerUtil() {
    }

    /** A project context: which project the assets belong to. */
    public static final class ProjectContext {
        private final String projectId;

        ProjectContext(String projectId) {
            this.projectId = projectId;
        }

        public String getProjectId() {
            return projectId;
        }
    }

    /**
     * @param json an asset context as JSON, {"projectId": "..."}
     * @throws IllegalArgumentException when it is not JSON or has no projectId
     */
    public static ProjectContext parseContext(String json) {
        try {
            String projectId = new JSONObject(json).getString("projectId");
            if (projectId.trim().isEmpty()) throw new IllegalArgumentException("empty projectId");
            return new ProjectContext(projectId);
        } catch (JSONException | NullPointerException e) {
            throw new IllegalArgumentException("not a project context: " + json, e);
        }
    }

    /**
     * Fetches GET &lt;server&gt;/projects/&lt;projectId&gt;.
     *
     * @return the response body, the project's config JSON
     * @throws IllegalStateException when no server address is set
     * @throws UncheckedIOException  when the request fails or the server answers with an error
     */
    public static String getProjectConfig(ProjectContext context, NetworkImplementation network) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().isEmpty()) {
            throw new IllegalStateException("project server address not set: system property " + SERVER_PROPERTY);
        }
        server = server.trim().replaceAll("/+$", "");
        try {
            String id = URLEncoder.encode(context.getProjectId(), "UTF-8").replace("+", "%20");
            return network.get(server + "/projects/" + id);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
