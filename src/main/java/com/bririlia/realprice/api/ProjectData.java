package com.bririlia.realprice.api;

import android.content.Context;

import com.bririlia.realprice.utils.SettingUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The content of projects.json: the projects of each country, keyed by the country name.
 */
public class ProjectData {
    public int version;
    public HashMap<String, ArrayList<Project>> projects;

    /**
     * The projects of the given country, or of the saved country rule when extra is null. Null when
     * there is no such country.
     */
    public ArrayList<Project> getAll(Context context, String extra) {
        String country = extra != null ? extra : SettingUtils.getCountryRule(context);
        if (country == null || projects == null) {
            return null;
        }
        return projects.get(country);
    }

    public static class Project implements Serializable, Cloneable {
        public String id;
        public String name;
        public String company;
        public double lat;
        public double lng;
        public boolean presale;
        public boolean newbie;
        /**
         * Count of new transactions, filled only in push payloads.
         */
        public int n;

        public String getCompany() {
            return company == null ? "" : company;
        }

        @Override
        public Project clone() {
            try {
                return (Project) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The answer of BackendApi.queryProjectHighlight.
     */
    public static class Highlight {
        public String[] popular;
        public String[] new_txs;
        public ArrayList<AdPlacement> placements;
    }

    /**
     * A placement bought for a project: id is the project id ("0" for none), type 2 is a banner.
     */
    public static class AdPlacement {
        public String id;
        public int type;
        public String placement_id;
        public String image_url;
        public String link;
    }
}
