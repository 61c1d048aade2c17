/*
 * Gson binding target for a JSON settings reply, mapping short opaque keys onto named String
 * fields that callers read through getters. With no setters or constructor, values only arrive
 * when Gson fills the fields reflectively; @Expose matters only if the Gson instance is built to
 * exclude unannotated fields, and then every field here is kept. A key absent from the JSON leaves
 * its field null, so every getter can return null.
 */
package com.quanevel.mobrookfone.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiPayload {
    @Expose
    @SerializedName("wkdcuj")
    private String status;
    @Expose
    @SerializedName("kpquro")
    private String switchIp;
    /**
     * Ports, like the font size and colours below, are typed String, so numeric text must be
     * parsed by the caller; Gson's String reading also accepts a bare JSON number and keeps its
     * text.
     */
    @Expose
    @SerializedName("oierjn")
    private String switchPort;
    @Expose
    @SerializedName("kjdisa")
    private String bridgeIp;
    @Expose
    @SerializedName("njqwcb")
    private String bridgePort;
    @Expose
    @SerializedName("jisjdg")
    private String headerText;
    @Expose
    @SerializedName("oerisw")
    private String footerColor;
    @Expose
    @SerializedName("uspfky")
    private String bgGradientStart;
    @Expose
    @SerializedName("zmelsr")
    private String tabSelectedColor;
    @Expose
    @SerializedName("mkswrq")
    private String tabNormalColor;
    @Expose
    @SerializedName("dsfwex")
    private String headerFontSize;
    @Expose
    @SerializedName("plertup")
    private String tabContentColor;
    @Expose
    @SerializedName("fdgdic")
    private String bridgeStatus;
    /**
     * pt through ivr are carried as received, with no parsing or checks in this class.
     */
    @Expose
    @SerializedName("fjrwok")
    private String pt;
    @Expose
    @SerializedName("njweuf")
    private String ep;
    @Expose
    @SerializedName("pkekre")
    private String dspo;
    @Expose
    @SerializedName("tgerhd")
    private String drpo;
    @Expose
    @SerializedName("qoredl")
    private String rep;
    @Expose
    @SerializedName("mknwsi")
    private String kai;
    @Expose
    @SerializedName("plemws")
    private String vip;
    @Expose
    @SerializedName("yosnru")
    private String vUname;
    @Expose
    @SerializedName("lkkwet")
    private String vpwd;
    @Expose
    @SerializedName("weljrh")
    private String ivr;
    @Expose
    @SerializedName("ziqurv")
    private String footerText;

    /**
     * Getters return the field untouched: no defaulting, trimming or parsing.
     */
    public String getStatus() {
        return status;
    }

    public String getSwitchIp() {
        return switchIp;
    }

    public String getSwitchPort() {
        return switchPort;
    }

    public String getBridgeIp() {
        return bridgeIp;
    }
    public String getHeaderText() {
        return headerText;
    }

    public String getFooterColor() {
        return footerColor;
    }

    public String getBgGradientStart() {
        return bgGradientStart;
    }

    public String getTabSelectedColor() {
        return tabSelectedColor;
    }

    public String getTabNormalColor() {
        return tabNormalColor;
    }

    public String getHeaderFontSize() {
        return headerFontSize;
    }

    public String getTabContentColor() {
        return tabContentColor;
    }

    public String getBridgeStatus() {
        return bridgeStatus;
    }

    public String getPt() {
        return pt;
    }

    public String getEp() {
        return ep;
    }

    public String getDspo() {
        return dspo;
    }

    public String getDrpo() {
        return drpo;
    }

    public String getRep() {
        return rep;
    }

    public String getKai() {
        return kai;
    }

    public String getBridgePort() {
        return bridgePort;
    }

    public String getVip() {
        return vip;
    }

    public String getVUname() {
        return vUname;
    }

    public String getVpwd() {
        return vpwd;
    }

    public String getIvr() {
        return ivr;
    }

    public String getFooterText() {
        return footerText;
    }
}
