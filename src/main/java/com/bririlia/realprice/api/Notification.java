package com.bririlia.realprice.api;

import java.util.Map;

/**
 * A received push message: data holds its payload ("type", "title", "content", "projects").
 */
public class Notification {
    public String id;
    public long timestamp;
    public Map<String, String> data;
}
