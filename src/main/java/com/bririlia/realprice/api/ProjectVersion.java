/*
 * Gson target for BackendApi.getProjectVersion; it holds the version as text.
 */
package com.bririlia.realprice.api;

public class ProjectVersion {
    public String version;
}
