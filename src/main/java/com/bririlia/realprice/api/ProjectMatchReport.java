package com.bririlia.realprice.api;

import android.content.Context;

import com.bririlia.realprice.utils.SettingUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The content of project-match-report.json: per country, the projects with transactions in the
 * latest disclosure. p is the project name and n the number of those transactions.
 */
public class ProjectMatchReport {
    public HashMap<String, ArrayList<Project>> report;

    /**
     * The entries of the saved country rule, or null.
     */
    public ArrayList<Project> getReport(Context context) {
        String country = SettingUtils.getCountryRule(context);
        if (country == null || report == null) {
            return null;
        }
        return report.get(country);
    }

    public static class Project implements Cloneable {
        public String id;
        public String p;
        public double lat;
        public int n;

        @Override
        public Project clone() {
            try {
                return (Project) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
