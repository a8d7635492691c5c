package com.common.android.ads.platform.multiple;

/**
 * One entry of an ad id list: {@code <VENDOR>-<ad unit id>[#<extra>]}, e.g. {@code DFP-/6499/example/interstitial},
 * {@code APPLOVIN-a1b2c3#AMAZON-<slot>}, {@code DFP_CUSTOM_PROMO-/6499/example-house#<custom format id>}
 * (a house ad unit id needs a "-": the house ad screen appends "-" and its part between the last "/" and the first "-"
 * to the creative's store url).
 * An id without a known vendor prefix has no vendor.
 */
public class AdUnitEntry {
    private String prefix = "";
    private AdVendor vendor;
    private String adUnitId;
    private String extra;

    public static AdUnitEntry createAdUnitEntry(String id) {
        AdUnitEntry entry = new AdUnitEntry();
        for (AdVendor adVendor : AdVendor.values()) {
            if (id.startsWith(adVendor.getVendorName())) {
                entry.vendor = adVendor;
                entry.prefix = adVendor.getVendorName();
            }
        }
        String rest = id.substring(entry.prefix.length());
        int extraStart = rest.indexOf('#');
        entry.adUnitId = extraStart < 0 ? rest : rest.substring(0, extraStart);
        entry.extra = extraStart < 0 ? null : rest.substring(extraStart + 1);
        return entry;
    }

    public String getPrefix() {
        return prefix;
    }

    public AdVendor getVendor() {
        return vendor;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * @return what follows '#': the custom format id of a promo ad, or "/"-separated slots of other networks
     * ("AMAZON-<slot>"); null when absent
     */
    public String getExtra() {
        return extra;
    }
}
