/*
 * Plain data holder for one house ad as returned by the backend; HouseAdManager and
 * HouseAdImageView read its fields directly.
 */
package com.bririlia.realprice.utils.houseads;

import java.util.ArrayList;

public class HouseAd {

    public int ad_id;
    public String image_url;
    public String dest_url;
    public ArrayList<String> placements;
    public int fill_rate;
    public String badge; // "top_left" | "top_right" | "bottom_left" | "bottom_right" | null
}
