/*
 * Gson model of the app configuration: the API base url, a CSS string, AdMob banner and
 * interstitial unit ids, and a list of categories. Each field is read from the JSON key in its
 * annotation. Keys missing from the JSON leave their fields null.
 */
package com.cybeto.blog.network.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppConfig {
    @SerializedName("base_url")
    private String baseUrl;
    @SerializedName("css")
    private String css;
    @SerializedName("admob")
    private AdMob adMob;
    @SerializedName("categories")
    private List<Category> categories;

    // a configuration without the API's base url can't be used
    public boolean isValid() {
        // TextUtils.isEmpty is true for both null and "", so either one makes the configuration
        // invalid. No other field is checked.
        return !TextUtils.isEmpty(baseUrl);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getCss() {
        return css;
    }

    public AdMob getAdMob() {
        return adMob;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public static class AdMob {
        @SerializedName("banner_id")
        private String bannerId;
        @SerializedName("interstitial_id")
        private String interstitialId;

        public String getBannerId() {
            return bannerId;
        }

        public String getInterstitialId() {
            return interstitialId;
        }
    }
}
