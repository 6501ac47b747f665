/*
 * Gson target for BackendApi.getProjectMatchReportVersion; it holds the version as text.
 */
package com.bririlia.realprice.api;

public class ProjectMatchReportVersion {
    public String version;
}
